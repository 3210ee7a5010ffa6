/*
 * Backs the home banner ViewPager: each page shows one image URL from the first list, and the
 * second list holds, at the same index, the action for a tap on that banner. A tap logs a
 * "banner<position>" analytics event. If the entry begins with "GO_TO_", the tap broadcasts it as
 * an in-app navigation request. Any other non-empty entry is treated as a link: it is stored as
 * ECLoginUrl and passed to LoginECByToken with the shared WebView, then the WebView is shown and
 * touch scrolling of the home ScrollView is turned off. Static helpers give the anonymous classes
 * access to the adapter's private state.
 */
package calsavia.com.chungyo_android.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.GAUtils;
import calsavia.com.chungyo_android.GlobalUtils.LoginECByToken;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.PostAsync.EcGetTokenAsync;
import calsavia.com.chungyo_android.R;

public class HomePagerAdapter extends PagerAdapter {
    /**
     * Banner image URLs; the size of this list is the page count.
     */
    private ArrayList<String> arrayList;
    /**
     * Tap actions, paired with arrayList by index. When this list is null or empty, a tap only
     * logs the analytics event.
     */
    private ArrayList<String> officeUrlArray;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ScrollView sv_home;
    private WebView webView;

    /**
     * Set on each link tap through setLoginUrl; LoginToEC reads it as its POST target.
     */
    private String ECLoginUrl;
    /**
     * Holds the body of the last HTTP 200 response from LoginToEC; it stays unchanged on any other
     * status or on an error.
     */
    private String ECLoginResponseString;
    private String EcToken;

    public FirebaseAnalytics analytics;

    public HomePagerAdapter(Context context, WebView webView, FirebaseAnalytics mFirebaseAnalytics, ScrollView scrollView, ArrayList<String> urlArrayList, ArrayList<String> urlArray) {
        this.mContext = context;
        this.webView = webView;
        this.analytics = mFirebaseAnalytics;
        this.sv_home = scrollView;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arrayList = urlArrayList;
        officeUrlArray = urlArray;
    }

