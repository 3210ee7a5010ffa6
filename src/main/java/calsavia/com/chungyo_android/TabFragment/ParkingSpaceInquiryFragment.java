/*
 * Drives a parking screen that switches between three panels: a lot list, a lot detail panel with
 * map and navigation, and a discount panel. onViewCreated starts initListView. It runs two
 * blocking queries on a worker thread, then on the UI thread it fills the hour rows, binds the
 * list adapter, loads the first lot's page into the web view, and sends handler messages to choose
 * between the list and the empty view. Tapping a row stores that lot's coordinates and opens the
 * detail panel. It then asks locationHandler to draw its marker and center the camera, provided a
 * location permission is granted. The GPS tracker exists from onViewCreated or onResume until
 * onPause, and the volatile isFragmentNotStop flag lets the loader thread run at most once per
 * arming.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.ParkingInfoListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GPSTracker;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.ParkingInfoItem;
import calsavia.com.chungyo_android.InfoItem.ParkingSpaceItem;
import calsavia.com.chungyo_android.PostAsync.ParkingCarInfoAsync;
import calsavia.com.chungyo_android.PostAsync.ParkingDiscountAsync;
import calsavia.com.chungyo_android.R;

/**
 * Gets the map through onMapReady after onCreateView requests it asynchronously. Until then mMap
 * is null, and addMarkersToMap and moveMap check for that.
 */
public class ParkingSpaceInquiryFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Message codes for handler: SHOW_LIST_VIEW shows the list and hides the empty view,
     * NOTHING_TO_SHOW does the reverse.
     */
    private final static int SHOW_LIST_VIEW = 0;
    private final static int NOTHING_TO_SHOW = 1;
    /**
     * Zoom level that moveMap applies when centering on a tapped lot.
     */
    private final static int CAMERA_ZOOM = 17;
    /**
     * Coordinates of the lot last tapped in the list, parsed in onItemClick. They stay 0 until a
     * tap and supply the navigation button's destination.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Written in lifecycle callbacks on the main thread and read by the loader thread in
     * initListView, hence volatile.
     */
    private volatile boolean isFragmentNotStop = true;
    /**
     * Maps each marker id to the item it was drawn from; a new map replaces it on every
     * addMarkersToMap call.
     */
    private HashMap<String, ParkingInfoItem> extramarkerData;
    private LinearLayout ll_parking_space_list, ll_parking_detail, ll_my_park_discount, ll_none_info, ll_row_1,
            ll_row_2, ll_row_3, ll_row_4, ll_row_5;
    private ListView listView;
    private ProgressDialog progressDialog;
    private Context mContext;
    private Activity mActivity;
    /**
     * Rebuilt from the fetched lot list each time the loader finishes with a non-empty result.
     */
    public ParkingInfoListAdapter parkingInfoAdapter;
    /**
     * Set on the loader thread from ParkingCarInfoAsync and read afterwards inside the runnable
     * posted to the UI thread.
     */
    private ArrayList<ParkingInfoItem> parkingInfoItemArrayList;
    private Button bt_back, bt_left, bt_right, bt_navigation;
    /**
     * Markers from the latest addMarkersToMap call; the list object is reused and cleared at the
     * start of each call.
     */
    private List<Marker> markerList;
    /**
     * Source of the device position used as the navigation start point. It is null between onPause
     * and the next onResume.
     */
    private GPSTracker gps;
    private GoogleMap mMap;
    /**
     * Items drawn as markers. onItemClick replaces it with a one-element list holding the tapped
     * lot, and locationHandler reads index 0 of it.
     */
    private ArrayList<ParkingInfoItem> mapMarkList;
    private WebView wv_my_park_discount;
    private TextView tv_park_fee, tv_local_name,
            tv_title_1, tv_value_1_inside_car, tv_value_1_outside_car,
            tv_title_2, tv_value_2_inside_car, tv_value_2_outside_car, tv_value_2_motor,
            tv_title_3, tv_value_3_inside_car, tv_value_3_outside_car, tv_value_3_motor,
            tv_title_4, tv_value_4_inside_car, tv_value_4_outside_car, tv_value_4_motor,
            tv_title_5, tv_value_5_inside_car, tv_value_5_outside_car, tv_value_5_motor,
            tv_used_discount_hour;

    /**
     * Request code sent with the permission request in onMapReady.
     */
    private static final int REQUEST_LOCATION_CODE = 100;

    // Location permissions
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    public ParkingSpaceInquiryFragment() {
        // Required empty public constructor
    }

    /**
     * Inflates without a parent and starts the asynchronous map request. It binds the views and
     * opens on the discount panel with the right tab selected, the same state the bt_right branch
     * of MyOnClickListener produces.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate
                (R.layout.fragment_parking_space_inquiry, null);

        // The map fragment is nested in this fragment's layout, so it is found through the child
        // fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_parking);
        mapFragment.getMapAsync(this);

        ll_parking_space_list = (LinearLayout) v.findViewById(R.id.ll_parking_space_list);
        ll_parking_detail = (LinearLayout) v.findViewById(R.id.ll_parking_detail);
        ll_my_park_discount = (LinearLayout) v.findViewById(R.id.ll_my_park_discount);

        ll_row_1 = (LinearLayout) v.findViewById(R.id.ll_row_1);
        ll_row_2 = (LinearLayout) v.findViewById(R.id.ll_row_2);
        ll_row_3 = (LinearLayout) v.findViewById(R.id.ll_row_3);
        ll_row_4 = (LinearLayout) v.findViewById(R.id.ll_row_4);
        ll_row_5 = (LinearLayout) v.findViewById(R.id.ll_row_5);

        ll_parking_space_list.setVisibility(View.GONE);
        ll_parking_detail.setVisibility(View.GONE);
        ll_my_park_discount.setVisibility(View.VISIBLE);

        listView = (ListView) v.findViewById(R.id.lv_parking_space_inquiry);
        ll_none_info = (LinearLayout) v.findViewById(R.id.ll_none_info);

        bt_back = (Button) v.findViewById(R.id.bt_back);
        bt_left = (Button) v.findViewById(R.id.bt_left);
        bt_right = (Button) v.findViewById(R.id.bt_right);

        // A separate listener instance per button; each one dispatches on the clicked view's id,
        // so one class serves all three.
        bt_back.setOnClickListener(new MyOnClickListener());
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());

        // Marks the right tab as current to match the discount panel shown above.
        bt_right.setSelected(true);

        tv_park_fee = (TextView) v.findViewById(R.id.tv_park_fee);
        tv_local_name = (TextView) v.findViewById(R.id.tv_local_name);

        tv_value_1_inside_car = (TextView) v.findViewById(R.id.tv_value_1_inside_car);

        tv_value_2_inside_car = (TextView) v.findViewById(R.id.tv_value_2_inside_car);
        tv_value_3_inside_car = (TextView) v.findViewById(R.id.tv_value_3_inside_car);
        tv_value_4_inside_car = (TextView) v.findViewById(R.id.tv_value_4_inside_car);
        tv_value_5_inside_car = (TextView) v.findViewById(R.id.tv_value_5_inside_car);

        tv_value_1_outside_car = (TextView) v.findViewById(R.id.tv_value_1_outside_car);
        tv_value_2_outside_car = (TextView) v.findViewById(R.id.tv_value_2_outside_car);
        tv_value_3_outside_car = (TextView) v.findViewById(R.id.tv_value_3_outside_car);
        tv_value_4_outside_car = (TextView) v.findViewById(R.id.tv_value_4_outside_car);
        tv_value_5_outside_car = (TextView) v.findViewById(R.id.tv_value_5_outside_car);
        tv_value_2_motor = (TextView) v.findViewById(R.id.tv_value_2_motor);
        tv_value_3_motor = (TextView) v.findViewById(R.id.tv_value_3_motor);
        tv_value_4_motor = (TextView) v.findViewById(R.id.tv_value_4_motor);
        tv_value_5_motor = (TextView) v.findViewById(R.id.tv_value_5_motor);

        tv_used_discount_hour = (TextView) v.findViewById(R.id.tv_used_discount_hour);

        // Starts empty; onItemClick replaces it before locationHandler reads it.
        mapMarkList = new ArrayList<ParkingInfoItem>();

        wv_my_park_discount = (WebView) v.findViewById(R.id.wv_my_park_discount);

        //裡程路線
        bt_navigation = (Button) v.findViewById(R.id.bt_navigation);
        // Builds a maps URL whose start (saddr) is the device position from gps and whose
        // destination (daddr) is the tapped lot's lat/lng. It opens that URL in the Google Maps
        // activity named explicitly. Locale.US keeps a dot as decimal separator, giving 25.033000
        // rather than 25,033000 under a comma locale.
        bt_navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng from = new LatLng(lat, lng);
                // gps is null after onPause until onResume recreates it, and the tap is then
                // ignored.
                if(gps == null){
                    return;
                }
                LatLng to = new LatLng(gps.getLatitude(), gps.getLongitude());

                String uri = String.format(Locale.US, "http://maps.google.com/maps?" + "saddr=%f,%f&daddr=%f,%f", to.latitude, to.longitude, from.latitude, from.longitude);

                Intent intent = new Intent();
                // The explicit component means the intent resolves only to that maps app's
                // activity.
                intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                startActivity(intent);
            }
        });

        // JavaScript and DOM storage are enabled for the page loaded later in initListView.
        // Overview mode plus wide viewport fit the page to the view width.
        wv_my_park_discount.getSettings().setJavaScriptEnabled(true);
        wv_my_park_discount.getSettings().setLoadWithOverviewMode(true);
        wv_my_park_discount.getSettings().setUseWideViewPort(true);
        // With a WebViewClient set and its default URL handling, links load inside this web view
        // instead of going to an external browser.
        wv_my_park_discount.setWebViewClient(new WebViewClient());
        wv_my_park_discount.setWebChromeClient(new WebChromeClient());
        wv_my_park_discount.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is allowed while the on-screen zoom buttons stay hidden.
        wv_my_park_discount.getSettings().setBuiltInZoomControls(true);
        wv_my_park_discount.getSettings().setDisplayZoomControls(false);
        wv_my_park_discount.getSettings().setSupportZoom(true);
        // File access is turned off, both directly and for pages loaded from file URLs.
        wv_my_park_discount.getSettings().setAllowFileAccess(false);
        wv_my_park_discount.getSettings().setAllowFileAccessFromFileURLs(false);
        wv_my_park_discount.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wv_my_park_discount.getSettings().setDomStorageEnabled(true);
        wv_my_park_discount.getSettings().setSupportMultipleWindows(true);

        return v;
    }

    /**
     * Drops view, map and context references. The loader thread and both handlers test mContext,
     * mActivity, listView, ll_none_info or mMap for null, so this stops most of their work once
     * the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        gps = null;
        parkingInfoItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mMap = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for locationHandler, addMarkersToMap and moveMap; the map toolbar is switched
        // off.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // 未取得定位權限時，要求獲取權限
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked only when both fine and coarse location are denied and the device runs API 23
            // or later, where runtime permissions exist. If either permission is granted, no
            // dialog appears.
            requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
        }
    }

    /**
     * Stops location updates and drops the tracker, so onResume builds a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gps != null) {
            gps.stopUsingGPS();
            gps = null;
        }
    }

    /**
     * Restores context and activity references if they were cleared. A new GPS tracker is made
     * only when none exists and the view is present. Re-arming the flag lets a later initListView
     * run, though onResume itself does not start one.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        if (gps == null && mContext != null && getView() != null) {
            gps = new GPSTracker(mContext);
            gps.canGetLocation();
        }
        isFragmentNotStop = true;
    }


    @Override
    public void onStop() {
        super.onStop();

        // A loader thread that has not yet entered its body will see false and return without
        // querying.
        isFragmentNotStop = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Sets the page title, starts a GPS tracker and resets to the list-visible state. When online,
     * it shows a loading dialog and starts the loader. When offline, it shows a non-cancelable
     * dialog whose button pops the shared fragment back stack.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking_space_inquiry));

        // Made here on every view creation; onResume, which follows, finds it non-null and keeps
        // it.
        gps = new GPSTracker(mContext);
        gps.canGetLocation();

        // Resets visibility before any data arrives, so the empty view starts hidden.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        if (CheckUtils.checkInternetConnection(mContext)) {
            // The cast takes mContext to be the hosting activity; no dialog is created while that
            // activity is finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // init data
            isFragmentNotStop = true;
            // The flag is set just before starting, so the worker's check at run time passes.
            initListView();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GlobalData.fm.popBackStack();
                                }
                            }).setCancelable(false).show();
        }

    }

    /**
     * Runs both queries on a new thread, blocking on each with get(), so the discount entries are
     * fetched only after the lot list returns. The entries are folded into three items by type
     * code. A runnable on the UI thread then fills rows 2 to 5, the list and the web view.
     * InterruptedException or ExecutionException switches to the empty view, and the loading
     * dialog is dismissed after either path.
     */
    private void initListView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {

                        // onDestroy may have cleared the context before the thread body ran.
                        if (mContext == null) {
                            return;
                        }

                        // The stored card number and login password are passed to both queries.
                        String user_login_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String user_card_number = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // 查詢停車場資料
                        parkingInfoItemArrayList = new ParkingCarInfoAsync(mContext, user_card_number, user_login_pw).execute().get();

                        // 查詢車格資料
                        ArrayList<ParkingSpaceItem> arrayList = new ParkingDiscountAsync(mContext, user_card_number, user_login_pw).execute().get();

                        // One accumulator per type code, filled by the loop below. A type missing
                        // from the response leaves its accumulator as freshly constructed, and the
                        // UI code treats a null, empty or "000" field as zero.
                        ParkingSpaceItem parkingSpaceItem = new ParkingSpaceItem();
                        ParkingSpaceItem parkingSpaceItem1 = new ParkingSpaceItem();
                        ParkingSpaceItem parkingSpaceItem2 = new ParkingSpaceItem();
                        // Codes other than PARK, PARK1 and PARKM match no case and are skipped. If
                        // a code appears twice, the later entry's fields overwrite the earlier
                        // ones.
                        for (ParkingSpaceItem item : arrayList) {

                            String item_type = item.getT556602();

                            switch (item_type) {
                                case "PARK":
                                    parkingSpaceItem.setT556602(item.getT556602());
                                    parkingSpaceItem.setT556609(item.getT556609());
                                    parkingSpaceItem.setT556612(item.getT556612());
                                    parkingSpaceItem.setT556613(item.getT556613());
                                    break;

                                case "PARK1":
                                    parkingSpaceItem1.setT556602(item.getT556602());
                                    parkingSpaceItem1.setT556609(item.getT556609());
                                    parkingSpaceItem1.setT556612(item.getT556612());
                                    parkingSpaceItem1.setT556613(item.getT556613());
                                    break;

                                case "PARKM":
                                    parkingSpaceItem2.setT556602(item.getT556602());
                                    parkingSpaceItem2.setT556609(item.getT556609());
                                    parkingSpaceItem2.setT556612(item.getT556612());
                                    parkingSpaceItem2.setT556613(item.getT556613());
                                    break;
                            }

                        }

                        // If onDestroy cleared the activity during the queries, nothing is shown.
                        // The thread still clears the flag and dismisses the dialog.
                        if (mActivity == null) {
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Row 2 reads T556612 from the three accumulators into the
                                // inside-car, outside-car and motor columns. Null, "" and "000"
                                // count as zero; any other value is parsed and integer-divided by
                                // 60, so "150" gives "2" and "59" gives "0".
                                tv_value_2_inside_car.setText("0小時");
                                tv_value_2_outside_car.setText("0小時");
                                tv_value_2_motor.setText("0小時");

                                String park = "0";
                                String park1 = "0";
                                String parkm = "0";

                                //PARK  內部汽車
                                if( parkingSpaceItem.getT556612() == null
                                        || parkingSpaceItem.getT556612().equals("")
                                        || parkingSpaceItem.getT556612().equals("000") ){

                                } else {
                                    park = String.valueOf(Integer.valueOf(parkingSpaceItem.getT556612()) / 60);

                                }

                                //PARK1 外部汽車
                                if( parkingSpaceItem1.getT556612() == null
                                        || parkingSpaceItem1.getT556612().equals("")
                                        || parkingSpaceItem1.getT556612().equals("000") ){

                                } else {
                                    park1 = String.valueOf(Integer.valueOf(parkingSpaceItem1.getT556612()) / 60);

                                }

                                //PARKM 機車
                                if( parkingSpaceItem2.getT556612() == null
                                        || parkingSpaceItem2.getT556612().equals("")
                                        || parkingSpaceItem2.getT556612().equals("000") ){

                                } else {
                                    parkm = String.valueOf(Integer.valueOf(parkingSpaceItem2.getT556612()) / 60);

                                }

                                // The row is hidden when all three columns come out "0", for
                                // example from the values "30", "000" and null.
                                if( park.equals("0") && park1.equals("0") && parkm.equals("0") ){

                                    tv_value_2_inside_car.setText("0小時");
                                    tv_value_2_outside_car.setText("0小時");
                                    tv_value_2_motor.setText("0小時");

                                    ll_row_2.setVisibility(View.GONE);

                                } else {
                                    tv_value_2_inside_car.setText(park + "小時");
                                    tv_value_2_outside_car.setText(park1 + "小時");
                                    tv_value_2_motor.setText(parkm + "小時");

                                    ll_row_2.setVisibility(View.VISIBLE);
                                }

                                // Row 3 applies the same null, "", "000" and divide-by-60 rule to
                                // T556613.
                                tv_value_3_inside_car.setText("0小時");
                                tv_value_3_outside_car.setText("0小時");
                                tv_value_3_motor.setText("0小時");

                                String parkm3 = "0";
                                String park3 = "0";
                                String park13 = "0";

                                //PARK
                                if( parkingSpaceItem.getT556613() == null
                                        || parkingSpaceItem.getT556613().equals("")
                                        || parkingSpaceItem.getT556613().equals("000") ){

                                } else {
                                    park3 = String.valueOf(Integer.valueOf(parkingSpaceItem.getT556613()) / 60);

                                }

                                //PARK1
                                if( parkingSpaceItem1.getT556613() == null
                                        || parkingSpaceItem1.getT556613().equals("")
                                        || parkingSpaceItem1.getT556613().equals("000") ){

                                } else {
                                    park13 = String.valueOf(Integer.valueOf(parkingSpaceItem1.getT556613()) / 60);

                                }

                                //PARKM
                                if( parkingSpaceItem2.getT556613() == null
                                        || parkingSpaceItem2.getT556613().equals("")
                                        || parkingSpaceItem2.getT556613().equals("000") ){

                                } else {
                                    parkm3 = String.valueOf(Integer.valueOf(parkingSpaceItem2.getT556613()) / 60);

                                }

                                if( park3.equals("0") && park13.equals("0") && parkm3.equals("0") ){
                                    tv_value_3_inside_car.setText("0小時");
                                    tv_value_3_outside_car.setText("0小時");
                                    tv_value_3_motor.setText("0小時");

                                    ll_row_3.setVisibility(View.GONE);
                                } else {
                                    tv_value_3_inside_car.setText(park3 + "小時");
                                    tv_value_3_outside_car.setText(park13 + "小時");
                                    tv_value_3_motor.setText(parkm3 + "小時");

                                    ll_row_3.setVisibility(View.VISIBLE);
                                }

                                // Row 4 applies the same rule to T556609.
                                tv_value_4_inside_car.setText("0小時");
                                tv_value_4_outside_car.setText("0小時");
                                tv_value_4_motor.setText("0小時");

                                String parkm4 = "0";
                                String park4 = "0";
                                String park14 = "0";

                                //PARK
                                if( parkingSpaceItem.getT556609() == null
                                        || parkingSpaceItem.getT556609().equals("")
                                        || parkingSpaceItem.getT556609().equals("000") ){

                                } else {
                                    park4 = String.valueOf(Integer.valueOf(parkingSpaceItem.getT556609()) / 60);

                                }

                                //PARK1
                                if( parkingSpaceItem1.getT556609() == null
                                        || parkingSpaceItem1.getT556609().equals("")
                                        || parkingSpaceItem1.getT556609().equals("000") ){

                                } else {
                                    park14 = String.valueOf(Integer.valueOf(parkingSpaceItem1.getT556609()) / 60);

                                }

                                //PARKM
                                if( parkingSpaceItem2.getT556609() == null
                                        || parkingSpaceItem2.getT556609().equals("")
                                        || parkingSpaceItem2.getT556609().equals("000") ){

                                } else {
                                    parkm4 = String.valueOf(Integer.valueOf(parkingSpaceItem2.getT556609()) / 60);

                                }

                                if( park4.equals("0") && park14.equals("0") && parkm4.equals("0") ){
                                    tv_value_4_inside_car.setText("0小時");
                                    tv_value_4_outside_car.setText("0小時");
                                    tv_value_4_motor.setText("0小時");

                                    ll_row_4.setVisibility(View.GONE);
                                } else {
                                    tv_value_4_inside_car.setText(park4 + "小時");
                                    tv_value_4_outside_car.setText(park14 + "小時");
                                    tv_value_4_motor.setText(parkm4 + "小時");

                                    ll_row_4.setVisibility(View.VISIBLE);
                                }




                                // Row 5 adds each column's hour values from rows 2 to 4 and caps
                                // each sum at 6. With inside-car hours 2, 3 and 4, the sum 9 shows
                                // as "6"; with 1, 2 and 2 it shows as "5".
                                String parkmRusult = String.valueOf(Integer.valueOf(parkm) + Integer.valueOf(parkm3) + Integer.valueOf(parkm4));
                                String park1Rusult = String.valueOf(Integer.valueOf(park1) + Integer.valueOf(park13) + Integer.valueOf(park14));
                                String parkRusult = String.valueOf(Integer.valueOf(park) + Integer.valueOf(park3) + Integer.valueOf(park4));

                                if( Integer.valueOf(parkmRusult) > 6){
                                    parkmRusult = "6";
                                }

                                if( Integer.valueOf(park1Rusult) > 6 ){
                                    park1Rusult = "6";
                                }

                                if( Integer.valueOf(parkRusult) > 6 ){
                                    parkRusult = "6";
                                }


                                tv_value_5_inside_car.setText(parkRusult + "小時");
                                tv_value_5_outside_car.setText(park1Rusult + "小時");
                                tv_value_5_motor.setText(parkmRusult + "小時");

                                //修改隱藏 索引顯示
                                ll_row_2.setVisibility(View.GONE);
                                // Together with the line above, this leaves rows 2 to 4 hidden
                                // whatever visibility the checks chose, so their texts are set but
                                // not shown.
                                ll_row_3.setVisibility(View.GONE);
                                ll_row_4.setVisibility(View.GONE);

                                // A non-empty lot list shows the list view and binds a new
                                // adapter. A null or empty list switches to the empty view and
                                // leaves the web view unloaded.
                                if (parkingInfoItemArrayList != null && parkingInfoItemArrayList.size() > 0) {
                                    handler.sendEmptyMessage(SHOW_LIST_VIEW);

                                    if (listView != null) {
                                        parkingInfoAdapter = new ParkingInfoListAdapter(mContext, parkingInfoItemArrayList);
                                        listView.setAdapter(parkingInfoAdapter);
                                        // The click listener keeps this same list, so the clicked
                                        // position indexes the rows the adapter shows.
                                        listView.setOnItemClickListener(new MyOnItemOnClickListener(parkingInfoItemArrayList));

                                        if( parkingInfoItemArrayList != null
                                                && parkingInfoItemArrayList.size() > 0 ){

                                            try{
                                                // The first lot's T421214 is loaded as the web
                                                // view's page. Any exception here is only logged,
                                                // and the list stays bound.
                                                ParkingInfoItem item = parkingInfoItemArrayList.get(0);

                                                String url = item.getT421214();

                                                wv_my_park_discount.loadUrl( url );

                                            } catch ( Exception e ){
                                                e.printStackTrace();
                                            }

                                        }

                                    }

                                } else {
                                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                }
                            }
                        });
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        // Sent from the worker thread; handler applies the visibility change on
                        // its own looper.
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }

                    // Cleared after one run, so a second call does nothing until onViewCreated or
                    // onResume sets the flag again. The flag is read only when the thread starts, so onStop during
                    // loading does not stop the queries already underway.
                    isFragmentNotStop = false;
                    // Runs on both paths after the UI runnable has been posted, which may be
                    // before that runnable has run.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        }).start();

    }

    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * creates the fragment, and the worker in initListView can send it messages. Each case toggles
     * the list and empty views in opposite directions and skips any view that onDestroy has
     * cleared.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    if (listView != null)
                        if (listView.getVisibility() != View.VISIBLE)
                            listView.setVisibility(View.VISIBLE);

                    if (ll_none_info != null)
                        if (ll_none_info.getVisibility() != View.GONE)
                            ll_none_info.setVisibility(View.GONE);

                    break;
                case NOTHING_TO_SHOW:

                    if (ll_none_info != null)
                        if (ll_none_info.getVisibility() != View.VISIBLE)
                            ll_none_info.setVisibility(View.VISIBLE);

                    if (listView != null)
                        if (listView.getVisibility() != View.GONE)
                            listView.setVisibility(View.GONE);

                    break;

            }
        }
    };

    /**
     * Holds the list it was built with as a raw ArrayList; onItemClick casts each element back to
     * ParkingInfoItem.
     */
    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {

        public ArrayList items;

        public MyOnItemOnClickListener(ArrayList<ParkingInfoItem> item) {
            items = item;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ParkingInfoItem item = (ParkingInfoItem) items.get(position);
            // The map is drawn from this list, so each tap marks just the tapped lot.
            mapMarkList = new ArrayList<ParkingInfoItem>();
            mapMarkList.add(item);

            if (mContext == null) {
                return;
            }

            tv_local_name.setText(item.getT421203());
            tv_park_fee.setText(item.getT421224());

            // T421211 holds "lat,lng". For example, "25.04,121.51" gives lat 25.04 and lng 121.51,
            // which the navigation button uses as destination.
            String address = item.getT421211();
            String[] TEMP = address.split(",");

            lat = Double.valueOf(TEMP[0]);
            lng = Double.valueOf(TEMP[1]);

            // Switches to the detail panel and its page title; the tab buttons' selected state is
            // left as it was.
            ll_parking_space_list.setVisibility(View.GONE);
            ll_parking_detail.setVisibility(View.VISIBLE);
            ll_my_park_discount.setVisibility(View.GONE);

            ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_navigate_and_fee));

            // Message 1 is the only code locationHandler acts on.
            locationHandler.sendEmptyMessage(1);
        }
    }

    /**
     * bt_back and bt_left share one branch that returns to the list panel, while bt_right shows
     * the discount panel. Each branch sets the page title and marks its tab button as selected.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                case R.id.bt_left:
                    ll_parking_space_list.setVisibility(View.VISIBLE);
                    ll_parking_detail.setVisibility(View.GONE);
                    ll_my_park_discount.setVisibility(View.GONE);

                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking_space_inquiry));

                    bt_left.setSelected(true);
                    bt_right.setSelected(false);
                    break;

                case R.id.bt_right:
                    ll_parking_space_list.setVisibility(View.GONE);
                    ll_parking_detail.setVisibility(View.GONE);
                    ll_my_park_discount.setVisibility(View.VISIBLE);

                    ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_my_parking_discount));

                    bt_left.setSelected(false);
                    bt_right.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Acts only while the context exists and at least one location permission is granted;
     * otherwise the detail panel shows with no marker or camera move. It enables the my-location
     * layer with its button hidden, then after 800 ms draws markers for mapMarkList and centers
     * the camera on its first item.
     */
    private Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what != 1) {
                return;
            }

            //當GPS開啟且權限啟動時
            if (mContext == null) {
                return;
            } else {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            Handler handler = new Handler();
            // Waits 800 ms before drawing, so the context check is repeated inside in case
            // onDestroy ran in the meantime.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        if (mContext == null) {
                            return;
                        }
                        addMarkersToMap(mContext, mapMarkList);

                        String address = mapMarkList.get(0).getT421211();
                        String[] TEMP = address.split(",");

                        Double hlt = Double.valueOf(TEMP[0]);
                        Double htg = Double.valueOf(TEMP[1]);
                        initMapCamera(hlt, htg);

                    } catch (NullPointerException n) {
                        // A NullPointerException while drawing or reading coordinates is logged,
                        // and the camera stays where it was.
                        n.printStackTrace();
                    }


                }
            }, 800);
        }
    };

    /**
     * Walks the list from last to first, giving the first marker placed z-index 0.9 and each next
     * one 0.001 less, so earlier list items sit lower. For three items, index 2 gets 0.9, index 1
     * about 0.899 and index 0 about 0.898. The z-index is also stored as the marker's tag, and the
     * snippet joins T421208 and T421209 with a comma. The loop stops as soon as mMap is null.
     */
    private void addMarkersToMap(Context context, ArrayList<ParkingInfoItem> warehouseList) {
        extramarkerData = new HashMap<String, ParkingInfoItem>();
        if (markerList == null) {
            markerList = new ArrayList<Marker>();
        } else {
            markerList.clear();
        }

        float markerIndex = (float) 0.9;
        for (int i = warehouseList.size() - 1; i >= 0; i--) {

            ParkingInfoItem warehouse = warehouseList.get(i);

            String address = warehouse.getT421211();

            String[] TEMP = address.split(",");
            Double hlt = Double.valueOf(TEMP[0]);
            Double htg = Double.valueOf(TEMP[1]);

            String park_count = warehouse.getT421208();
            String park_moto_count = warehouse.getT421209();

            String name = warehouse.getT421203();
            String snippet = park_count + "," + park_moto_count;

            Bitmap bitmap = null;

            // The icon is a bitmap rendered from a layout, so it shows the lot name and counts
            // directly on the map.
            bitmap = DrawMyMarker(context, warehouse);

            if (mMap == null) break;

            Marker marker =
                    mMap.addMarker(new MarkerOptions()
                            .zIndex(markerIndex)
                            .position(new LatLng(hlt, htg))
                            .title(name)
                            .snippet(snippet)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

            marker.setTag(markerIndex);
            if (markerList == null) break;
            markerList.add(marker);
            markerIndex = (float) (markerIndex - 0.001);

            if (extramarkerData == null) break;
            extramarkerData.put(marker.getId(), warehouse);
        }
    }

    /**
     * Renders a marker icon by inflating item_parking_info_window and setting the title and the
     * two count labels. It measures and lays out the view at its natural size and returns its
     * drawing cache. Returns null when onDestroy has cleared the activity reference.
     */
    public Bitmap DrawMyMarker(Context context, ParkingInfoItem item) {
        String showText1 = "";

        showText1 = item.getT421203();

        String park_big_number = context.getResources().getString(R.string.parking_item_car_number);
        String park_small_number = context.getResources().getString(R.string.parking_item_moto_number);

        String car_number = item.getT421208();
        String moto_number = item.getT421209();

        if (mActivity == null) {
            return null;
        }

        FrameLayout markerLayout = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.item_parking_info_window, null, false);
        TextView tv_parking_item_title = (TextView) markerLayout.findViewById(R.id.tv_parking_item_title);
        TextView tv_parking_item_car_number = (TextView) markerLayout.findViewById(R.id.tv_parking_item_car_number);
        TextView tv_parking_item_moto_number = (TextView) markerLayout.findViewById(R.id.tv_parking_item_moto_number);

        tv_parking_item_title.setText(showText1);
        // Each count label is a resource prefix followed by the raw count string from the item.
        tv_parking_item_car_number.setText(park_big_number + car_number);
        tv_parking_item_moto_number.setText(park_small_number + moto_number);


        // UNSPECIFIED in both directions lets the layout take the size of its content. Without
        // measure and layout the view would have zero size and nothing to cache.
        markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
        markerLayout.setDrawingCacheEnabled(true);
        markerLayout.buildDrawingCache();

        Bitmap b = markerLayout.getDrawingCache();

        return b;


    }

    /**
     * Wraps the coordinates in a LatLng and hands them to moveMap.
     */
    private void initMapCamera(double lat,double lng) {
        LatLng latLng = new LatLng(lat,lng);
        moveMap(latLng);
    }

    /**
     * Animates the camera to the target at CAMERA_ZOOM. It does nothing before onMapReady or after
     * onDestroy clears mMap.
     */
    private void moveMap(LatLng latLng) {
        if (mMap == null) {
            return;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)// Sets the center of the map
                .zoom(CAMERA_ZOOM)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

}
