/*
 * Shows one image with pinch zoom through PhotoViewAttacher, above a single row of thumbnails
 * built from the "EdmItemChooseArraylist" argument. Tapping a thumbnail loads its image into the
 * large view, highlights that thumbnail and stores its shop URL in clickUrl. The go-to-shop button
 * is visible only while a shop URL is known. Pressing it runs a token login into the WebView and
 * swaps the main layout for it. The WebView sends share, mail, phone and intent links to other
 * apps and shows script pop-ups in child WebViews. The public static edmInfoItem and
 * isVisibleToUser fields can be read without an instance.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import java.net.URISyntaxException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.EDMInfoItem;
import calsavia.com.chungyo_android.R;

public class EDMZoomImageFragment extends BaseFragment {
    private Context mContext;
    private PhotoViewAttacher mAttacher;
    /**
     * The thumbnail container that is currently highlighted, so the next tap can clear its
     * highlight.
     */
    private View lastView;
    private WebView webView;
    private LinearLayout ll_main_page;
    /**
     * Shop URL used by the go-to-shop button. It starts as the "EdmItemChooseECUrl" argument and
     * is replaced on every thumbnail tap, possibly by an empty string.
     */
    private String clickUrl = "";
    private ImageView iv_go_to_ec;

    public static EDMInfoItem edmInfoItem;
    /**
     * True from onResume until onDestroyView. Because it is static, all instances share it, and
     * onPause leaves it unchanged.
     */
    public static boolean isVisibleToUser = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_zoom_image, null);
        if (mContext == null) {
            mContext = this.getContext();
        }

        // The fragment needs arguments. A missing bundle or a missing list throws when they are
        // first used below.
        Bundle extras = getArguments();
        String url = extras.getString("EdmItemChooseUrl");
        String ecUrl = extras.getString("EdmItemChooseECUrl");
        ArrayList<String> arrayList = (ArrayList<String>)extras.getSerializable("EdmItemChooseArraylist");
        edmInfoItem = (EDMInfoItem)extras.getSerializable("EdmItemBundle");

        ImageView imageView = (ImageView)view.findViewById(R.id.iv_edm_zoom_image);
        Picasso.with(mContext).load(url)
                .error(R.drawable.pic_home_default)
                .into(imageView);
        // The attacher adds zoom and pan to imageView, and update() has to be called after its
        // image changes.
        mAttacher = new PhotoViewAttacher(imageView);

        TableLayout tl_edm_zoom_image = (TableLayout) view.findViewById(R.id.tl_edm_zoom_image);
        // One TableRow holds every thumbnail, so they line up in a single row.
        TableRow tableRow = new TableRow(mContext);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        for(int i = 0; i < arrayList.size(); i++){
            String substringIntroduce = "";
            String url_region = StringParser.getSubstringEDMPageString(arrayList.get(i), false);
            // An entry may hold "imageUrl,ecUrl"
            if(url_region.contains(",")){
                String[] array = url_region.split(",");
                url_region = array.length > 0 ? array[0] : "";
                if(array.length > 1){
                    substringIntroduce = array[1];
                }
            }
            // Each cell is a ninth of the screen width with a 4:5 shape. For example, on a
            // 1080-pixel-wide screen the cell is 120 by 150.
            int layoutW = dm.widthPixels/9;
            int layoutH = (int) (layoutW * 1.25);
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setLayoutParams(new TableRow.LayoutParams(layoutW, layoutH));
            linearLayout.setPadding(5,5,5,5);
            linearLayout.setGravity(Gravity.CENTER);
            // The click handler highlights the tapped view only when it is focusable, which these
            // containers always are.
            linearLayout.setFocusable(true);

            final String finalUrlRegion = url_region;
            final String finalEcUrl = substringIntroduce;
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Picasso.with(getCachedContext()).load(finalUrlRegion)
                            .error(R.drawable.pic_home_default)
                            .into(imageView);
                    // Clears the old highlight and highlights the tapped container. Its wider
                    // padding leaves a red frame showing around the thumbnail.
                    getAttacher().update();
                    if(getLastView() != null){
                        getLastView().setBackgroundColor(Color.TRANSPARENT);
                        getLastView().setPadding(5,5,5,5);
                    }
                    setLastView(v);
                    if(v.isFocusable()){
                        v.setBackgroundColor(Color.parseColor("#AC0000"));
                        v.setPadding(15,15,15,15);
                    }
                    // The shop URL is replaced even when this thumbnail has none, and the button
                    // is hidden in that case.
                    setClickUrl(finalEcUrl);
                    if(finalEcUrl != null && !finalEcUrl.equals(""))
                        getGoToEcImageView().setVisibility(View.VISIBLE);
                    else
                        getGoToEcImageView().setVisibility(View.GONE);
                }
            });

            ImageView subImageView = new ImageView(mContext);
            subImageView.setLayoutParams(new LinearLayout.LayoutParams(layoutW, layoutH));
            subImageView.setPadding(10,5,10,5);
            // Thumbnails larger than the cell are scaled down to fit it, while smaller ones keep
            // their size.
            Picasso.with(mContext).load(url_region)
                    .resize(layoutW, layoutH)
                    .onlyScaleDown()
                    .error(R.drawable.pic_home_default)
                    .into(subImageView);

            linearLayout.addView(subImageView);
            tableRow.addView(linearLayout);
        }

        tl_edm_zoom_image.addView(tableRow);

        ll_main_page = (LinearLayout) view.findViewById(R.id.ll_main_page);
        webView = (WebView) view.findViewById(R.id.wv_edm);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // This replaces the plain WebViewClient set just above.
        webView.setWebViewClient(new WebViewClientForLine());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        // With multiple windows enabled, links that open a new window reach onCreateWindow below
        // instead of loading in this view.
        webView.getSettings().setSupportMultipleWindows(true);

        // Pages opening a new window get a child WebView as the pop-up
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onCloseWindow(final WebView window)
            {
                super.onCloseWindow(window);
            }

            // Works the same way as in the web fragment: the pop-up is added to the opener and
            // handed back through resultMsg before its content loads.
            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog, final boolean isUserGesture, Message resultMsg)
            {
                view.scrollTo(0, 0);
                final WebView  popupWebView = new WebView (getContext());
                popupWebView.getSettings().setJavaScriptEnabled(true);
                popupWebView.getSettings().setSupportZoom(true);
                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                popupWebView.getSettings().setSupportMultipleWindows(true);

                view.addView(popupWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;

                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();

                popupWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Sign-in and payment pages are loaded explicitly in the pop-up, and every
                        // other URL is left to the pop-up's default loading.
                        if(url.contains("accounts.google.com") ||
                                url.contains("pay.google.com") ||
                                url.contains("accounts.youtube.com"))
                        {
                            view.loadUrl(url);
                            return true;
                        }
                        return false;
                    }
                });

                popupWebView.setWebChromeClient(new WebChromeClient(){
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Closing the window removes the pop-up from the fragment's WebView.
                        super.onCloseWindow(window);
                        if (popupWebView != null) {
                            webView.removeView(popupWebView);
                        }
                    }
                });
                return true;
            }
        });

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        iv_go_to_ec = (ImageView)view.findViewById(R.id.iv_go_to_ec);
        // The button's first visibility follows the argument URL. Thumbnail taps change it later.
        if(ecUrl != null && !ecUrl.equals(""))
        {
            iv_go_to_ec.setVisibility(View.VISIBLE);
            clickUrl = ecUrl;
        }
        else
            iv_go_to_ec.setVisibility(View.GONE);

        iv_go_to_ec.setOnClickListener(new MyOnClickListener(mContext));

        return view;
    }

    // Logs in to the shop and shows the chosen page in the WebView
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Context passed to the token login. It is the fragment's context captured in
         * onCreateView.
         */
        public Context context;
        public MyOnClickListener(Context context){
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.iv_go_to_ec)
            {
                // Nothing happens while no shop URL is set. Otherwise the login runs and the
                // WebView replaces the main layout, and nothing in this class switches them back.
                if(getClickUrl() != null && !getClickUrl().equals("")){
                    LoginECByToken login = new LoginECByToken(context, getWebView(), getClickUrl());
                    login.LoginECByToken();
                    getWebView().setVisibility(View.VISIBLE);
                    getMainPageLayout().setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // edmInfoItem is static, so clearing it here stops the chosen item from outliving the
        // fragment.
        mContext = null;
        mAttacher = null;
        lastView = null;
        edmInfoItem = null;
        webView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisibleToUser = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
    }

    /**
     * The parameter shadows the static field, so this override leaves isVisibleToUser untouched
     * and only defers to the fragment base class.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    // Share, mail, phone and intent links are handed to external apps
    public class WebViewClientForLine extends WebViewClient {
        private WebViewClientForLine() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same rules as in the web fragment: these substrings anywhere in the URL send it to
            // another app as a browsable intent with no fixed component.
            if (url.contains("line.naver.jp")
                    || url.contains("www.facebook.com/share")
                    || url.contains("line.me/share")
                    || url.contains("mailto:")
                    || url.contains("intent://")
                    || url.contains("tel:"))
            {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(url, 0);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // An unparsable URI is swallowed by returning true, so nothing loads.
                    return true;
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Unlike the web fragment, there is no shop-login branch here; every other URL is
            // loaded directly in the same WebView.
            view.loadUrl(url);
            return true;
        }
    }

    private ImageView getGoToEcImageView(){
        return iv_go_to_ec;
    }

    private Context getCachedContext(){
        return mContext;
    }

    private PhotoViewAttacher getAttacher(){
        return mAttacher;
    }

    private View getLastView(){
        return lastView;
    }

    /**
     * Stores the tapped view and returns it, so the next tap can reset that view's background and
     * padding.
     */
    private View setLastView(View currentView){
        lastView = currentView;
        return lastView;
    }

    private String getClickUrl(){
        return clickUrl;
    }

    /**
     * Stores the shop URL and returns it, and the go-to-shop button reads it back through
     * getClickUrl.
     */
    private String setClickUrl(String url){
        clickUrl = url;
        return clickUrl;
    }

    private WebView getWebView(){
        return webView;
    }
    private LinearLayout getMainPageLayout(){
        return ll_main_page;
    }
}
