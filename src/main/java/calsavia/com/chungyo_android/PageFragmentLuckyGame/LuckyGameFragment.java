/*
 * Shows the lucky slot game page. A WebView loads the game URL held in AppData.app04, while a
 * worker thread downloads two sets of game assets into the app's external files directory,
 * refreshes member and app data through blocking AsyncTask calls, and then wires the free-play and
 * point-play buttons. onCreateView sets up the WebView and back-key handling, onViewCreated checks
 * the network and starts checkSharePrefData, and onDestroy nulls the view and context fields that
 * the worker checks before its steps. A button tap either opens LuckyGameItemFragment or
 * LuckyGameItemUsePointFragment, or only shows a tip dialog giving the reason play is refused.
 */
package calsavia.com.chungyo_android.PageFragmentLuckyGame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.AlertDialogUtils;
import calsavia.com.chungyo_android.GlobalUtils.AppData;
import calsavia.com.chungyo_android.GlobalUtils.CalendarData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.TimeParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;
import calsavia.com.chungyo_android.PostAsync.CheckBalanceAmountAsync;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.R;

/**
 * Uses changeFragment from BaseFragment to move to the game screens; the worker thread and the UI
 * thread share the fields below without locking.
 */
public class LuckyGameFragment extends BaseFragment {

    private WebView webView;
    private Context mContext;
    private Activity mActivity;
    private Button bt_play_free,bt_play_use_point;
    /**
     * Created in checkSharePrefData only while null, then dismissed when loading ends.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True between onResume and onStop, false after onStop.
     */
    private boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied here; the
        // returned view is attached by the fragment manager.
        View view = inflater.inflate(R.layout.fragment_lucky_game, null);

        // Context and activity are cached here and fetched again in onResume and onViewCreated,
        // because onDestroy sets them to null.
        if(mContext == null) {
            mContext = getContext();
        }
        
        if(mActivity == null) {
            mActivity = getActivity();
        }

