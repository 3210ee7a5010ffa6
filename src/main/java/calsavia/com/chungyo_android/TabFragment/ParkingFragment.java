/*
 * Shows parking lots as custom markers on a Google map and opens dialogs with each lot's details
 * and web pages. The map arrives in onMapReady, which either sends message 1 to mainHandler at
 * once or first asks for location permission, and the permission result sends the same message.
 * The handler acts only when a location permission is granted: it enables the my-location layer,
 * fetches the lot list with ParkingCarInfoAsync, wires the preferential button and, 800 ms after
 * the data arrive, draws one marker per item. Markers, their items and the latest dialog's
 * placeholder views live in fields that the inner listeners and web clients reach through static
 * accessors. onDestroy clears those fields, so the delayed callbacks re-check the context before
 * they use it.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.GPSTracker;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.ParkingInfoItem;
import calsavia.com.chungyo_android.PostAsync.ParkingCarInfoAsync;
import calsavia.com.chungyo_android.R;

/**
 * Implements OnMapReadyCallback so onCreateView can pass this fragment to getMapAsync; all map
 * setup starts from onMapReady.
 */
public class ParkingFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Both location permissions are requested together on API 23 and up; the handler later accepts
     * either one being granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Identifies the location request in onRequestPermissionsResult; any other code goes to the
     * superclass.
     */
    private static final int REQUEST_LOCATION_CODE = 100;
    /**
     * Set in onMapReady and cleared in onDestroy; moveMap and addMarkersToMap return early while
     * it is null.
     */
    private GoogleMap mMap;

    /**
     * Filled in onViewCreated or onResume only while null, and cleared in onDestroy, so the
     * delayed handler, task and runnable check it before use.
     */
    private Context mContext;
    /**
     * Host activity used for setProgress and for the marker layout inflater; DrawMyMarker returns
     * null when it is missing.
     */
    private Activity mActivity;
    /**
     * Created in onViewCreated, told to stop in every onPause and cleared in onDestroy; the
     * navigation and directions buttons read the current latitude and longitude from it.
     */
    private GPSTracker gps;
    /**
     * Loading dialog for the preferential page; created on the first preferential tap and
     * dismissed by onPageFinished, onStop or an empty URL.
     */
    private ProgressDialog progressDialog;

    /**
     * tv_preferential is the button in the fragment layout; the other two point at the placeholder
     * text of the latest marker dialog and the latest preferential dialog, replaced each time such
     * a dialog is built, and both web clients show them when a page fails.
     */
    private TextView tv_page_not_show, tv_preferential, tv_preferential_page_not_show;

    /**
     * Markers from the latest addMarkersToMap call; each marker's tag holds its starting z-index
     * as a Float so a click can restore it.
     */
    private List<Marker> markerList;

    /**
     * Keyed by Marker.getId(), giving the ParkingInfoItem behind a tapped marker; rebuilt from
     * scratch on each addMarkersToMap call.
     */
    private HashMap<String, ParkingInfoItem> extramarkerData;

    /**********************************************************************************************
     * Constant
     **********************************************************************************************/
    private static final int CAMERA_ZOOM = 17;


    /**********************************************************************************************
     * Constructor
     **********************************************************************************************/
    public ParkingFragment() {

    }

    /**********************************************************************************************
     * Listener
     **********************************************************************************************/
    public class MyOnClickListener implements OnClickListener {

        /**
         * Raw list of parking items; null for the navigation button, the fetched list for the
         * preferential button.
         */
        public ArrayList items;

        public MyOnClickListener(ArrayList<ParkingInfoItem> items) {
            this.items = items;
        }

        /**
         * One listener class serves two views and picks its action from the clicked view's id.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_parking_navigation: {
                    // Recentres the map on the tracker's current position at CAMERA_ZOOM; does
                    // nothing before onViewCreated or after onDestroy, when the tracker is null.
                    if (getGpsTracker(ParkingFragment.this) != null) {
                        moveCameraTo(ParkingFragment.this, new LatLng(
                                getGpsTracker(ParkingFragment.this).getLatitude(),
                                getGpsTracker(ParkingFragment.this).getLongitude()));
                    }
                    break;
                }

                case R.id.tv_parking_preferential: {
                    // With no items the click does nothing; the listener is only attached to this
                    // button once the fetch returned a non-empty list.
                    if (items != null && items.size() > 0) {
                        if (getFragmentContext(ParkingFragment.this) == null) {
                            return;
                        }

                        // The loading dialog is created only once and only while the activity is
                        // still running. onPageFinished, onStop and the empty-URL branch below
                        // dismiss it.
                        if (getProgressDialog(ParkingFragment.this) == null &&
                            !((Activity) getFragmentContext(ParkingFragment.this)).isFinishing()) {
                            setProgressDialog(ParkingFragment.this, ViewControl.setLoadingDialog(getFragmentContext(ParkingFragment.this)));
                        }

                        // Only the first item's page address is shown in this dialog, whatever the
                        // list length.
                        ParkingInfoItem item = (ParkingInfoItem) items.get(0);
                        String url = item.getT421214();


                        /******************************************************************************
                         * 彈跳 WebView 視窗
                         ******************************************************************************/
                        final AlertDialog.Builder ab = new AlertDialog.Builder(getFragmentContext(ParkingFragment.this));
                        LayoutInflater i = (LayoutInflater) getFragmentContext(ParkingFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Inflated with no parent; setView below hands the view to the dialog.
                        View view_dialog = i.inflate(R.layout.item_parking_preferential_dialog, null);

                        ab.setView(view_dialog);
                        final TextView tv_dialog_title = view_dialog.findViewById(R.id.tv_parking_preferential_dialog_title);
                        // Kept in a field so the shared web clients can reveal it when this
                        // dialog's page fails.
                        setTvPreferentialPageNotShow(ParkingFragment.this, (TextView) view_dialog.findViewById(R.id.tv_parking_preferential_dialog_wv_not_show));

                        WebView wv_dialog = view_dialog.findViewById(R.id.wv_parking_preferential_dialog);
                        TextView tv_dialog_pos_btn = view_dialog.findViewById(R.id.tv_parking_preferential_dialog_pos_btn);

                        // create() comes after setView so the inflated layout is part of the
                        // dialog; the close button below needs this instance.
                        final AlertDialog dialog = ab.create();
                        tv_dialog_title.setText("");


                        // With no page to load, onPageFinished will not fire, so the loading
                        // dialog is dismissed here and the placeholder text replaces the WebView.
                        if (url == null || url.equals("")) {

                            if (getProgressDialog(ParkingFragment.this) != null) {
                                getProgressDialog(ParkingFragment.this).dismiss();
                            }
                            if (wv_dialog != null && wv_dialog.getVisibility() != View.GONE) {
                                wv_dialog.setVisibility(View.GONE);
                            }
                            if (getTvPreferentialPageNotShow(ParkingFragment.this) != null &&
                                    getTvPreferentialPageNotShow(ParkingFragment.this).getVisibility() != View.VISIBLE) {
                                getTvPreferentialPageNotShow(ParkingFragment.this).setVisibility(View.VISIBLE);
                            }
                        } else {

                            if (wv_dialog != null && wv_dialog.getVisibility() != View.VISIBLE) {
                                wv_dialog.setVisibility(View.VISIBLE);
                            }
                            if (getTvPreferentialPageNotShow(ParkingFragment.this) != null &&
                                    getTvPreferentialPageNotShow(ParkingFragment.this).getVisibility() != View.GONE) {
                                getTvPreferentialPageNotShow(ParkingFragment.this).setVisibility(View.GONE);
                            }
                            // JavaScript on; overview mode with a wide viewport fits the page to
                            // the dialog width; the custom clients keep links in place and report
                            // failures; pinch zoom works without on-screen buttons; file URLs get
                            // no cross-origin access.
                            wv_dialog.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
                            wv_dialog.getSettings().setLoadWithOverviewMode(true);
                            wv_dialog.getSettings().setUseWideViewPort(true);
                            wv_dialog.setWebViewClient(new MyWebViewClient());
                            wv_dialog.setWebChromeClient(new MyWebChromeClient());
                            wv_dialog.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                            wv_dialog.getSettings().setBuiltInZoomControls(true);
                            wv_dialog.getSettings().setDisplayZoomControls(false);
                            wv_dialog.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            wv_dialog.getSettings().setAllowFileAccessFromFileURLs(false);
                            wv_dialog.loadUrl(url);
                        }


                        // The positive button only closes the dialog.
                        tv_dialog_pos_btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();

                        break;
                    }
                }
            }
        }
    }


    /**
     * Handler() with no Looper binds to the Looper of the thread that constructs the fragment.
     * Only message 1 is handled; onMapReady and onRequestPermissionsResult send it.
     */
    private Handler mainHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                if (ParkingFragment.this.getFragmentContext(ParkingFragment.this) == null){
                    return;
                }
                // When neither permission is granted the message does nothing: no my-location
                // layer, no fetch, no marker listener and no camera move.
                if (ContextCompat.checkSelfPermission(ParkingFragment.this.getFragmentContext(ParkingFragment.this), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(ParkingFragment.this.getFragmentContext(ParkingFragment.this), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The blue position dot is shown but the stock my-location button is hidden;
                    // the layout's navigation button recentres instead.
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    try {
                        // The stored password and card number go to the fetch task; an exception
                        // while reading them or starting the task is printed and the setup below
                        // still runs.
                        String loginPw = SharePreferencesUtility.getMemberLoginPw(ParkingFragment.this.getFragmentContext(ParkingFragment.this), SharedFunctions.mMemberLoginPw);
                        String cardNumber = SharePreferencesUtility.getMemberCardNumber(ParkingFragment.this.getFragmentContext(ParkingFragment.this), SharedFunctions.mMemberCardNumber);


                        if (ParkingFragment.this.getFragmentContext(ParkingFragment.this) == null) {
                            return;
                        }
                        // The result is handled in onPostExecute, on the UI thread, once the task has
                        // finished, so this handler does not wait for the data.
                        new ParkingCarInfoAsync(ParkingFragment.this.getFragmentContext(ParkingFragment.this), cardNumber, loginPw) {
                            @Override
                            public void onPostExecute(final ArrayList<ParkingInfoItem> items) {
                                super.onPostExecute(items);
                                try {
                                    // A null or empty result leaves the preferential button
                                    // without a listener and draws no markers.
                                    if (items != null && items.size() > 0) {
                                        // The listener carries this result list, so the
                                        // preferential dialog uses the list from the latest
                                        // non-empty fetch.
                                        getTvPreferential(ParkingFragment.this).setOnClickListener(new MyOnClickListener(items));

                                        // Markers are drawn 800 ms later; the context is checked
                                        // again then because the fragment may have been destroyed
                                        // during the wait, and a NullPointerException while
                                        // drawing is printed rather than thrown.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (ParkingFragment.this.getFragmentContext(ParkingFragment.this) == null) {
                                                        return;
                                                    }
                                                    ParkingFragment.showMarkers(ParkingFragment.this, ParkingFragment.this.getFragmentContext(ParkingFragment.this), items);
                                                }catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 800);

                                    }
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }.execute();

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    // Set right after starting the fetch, before any marker exists; taps only
                    // reach it once markers are drawn.
                    getGoogleMap(ParkingFragment.this).setOnMarkerClickListener(new MyOnMarkerClickListener());

                    // Starts the camera at a fixed coordinate rather than the user's position.
                    ParkingFragment.initCamera(ParkingFragment.this);
                }


                return;
            }

        }
    };

    /**
     * Shared by the WebViews of the marker and preferential dialogs.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView progress runs 0 to 100 while Activity.setProgress expects 0 to 10000, hence
            // the factor; for example 45 becomes 4500.
            if (ParkingFragment.getHostActivity(ParkingFragment.this) != null) {
                ParkingFragment.getHostActivity(ParkingFragment.this).setProgress(progress * 100);
            }


        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // A title containing any of these phrases counts as an error page, e.g. "404 Not
            // Found". The client does not know which dialog it serves, so it reveals both stored
            // placeholders.
            if (title.contains("The page cannot be found") || title.contains("網頁無法使用") || title.contains("Not Found") || title.contains("404")) {
                view.stopLoading();
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
                if (getTvPageNotShow(ParkingFragment.this) != null &&
                        getTvPageNotShow(ParkingFragment.this).getVisibility() != View.VISIBLE) {
                    getTvPageNotShow(ParkingFragment.this).setVisibility(View.VISIBLE);
                }
                if (getTvPreferentialPageNotShow(ParkingFragment.this) != null &&
                        getTvPreferentialPageNotShow(ParkingFragment.this).getVisibility() != View.VISIBLE) {
                    getTvPreferentialPageNotShow(ParkingFragment.this).setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Restacks markers, then opens a dialog with the tapped lot's counts, page and a directions
     * button.
     */
    public class MyOnMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        private MyOnMarkerClickListener() {
        }

        @Override
        public boolean onMarkerClick(final Marker marker) {
            final ParkingInfoItem item;

            /***************************************************************************************
             * Marker Z軸設定
             ***************************************************************************************/
            if (getMarkerList(ParkingFragment.this) == null) {
                return false;
            }
            // Every marker first returns to the z-index stored in its tag, then the tapped one
            // goes to 1, above the highest starting value of 0.9, so only the latest tapped marker
            // is raised.
            for (Marker mk : (List<Marker>)getMarkerList(ParkingFragment.this)) {
                mk.setZIndex((Float) mk.getTag());
            }

            marker.setZIndex(1);
            /***************************************************************************************
             * Marker Z軸設定
             ***************************************************************************************/


            if (getExtraMarkerData(ParkingFragment.this) == null) {
                return false;
            }
            // The marker id links back to the item stored by addMarkersToMap.
            item = (ParkingInfoItem) getExtraMarkerData(ParkingFragment.this).get(marker.getId());
            // T421208 and T421209 are shown after the car and moto label strings, and T421207 is
            // loaded into the WebView.
            String car_num = item.getT421208();
            String moto_num = item.getT421209();
            String url = item.getT421207();

            String car_num_str;
            String moto_num_str;

            if (getFragmentContext(ParkingFragment.this) == null) {
                return false;
            }

            String car_num_head =  getFragmentContext(ParkingFragment.this).getResources().getString(R.string.parking_item_dialog_car_number);
            String moto_num_head = getFragmentContext(ParkingFragment.this).getResources().getString(R.string.parking_item_dialog_moto_number);

            // Each label is joined directly to the raw value, e.g. the label plus "12"; a null
            // value would appear as the text "null".
            car_num_str = car_num_head + car_num;
            moto_num_str = moto_num_head + moto_num;

            if (getFragmentContext(ParkingFragment.this) == null) {
                return false;
            }
            AlertDialog.Builder ab = new AlertDialog.Builder(getFragmentContext(ParkingFragment.this));
            LayoutInflater i = (LayoutInflater) getFragmentContext(ParkingFragment.this).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = i.inflate(R.layout.item_parking_window_dialog, null);

            ab.setView(v);
            TextView tv_car = v.findViewById(R.id.tv_parking_window_dialog_car_number);
            TextView tv_moto = v.findViewById(R.id.tv_parking_window_dialog_moto_number);
            // Replaces the stored placeholder with this dialog's, so the web clients update the
            // dialog being opened.
            setTvPageNotShow(ParkingFragment.this, (TextView) v.findViewById(R.id.tv_parking_dialog_wv_not_show));

            WebView wv = v.findViewById(R.id.wv_parking_dialog);
            TextView tv_btn_pos = v.findViewById(R.id.tv_parking_dialog_pos_btn);
            TextView tv_btn_google_map = v.findViewById(R.id.tv_parking_dialog_google_map_btn);

            // Built before its buttons are wired because both click handlers close over this
            // instance.
            final AlertDialog ad = ab.create();

            tv_car.setText(car_num_str);
            tv_moto.setText(moto_num_str);

            // Without a URL the WebView is hidden and the placeholder text shown instead.
            if (url == null || url.equals("")) {
                if (wv != null && wv.getVisibility() != View.GONE) {
                    wv.setVisibility(View.GONE);
                }
                if (getTvPageNotShow(ParkingFragment.this) != null &&
                        getTvPageNotShow(ParkingFragment.this).getVisibility() != View.VISIBLE) {
                    getTvPageNotShow(ParkingFragment.this).setVisibility(View.VISIBLE);
                }
            } else {
                if (wv.getVisibility() != View.VISIBLE) {
                    wv.setVisibility(View.VISIBLE);
                }

                if (getTvPageNotShow(ParkingFragment.this).getVisibility() != View.GONE) {
                    getTvPageNotShow(ParkingFragment.this).setVisibility(View.GONE);
                }

                // Same WebView settings and shared clients as the preferential dialog.
                wv.getSettings().setJavaScriptEnabled(true); // Enable JavaScript
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setUseWideViewPort(true);
                wv.setWebViewClient(new MyWebViewClient());
                wv.setWebChromeClient(new MyWebChromeClient());
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                wv.getSettings().setBuiltInZoomControls(true);
                wv.getSettings().setDisplayZoomControls(false);
                wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
                wv.getSettings().setAllowFileAccessFromFileURLs(false);
                wv.loadUrl(url);
            }

            tv_btn_pos.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ad.dismiss();
                }
            });

            // Opens Google Maps directions from the device's current position to the tapped
            // marker.
            tv_btn_google_map.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    LatLng ll_dest = marker.getPosition();

                    // Without a tracker there is no start point, so the tap is ignored.
                    if (getGpsTracker(ParkingFragment.this) == null) {
                        return;
                    }

                    LatLng ll_source = new LatLng(
                            getGpsTracker(ParkingFragment.this).getLatitude(),
                            getGpsTracker(ParkingFragment.this).getLongitude()
                    );

                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so the query stays a valid pair of numbers; %f prints six decimals, e.g.
                    // 24.15 becomes 24.150000.
                    String directionsUrl = String.format(
                            Locale.US,
                            "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                            ll_source.latitude, ll_source.longitude, ll_dest.latitude, ll_dest.longitude
                    );

                    Intent intent = new Intent();;
                    // The intent names the Maps app's activity directly instead of letting the
                    // system pick a handler for the URL.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(directionsUrl));
                    startActivity(intent);

                }
            });

            // The dialog window takes the screen's width and its content's height.
            ad.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            ad.show();
            // True consumes the click, so the map's default centring and info window do not
            // happen.
            return true;
        }
    }

    /**
     * Shared by the WebViews of both dialogs.
     */
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads inside the same WebView; returning true keeps the system from
            // handing the URL to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismisses the loading dialog whichever WebView finished; a no-op when none was
            // created.
            if (getProgressDialog(ParkingFragment.this) != null) {
                getProgressDialog(ParkingFragment.this).dismiss();
            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + errorCode);



            // Error code -10 also pops the back stack of GlobalData.fm before the check below.
            if (errorCode == -10) {
                GlobalData.fm.popBackStack();
            }
            // Codes under 100, which includes every negative code, and codes of 400 or more hide
            // the WebView and show both stored placeholders; e.g. -2 matches, 200 does not.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
                if (getTvPageNotShow(ParkingFragment.this) != null &&
                        getTvPageNotShow(ParkingFragment.this).getVisibility() != View.VISIBLE) {
                    getTvPageNotShow(ParkingFragment.this).setVisibility(View.VISIBLE);
                }
                if (getTvPreferentialPageNotShow(ParkingFragment.this) != null &&
                        getTvPreferentialPageNotShow(ParkingFragment.this).getVisibility() != View.VISIBLE) {
                    getTvPreferentialPageNotShow(ParkingFragment.this).setVisibility(View.VISIBLE);
                }
            }
        }

    }


    /**********************************************************************************************
     * Life Cycle
     **********************************************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment system attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_parking, null);

        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_parking);
        // onMapReady is called later, once the map is ready.
        mapFragment.getMapAsync(this);

        LinearLayout ll_navigation_button = v.findViewById(R.id.ll_parking_navigation);
        // With null items this listener only acts on the navigation case.
        ll_navigation_button.setOnClickListener(new MyOnClickListener(null));

        // Its click listener is attached only after the parking data arrive.
        tv_preferential = v.findViewById(R.id.tv_parking_preferential);

        return v;
    }

    @Override
    public void onDestroy() {
        // Drops references so pending callbacks see null values; the ones that check the context
        // return early.
        super.onDestroy();

        mContext = null;
        mActivity = null;
        mMap = null;

        gps = null;

        tv_page_not_show = null;
        tv_preferential = null;

        tv_preferential_page_not_show = null;

        extramarkerData = null;
        markerList = null;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        mMap = map;
        // Hides the map toolbar that a marker tap would otherwise bring up.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Either permission is enough, matching the handler's own check.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mainHandler.sendEmptyMessage(1);
        }else {
            // Runtime requests exist only from API 23; below that the permissions come from the
            // manifest at install, so the message is sent directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            }else {
                mainHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The tracker is told to stop on each pause; it is created only in onViewCreated.
        if (gps != null) {
            gps.stopUsingGPS();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_CODE: {
                // Both branches, and an empty result from a cancelled request, send message 1; the
                // handler re-checks the permission, so a denial ends there.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mainHandler.sendEmptyMessage(1);
                } else {
                    mainHandler.sendEmptyMessage(1);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fills the references only when they are null, keeping ones set earlier.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the loading dialog so it does not stay on screen after the fragment stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Passes this page's name string to ViewControl.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking));

        // Starts the tracker used by the navigation and directions buttons; the value returned by
        // canGetLocation is not used.
        gps = new GPSTracker(mContext);
        gps.canGetLocation();
    }


    /**********************************************************************************************
     * Getter / Setter
     **********************************************************************************************/
    public static Context getFragmentContext(ParkingFragment f) {
        // These static accessors read and write fields of the fragment passed in; the inner
        // classes pass ParkingFragment.this, and results may be null after onDestroy.
        return f.mContext;
    }

    public static Activity getHostActivity(ParkingFragment f) {
        return f.mActivity;
    }

    public static GoogleMap getGoogleMap(ParkingFragment f) {
        return f.mMap;
    }

    public static GPSTracker getGpsTracker(ParkingFragment f) {
        return f.gps;
    }


    public static TextView getTvPageNotShow(ParkingFragment f) {
        return f.tv_page_not_show;
    }

    public static TextView getTvPreferential(ParkingFragment f) {
        return f.tv_preferential;
    }

    public static TextView getTvPreferentialPageNotShow(ParkingFragment f) {
        return f.tv_preferential_page_not_show;
    }

    public static ProgressDialog getProgressDialog(ParkingFragment f) {
        return f.progressDialog;
    }

    public static ProgressDialog setProgressDialog(ParkingFragment f, ProgressDialog pd) {
        f.progressDialog = pd;
        // Returns the value just stored.
        return f.progressDialog;
    }

    public static TextView setTvPreferentialPageNotShow(ParkingFragment f, TextView tv) {
        f.tv_preferential_page_not_show = tv;
        return f.tv_preferential_page_not_show;
    }

    public static TextView setTvPageNotShow(ParkingFragment f, TextView tv) {
        f.tv_page_not_show = tv;
        return f.tv_page_not_show;
    }

    public static List getMarkerList(ParkingFragment f) {
        // Raw List; the marker listener casts it to List<Marker>.
        return f.markerList;
    }

    public static HashMap getExtraMarkerData(ParkingFragment f) {
        // Raw HashMap; the marker listener casts values to ParkingInfoItem.
        return f.extramarkerData;
    }


    /**********************************************************************************************
     * Function
     **********************************************************************************************/
    public static void initCamera(ParkingFragment f) {
        f.initMapCamera();
    }


    public static void moveCameraTo(ParkingFragment f, LatLng ll) {
        f.moveMap(ll);
    }

    /**********************************************************************************************
     * My Function
     **********************************************************************************************/
    private void initMapCamera() {
        // Fixed start point for the camera, shown at CAMERA_ZOOM.
        LatLng ll = new LatLng(24.1522029, 120.6849268);
        moveMap(ll);
    }

    private void moveMap(LatLng latlng) {

        // Before onMapReady or after onDestroy the move is skipped.
        if (mMap == null) {
            return;
        }

        CameraPosition cp = new CameraPosition.Builder()
                .target(latlng).zoom(CAMERA_ZOOM).build();
        // Animates from the current camera instead of jumping.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    }


    /**********************************************************************************************
     * Marker
     **********************************************************************************************/

    public static void showMarkers(ParkingFragment f, Context context, ArrayList list) {
        f.addMarkersToMap(context, list);
    }
    private void addMarkersToMap(Context context, final ArrayList<ParkingInfoItem> list) {
        // A fresh id map each call; the list is reused but emptied, so both describe only the
        // markers of this call.
        extramarkerData = new HashMap<>();

        if (markerList == null) {
            markerList = new ArrayList<>();
        }else {
            markerList.clear();
        }

        // Items are walked from last to first, each getting 0.001 less, so the last item is drawn
        // on top; with three items, index 2 gets 0.9, index 1 about 0.899 and index 0 about 0.898.
        float zIndex = 0.9f;

        for (int i = list.size() - 1; i >= 0; i--) {
            ParkingInfoItem item = list.get(i);
            String lat_lng = item.getT421211();
            String moto_num = item.getT421209();
            String car_num = item.getT421208();

            String title = item.getT421203();
            // Title is T421203 and the snippet joins the car and moto values, e.g. "12,3".
            String snippet = car_num + "," + moto_num;

            // T421211 must hold "latitude,longitude", e.g. "24.15,120.68" gives 24.15 and 120.68;
            // text without a comma or with non-numeric parts throws.
            String lat_lng_array[] = lat_lng.split(",");

            Double lat = Double.valueOf(lat_lng_array[0]);
            Double lng = Double.valueOf(lat_lng_array[1]);


            // Null when the host activity is gone.
            Bitmap dm_bitmap = DrawMyMarker(context, item);

            // If the map is gone mid-loop, markers already added stay and the rest are skipped.
            if (mMap == null) {
                return;
            }

            Marker marker;
            marker = mMap.addMarker(new MarkerOptions()
            .zIndex(zIndex).position(new LatLng(lat, lng))
                    .title(title).snippet(snippet)
                    .icon(BitmapDescriptorFactory.fromBitmap(dm_bitmap)));
            // Keeps the starting z-index for the click listener to restore.
            marker.setTag(zIndex);

            if (markerList == null) {
                return;
            }
            markerList.add(marker);

            // The double step is narrowed back to float by the compound assignment, so values
            // drift slightly from exact thousandths.
            zIndex -= 0.001;


            if (extramarkerData == null) {
                return;
            }
            // Lets a tapped marker find its item by id.
            extramarkerData.put(marker.getId(), item);
        }
    }




    /**
     * Renders a lot's name, car count and motorbike count into a bitmap used as its marker icon.
     */
    public Bitmap DrawMyMarker(Context context, ParkingInfoItem item) {
        String car_str = item.getT421208();
        String moto_str = item.getT421209();
        String name_str = item.getT421203();

        String car_head = context.getResources().getString(R.string.parking_item_car_number);
        String moto_head = context.getResources().getString(R.string.parking_item_moto_number);

        if (mActivity == null) {
            return null;
        }

        LayoutInflater inflater = mActivity.getLayoutInflater();
        FrameLayout fl_marker = (FrameLayout) inflater.inflate(R.layout.item_parking_info_window, null, false);

        TextView tv_name = fl_marker.findViewById(R.id.tv_parking_item_title);
        TextView tv_car = fl_marker.findViewById(R.id.tv_parking_item_car_number);
        TextView tv_moto = fl_marker.findViewById(R.id.tv_parking_item_moto_number);

        tv_name.setText(name_str);
        tv_car.setText(car_head + car_str);
        tv_moto.setText(moto_head + moto_str);

        // UNSPECIFIED in both directions lets the layout take its natural wrap size; the 0 is
        // ignored.
        fl_marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));
        // Lay out at the measured size so the view can be drawn
        fl_marker.layout(0, 0, fl_marker.getMeasuredWidth(), fl_marker.getMeasuredHeight());
        // Render the layout into the drawing cache bitmap
        fl_marker.setDrawingCacheEnabled(true);
        fl_marker.buildDrawingCache();

        // The bitmap is the view's drawing cache built just above.
        return fl_marker.getDrawingCache();
    }
}
