/*
 * Asks the server whether the service is under maintenance each time the page resumes. A worker
 * thread runs CheckMaintainAsync and blocks on its result. A flag of "1" replaces the flash image
 * with a WebView showing the returned maintenance page. Any other flag moves on to
 * FlashPictureActivity and finishes this page. If the check fails, a busy dialog is posted through
 * the main-thread handler, and confirming it ends the process. The loading dialog is created once
 * and dismissed in onStop.
 */
package calsavia.com.chungyo_android.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.CheckMaintainItem;
import calsavia.com.chungyo_android.PostAsync.CheckMaintainAsync;
import calsavia.com.chungyo_android.R;

public class CheckMaintainActivity extends AppCompatActivity {

    //----------------------------------  Object Define Begin  ---------------------------------//
    private ProgressDialog progressDialog;
    //----------------------------------  Object Define End  ---------------------------------//


    //------------------------------  Method Begin  ----------------------------//
    //-----------  Override Method Begin  -----------//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_maintain);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so coming back to the page repeats it.
        checkMaintain();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void checkMaintain(){

        try {
            // The loading dialog is built only once, and only while the activity is not closing.
            if (progressDialog == null && (!this.isFinishing())) {
                progressDialog = ViewControl.setLoadingDialog(this);
            }

            // get() blocks until the async task produces its result, so the wait happens on its
            // own thread instead of freezing the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    CheckMaintainItem checkMaintainItem_ = new CheckMaintainItem();
                    boolean isMaintain;
                    try {
                        CheckMaintainAsync checkMaintainItem = new CheckMaintainAsync(CheckMaintainActivity.this);
                        checkMaintainItem_ = checkMaintainItem.execute().get();
                        // Only "1" means maintenance. A null result or null flag throws here and
                        // takes the catch path below.
                        isMaintain = (checkMaintainItem_.getiIsMaintaining().equals("1")) ? true : false;
                    }
                    catch (Exception e){
                        // On any failure of the check, the busy dialog is shown and the page stays
                        // where it is. No navigation happens.
                        CheckMaintainActivity.this.showTestDialog();
                        return;
                    }

                    if(progressDialog != null) progressDialog.dismiss();

                    if(isMaintain){
                        String maintainPageUrl = checkMaintainItem_.getMaintaiPageUrl();
                        // View changes must run on the UI thread, so the WebView setup is posted
                        // there from the worker.
                        CheckMaintainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //----------  Web View Setting Begin  ------------//
                                WebView wv_check_maintain = findViewById(R.id.wv_check_maintain);
                                wv_check_maintain.getSettings().setJavaScriptEnabled(true);
                                wv_check_maintain.getSettings().setLoadWithOverviewMode(true);
                                wv_check_maintain.getSettings().setUseWideViewPort(true);
                                wv_check_maintain.setWebViewClient(new WebViewClient());
                                wv_check_maintain.setWebChromeClient(new WebChromeClient());
                                wv_check_maintain.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                wv_check_maintain.getSettings().setBuiltInZoomControls(true);
                                wv_check_maintain.getSettings().setDisplayZoomControls(false);
                                wv_check_maintain.getSettings().setAllowUniversalAccessFromFileURLs(false);

                                wv_check_maintain.loadUrl(maintainPageUrl);
                                //------------  Web View Setting End  -------------//

                                wv_check_maintain.setVisibility(View.VISIBLE);
                                // Showing the WebView and hiding the flash image swaps the screen
                                // to the maintenance page.
                                ImageView iv_flash = findViewById(R.id.iv_flash);
                                iv_flash.setVisibility(View.GONE);
                            }
                        });

                    }
                    // Once the user has backed out, the app is not opened again.
                    else if(!CheckMaintainActivity.this.isFinishing()){
                        Intent goToMainFlash = new Intent(CheckMaintainActivity.this, FlashPictureActivity.class);
                        CheckMaintainActivity.this.startActivity(goToMainFlash);
                        CheckMaintainActivity.this.finish();
                    }
                }
            }).start();
        }
        catch (Exception e){
            // If starting the check throws, the check is skipped and the app goes straight on to
            // FlashPictureActivity.
            startActivity(new Intent(this, FlashPictureActivity.class));
            this.finish();


        }
    }

    /**
     * Static accessor that takes the activity as an argument and returns its loading dialog.
     */
    public static ProgressDialog getProgressDialog(CheckMaintainActivity callObject){
        return callObject.progressDialog;
    }

    //-----------  Override Method End  -----------//
    //------------------------------  Method End  ----------------------------//


    private Handler handler = new Handler() {
        private Runnable runnable;
    };

    public void showTestDialog(){

        // The handler was created without a looper argument while the activity was being built on
        // the main thread, so this post runs on the UI thread even when called from the worker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Once the user has backed out, the activity has no window to show the dialog in.
                if (isFinishing() || isDestroyed()) return;
                new AlertDialog.Builder(CheckMaintainActivity.this)
                        .setMessage("系統繁忙中，請稍後再試")

                        .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ends the whole process, not just this page.
                                System.exit(0);
                            }
                        })
                        .setCancelable(false)
                        .show();
            };
        });

    }
}
