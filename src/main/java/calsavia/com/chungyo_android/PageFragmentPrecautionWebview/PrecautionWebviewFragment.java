/*
 * Opens the scanned check-in page in a configured WebView or, when offline, shows a dialog whose
 * only button leaves the page. onCreateView sets up the WebView and its client, onViewCreated
 * reads the "QRUrl" argument and loads it, and PrecautionWebViewClient decides link by link
 * whether the WebView or another app opens it.
 */
package calsavia.com.chungyo_android.PageFragmentPrecautionWebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.net.URISyntaxException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

/**
 * 掃描實聯制: shows the page of the scanned QR code, the "QRUrl" argument that MemberBarcodeFragment
 * passes after PrecautionScannerActivity returns an http link.
 */
public class PrecautionWebviewFragment extends BaseFragment {

    private Context mContext;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_precaution_webview, null);

        webView = view.findViewById(R.id.wv_precaution_webview);
        // Scripts, DOM storage and script-opened windows are enabled for the loaded page; mixed
        // content is refused, so an https page loads no http resources.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new PrecautionWebViewClient());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        webView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();

        ViewControl.setPageName_string("掃描實聯制");

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The link is read with getSerializable and cast, which works for a String value; a
            // missing or empty value, or a view already released, loads nothing.
            String url = getArguments() == null ? null : (String) getArguments().getSerializable("QRUrl");
            if (url != null && !url.equals("") && webView != null) {
                webView.loadUrl(url);
            }
        } else {
            // Not cancelable, so the only way out is the button that pops this page off the back
            // stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    // Web links stay in the WebView; sms:, tel:, mailto: and intent:// links go to other apps.
    public class PrecautionWebViewClient extends WebViewClient {
        /**
         * Private, so only the enclosing fragment builds the client.
         */
        private PrecautionWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the link itself; the prefix check matches both
            // http and https.
            if (url.startsWith("http")) return false;
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // The browsable category plus the cleared component and selector limit the intent
                // to activities that accept links from a browser, so a page cannot aim at one
                // specific component.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (URISyntaxException | ActivityNotFoundException e) {
                // A malformed link or one no app can open is only logged.
                e.printStackTrace();
            }
            // True for every non-http link, so the WebView never tries to load these itself, even
            // when no app opened them.
            return true;
        }
    }
}
