/*
 * Posts a SOAP request to the production or test service endpoint, chosen by ConnectData.isFormat
 * at call time, and returns the raw response body as a string.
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

public class HttpConnectUtils {

    //以SOAP送出請求並回傳伺服器回應內容
    public static String HttpConnectAddSoap(String xmlContent) throws IOException {
        HttpPost request;

        if (ConnectData.isFormat){
            request = new HttpPost(ConnectData.urlConnect);
        }else{
            request = new HttpPost(ConnectData.urlTestConnect);
        }

        // Connecting may take up to 10 s and each wait for response data up to 15 s; going over
        // either limit throws an IOException to the caller.
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 15000);
        HttpClient Client = new DefaultHttpClient(httpParams);
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(new BrowserCompatHostnameVerifier());

        // xmlContent is posted unchanged as text/xml; no envelope is added here.
        StringEntity s = new StringEntity(xmlContent);
        s.setContentType("text/xml");

        request.setEntity(s);
        request.setHeader("SOAPAction", "http://chiefpay.com/ChiefPosService");
        try {
            HttpResponse response = Client.execute(request);
            HttpEntity resEntity = response.getEntity();

            // The body is read in full before the finally block shuts down the connection manager,
            // which would otherwise close the stream mid-read; the shutdown also runs when execute
            // or the read throws.
            String resString = EntityUtils.toString(resEntity);
            return resString;
        } finally {
            Client.getConnectionManager().shutdown();
        }
    }

}
