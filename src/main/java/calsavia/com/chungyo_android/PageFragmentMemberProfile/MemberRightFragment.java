/*
 * Shows a member page made of three tab buttons over one WebView: each button loads its own
 * AppData address into the WebView and marks itself as the only selected tab. Once the view is
 * built, the stored member grade decides whether ll_right is shown, which drawable bt_middle gets,
 * and which tab is clicked for the user so its page loads first. The Context and Activity
 * references are dropped in onDestroy and fetched again in onResume and onViewCreated.
 */
package calsavia.com.chungyo_android.PageFragmentMemberProfile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

/*
 * 會員資料
 * fragment_member_right
 * */

public class MemberRightFragment extends BaseFragment {
    /**
     * Cached host references, cleared in onDestroy and read again from the fragment whenever they
     * are found null.
     */
    private Context mContext;
    private Activity mActivity;
    private LinearLayout ll_right;

    private WebView webView;
    private Button bt_left, bt_middle, bt_right;

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
        bt_left = null;
        bt_right = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the cached references when they are null, so later code that uses mContext or
        // mActivity has a value.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the view returned here.
        View view = inflater.inflate(R.layout.fragment_member_right, null);

        bt_left = (Button) view.findViewById(R.id.bt_left);
        bt_middle = (Button) view.findViewById(R.id.bt_middle);
        bt_right = (Button) view.findViewById(R.id.bt_right);

        // Each button gets its own listener instance, and all three dispatch on the clicked view's
        // id.
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_middle.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());

        // The left tab starts selected; grade N triggers no click below, so it keeps this state
        // while nothing is loaded in the WebView.
        bt_left.setSelected(true);

        ll_right = (LinearLayout) view.findViewById(R.id.ll_right);

        webView = (WebView) view.findViewById(R.id.wv_member_right);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and script-opened windows are allowed for the loaded pages, while file URLs
        // may not reach other origins.
        webSettings.setJavaScriptEnabled(true);// 設置支援javascript腳本
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);// 適應手機螢幕寬度
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允許javascript打開多個視窗
        webView.getSettings().setBuiltInZoomControls(true);//允許縮放功能
        webView.getSettings().setDisplayZoomControls(false);//不顯示縮放控制器
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Publishes this page's title string through the shared ViewControl state.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_right));

        // The grade comes from shared preferences, and the comparisons below assume it is not
        // null.
        String Mgrade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
        // Only grade V shows ll_right and gives bt_middle the middle_layer2 selector; every other
        // grade hides ll_right and uses right_layer2. The switch below applies the same choice
        // again in each case, so both places must be changed together.
        if (Mgrade.equals("V")) {
            ll_right.setVisibility(View.VISIBLE);
            bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_middle_layer2));
        } else {
            ll_right.setVisibility(View.GONE);
            bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
        }
        // Picks the first page: G clicks the middle tab, V the right tab, S and any unlisted grade
        // the left tab, and N clicks nothing. performClick runs MyOnClickListener at once, so the
        // chosen URL starts loading here; for example, grade G loads AppData.app40 and leaves only
        // bt_middle selected.
        switch (Mgrade) {
            case "G":
                bt_middle.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
            case "S":
                bt_left.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
            case "V":
                bt_right.performClick();
                ll_right.setVisibility(View.VISIBLE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_middle_layer2));
                break;
            case "N":
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
            default:
                bt_left.performClick();
                ll_right.setVisibility(View.GONE);
                bt_middle.setBackground(getResources().getDrawable(R.drawable.selector_bt_sim_switch_right_layer2));
                break;
        }

    }

    /**
     * Maps each tab button to one AppData address and keeps exactly one of the three buttons
     * selected, so the selector drawables show the current tab; any other view id is ignored.
     */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Private, so only the enclosing fragment creates these listeners.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_left:
                    webView.loadUrl(AppData.app39);
                    bt_left.setSelected(true);
                    bt_middle.setSelected(false);
                    bt_right.setSelected(false);
                    break;
                case R.id.bt_middle:
                    webView.loadUrl(AppData.app40);
                    bt_left.setSelected(false);
                    bt_middle.setSelected(true);
                    bt_right.setSelected(false);
                    break;
                case R.id.bt_right:
                    webView.loadUrl(AppData.app41);
                    bt_left.setSelected(false);
                    bt_middle.setSelected(false);
                    bt_right.setSelected(true);
                    break;
            }
        }
    }

}
