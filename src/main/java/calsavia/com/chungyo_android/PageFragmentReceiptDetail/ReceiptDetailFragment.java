/*
 * Shows the member's receipt details for one chosen period as a list, with buttons to step the
 * period, open the scanner, or switch to the invoice-return page. onViewCreated checks the
 * network, then either calls initListview, which sets the starting period and calls loadingData,
 * or shows a dialog that pops the back stack. loadingData runs ReceiptDetailAsync on a plain
 * thread and either hands a non-empty list to the UI thread or posts message 1 to handler to show
 * the empty view. isFragmentNotStop gates each worker run, and loadGeneration lets only the newest
 * load touch the views.
 */
package calsavia.com.chungyo_android.PageFragmentReceiptDetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import calsavia.com.chungyo_android.Adapter.ReceiptDetailListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.ListenerUtils.ReceiptDetailOnItemClickListener;
import calsavia.com.chungyo_android.PageFragmentInvoiceReturn.InvoiceReturnFragment;
import calsavia.com.chungyo_android.PostAsync.ReceiptDetailAsync;
import calsavia.com.chungyo_android.R;
import calsavia.com.chungyo_android.ScannerUtils.ScannerActivity;

/**
 * 顯示發票明細 Menu 下方的第一個 Fragment
 *
 * */
public class ReceiptDetailFragment extends BaseFragment
{
    private Button bt_left, bt_right;
    private TextView tv_choose_period;
    private ListView lv_receipt_detail;
    private LinearLayout ll_none;

    /**
     * Period text shown in tv_choose_period; it starts empty and is replaced through
     * StringParser.getChoosePeriod before the first load and on each period button.
     */
    private String theChosenPeriod = "";

    /**
     * Cached in onResume or onViewCreated, whichever runs first, so the worker thread and the
     * click handlers can use them; onDestroy does not clear them.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Set when the view is made, in onResume and on period buttons, cleared in onStop and after
     * each load; a worker thread skips loading when false.
     */
    private boolean isFragmentNotStop = true;

    /** Counts loads started; only the newest load may change the list or the empty view. */
    private volatile int loadGeneration = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root.
        View root = inflater.inflate(R.layout.fragment_receipt_detail,null);
        bt_left = root.findViewById(R.id.bt_left);
        bt_right = root.findViewById(R.id.bt_right);
        Button bt_update = root.findViewById(R.id.bt_receipt_detail_update);
        Button bt_forward_period = root.findViewById(R.id.bt_receipt_detail_forward_period);
        Button bt_backward_period = root.findViewById(R.id.bt_receipt_detail_backward_period);
        tv_choose_period = root.findViewById(R.id.tv_receipt_detail_choose_month);
        lv_receipt_detail = root.findViewById(R.id.lv_receipt_detail);
        ll_none = root.findViewById(R.id.ll_receipt_detail_none);

        // Each button gets its own MyOnClickListener; onClick tells them apart by view id.
        bt_update.setOnClickListener(new MyOnClickListener());
        bt_forward_period.setOnClickListener(new MyOnClickListener());
        bt_backward_period.setOnClickListener(new MyOnClickListener());
        bt_left.setOnClickListener(new MyOnClickListener());
        bt_right.setOnClickListener(new MyOnClickListener());

