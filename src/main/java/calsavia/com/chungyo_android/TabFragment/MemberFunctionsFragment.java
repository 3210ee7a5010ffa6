/*
 * Runs a member-functions page that fills a grid with badge counts and opens feature pages or
 * camera scanners when a cell is tapped. On resume, if the device is online and the first-time
 * flag is not set, initItemCount shows a loading dialog through dialogHandler. It then logs in and
 * fetches the birthday gift list on a worker thread, builds per-cell counts, and attaches the grid
 * adapter and click listener on the UI thread. Taps go through MyOnItemClickListener: plain pages
 * swap fragments directly. Camera cells first check or request CAMERA permission, then send a
 * message to pageHandler, with onRequestPermissionsResult resuming the flow after the user
 * answers.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.MemberFunctionsGridAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.LuckyGameItem;
import calsavia.com.chungyo_android.PageFragmentBirthdayGift.BirthdayGiftHomeFragment;
import calsavia.com.chungyo_android.PageFragmentEvent.EventAlreadySignUpFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyGame.LuckyGameFragment;
import calsavia.com.chungyo_android.PageFragmentLuckyNumber.LuckyNumberFragment;
import calsavia.com.chungyo_android.PageFragmentMemberProfile.MemberProfileFragment;
import calsavia.com.chungyo_android.PageFragmentOrderInquiry.OrderInquiryFragment;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.ReceiptDetailFragment;
import calsavia.com.chungyo_android.PostAsync.GetBirthdayGiftListAsync;
import calsavia.com.chungyo_android.PostAsync.MemberLoginAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.ScannerUtils.ScanToGiftScannerActivity;
import calsavia.com.chungyo_android.ScannerUtils.ScannerActivity;

public class MemberFunctionsFragment extends BaseFragment {

  /**
   * Filled lazily in onCreateView, onViewCreated and onResume, and cleared in onDestroy; the
   * worker thread and the handlers test it for null so they stop doing work once the fragment is
   * destroyed.
   */
  private Context mContext;
  /**
   * Needed for runOnUiThread in initItemCount; cleared in onDestroy like mContext.
   */
  private Activity mActivity;
  /**
   * At most one loading dialog exists, because SHOW_LOADING builds one only while this is null and
   * DISMISS_LOADING resets it to null after dismissing.
   */
  private ProgressDialog progressDialog;
  private GridView gv_list;

  /**
   * Message codes understood by dialogHandler.
   */
  private static final int SHOW_LOADING = 1;
  private static final int DISMISS_LOADING = 2;

  /**
   * Reset to false on every onResume so each visit reloads the counts; the worker thread does
   * nothing if it finds this already true when it starts.
   */
  private boolean isThreadComplete;

  /**
   * Request codes handed to requestPermissions and matched in onRequestPermissionsResult; codes 0,
   * 1 and 2 lead to pageHandler messages 1, 2 and 3 respectively.
   */
  private static final int RECEIPT_CAM_PERMISSION = 0;
  private static final int SCAN_QRCODE_CAM_PERMISSION = 1;
  private static final int SCAN_GIFT_CAM_PERMISSION = 2;

  /**
   * These static accessors let the anonymous handlers, runnables and the inner listener reach
   * instance fields through an explicit fragment instance; the setters return the value they
   * stored.
   */
  public static boolean getIsThreadComplete(MemberFunctionsFragment m) {
    return m.isThreadComplete;
  }

  public static Context getFragmentContext(MemberFunctionsFragment m) {
    return m.mContext;
  }

  public static Activity getFragmentActivity(MemberFunctionsFragment m) {
    return m.mActivity;
  }

  public static GridView getGridList(MemberFunctionsFragment m) {
    return m.gv_list;
  }

  public static Handler getDialogHandler(MemberFunctionsFragment m) {
    return m.dialogHandler;
  }

  public static Handler getPageHandler(MemberFunctionsFragment m) {
    return m.pageHandler;
  }

  public static boolean setIsThreadComplete(MemberFunctionsFragment m,
      boolean b) {
    m.isThreadComplete = b;
    return b;
  }

  public static ProgressDialog setProgressDialog(MemberFunctionsFragment m,
      ProgressDialog p) {
    m.progressDialog = p;
    return p;
  }

  public static ProgressDialog getProgressDialog(MemberFunctionsFragment m) {
    return m.progressDialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflaterContext, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated with no parent, so the grid lookup below works on a detached view until the
    // fragment system attaches it.
    View rootView = inflaterContext.inflate(R.layout.fragment_member_functions,
        null);
    if (mContext == null) {
      mContext = getContext();
    }
    // The grid has no adapter or click listener until the background load in initItemCount
    // finishes, so taps do nothing before then.
    gv_list = rootView.findViewById(R.id.gv_member_functions);
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismissing here keeps the dialog window from outliving the fragment; nulling the fields
    // below makes the worker thread's null checks end it early.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    mContext = null;
    mActivity = null;
    gv_list = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // In each case an empty grantResults array counts as a refusal and shows the same
    // camera-permission toast as a denial.
    switch (requestCode) {
      case RECEIPT_CAM_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // The receipt flow waits 700 ms before sending message 1, while the other two cases send
          // their message at once.
          pageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              getPageHandler(MemberFunctionsFragment.this)
                  .sendEmptyMessage(1);
            }
          }, 700);
        } else {
          // The context may already be cleared by onDestroy when the permission answer arrives.
          if (mContext != null) {
            Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!",
                Toast.LENGTH_SHORT).show();
          }
        }
        break;
      case SCAN_QRCODE_CAM_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          pageHandler.sendEmptyMessage(2);
        } else {
          if (mContext != null) {
            Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!",
                Toast.LENGTH_SHORT).show();
          }
        }
        break;
      case SCAN_GIFT_CAM_PERMISSION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          pageHandler.sendEmptyMessage(3);
        } else {
          if (mContext != null) {
            Toast.makeText(mContext, "為方便您使用掃描功能, 請同意相機使用權限!",
                Toast.LENGTH_SHORT).show();
          }
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mContext == null) {
      mContext = getContext();
    }
    if (mActivity == null) {
      mActivity = getActivity();
    }
    // Clearing the flag lets the guard in initItemCount's worker thread run the load again on this
    // resume.
    isThreadComplete = false;
    ViewControl.setPageName_string(
        mContext.getResources().getString(R.string.page_member_functions));

    // Offline, a non-cancelable dialog is shown whose only button pops the back stack through
    // GlobalData.fm, leaving this page.
    if (CheckUtils.checkInternetConnection(mContext)) {
      // When the first-time flag reads true, no load starts and the grid stays without an adapter
      // or listener.
      if (!SharePreferencesUtility.getGetInFirstTime(getContext(),
          SharedFunctions.mGetInFirstTime)) {
        initItemCount();
      }
    } else {
      new AlertDialog.Builder(mContext)
          .setMessage(R.string.dialog_not_connect_network_msg)
          .setPositiveButton(R.string.text_understand,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  GlobalData.fm.popBackStack();
                }
              }).setCancelable(false).show();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Only the window is dismissed here; the field stays non-null, so a later SHOW_LOADING builds
    // no new dialog until DISMISS_LOADING clears it.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Filled here as well so mActivity is ready before onResume runs.
    if (mContext == null) {
      mContext = getContext();
    }
    if (mActivity == null) {
      mActivity = getActivity();
    }
  }

  /**
   * Created with the fragment on the thread that builds it; messages 1, 2 and 3 are the actions
   * reached once camera permission is available.
   */
  private Handler pageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // 掃描發票
        case 1:
          changeFragment(new ReceiptDetailFragment(), null);
          break;
        // 掃描Qrcode進料點
        case 2:
          // The static flag is set even when the context check below fails and no activity starts.
          ViewControl.scanComeFromQRcodeOrNot = true;
          // A delayed message can arrive after onDestroy cleared the context, so launching is
          // skipped then.
          if (getFragmentContext(MemberFunctionsFragment.this) != null) {
            Intent intent = new Intent();
            intent.setClass(getFragmentContext(MemberFunctionsFragment.this),
                ScannerActivity.class);
            startActivity(intent);
          }
          break;
        // 掃描Qrcode贈點
        case 3:
          if (getFragmentContext(MemberFunctionsFragment.this) != null) {
            Intent intent = new Intent();
            intent.setClass(getFragmentContext(MemberFunctionsFragment.this),
                ScanToGiftScannerActivity.class);
            startActivity(intent);
          }
          break;
        default:
          break;
      }
    };
  };

  /**
   * One instance is attached to the grid after loading; the tapped position indexes both the
   * page-name array and the switch below, whose cases cover positions 0 to 9.
   */
  public class MyOnItemClickListener implements AdapterView.OnItemClickListener {
    public String[] pageNames;

    /**
     * Private, so only the enclosing fragment creates it, in the UI runnable of initItemCount.
     */
    private MyOnItemClickListener() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {

      // The name array is chosen on every tap from GlobalData.scanToGiftPermission, so a change to
      // that flag takes effect on the next tap.
      if (GlobalData.scanToGiftPermission) {
        pageNames = getFragmentContext(MemberFunctionsFragment.this)
            .getResources()
            .getStringArray(R.array.member_functions_page_name_array2);
      } else {
        pageNames = getFragmentContext(MemberFunctionsFragment.this)
            .getResources()
            .getStringArray(R.array.member_functions_page_name_array);
      }

      // The page name is set before the switch, for every position including ones the switch does
      // not handle.
      ViewControl.setPageName_string(pageNames[position]);
      switch (position) {
        case 0:
          // 幸運金探測器
          changeFragment(new LuckyGameFragment(), null);
          break;

        case 1:
          // 停車場剩餘位置查詢
          changeFragment(new ParkingSpaceInquiryFragment(), null);
          break;

        case 2:
          // 歷史兌換訂單查詢
          changeFragment(new OrderInquiryFragment(), null);
          break;

        case 3:
          // 生日禮券
          changeFragment(new BirthdayGiftHomeFragment(), null);
          break;

        case 4:
          // 會員資料
          changeFragment(new MemberProfileFragment(), null);
          break;

        case 5:
          // 掃描發票
          if (getFragmentContext(MemberFunctionsFragment.this) != null) {
            // Camera flow: if permission is already held the message is sent at once; otherwise on
            // API 23 or later a request is made and onRequestPermissionsResult continues it; below
            // API 23 the message is sent directly, since runtime permission requests start at that
            // level.
            if (ContextCompat.checkSelfPermission(
                getFragmentContext(MemberFunctionsFragment.this),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    RECEIPT_CAM_PERMISSION);
              } else {
                getPageHandler(MemberFunctionsFragment.this)
                    .sendEmptyMessage(1);
              }
            } else {
              getPageHandler(MemberFunctionsFragment.this)
                  .sendEmptyMessage(1);
            }
          }
          break;
        case 6:
          // 幸運號碼
          changeFragment(new LuckyNumberFragment(), null);
          break;
        case 7:
          // 掃描進料點
          if (getFragmentContext(MemberFunctionsFragment.this) != null) {
            // Same permission flow as position 5, using request code 1 and message 2 to open
            // ScannerActivity.
            if (ContextCompat.checkSelfPermission(
                getFragmentContext(MemberFunctionsFragment.this),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    SCAN_QRCODE_CAM_PERMISSION);
              } else {
                getPageHandler(MemberFunctionsFragment.this)
                    .sendEmptyMessage(2);
              }
            } else {
              getPageHandler(MemberFunctionsFragment.this)
                  .sendEmptyMessage(2);
            }
          }
          break;
        case 8:
          // 我報名的活動
          changeFragment(new EventAlreadySignUpFragment(), null);
          break;
        case 9:
          // 幸福點數贈與
          if (getFragmentContext(MemberFunctionsFragment.this) != null) {
            // Same permission flow again, using request code 2 and message 3 to open
            // ScanToGiftScannerActivity.
            if (ContextCompat.checkSelfPermission(
                getFragmentContext(MemberFunctionsFragment.this),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    new String[] { Manifest.permission.CAMERA },
                    SCAN_GIFT_CAM_PERMISSION);
              } else {
                getPageHandler(MemberFunctionsFragment.this)
                    .sendEmptyMessage(3);
              }
            } else {
              getPageHandler(MemberFunctionsFragment.this)
                  .sendEmptyMessage(3);
            }
          }
          break;
      }
    }
  }

  /**
   * Used so the worker thread can show and dismiss the loading dialog, since dialogs must be
   * touched on the thread this handler runs on.
   */
  private Handler dialogHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case SHOW_LOADING:
          if (getFragmentContext(MemberFunctionsFragment.this) != null) {
            if (getProgressDialog(MemberFunctionsFragment.this) == null) {
              // The cast relies on the stored context being the host Activity; no dialog is built
              // while it is finishing.
              if (!((Activity) getFragmentContext(
                  MemberFunctionsFragment.this)).isFinishing()) {
                setProgressDialog(MemberFunctionsFragment.this,
                    ViewControl.setLoadingDialog(
                        getFragmentContext(MemberFunctionsFragment.this)));
              }
            }
          }
          break;
        case DISMISS_LOADING:
          // Resetting to null lets the next SHOW_LOADING create a fresh dialog.
          if (getProgressDialog(MemberFunctionsFragment.this) != null) {
            getProgressDialog(MemberFunctionsFragment.this).dismiss();
            setProgressDialog(MemberFunctionsFragment.this, null);
          }
          break;
      }
    };
  };

  /**
   * SHOW_LOADING is sent first, and all blocking network work then runs on a new thread so the UI
   * thread is not held.
   */
  private void initItemCount() {
    dialogHandler.sendEmptyMessage(SHOW_LOADING);

    // 起一個子Thread去做連線的動作
    new Thread(new Runnable() {

      @Override
      public void run() {

        // Skips all work, including dismissing the dialog, when a previous load already marked
        // completion.
        if (!getIsThreadComplete(MemberFunctionsFragment.this)) {
          try {

            // The context is rechecked between each blocking step so a fragment destroyed mid-load
            // stops before using it.
            if (getFragmentContext(MemberFunctionsFragment.this) == null) {
              return;
            }

            String idnumber = SharePreferencesUtility.getMemberIdNumber(
                getFragmentContext(MemberFunctionsFragment.this),
                SharedFunctions.mMemberIdNumber);
            String passwd = SharePreferencesUtility.getMemberLoginPw(
                getFragmentContext(MemberFunctionsFragment.this),
                SharedFunctions.mMemberLoginPw);
            String cardNumber = SharePreferencesUtility.getMemberCardNumber(
                getFragmentContext(MemberFunctionsFragment.this),
                SharedFunctions.mMemberCardNumber);

            if (getFragmentContext(MemberFunctionsFragment.this) == null) {
              return;
            }

            // login
            MemberLoginAsync loginAsync = new MemberLoginAsync(
                getFragmentContext(MemberFunctionsFragment.this), idnumber,
                passwd, "");
            // execute().get() blocks this worker thread until the task finishes, so login
            // completes before the gift list request and both finish before
            // GlobalData.birthdayCouponCount is read below.
            loginAsync.execute().get();

            if (getFragmentContext(MemberFunctionsFragment.this) == null) {
              return;
            }

            // 生日禮券
            GetBirthdayGiftListAsync getBirthdayGiftListAsync = new GetBirthdayGiftListAsync(
                getFragmentContext(MemberFunctionsFragment.this), cardNumber,
                passwd, "", "");
            getBirthdayGiftListAsync.execute().get();

            float fm_height = GlobalData.pxHeight;

            // 取得總數與已遊玩過的數字做相減
            List<Integer> itemCount = Arrays.asList(LuckyGameItem
                .getTotalPlayCount()
                - LuckyGameItem.getDidPlayedCount(), 0, 0,
                GlobalData.birthdayCouponCount, 0, 0, 0, 0, 0, 0);

            if (getFragmentContext(MemberFunctionsFragment.this) == null) {
              return;
            }

            // The adapter is built here on the worker thread and handed to the UI thread below.
            MemberFunctionsGridAdapter adapter = new MemberFunctionsGridAdapter(
                getFragmentContext(MemberFunctionsFragment.this), itemCount);

            // The Activity is needed to hop to the UI thread; after onDestroy it is null and the
            // load ends here.
            if (getFragmentActivity(MemberFunctionsFragment.this) == null) {
              return;
            }

            getFragmentActivity(MemberFunctionsFragment.this)
                .runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                    // The grid is null after onDestroy, in which case nothing is attached.
                    if (getGridList(MemberFunctionsFragment.this) == null) {
                      return;
                    }
                    // Adapter and listener are attached together, so cells become tappable only
                    // after a successful load.
                    getGridList(MemberFunctionsFragment.this).setAdapter(
                        adapter);
                    getGridList(MemberFunctionsFragment.this)
                        .setOnItemClickListener(new MyOnItemClickListener());

                  }
                });

          } catch (InterruptedException | ExecutionException e) {
            // Failures are only printed; the dismissal and completion flag below still run, but
            // the early returns above skip both.
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Dismissal goes through the handler because this code runs on the worker thread.
          getDialogHandler(MemberFunctionsFragment.this)
              .sendEmptyMessage(DISMISS_LOADING);
          // Marking completion makes a second thread started before the next onResume skip its
          // work.
          setIsThreadComplete(MemberFunctionsFragment.this, true);
        }
      }
    }).start();

  }
}
