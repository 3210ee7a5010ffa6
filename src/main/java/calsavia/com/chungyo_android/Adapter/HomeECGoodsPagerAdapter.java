/*
 * Backs a home-screen ViewPager in which each page shows two goods, a left one and a right one,
 * both taken from one ECGoodsDataItemForHome per page. instantiateItem inflates a page and fills
 * each side with an image, a name and a "$ "-prefixed amount. It also sets each side's click to
 * pass that side's link to LoginECByToken, together with the adapter's context and the shared
 * WebView given to the constructor. After that call the click makes the WebView visible and turns
 * off touch scrolling of the home ScrollView. The static accessors let the anonymous click
 * listeners reach the adapter's context, WebView and ScrollView.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.InfoItem.ECGoodsDataItemForHome;
import calsavia.com.chungyo_android.R;

public class HomeECGoodsPagerAdapter extends PagerAdapter {
    /**
     * Holds one entry per page, and getCount returns its size. The constructor keeps the caller's
     * list itself, so pages and entries line up by index.
     */
    private ArrayList<ECGoodsDataItemForHome> arrayList;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ScrollView sv_home;
    private WebView webView;

    private String ECLoginUrl;
    private String ECLoginResponseString;
    private String EcToken;

    public FirebaseAnalytics analytics;

    public HomeECGoodsPagerAdapter(Context context, WebView webView, FirebaseAnalytics mFirebaseAnalytics, ScrollView scrollView, ArrayList<ECGoodsDataItemForHome> ecGoodsDataItemForHomesArray) {
        this.mContext = context;
        this.webView = webView;
        this.analytics = mFirebaseAnalytics;
        this.sv_home = scrollView;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrayList = ecGoodsDataItemForHomesArray;
    }

    /**
     * Turns touch scrolling of the given ScrollView on or off by replacing its touch listener. A
     * listener that returns true consumes every touch event, so the ScrollView never scrolls by
     * touch. One that returns false lets events reach the ScrollView as usual.
     */
    private void setScrollViewEnableScrolling(ScrollView scrollView, boolean enable){
        if (enable == true){
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }else{
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added; the object passed in is that same
        // inflated view.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Inflated with attachToRoot set to false, so the view joins the container only once,
        // through the explicit addView at the end.
        View itemView = mLayoutInflater.inflate(R.layout.item_home_ec_goods_page, container, false);

        LinearLayout ll_ecGoodsLeft = (LinearLayout) itemView.findViewById(R.id.ll_ec_goods_left);
        LinearLayout ll_ecGoodsRight = (LinearLayout) itemView.findViewById(R.id.ll_ec_goods_right);

        ImageView iv_left =(ImageView) itemView.findViewById(R.id.iv_ec_goods_left);
        TextView txt_left=(TextView) itemView.findViewById(R.id.tv_ec_goods_name_left);
        TextView txt_amount_left=(TextView) itemView.findViewById(R.id.tv_ec_goods_amt_left);

        ImageView iv_right=(ImageView) itemView.findViewById(R.id.iv_ec_goods_right);
        TextView txt_right=(TextView) itemView.findViewById(R.id.tv_ec_goods_name_right);
        TextView txt_amount_right=(TextView) itemView.findViewById(R.id.tv_ec_goods_amt_right);

        // A side is filled only when its amount (getT557103L or getT557103R) is non-null and
        // non-empty; otherwise that side keeps the layout's default contents. Any exception while
        // filling is printed, and the page is still built and added.
        try{
            if (arrayList.get(position).getT557103L()!=null && !arrayList.get(position).getT557103L().equals("")){
                Glide.with(mContext).load(arrayList.get(position).getT557133L()).into(iv_left);
                txt_left.setText(arrayList.get(position).getT557107L());
                // Shows the amount with a "$ " prefix, so "120" is displayed as "$ 120".
                txt_amount_left.setText("$ "+arrayList.get(position).getT557103L());
            }
            if (arrayList.get(position).getT557103R()!=null && !arrayList.get(position).getT557103R().equals("")){
                Glide.with(mContext).load(arrayList.get(position).getT557133R()).into(iv_right);
                txt_right.setText(arrayList.get(position).getT557107R());
                txt_amount_right.setText("$ "+arrayList.get(position).getT557103R());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The links are read outside the try block, so each listener captures its own final copy
        // for this position. A null or empty link makes that side's click do nothing.
        final String url_LEFT = arrayList.get(position).getT557134L();
        final String url_RIGHT = arrayList.get(position).getT557134R();

        ll_ecGoodsLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a non-empty link, the click builds LoginECByToken with the adapter's
                // context, the shared WebView and this link, and calls its LoginECByToken method.
                // It then shows the WebView and turns off touch scrolling of the home ScrollView;
                // nothing in this class turns scrolling back on.
                if (url_LEFT != null && !url_LEFT.equals("")) {
                    LoginECByToken loginECByToken = new LoginECByToken(getContext(HomeECGoodsPagerAdapter.this), getWebView(HomeECGoodsPagerAdapter.this), url_LEFT);
                    loginECByToken.LoginECByToken();
                    getWebView(HomeECGoodsPagerAdapter.this).setVisibility(View.VISIBLE);
                    setScrollingEnabled(HomeECGoodsPagerAdapter.this, getScrollView(HomeECGoodsPagerAdapter.this), false);
                }
            }
        });

        ll_ecGoodsRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the left side, using the right link.
                if (url_RIGHT != null && !url_RIGHT.equals("")) {
                    LoginECByToken loginECByToken = new LoginECByToken(getContext(HomeECGoodsPagerAdapter.this), getWebView(HomeECGoodsPagerAdapter.this), url_RIGHT);
                    loginECByToken.LoginECByToken();
                    getWebView(HomeECGoodsPagerAdapter.this).setVisibility(View.VISIBLE);
                    setScrollingEnabled(HomeECGoodsPagerAdapter.this, getScrollView(HomeECGoodsPagerAdapter.this), false);
                }
            }
        });

        // The returned view serves as both the page and its key object, which isViewFromObject
        // relies on.
        container.addView(itemView);
        return itemView;
    }

    /**
     * The static accessors take the adapter explicitly; the listeners call them with
     * HomeECGoodsPagerAdapter.this.
     */
    public static Context getContext(HomeECGoodsPagerAdapter page){
        return page.mContext;
    }
    public static WebView getWebView(HomeECGoodsPagerAdapter page){
        return page.webView;
    }
    public static ScrollView getScrollView(HomeECGoodsPagerAdapter page){
        return page.sv_home;
    }
    /**
     * Hands the call to the private setScrollViewEnableScrolling of the given adapter.
     */
    public static void setScrollingEnabled(HomeECGoodsPagerAdapter page, ScrollView scrollView, boolean enable){
        page.setScrollViewEnableScrolling(scrollView, enable);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are keyed by their own view, so a view matches an object only when both are the
        // same instance.
        return view == o;
    }
}