        bt_play_free = (Button)view.findViewById(R.id.bt_lucky_game_play_free);
        bt_play_use_point = (Button)view.findViewById(R.id.bt_lucky_game_play_use_point);
        webView = (WebView)view.findViewById(R.id.wv_lucky_game);
        // Colour 0 is fully transparent, so the layout behind the WebView shows through the page.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport scales pages to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        //判斷是否有縮放按鈕
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on from the line above; this only hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);

        // Scripts loaded from file URLs may not read other files or other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        //返回上一個網頁
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While the WebView has history, both the down and up events of the back key are
                // consumed so they never reach the fragment's own back handling. Only the down
                // event posts message 1, so one press goes back one page. With no history the
                // method returns false and back works as normal.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        handler.sendEmptyMessage(1);
                    }
                    return true;
                }
                return false;
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // After these fields are cleared, the worker thread from checkSharePrefData meets null at
        // its next check and returns instead of touching a destroyed view.
        mContext = null; //清空所占記憶體
        mActivity = null;
        webView = null;
        bt_play_free = null;
        bt_play_use_point = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null) {
            mContext = getContext();
        }

        if(mActivity == null) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) {
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
        // Sets the shared page name in ViewControl before any loading starts.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_lucky_game));
        // Assets and data load only when a connection is present. Offline, a dialog that can't be
        // cancelled leaves the page when acknowledged, by popping the back stack held in
        // GlobalData.fm.
        if(CheckUtils.checkInternetConnection(mContext) == true) {
            checkSharePrefData();
        }else{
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

    /**
     * A tap on the button then only shows the tip tipId. The button must not be null.
     */
    private void setTip(Button button, final int tipId) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mActivity is null after onDestroy, so a tap that arrives late does nothing.
                if(mActivity == null) {
                    return;
                }
                // Called from a tap, which is already on the UI thread, so runOnUiThread shows the
                // dialog at once; AlertDialogUtils gets an empty title.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String tip = mContext.getString(tipId);
                        String confirm = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "", tip, confirm);
                    }
                });
            }
        });
    }

    /**
     * Does its steps in this order: download assets, load the game page, check the balance, decide
     * what the free button does, and then decide what the point button does. Each step that runs
     * after a blocking call first checks again for fields nulled by onDestroy.
     */
    private void checkSharePrefData() {
        // mContext is cast to Activity, so it must be the hosting Activity. No second dialog is
        // made if one exists or if the activity is finishing.
        if(progressDialog == null && !((Activity)mContext).isFinishing()) {
            progressDialog = ViewControl.setLoadingDialog(mContext);
        }
        // A new thread is used because each execute().get() below blocks until its AsyncTask
        // finishes, which would freeze the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // A set is downloaded only when its list has at least 12 entries. A shorter
                    // list skips the whole set, and entries past index 11 are ignored. Index i is
                    // saved under the fixed name on its line, so app73.get(9) becomes
                    // game_slot_led.gif.
                    if(AppData.app73 != null && AppData.app73.size() >=12){
                        downloadImage(AppData.app73.get(0), "pic_game_slot.png", mContext);
                        downloadImage(AppData.app73.get(1), "ic_game_slot_bar_1.png", mContext);
                        downloadImage(AppData.app73.get(2), "ic_game_slot_bar_2.png", mContext);
                        downloadImage(AppData.app73.get(3), "ic_game_slot_bar_3.png", mContext);
                        downloadImage(AppData.app73.get(4), "goods-64.png", mContext);
                        downloadImage(AppData.app73.get(5), "gold-64.png", mContext);
                        downloadImage(AppData.app73.get(6), "energy-64.png", mContext);
                        downloadImage(AppData.app73.get(7), "cash-64.png", mContext);
                        downloadImage(AppData.app73.get(8), "build-64.png", mContext);
                        downloadImage(AppData.app73.get(9), "game_slot_led.gif", mContext);
                        downloadImage(AppData.app73.get(10), "game_slot_bar_sound.mp3", mContext);
                        downloadImage(AppData.app73.get(11), "game_slot_music.mp3", mContext);
                    }

                    // Works the same way for AppData.app74, saving each file under its name with
                    // the _point suffix.
                    if(AppData.app74 != null && AppData.app74.size() >=12){
                        downloadImage(AppData.app74.get(0), "pic_game_slot_point.png", mContext);
                        downloadImage(AppData.app74.get(1), "ic_game_slot_bar_1_point.png", mContext);
                        downloadImage(AppData.app74.get(2), "ic_game_slot_bar_2_point.png", mContext);
                        downloadImage(AppData.app74.get(3), "ic_game_slot_bar_3_point.png", mContext);
                        downloadImage(AppData.app74.get(4), "goods-64_point.png", mContext);
                        downloadImage(AppData.app74.get(5), "gold-64_point.png", mContext);
                        downloadImage(AppData.app74.get(6), "energy-64_point.png", mContext);
                        downloadImage(AppData.app74.get(7), "cash-64_point.png", mContext);
                        downloadImage(AppData.app74.get(8), "build-64_point.png", mContext);
                        downloadImage(AppData.app74.get(9), "game_slot_led_point.gif", mContext);
                        downloadImage(AppData.app74.get(10), "game_slot_bar_sound_point.mp3", mContext);
                        downloadImage(AppData.app74.get(11), "game_slot_music_point.mp3", mContext);
                    }


                    //判斷幸運拉霸網址是否存在
                    if(AppData.app04 == null || AppData.app04.equals("")) {
                        if(mContext == null) {
                            return;
                        }
                        // When app04 is null or empty, app data is fetched first. The page loads
                        // only if the call returns "00"; any other result leaves the WebView
                        // empty.
                        String appDataReturn = new GetAppDataAsync(mContext, false).execute().get();
                        if (appDataReturn != null && appDataReturn.equals("00")) {
                            if(mActivity == null) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // webView may have been nulled by onDestroy while this
                                        // thread waited for the runnable to be posted.
                                        if(webView != null) {
                                            webView.loadUrl(AppData.app04);
                                        }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }else{
                        if(mActivity == null) {
                            return;
                        }
                        // If app04 is already set, the page loads at once without a data refresh.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(webView != null) {
                                        webView.loadUrl(AppData.app04);
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    if(mContext == null) {
                        return;
                    }
                    // The member's points (T5532) go into GlobalData.checkPoint before the paid button checks them.
                    new CheckBalanceAmountAsync(mContext, SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber),
                            SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw), false, "").execute().get();
                    // The else branch reads these values again after GetAppDataAsync and
                    // MemberLoginAsync complete, so its listeners use the refreshed values.
                    int startDate = LuckyGameItem.getStartDate();
                    int endDate = LuckyGameItem.getEndDate();
                    int max_play_count = LuckyGameItem.getTotalPlayCount();
                    int use_play_count = LuckyGameItem.getDidPlayedCount();
                    // The stored last-played value is an int that is compared with currentDay + 1
                    // below.
                    int showRedPointDayId = SharePreferencesUtility.getLastPlayedTime(mContext, SharedFunctions.mLastPlayedTime);
                    // If getCurrentDate is not numeric, Integer.valueOf throws, and the last catch
                    // skips all remaining button setup.
                    int currentDay = Integer.valueOf(CalendarData.getCurrentDate());

                    // If the stored value equals currentDay + 1, the code uses what LuckyGameItem
                    // already holds. Any other value first refreshes app data and logs in again.
                    // For example, with currentDay 500 only a stored 501 takes the first path.
                    if(showRedPointDayId == currentDay + 1) {
                        // The duration check gets the same currentDay + 1 offset as the comparison
                        // above.
                        if(TimeParser.isTodayInDuration(startDate, endDate, currentDay + 1)) {
                            // Remaining free plays: a total of 3 with 1 played gives 2, so a tap
                            // opens LuckyGameItemFragment; with 3 played it gives 0, and a tap
                            // only shows the over-count tip.
                            int playCount = max_play_count - use_play_count;
                            // The button is null after onDestroy, and then the thread stops here.
                            if(bt_play_free == null) {
                                return;
                            }
                            if(playCount > 0) {
                                bt_play_free.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        changeFragment(new LuckyGameItemFragment(), null);
                                    }
                                });
                            }else{
                                setTip(bt_play_free, R.string.text_response_over_play_today_count);
                            }
                        }else {
                            if(bt_play_free == null) {
                                return;
                            }
                            setTip(bt_play_free, R.string.text_response_over_deadline);
                        }
                    }else {
                        if(mContext == null) {
                            return;
                        }
                        // The login below uses the stored member id number, while the balance
                        // check above used the card number; both use the same stored password.
                        final String mem_id_number = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                        final String mem_login_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        //取得app data
                        new GetAppDataAsync(mContext, false).execute().get();
                        //執行會員登入
                        new MemberLoginAsync(mContext, mem_id_number, mem_login_pw, "").execute().get();
                        startDate = LuckyGameItem.getStartDate();
                        endDate = LuckyGameItem.getEndDate();
                        max_play_count = LuckyGameItem.getTotalPlayCount();
                        use_play_count = LuckyGameItem.getDidPlayedCount();

                        // The point button is set up on the UI thread. An app45 of 0 hides it;
                        // otherwise its label shows app45 in bold red between white text, built
                        // through Html.fromHtml.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(AppData.app45 == 0){
                                        bt_play_use_point.setVisibility(View.GONE);
                                    }else{
                                        String str_use_point = "<font color=\"#ffffff\">扣</font> <font color=\"#ff0000\"><strong>"
                                                + AppData.app45 + "</strong></font> <font color=\"#ffffff\">點再玩一次</font>";
                                        bt_play_use_point.setText(Html.fromHtml(str_use_point));
                                        bt_play_use_point.setVisibility(View.VISIBLE);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                if(progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                        // These checks match the first path but use the values refreshed after
                        // login.
                        if(TimeParser.isTodayInDuration(startDate, endDate, currentDay + 1)) {
                            int playCount = max_play_count - use_play_count;
                            if(bt_play_free == null) {
                                return;
                            }
                            if(playCount > 0){
                                bt_play_free.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        changeFragment(new LuckyGameItemFragment(), null);
                                    }
                                });
                            }else{
                                setTip(bt_play_free, R.string.text_response_over_play_today_count);
                            }

                        }else {
                            if(bt_play_free == null) {
                                return;
                            }
                            setTip(bt_play_free, R.string.text_response_over_deadline);
                        }
                    }

                    // Both paths reach this dismissal unless one of them returned early.
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Point play is wired only when the button exists and app45 is not 0. For
                    // example, with app45 at 50 and GlobalData.checkPoint at 30, a tap only shows
                    // the not-enough tip; at 80, a tap asks for confirmation before opening
                    // LuckyGameItemUsePointFragment.
                    if(bt_play_use_point != null && AppData.app45 != 0){
                        if(GlobalData.checkPoint < AppData.app45){
                            setTip(bt_play_use_point, R.string.alert_dialog_on_point_not_enough_msg);
                        }else{
                            bt_play_use_point.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Choosing cancel only closes the dialog and leaves the
                                    // fragment in place.
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(R.string.alert_dialog_on_lucky_game_use_point_title)
                                            .setMessage(R.string.alert_dialog_on_lucky_game_use_point_msg)
                                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    changeFragment(new LuckyGameItemUsePointFragment(), null);
                                                }
                                            })
                                            .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    }
                }catch(InterruptedException err){
                    err.printStackTrace();
                }catch(ExecutionException err){
                    err.printStackTrace();
                }catch (Exception err){
                    err.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread while it downloads downloadFileUrl into putName in the app's
     * external files directory, replacing any earlier file. A null or empty URL, or a missing
     * external files directory, does nothing and leaves any old file in place.
     */
    public void downloadImage(final String downloadFileUrl, final String putName, final Context ctx) {
        if(downloadFileUrl != null && !downloadFileUrl.equals("")){
            // The current time in milliseconds is added as t, so each request has a different URL
            // and no cache on the way returns an old copy; the no-cache headers below work toward
            // the same end.
            String downloadUrl = downloadFileUrl + "?t=" + String.valueOf(System.currentTimeMillis());
            File file;
            File cacheDir = ctx.getExternalFilesDir(null);
            InputStream in = null;
            FileOutputStream out = null;
            HttpURLConnection urlConnection = null;
            if(cacheDir != null){
                file = new File(cacheDir,putName);
                // The old file is deleted before the request, so a failed or non-200 download
                // leaves no file under that name rather than the old one.
                if(file.exists()){
                    file.delete();
                }
                try{
                    URL url = new URL(downloadUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    // Connecting and reading each time out after 10 seconds; a timeout throws and
                    // is caught below.
                    urlConnection.setConnectTimeout(10000); //設定10秒連線timeout
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                    urlConnection.setRequestProperty("Pragma", "no-cache");
                    urlConnection.setRequestProperty("Expires", "0");
                    urlConnection.connect();
                    // Only a 200 response writes a file; any other code creates nothing.
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        out = new FileOutputStream(file);
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        out.flush();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally {
                    // The streams and the connection are closed here on success and on failure; an
                    // error while closing is only printed.
                    try{
                        if(in != null){
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if(urlConnection != null){
                            urlConnection.disconnect();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Built with no Looper argument, so it uses the looper of the thread that constructs the
     * fragment. Message 1 moves the WebView back one page, and any other value is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A message that arrives after onDestroy finds webView null and is dropped.
                    if(webView == null) {
                        return;
                    }
                    webView.goBack();
                    break;
            }
        }
    };

}
