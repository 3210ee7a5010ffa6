/*
 * Shows the signed-in member's greeting, grade badge, accumulated amount and membership validity
 * period. Every value is read from preferences saved through SharePreferencesUtility rather than
 * fetched here. Each onResume checks connectivity. initItem then posts SHOW_LOADING to
 * dialogHandler and starts a background thread that hops straight back to the UI thread to fill
 * the views, then posts DISMISS_LOADING. The lifecycle callbacks share mContext, mActivity and
 * progressDialog with that thread and handler, and onDestroy nulls the first two so pending work
 * sees null and stops.
 */
package calsavia.com.chungyo_android.PageFragmentMemberProfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

public class AccuAmtFragment extends BaseFragment {//累積金額頁面

    private TextView tv_name, tv_member_grade, tv_accu_amt, tv_exp_date, tv_accu_amt_title, tv_desc;
    private ImageView iv_member_grade;

    /**
     * Reset to false on each onResume and set true once initItem's thread has posted its
     * dismissal; the thread body is skipped when it is already true.
     */
    private boolean isThreadComplete;

    private Context mContext;
    private Activity mActivity;

    private static final int SHOW_LOADING = 1;
    private static final int DISMISS_LOADING = 2;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout params are applied to the root view.
        View view = inflater.inflate(R.layout.fragment_accu_amt, null);

        // The context is cached here and refreshed in later callbacks only while still null;
        // onDestroy sets it back to null.
        if (mContext == null)
            mContext = getContext();

        iv_member_grade = view.findViewById(R.id.iv_member_grade);
        tv_name = view.findViewById(R.id.tv_name);
        tv_member_grade = view.findViewById(R.id.tv_member_grade);
        tv_accu_amt = view.findViewById(R.id.tv_accu_amt);
        tv_exp_date = view.findViewById(R.id.tv_exp_date);
        tv_accu_amt_title = view.findViewById(R.id.tv_accu_amt_title);
        tv_desc = view.findViewById(R.id.tv_desc);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Cleared before initItem so the thread it starts passes its guard and runs its body.
        isThreadComplete = false;

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_accu_amt));//更換頁面名稱

        // Views are filled only when a connection is reported, even though the values shown come
        // from saved preferences.
        if (CheckUtils.checkInternetConnection(mContext))
            initItem();
        else
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Popping the shared back stack is the only way out, because the
                            // dialog is not cancelable.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed on stop so the dialog does not stay attached after the fragment leaves the
        // screen; the field keeps its reference.
        if (progressDialog != null) {//有進度條，就取消掉
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {//有進度條，就取消掉
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // Nulling these lets the background thread and dialogHandler detect a destroyed fragment
        // through their null checks.
        mContext = null;
        mActivity = null;
    }

    private void initItem() {
        // Sent before the thread starts, so the loading dialog is requested ahead of the view
        // updates.
        dialogHandler.sendEmptyMessage(SHOW_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isThreadComplete) {
                    try {
                        // The fragment was destroyed before the thread ran, so nothing is posted
                        // to the UI.
                        if (mContext == null || mActivity == null)
                            return;

                        // View changes must happen on the UI thread, so every preference read and
                        // setText call runs inside this posted runnable; the worker thread only
                        // schedules it.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because onDestroy can run between posting and
                                // execution.
                                if (mContext == null)
                                    return;
                                //取得xml上暫存的會員名稱設定進textview中
                                String userName = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
                                tv_name.setText(userName + " 貴賓您好");

                                String grade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
                                String member = "";
                                // Grade codes map to a label and badge. "N" is zero level. "S" is
                                // silver and hides the validity line. "G" (gold) and "V" (diamond)
                                // hide the description.
                                switch (grade) {
                                    case "N":
                                        member = "零級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_zero);
                                        break;
                                    case "S":
                                        member = "銀級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_silver);
                                        tv_exp_date.setVisibility(View.INVISIBLE);
                                        break;
                                    case "G":
                                        member = "金級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_gold);
                                        tv_desc.setVisibility(View.INVISIBLE);
                                        break;
                                    case "V":
                                        member = "鑽石級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_diamond);
                                        tv_desc.setVisibility(View.INVISIBLE);
                                        break;
                                    // Any other code clears the badge with resource 0 and leaves
                                    // the label empty, so the line reads just "您目前等級為 ".
                                    default:
                                        iv_member_grade.setImageResource(0);
                                        break;
                                }

                                tv_member_grade.setText("您目前等級為 " +member);

                                String nett_amt = SharePreferencesUtility.getNetAmt(mContext, SharedFunctions.mNetAmt);
                                String memberRightStartDate = SharePreferencesUtility.getMemberRightStartDate(mContext, SharedFunctions.mMemberRightStartDate);
                                String memberRightCloseDate = SharePreferencesUtility.getMemberRightCloseDate(mContext, SharedFunctions.mMemberRightCloseDate);

                                String trimStartDate;
                                // Longer saved values are cut to their first 8 characters before
                                // StringParser.getDateFormat. A 14-character value keeps its
                                // leading 8, while a 6-character value is passed whole.
                                if (memberRightStartDate.length() >= 8) {
                                    trimStartDate = memberRightStartDate.substring(0, 8);
                                    trimStartDate = StringParser.getDateFormat(trimStartDate);
                                } else
                                    trimStartDate = StringParser.getDateFormat(memberRightStartDate);

                                String trimCloseDate;
                                if (memberRightCloseDate.length() >= 8) {
                                    trimCloseDate = memberRightCloseDate.substring(0, 8);
                                    trimCloseDate = StringParser.getDateFormat(trimCloseDate);
                                } else
                                    trimCloseDate = StringParser.getDateFormat(memberRightCloseDate);

                                // Both ends of the period are formatted the same way and joined
                                // with "~".
                                tv_exp_date.setText("會籍有效期：" + trimStartDate + "~" + trimCloseDate);
                                // The accumulated amount is shown exactly as saved, with no
                                // formatting.
                                tv_accu_amt.setText(nett_amt);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // runOnUiThread has only queued the view updates, so this dismissal can be
                    // handled before they are applied.
                    dialogHandler.sendEmptyMessage(DISMISS_LOADING);

                    isThreadComplete = true;
                }
            }
        }).start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * handleMessage runs there even though the worker thread posts the messages.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_LOADING:
                    if (mContext != null) {
                        // mContext is cast to Activity to check isFinishing. At most one dialog is
                        // created per fragment instance, because progressDialog is never set back
                        // to null in this class.
                        if (progressDialog == null && !((Activity) mContext).isFinishing())
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                    }

                    break;
                case DISMISS_LOADING:
                    // Dismisses without checking isShowing, unlike onStop and onDestroy.
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    break;
            }
        }
    };

}
