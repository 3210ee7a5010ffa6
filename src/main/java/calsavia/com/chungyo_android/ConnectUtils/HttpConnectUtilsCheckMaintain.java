/*
 * Posts a SOAP request to urlCheckMaintainConnect, or to its test counterpart when
 * ConnectData.isFormat is false, and returns the raw response text; apart from these URLs it works
 * like HttpConnectUtils.HttpConnectAddSoap.
 */
package calsavia.com.chungyo_android.ConnectUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnectUtilsCheckMaintain {

    //非主執行緒呼叫，因網路請求不能=UI交互
    public static String HttpConnectCheckMaintainAddSoap(String xmlContent) throws IOException {
        HttpPost request;

        if (ConnectData.isFormat){
            request = new HttpPost(ConnectData.urlCheckMaintainConnect);
        }else{
            request = new HttpPost(ConnectData.urlTestCheckMaintainConnect);
        }

        // Connecting may take up to 10 s and each wait for response data up to 15 s; going over
        // either limit surfaces as an IOException.
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        HttpClient Client = new DefaultHttpClient(httpParams);
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(new BrowserCompatHostnameVerifier());

        // The payload is sent exactly as given, with content type text/xml; the caller must supply
        // the complete envelope.
        StringEntity s = new StringEntity(xmlContent);
        s.setContentType("text/xml");

        request.setEntity(s);
        request.setHeader("SOAPAction", "http://chiefpay.com/ChiefPosService");
        try {
            HttpResponse response = Client.execute(request);
            HttpEntity resEntity = response.getEntity();

            // The response is converted to a string before the finally block shuts down the
            // connection manager, and that shutdown happens on failure too.
            return EntityUtils.toString(resEntity);
        } finally {
            Client.getConnectionManager().shutdown();
        }
    }

}
