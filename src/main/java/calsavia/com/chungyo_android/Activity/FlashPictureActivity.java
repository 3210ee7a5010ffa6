/*
 * Launch screen that decides where the app goes after start-up. onCreate flags a launch from a
 * push notification, logs which endpoint is selected and asks for notification permission.
 * onResume registers five broadcast receivers and, when online, starts at most one background
 * thread per instance that compares the installed version with the server's. A version mismatch
 * shows a blocking update dialog; otherwise doNormalWork runs on the UI thread, makes sure a push
 * registration id is stored, and afterGetRegisterId routes to certification, to manual login or to
 * an automatic login. The receivers dismiss the shared progressDialog and open the next screen,
 * and onStop unregisters them.
 */
package calsavia.com.chungyo_android.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.ConnectUtils.ConnectData;
import calsavia.com.chungyo_android.ConnectUtils.ErrorData;
import calsavia.com.chungyo_android.GlobalUtils.AlarmData;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.VersionParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PostAsync.GetAppDataAsync;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.R;

public class FlashPictureActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 101;

    /**
     * Loading dialog shared by the thread, the receivers, the timeout dialog and onStop, each of
     * which dismisses it when it acts. constraintUpdateVersion creates it; doNormalWork leaves it
     * showing only in the branch that starts the timer, so it stays up while that path continues.
     */
    private ProgressDialog progressDialog;

    /**
     * Set to true once the first version check thread ends, whether it succeeded or threw. Later
     * onResume calls start no thread, since isCheckVersionThreadStarted is set when the first one
     * starts, so the check and doNormalWork run at most once per activity instance.
     */
    private boolean isCheckVersionThreadStop = false; //checkVersion thread for the first boot is stopped

    private boolean isCheckVersionThreadStarted = false; //set on the UI thread when the check thread starts

    /**
     * Continues start-up through afterGetRegisterId when an ALERT_INTENT broadcast arrives while
     * registered.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            afterGetRegisterId();
        }
    };

    /**
     * Set to true only by getRegIdReceiver, after a registration id has been stored.
     */
    public boolean gcmRegIdReceived = false;

    /**
     * Handles gcmGetRegIdBroadCast. The id is read before the timer check, so the broadcast needs
     * an extras bundle. With no GcmTimeOut held the broadcast is ignored; otherwise the timer is
     * cancelled first so its onFinish cannot also call afterGetRegisterId, and the id is stored
     * before routing continues.
     */
    private BroadcastReceiver getRegIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gcmRegisterId = intent.getExtras().getString("regId");
            if (gcmTimeOut == null)
                return;
            gcmTimeOut.cancel();
            gcmRegIdReceived = true;

            SharePreferencesUtility.setGcmRegisterid(context, SharedFunctions.mGcmRegisterid, gcmRegisterId);
            afterGetRegisterId();
        }
    };

    /**
     * Handles LOGIN_STATUS: code N3 opens MemberInfoModifyForN3Activity and any other code opens
     * MainActivity. This screen finishes in both cases, so Back does not return to it.
     */
    private BroadcastReceiver mLoginSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (apiResponseCode.equals("N3")) {
                Intent i = new Intent(context, MemberInfoModifyForN3Activity.class);
                startActivity(i);
                finish();
            } else {
                Intent i = new Intent(context, MainActivity.class);
                startActivity(i);
                finish();
            }
        }
    };

    /**
     * Handles PRIVACY_CHECK by opening LoginPrivacyCheckActivity and closing this screen.
     */
    private BroadcastReceiver mPrivacyCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Intent i = new Intent(context, LoginPrivacyCheckActivity.class);
            startActivity(i);
            finish();
        }
    };

    /**
     * Handles API_RESPONSE_CODE_FAILED by showing an error built from the code and message, then
     * routing on the code when the button is pressed.
     */
    private BroadcastReceiver getLoginFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            //errorHandling
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String apiResponseErrorMessage = intent.getStringExtra("ApiResponseErrorMsg");
            String textErrorHappen = getResources().getString(R.string.text_error_happen);
            String apiResponseError = "";
            // A null message becomes an empty string, so buildErrorMsg is always given a non-null
            // message.
            if (apiResponseErrorMessage == null || apiResponseErrorMessage.equals("")) {
                apiResponseErrorMessage = "";
            }
            apiResponseError = ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMessage);
            String textSure = getResources().getString(R.string.text_sure);

            new AlertDialog.Builder(context)
                    .setTitle(textErrorHappen)
                    .setMessage(apiResponseError)
                    .setPositiveButton(textSure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Order matters: 14 is tested first, then any code containing a
                            // capital N, for example N3, returns to manual login. Every other code
                            // just closes this screen.
                            if (apiResponseCode.equals("14")) {
                                Intent i = new Intent(FlashPictureActivity.this, AppCertificationActivity.class);
                                startActivity(i);
                                finish();
                            } else if (apiResponseCode.contains("N")) {
                                Intent i = new Intent(FlashPictureActivity.this, MemberLoginActivity.class);
                                startActivity(i);
                                finish();
                            } else {
                                dialog.dismiss();
                                finish();
                            }
                        }
                    })
                    .show();
        }
    };

    /**
     * Timer whose onFinish continues start-up in place of a registration id broadcast. With both
     * durations zero, CountDownTimer.start calls onFinish straight away. The public activity field
     * must be set before start, since onFinish dereferences it without a check.
     */
    public class GcmTimeOut extends CountDownTimer {
        public FlashPictureActivity activity;

        protected GcmTimeOut() {
            super(0L, 0L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {

            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }

            String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(activity, SharedFunctions.mGcmRegisterid);

            // A missing id or a finishing activity shows a dialog that cannot be cancelled. Its
            // button recreates the loading dialog if none exists and then calls afterGetRegisterId
            // anyway, which does not depend on the id.
            if (gcmRegisterId == null || gcmRegisterId.equals("") || activity.isFinishing()) {
                String textErrorHappen = getResources().getString(R.string.text_error_happen);
                String textGetRegisterIdFailed = getResources().getString(R.string.text_get_register_id_failed);
                String textUnderstand = getResources().getString(R.string.text_understand);

                new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(textErrorHappen)
                        .setMessage(textGetRegisterIdFailed)
                        .setPositiveButton(textUnderstand, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.progressDialog == null && !activity.isFinishing()) {
                                    activity.progressDialog = ViewControl.setLoadingDialog(activity);
                                }
                                activity.afterGetRegisterId();
                            }
                        }).show();
            } else {
                activity.afterGetRegisterId();
            }
        }
    }

    private GcmTimeOut gcmTimeOut;

    /**
     * Routes start-up once the registration id step is over. A first-run flag sends the user to
     * AppCertificationActivity. Otherwise the stored member id number and the value from
     * getMemberLoginPw must both be non-empty, or the user goes to MemberLoginActivity. With both
     * present MemberLoginAsync is started, and this activity stays open without navigating here.
     */
    private void afterGetRegisterId() {
        if (SharePreferencesUtility.getGetInFirstTime(this, SharedFunctions.mGetInFirstTime)) {
            Intent i = new Intent(FlashPictureActivity.this, AppCertificationActivity.class);
            startActivity(i);
            finish();
        } else {
            String memberIdNumber = SharePreferencesUtility.getMemberIdNumber(this, SharedFunctions.mMemberIdNumber);
            String memberPhoneNumber = SharePreferencesUtility.getMemberLoginPw(this, SharedFunctions.mMemberLoginPw);

            if (memberIdNumber == null || memberIdNumber.equals("") || memberPhoneNumber == null || memberPhoneNumber.equals("")) {
                Intent i = new Intent(FlashPictureActivity.this, MemberLoginActivity.class);
                startActivity(i);
                finish();
            } else {
                new MemberLoginAsync(this,
                        memberIdNumber,
                        memberPhoneNumber,
                        "").execute();
            }
        }
    }

    /**
     * Marks the news page as the start page when the launching intent carries a non-empty
     * GcmIntentExtras string. A null intent or a missing extra leaves the flag untouched.
     */
    private void receivingGCM() {
        Intent intent = getIntent();
        if (intent != null) {
            String gcmIntentExtras = intent.getStringExtra("GcmIntentExtras");
            if (gcmIntentExtras != null && !gcmIntentExtras.equals("")) {
                ViewControl.setReceivingGCMToNews(true);
            }
        }
    }

    // 檢查並要求通知權限
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33, so older versions request nothing. The
        // request is also skipped when it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }

    /**
     * Reads the current Firebase token synchronously and stores it under the register id key.
     * getToken can return null while no token exists yet, and that value is stored as it is.
     */
    private void setGCM() {
        String gcmRegisterid = FirebaseInstanceId.getInstance().getToken();
        SharePreferencesUtility.setGcmRegisterid(this, SharedFunctions.mGcmRegisterid, gcmRegisterid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_picture);

        // opened from a push notification: the main screen starts on the news page
        receivingGCM();

        getUrl();

        // 檢查/請求通知權限
        requestNotificationPermission();
    }

    /**
     * Static accessors let the anonymous thread in constraintUpdateVersion read and write the flag
     * through an explicit instance.
     */
    public static boolean isCheckVersionThreadStop(FlashPictureActivity flashPictureActivity) {
        return flashPictureActivity.isCheckVersionThreadStop;
    }


    /**
     * Returns the value it was given, not the previous one.
     */
    public static boolean setCheckVersionThreadStop(FlashPictureActivity flashPictureActivity, boolean isCheckVersionThreadStop) {
        flashPictureActivity.isCheckVersionThreadStop = isCheckVersionThreadStop;
        return isCheckVersionThreadStop;
    }

    /**
     * Only writes to the debug log which endpoint ConnectData.isFormat selects; no connection
     * setting changes here.
     */
    private static void getUrl() {
        if (ConnectData.isFormat)
            Log.d("###", "ConnectData.urlConnect = https://app.shop.example/WSChiefPos.asmx");
        else
            Log.d("###", "ConnectData.urlTestConnect = https://apptest.shop.example/WSChiefPos.asmx");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the timer reference makes getRegIdReceiver ignore any id broadcast that still
        // reaches it.
        gcmTimeOut = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
            }
        }
    }

    /**
     * Runs on every return to the foreground, so the receivers are registered again each time to
     * match the unregistering in onStop. Without a connection, a dialog that cannot be cancelled
     * closes the screen instead of checking the version.
     */
    @Override
    public void onResume() {
        super.onResume();

        ContextCompat.registerReceiver(this, getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, alarmReceiver, new IntentFilter("ALERT_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mLoginSuccessReceiver, new IntentFilter("LOGIN_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mPrivacyCheckReceiver, new IntentFilter("PRIVACY_CHECK"), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (CheckUtils.checkInternetConnection(this)) {
            // Repeated calls only re-show the loading dialog; the version thread starts on the
            // first call alone.
            constraintUpdateVersion();
        } else {
            String textUnderstand = getResources().getString(R.string.text_understand);
            new AlertDialog.Builder(this).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(textUnderstand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false)
                    .show();
        }
    }

    /**
     * Ensures a loading dialog exists unless the activity is finishing. The first call on this
     * instance then starts a worker thread that fetches the server version and either shows the
     * update dialog or posts doNormalWork. The started flag is set on the UI thread before start,
     * so a quick second onResume cannot launch a second thread.
     */
    private void constraintUpdateVersion() {
        if (progressDialog == null) {
            if (!isFinishing())
                progressDialog = ViewControl.setLoadingDialog(this);
        }

        if (isCheckVersionThreadStarted)
            return;
        isCheckVersionThreadStarted = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (!isCheckVersionThreadStop(FlashPictureActivity.this)) {
                    String serverVersionCode = "";
                    try {
                        // get() waits on this worker thread for the server version string, which
                        // keeps the UI thread free. It can throw the two exceptions caught below.
                        serverVersionCode = new GetAppDataAsync(FlashPictureActivity.this, true).execute().get();
                        // The local version is built as code, dot, date. For example, code 12 and
                        // date value 345 give 12.345, which VersionParser compares with the server
                        // string.
                        String appVersionCode = VersionParser.getVersionCode(FlashPictureActivity.this)
                                + "."
                                + VersionParser.getVersionDate(FlashPictureActivity.this);

                        Log.d("###", "localVersion = " + appVersionCode + " /serverVersion = " + serverVersionCode);

                        // A reply of 96 is treated like an empty reply, so start-up continues
                        // without the update dialog.
                        if ("96".equals(serverVersionCode)) {//網路異常
                            serverVersionCode = "";
                        }

                        // A null or empty server version skips the comparison and continues
                        // start-up.
                        if (serverVersionCode != null && !serverVersionCode.equals("")) {
                            // Any difference blocks start-up. The dialog cannot be cancelled, and
                            // doNormalWork is not posted on this path.
                            if (!VersionParser.getCompareTheSame(appVersionCode, serverVersionCode)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(FlashPictureActivity.this);//背景Dialog
                                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);//取得LayoutInflater
                                        View dialogView = inflater.inflate(R.layout.item_version_not_the_same_dialog, null);//Layout
                                        dialog.setView(dialogView);//Layout
                                        TextView positionButton = (TextView) dialogView.findViewById(R.id.tv_version_not_the_same_position_bt);
                                        TextView negativeButton = (TextView) dialogView.findViewById(R.id.tv_version_not_the_same_negative_bt);
                                        negativeButton.setText(R.string.text_constraint_update_version_cancel);
                                        final AlertDialog dialogOne = dialog.create();
                                        positionButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // Opens the update page in a browser and closes the
                                                // dialog. The activity stays open, and start-up does
                                                // not continue.
                                                String websiteUrl = getString(R.string.app_update_url);
                                                startActivity(new Intent(Intent.ACTION_VIEW,//開啟瀏覽器
                                                        Uri.parse(websiteUrl)));
                                                dialogOne.dismiss();
                                            }
                                        });
                                        negativeButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Declining the update closes the launch screen.
                                                dialogOne.dismiss();
                                                finish();
                                            }
                                        });
                                        dialogOne.setCancelable(false);
                                        // The loading dialog is dismissed first so it does not sit
                                        // on top of the update dialog.
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        dialogOne.show();
                                    }
                                });
                            } else {
                                postDoNormalWork();
                            }
                        } else {
                            postDoNormalWork();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        postDoNormalWork();
                    }
                    // Reached after success and after either caught exception. On an exception
                    // doNormalWork is still posted and the check is not retried.
                    setCheckVersionThreadStop(FlashPictureActivity.this, true);
                }
            }
        }).start();
    }

    /**
     * Moves back to the UI thread, since doNormalWork shows dialogs and starts activities.
     */
    private void postDoNormalWork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doNormalWork();
            }
        });
    }

    /**
     * Continues after the version check with a fresh connectivity test. With no stored
     * registration id, a token is fetched and stored, the loading dialog is dismissed and routing
     * happens at once. With an id already stored, AlarmData.FlashPictureCDTimer is started with
     * 1500L and 500L and the loading dialog stays up. Offline, a dialog that cannot be cancelled
     * closes the screen.
     */
    private void doNormalWork() {
        // Resets MemberInfoData.loginGetPresent before any login this start-up makes.
        MemberInfoData.loginGetPresent = false;
        if (CheckUtils.checkInternetConnection(this)) {
            String gcmRegisterId = SharePreferencesUtility.getGcmRegisterid(this, SharedFunctions.mGcmRegisterid);
            if (gcmRegisterId == null || gcmRegisterId.equals("")) {
                //register id not exists
                setGCM();
                if (progressDialog != null)
                    progressDialog.dismiss();
                afterGetRegisterId();
            } else {
                //register id exists
                new AlarmData.FlashPictureCDTimer(this, 1500L, 500L).start();
            }
        } else {
            if (progressDialog != null)
                progressDialog.dismiss();
            String textUnderstand = getResources().getString(R.string.text_understand);
            new AlertDialog.Builder(this).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(textUnderstand, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).setCancelable(false)
                    .show();
        }
    }

    /**
     * Dismisses the loading dialog and unregisters the five receivers that onResume registers, so
     * none fires while the activity is stopped. The null checks always pass, since each receiver
     * field is set where it is declared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (getLoginFailed != null) {
            unregisterReceiver(getLoginFailed);
        }

        if (alarmReceiver != null) {
            unregisterReceiver(alarmReceiver);
        }

        if (mLoginSuccessReceiver != null) {
            unregisterReceiver(mLoginSuccessReceiver);
        }

        if (getRegIdReceiver != null) {
            unregisterReceiver(getRegIdReceiver);
        }

        if (mPrivacyCheckReceiver != null) {
            unregisterReceiver(mPrivacyCheckReceiver);
        }
    }
}