    /**
     * Turns touch scrolling on or off by replacing the ScrollView's touch listener. A listener
     * that returns true consumes every touch event so the ScrollView cannot scroll; one that
     * returns false passes events through.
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

    /**
     * Reads the stored login password and card number from preferences and runs EcGetTokenAsync
     * with them. It then waits on get(), so the thread running this runnable blocks until the task
     * finishes. Any exception is caught and ignored.
     */
    private Runnable EcGetTokenAsyncThread = new Runnable() {
        @Override
        public void run() {
            try {
                String strMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(getContext(HomePagerAdapter.this), SharedFunctions.mMemberLoginPw);
                String strMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(getContext(HomePagerAdapter.this), SharedFunctions.mMemberCardNumber);
                EcGetTokenAsync task = new EcGetTokenAsync(getContext(HomePagerAdapter.this), strMemberCardNumber, strMemberLoginPw);
                task.execute().get();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Runs LoginToEC through runLoginToEC. That method does blocking network I/O, which Android
     * does not allow on the main thread.
     */
    private Runnable mutiThread = new Runnable() {
        @Override
        public void run() {
            runLoginToEC(HomePagerAdapter.this);
        }
    };

    /**
     * Sends a POST to ECLoginUrl with an "Authorization: Bearer" header carrying EcToken and a
     * no-cache header. On HTTP 200 it reads the body line by line into ECLoginResponseString.
     * readLine drops line breaks, so a two-line body "a" and "b" is stored as "ab". Errors are
     * printed, and an opened connection is disconnected in finally.
     */
    private void LoginToEC() {
        HttpURLConnection httpURLConnection = null;
        // If setLoginUrl has not run yet, url is null and new URL throws MalformedURLException,
        // which the catch block prints.
        final String url = ECLoginUrl;
        try {
            URL URL = new URL(url);
            httpURLConnection = (HttpURLConnection) URL.openConnection();

            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + EcToken);
            httpURLConnection.setRequestProperty("Cache-Control", "no-cache");

            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = httpURLConnection.getInputStream();

                BufferedReader responseBuffer = new BufferedReader(new InputStreamReader(responseStream));

                StringBuffer buffer = new StringBuffer();

                String str;
                while ((str = responseBuffer.readLine()) != null) {
                    buffer.append(str);
                }

                responseBuffer.close();
                responseStream.close();

                ECLoginResponseString = buffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added; the object passed in is that inflated
        // view.
        container.removeView((LinearLayout) object);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot set to false, because the view is added explicitly with
        // addView before it is returned.
        View itemView = mLayoutInflater.inflate(R.layout.item_home_page, container, false);

        // Locate the ImageView in item_home_page.xml
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_home_page);

        // Capture position and set to the ImageView
        Glide.with(mContext).load(arrayList.get(position)).into(imageView);
        // FIT_CENTER scales the image to fit inside the view, keeps its aspect ratio and centres
        // it.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                mBundle = GAUtils.GetGlobleGAData(getContext(HomePagerAdapter.this), mBundle);
                // The event name is "banner" plus the page index, so the third page logs
                // "banner2". The event bundle comes from GAUtils.GetGlobleGAData.
                analytics.logEvent("banner" + position, mBundle);

                // The tap is acted on only when the action list is non-null and non-empty; the
                // entry at this page's index decides what happens.
                if (getOfficeUrlArray(HomePagerAdapter.this) != null && getOfficeUrlArray(HomePagerAdapter.this).size() > 0) {
                    String url = (String) getOfficeUrlArray(HomePagerAdapter.this).get(position);
                    // The length check stops substring(0, 6) from throwing on entries shorter than
                    // six characters. An entry such as "GO_TO_X" is broadcast whole, with action
                    // HOME_VIEWPAGER_CLICK and extra HomeViewPagerEvent, for a registered receiver
                    // to handle.
                    if (url.length() >= 6 && url.substring(0, 6).equals("GO_TO_")) {
                        Intent intent = new Intent();
                        intent.setAction("HOME_VIEWPAGER_CLICK");
                        intent.putExtra("HomeViewPagerEvent", url);
                        // The broadcast is skipped when the context is null.
                        if (getContext(HomePagerAdapter.this) != null) {
                            getContext(HomePagerAdapter.this).sendBroadcast(intent);
                        }
                    } else if (!url.equals("")) {
                        // Stored first, so LoginECByToken gets the link through getLoginUrl and
                        // LoginToEC can later post to the same URL. An empty entry never reaches
                        // here and does nothing beyond the logged event.
                        setLoginUrl(HomePagerAdapter.this, url);

                        LoginECByToken loginECByToken = new LoginECByToken(getContext(HomePagerAdapter.this), getWebView(HomePagerAdapter.this), getLoginUrl(HomePagerAdapter.this));
                        loginECByToken.LoginECByToken();

                        getWebView(HomePagerAdapter.this).setVisibility(View.VISIBLE);
                        // Touch scrolling of the home ScrollView stays off after this; nothing in
                        // this class turns it back on.
                        setScrollingEnabled(HomePagerAdapter.this, getScrollView(HomePagerAdapter.this), false);
                    }
                }

            }
        });

        container.addView(itemView);
        return itemView;
    }

    /**
     * The static accessors take the adapter explicitly; the anonymous classes pass
     * HomePagerAdapter.this.
     */
    public static Context getContext(HomePagerAdapter page){
        return page.mContext;
    }
    public static ArrayList getOfficeUrlArray(HomePagerAdapter page){
        return page.officeUrlArray;
    }
    public static String getLoginUrl(HomePagerAdapter page){
        return page.ECLoginUrl;
    }
    /**
     * Stores the URL on the given adapter and returns the value just stored.
     */
    public static String setLoginUrl(HomePagerAdapter page, String url){
        page.ECLoginUrl = url;
        return page.ECLoginUrl;
    }
    public static WebView getWebView(HomePagerAdapter page){
        return page.webView;
    }
    public static ScrollView getScrollView(HomePagerAdapter page){
        return page.sv_home;
    }
    public static void setScrollingEnabled(HomePagerAdapter page, ScrollView scrollView, boolean enable){
        page.setScrollViewEnableScrolling(scrollView, enable);
    }
    public static void runLoginToEC(HomePagerAdapter page){
        page.LoginToEC();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Pages are keyed by their own view, so a view matches an object only when both are the
        // same instance.
        return view == o;
    }
}
