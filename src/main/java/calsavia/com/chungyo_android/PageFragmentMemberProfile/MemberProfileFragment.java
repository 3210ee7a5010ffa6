/*
 * Shows the member's greeting and grade badge above a grid of profile functions, and each grid
 * item opens another page. The loading flow matches the accumulated-amount page. onResume checks
 * connectivity, and initItem shows a loading dialog. A worker thread then builds
 * MemberProfileGridAdapter and posts a UI runnable that attaches the adapter and click listener
 * and fills the header from saved preferences. onDestroy nulls mContext, mActivity and gv_list,
 * and the thread and runnable check these before touching anything. Tapping a cell renames the
 * page from a string array indexed by position, then swaps in the matching fragment.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.Adapter.MemberProfileGridAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.PageFragmentDeleteMemberApply.DeleteMemberApplyFragment;
import calsavia.com.chungyo_android.PageFragmentModifyMemberInfo.ModifyMemberInfoFragment;
import calsavia.com.chungyo_android.R;

public class MemberProfileFragment extends BaseFragment {//會員資料基本頁面

    private GridView gv_list;
    private TextView tv_member_grade, tv_name;
    private ImageView iv_member_grade;

    /**
     * Reset on each onResume and set true after the worker has posted DISMISS_LOADING; the worker
     * skips its body if it is already true.
     */
    private boolean isThreadComplete;

    private Context mContext;
    private Activity mActivity;

    private static final int SHOW_LOADING = 1;
    private static final int DISMISS_LOADING = 2;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout params are applied.
        View view = inflater.inflate(R.layout.fragment_member_profile, null);

        if (mContext == null)
            mContext = getContext();

        gv_list = view.findViewById(R.id.gv_member_profile_functions);
        iv_member_grade = view.findViewById(R.id.iv_member_grade);
        tv_name = view.findViewById(R.id.tv_name);
        tv_member_grade = view.findViewById(R.id.tv_member_grade);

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

        // Cleared before initItem so the new thread runs its body.
        isThreadComplete = false;

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_profile));//更換頁面名稱

        // With no connection the grid is never populated, and the non-cancelable alert leaves only
        // the back-stack pop.
        if (CheckUtils.checkInternetConnection(mContext))
            initItem();
        else
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed on stop; the reference is kept, so dialogHandler will not build a second
        // dialog later.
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

        // These nulls are what the worker thread and the UI runnable test to stop after
        // destruction.
        mContext = null;
        mActivity = null;
        gv_list = null;
    }

    private void initItem() {
        // Requested before the thread starts, so the dialog appears ahead of the grid.
        dialogHandler.sendEmptyMessage(SHOW_LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isThreadComplete) {
                    try {
                        if (mContext == null)
                            return;

                        // The adapter is built on the worker thread and only handed to the
                        // GridView on the UI thread.
                        MemberProfileGridAdapter adapter = new MemberProfileGridAdapter(mContext);

                        if (mActivity == null)
                            return;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // gv_list is nulled in onDestroy, so a runnable that arrives
                                // afterwards does nothing.
                                if (gv_list == null)
                                    return;

                                gv_list.setAdapter(adapter);//設定GridView的adapter
                                // A new listener is made on every pass, and its constructor reads
                                // the page-name array from mContext.
                                gv_list.setOnItemClickListener(new MyOnItemClickListener());//設定GridView的監聽器

                                //取得xml上暫存的會員名稱設定進textview中
                                String userName = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
                                tv_name.setText(userName + " 貴賓您好");

                                String grade = SharePreferencesUtility.getMemberGrade(mContext, SharedFunctions.mMemberGrade);
                                String member = "";
                                // Same code-to-badge mapping as the accumulated-amount page, but
                                // no views are hidden for any grade.
                                switch (grade) {
                                    case "N":
                                        member = "零級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_zero);
                                        break;
                                    case "S":
                                        member = "銀級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_silver);
                                        break;
                                    case "G":
                                        member = "金級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_gold);
                                        break;
                                    case "V":
                                        member = "鑽石級會員";
                                        iv_member_grade.setImageResource(R.drawable.ic_member_grade_diamond);
                                        break;
                                    // Unknown codes clear the badge with resource 0 and leave the
                                    // grade label empty.
                                    default:
                                        iv_member_grade.setImageResource(0);
                                        break;
                                }

                                tv_member_grade.setText("您目前等級為 " +member);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The UI runnable may still be queued when this dismissal is handled.
                    dialogHandler.sendEmptyMessage(DISMISS_LOADING);

                    isThreadComplete = true;
                }
            }
        }).start();
    }

    /**
     * Bound to the Looper of the thread constructing the fragment, so dialog work happens there
     * while the worker only posts messages.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_LOADING:
                    if (mContext != null) {
                        // Creates the dialog only if none exists yet and the host activity is not
                        // finishing; mContext is assumed to be an Activity.
                        if (progressDialog == null && !((Activity) mContext).isFinishing())
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                    }

                    break;
                case DISMISS_LOADING:
                    // Dismisses without checking isShowing; the lifecycle callbacks check it
                    // first.
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    break;
            }
        }
    };

    public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Read when the listener is constructed, which needs mContext non-null; positions index
         * this array directly.
         */
        public String pageNames[] = mContext.getResources().getStringArray(R.array.member_profile_page_name_array);

        /**
         * Private, so only the enclosing fragment creates listeners even though the class is
         * public.
         */
        private MyOnItemClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The page name is set from the array before the switch, so a position outside 0 to 3
            // renames the page without navigating.
            ViewControl.setPageName_string(pageNames[position]);//更換頁面名稱

            // Positions 0 to 3 open member-info editing, delete-member application, the
            // accumulated-amount page and the member-rights page, each passed to the inherited
            // changeFragment with a null second argument.
            switch (position) {
                case 0:
                    changeFragment(new ModifyMemberInfoFragment(), null);
                    break;
                case 1:
                    changeFragment(new DeleteMemberApplyFragment(), null);
                    break;
                case 2:
                    changeFragment(new AccuAmtFragment(), null);
                    break;
                case 3:
                    changeFragment(new MemberRightFragment(), null);
                    break;
            }
        }
    }

}
