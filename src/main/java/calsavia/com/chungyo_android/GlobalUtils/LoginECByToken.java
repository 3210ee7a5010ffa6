package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calsavia.com.chungyo_android.PostAsync.EcGetTokenAsync;

/**
 * Opens an EC shop page in a WebView, logged in with the member's EC token and terminal ID
 * (stored by EcGetTokenAsync). The page is first posted to with the token as a bearer token; when
 * the shop answers that the token is expired (IsECPageExpired) a new token is fetched once. The
 * session cookies of that answer go to the WebView, which then loads the page with the token.
 */
public class LoginECByToken {

    private Context mContext;
    private WebView mWebView;
    private String mUrl;

    private List<String> loginCookies = new ArrayList<>();

    public LoginECByToken(Context context, WebView webView, String url) {
        mContext = context;
        mWebView = webView;
        mUrl = url;
    }

    public void LoginECByToken() {
        if (mContext == null || mWebView == null || mUrl == null || mUrl.equals("")) return;
        // Network work off the UI thread; the WebView is only touched through post()
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = SharePreferencesUtility.getEcToken(mContext, SharedFunctions.mEcT3700);
                if (token.equals("")) {
                    token = getNewToken();
                }
                String page = loginToEC(token);
                if (page != null && IsECPageExpired.IsECPageExpired(page)) {
                    token = getNewToken();
                    loginToEC(token);
                }
                final String finalToken = token;
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        openPage(finalToken);
                    }
                });
            }
        }).start();
    }

    // Asks the server for a new EC token (blocking) and returns it, "" when there is none
    private String getNewToken() {
        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
        String loginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
        if (cardNumber.equals("")) return "";
        try {
            new EcGetTokenAsync(mContext, cardNumber, loginPw).execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SharePreferencesUtility.getEcToken(mContext, SharedFunctions.mEcT3700);
    }

    // Posts to the page with the token; keeps its session cookies and returns its text (null on failure)
    private String loginToEC(String token) {
        if (token.equals("")) return null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            httpURLConnection.setRequestMethod("POST");
            for (Map.Entry<String, String> header : getLoginHeaders(token).entrySet()) {
                httpURLConnection.setRequestProperty(header.getKey(), header.getValue());
            }
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            List<String> cookies = httpURLConnection.getHeaderFields().get("Set-Cookie");
            loginCookies = (cookies != null) ? cookies : new ArrayList<String>();

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            reader.close();
            return page.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    private Map<String, String> getLoginHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        if (!token.equals("")) {
            headers.put("Authorization", "Bearer " + token);
            String termID = SharePreferencesUtility.getEcTermID(mContext, SharedFunctions.mEcTermID);
            if (!termID.equals("")) {
                headers.put("TermID", termID);
            }
        }
        return headers;
    }

    // Runs on the UI thread: hands the session cookies to the WebView and opens the page
    private void openPage(String token) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String cookie : loginCookies) {
            cookieManager.setCookie(mUrl, cookie);
        }
        cookieManager.flush();
        mWebView.loadUrl(mUrl, getLoginHeaders(token));
    }
}