        // Marks the left tab, which leads to this receipt page, as the selected one.
        bt_left.setSelected(true);
        return root;
    }

    @Override
    public void onDestroy()
    {
        // Drops view references so a worker thread or UI callback still running after destruction
        // finds them null and returns early at its null checks.
        super.onDestroy();
        tv_choose_period = null;
        lv_receipt_detail = null;
        ll_none = null;
        theChosenPeriod = null;
        bt_left = null;
        bt_right = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mContext == null)
        {
            mContext = getContext();
        }

        if(mActivity == null)
        {
            mActivity = getActivity();
        }
        // Re-arms loading after onStop cleared the flag; it does not start a load on its own.
        isFragmentNotStop = true;

    }

    @Override
    public void onStop()
    {
        super.onStop();
        isFragmentNotStop = false;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null)
        {
            mContext = getContext();
        }

        if(mActivity == null)
        {
            mActivity = getActivity();
        }

        // Sets the shared page title whether or not a network is present.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_receipt));
        if(CheckUtils.checkInternetConnection(mContext))
        {
            initListview();
        }
        else
        {
            // Without a connection no load starts; the dialog cannot be cancelled, so the only way
            // out is its button, which pops the back stack held in GlobalData.fm.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    private void initListview()
    {
        // DO_NOTHING passes 0, asking for the period without stepping it; on the first call
        // theChosenPeriod is still empty, and the result becomes the period shown and loaded.
        theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod,PeriodType.DO_NOTHING.getValue());

        // Returns without loading if the view has already been destroyed.
        if(tv_choose_period == null)
        {
            return;
        }

        tv_choose_period.setText(theChosenPeriod);

        // Back from a receipt makes the view again before onResume, while the flag is still cleared.
        isFragmentNotStop = true;
        loadingData(theChosenPeriod);
    }

    /**
     * 載入所選期別的發票明細；查無資料時改為顯示空白畫面。
     * @param strPeriod 傳入目前的期別字串。
     * */
    private void loadingData(String strPeriod)
    {
        // Resets to the list view before each load, so an empty view left from an earlier period
        // does not stay up while the new one is fetched.
        if(ll_none != null && ll_none.getVisibility() != View.GONE)
        {
            ll_none.setVisibility(View.GONE);
        }

        if(lv_receipt_detail != null && lv_receipt_detail.getVisibility() != View.VISIBLE)
        {
            lv_receipt_detail.setVisibility(View.VISIBLE);
        }

        // Converted here, on the calling thread, so the worker uses the period as it was when the
        // load started.
        final String strApiPeriod = StringParser.getApiTypeCurrentPeriod(strPeriod);
        // Example: the first load takes 1; pressing forward before it ends starts load 2, so load
        // 1's late result fails the myLoad != loadGeneration checks and is dropped.
        final int myLoad = ++loadGeneration;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the whole fetch when the fragment is stopped; since the flag is cleared at
                // the end of each run, the next load relies on its caller setting it back to true.
                if(isFragmentNotStop)
                {
                    try
                    {
                        // Returns without showing the empty view and without clearing the flag.
                        if(mContext == null)
                        {
                            return;
                        }

                        String memberPass = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                        String memberCardNo = SharePreferencesUtility.getMemberCardNumber(mContext,SharedFunctions.mMemberCardNumber);
                        // The request is built from the stored card number, password and the API
                        // form of the period.
                        ReceiptDetailAsync r = new ReceiptDetailAsync(mContext,
                                memberCardNo,memberPass,strApiPeriod);
                        // get() blocks until the async task finishes, which is why this runs on
                        // its own thread. Any failure lands in the catch below and shows the empty
                        // view.
                        final ArrayList invoice = (ArrayList) r.execute().get();

                        // A null or empty result is handled like a failure: message 1 carrying
                        // this load's number asks the handler to show the empty view.
                        if(invoice == null || invoice.size() <= 0)
                        {
                            handler.obtainMessage(1, myLoad, 0).sendToTarget();
                        }
                        else
                        {
                            if(mActivity == null)
                            {
                                return;
                            }

                            // Adapter changes must happen on the UI thread, so the list is handed
                            // over through runOnUiThread.
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Drops the result if the view is gone or a newer load has
                                    // started since this one.
                                    if(lv_receipt_detail == null || myLoad != loadGeneration)
                                    {
                                        return;
                                    }

                                    // The same list feeds both the adapter and the item click
                                    // listener, so a tapped row refers to the entry it displays.
                                    lv_receipt_detail.setAdapter(new ReceiptDetailListAdapter(mContext,invoice));
                                    lv_receipt_detail.setOnItemClickListener(new ReceiptDetailOnItemClickListener(invoice));
                                }
                            });
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        handler.obtainMessage(1, myLoad, 0).sendToTarget();
                    }

                    // Cleared after every fetch that reaches this point, success or failure, so
                    // another load needs the flag set again.
                    isFragmentNotStop = false;
                }
            }
        }).start();
    }

    /**
     * Handles every button on this page; the private constructor limits creation to the enclosing
     * fragment.
     */
    public class MyOnClickListener implements View.OnClickListener
    {
        private MyOnClickListener()
        {
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // Tabs switch through changeFragment; the left tab builds a fresh receipt page
                // rather than reusing this one.
                case R.id.bt_right:
                    changeFragment(new InvoiceReturnFragment(),null);
                    break;
                case R.id.bt_left:
                    changeFragment(new ReceiptDetailFragment(),null);
                    break;

                case R.id.bt_receipt_detail_update:

                    ViewControl.scanComeFromQRcodeOrNot = false;

                    // Without a context the scanner is not opened, though the flag above has
                    // already been set.
                    if (mContext != null)
                    {
                        Intent i = new Intent();
                        i.setClass(mContext, ScannerActivity.class);
                        startActivity(i);
                    }

                    break;

                case R.id.bt_receipt_detail_forward_period:

                    // Set back to true first because the previous load cleared it; without this
                    // the new worker would skip fetching.
                    isFragmentNotStop = true;
                    // GET_FORWARD_PERIOD passes 1 to the parser; theChosenPeriod changes even if
                    // the view is gone, but the label and load only happen while it exists.
                    theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod,PeriodType.GET_FORWARD_PERIOD.getValue());
                    if(tv_choose_period != null)
                    {
                        tv_choose_period.setText(theChosenPeriod);
                        loadingData(theChosenPeriod);
                    }

                    break;

                case R.id.bt_receipt_detail_backward_period:

                    isFragmentNotStop = true;
                    // Same as the forward case but passes 2, GET_BACKWARD_PERIOD.
                    theChosenPeriod = StringParser.getChoosePeriod(theChosenPeriod,PeriodType.GET_BACKWARD_PERIOD.getValue());
                    if(tv_choose_period != null)
                    {
                        tv_choose_period.setText(theChosenPeriod);
                        loadingData(theChosenPeriod);
                    }

                    break;
            }
        }
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that creates the fragment; message 1 means no data, with arg1 the number of the load that
     * produced it.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    // Ignores results from a load that a newer one has superseded.
                    if(msg.arg1 != loadGeneration)
                    {
                        break;
                    }
                    // Shows the empty view and hides the list, the reverse of the reset at the
                    // start of loadingData.
                    if(ll_none != null && ll_none.getVisibility() != View.VISIBLE)
                    {
                        ll_none.setVisibility(View.VISIBLE);
                    }
                    if(lv_receipt_detail != null && lv_receipt_detail.getVisibility() != View.GONE)
                    {
                        lv_receipt_detail.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    };
}
