/*
 * Shows the list of events the member has signed up for, or an empty-state layout when there are
 * none. onViewCreated either re-binds a list kept from an earlier fetch or, when online, opens a
 * loading dialog and calls initListView. initListView runs on a worker thread and blocks on
 * CheckEventListInfoAsync, called with the stored card number and password. It hands the response
 * to setXMLToItem, then calls showEventList on the UI thread. The Handler switches between the
 * list and the empty layout, and isFragmentNotStop, set by the lifecycle callbacks, decides
 * whether a started fetch runs at all.
 */
package calsavia.com.chungyo_android.PageFragmentEvent;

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
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import calsavia.com.chungyo_android.Adapter.EventAlreadySignUpListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.ConnectUtils.XMLParser;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.StringCheck;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.EventItem;
import calsavia.com.chungyo_android.ListenerUtils.EventAlreadySignUpOnItemClickListener;
import calsavia.com.chungyo_android.PostAsync.CheckEventListInfoAsync;
import calsavia.com.chungyo_android.R;

public class EventAlreadySignUpFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    // ui elements
    private ListView listView;
    private LinearLayout ll_none_info;
    // end

    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;
    /**
     * Set true in onResume and onViewCreated, and false in onStop and after a fetch ends; the
     * worker thread reads it only once, before it does any work.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Stays null until a fetch starts and survives view recreation, so onViewCreated can re-bind
     * without fetching again; onDestroy clears it.
     */
    private ArrayList<EventItem> eventItemArray;
    private ProgressDialog progressDialog;
    /**
     * Each message shows one of the list and the empty layout and hides the other, changing
     * visibility only when it differs; the null checks cover views already cleared by onDestroy.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    if (listView != null && listView.getVisibility() != View.VISIBLE) {
                        listView.setVisibility(View.VISIBLE);
                    }

                    if (ll_none_info != null && ll_none_info.getVisibility() != View.GONE) {
                        ll_none_info.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if (ll_none_info != null && ll_none_info.getVisibility() != View.VISIBLE) {
                        ll_none_info.setVisibility(View.VISIBLE);
                    }

                    if (listView != null && listView.getVisibility() != View.GONE) {
                        listView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    public EventAlreadySignUpListAdapter eventListAdapter;

    public EventAlreadySignUpFragment() {
        // Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_already_signup, null);

        listView = view.findViewById(R.id.lv_event_type);
        ll_none_info = view.findViewById(R.id.ll_none_info);

        return view;
    }

    /**
     * Runs on a new thread because execute().get() blocks until the async task returns its result
     * string; UI changes are posted back through runOnUiThread or the handler.
     */
    private void initListView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFragmentNotStop) {
                    try {
                        // onDestroy may already have cleared the context by the time the thread
                        // starts, so it stops here.
                        if (mContext == null) return;
                        String userStr;
                        String userPwdStr;

                        userStr = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        userPwdStr = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

                        // Both extra request values are sent as empty strings.
                        String xmltranstime = "";
                        String xmlbody = "";

                        String eventquery = new CheckEventListInfoAsync(mContext, userStr, userPwdStr, false, xmltranstime, xmlbody).execute().get();

                        // A fresh list is needed first, because setXMLToItem adds nothing when
                        // eventItemArray is null.
                        eventItemArray = new ArrayList<>();

                        setXMLToItem(eventquery);

                        if (mActivity == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showEventList();
                            }
                        });
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        // An interrupted or failed request shows the empty layout instead of the
                        // list.
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }
                    // Cleared after the fetch, so only a caller that sets the flag again, as
                    // onViewCreated does, can run another fetch.
                    isFragmentNotStop = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        }).start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the cached list means a recreated fragment fetches again instead of reusing
        // stale items.
        eventItemArray = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the context and activity only when onDestroy has cleared them, and re-arms the
        // fetch flag.
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A fetch thread that has not yet checked the flag will skip its work; the dialog is
        // dismissed and dropped so onViewCreated can create a new one.
        isFragmentNotStop = false;
        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_event_already_signup));
        // The list is shown by default and stays visible until showEventList or a failure switches
        // to the empty layout.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);
        if (eventItemArray != null && !eventItemArray.isEmpty()) {
            showEventList();
        } else {
            if (CheckUtils.checkInternetConnection(mContext)) {
                // The cast needs the fragment's context to be an Activity; the dialog is skipped
                // while that activity is finishing.
                if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                    progressDialog = ViewControl.setLoadingDialog(mContext);
                }
                isFragmentNotStop = true;
                initListView();
            } else {
                //no network
                new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
                        .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a connection, confirming the dialog pops the back stack
                                // to leave this page.
                                GlobalData.fm.popBackStack();
                            }

                        }).setCancelable(false).show();

            }
        }

    }

    /**
     * URL-decodes the response as UTF-8, parses it into a DOM and looks at each TransXML element
     * whose T3900 equals "00". For that element it builds one EventItem per T5568 element in the
     * document, reading the j-th child value of each tag from the TransXML element, and appends
     * the items that pass the final filter to eventItemArray.
     */
    private void setXMLToItem(String eventquery) {
        ArrayList<EventItem> items = eventItemArray;
        if (items == null) return;
        try {
            String eventqueryDecodeStr = URLDecoder.decode(eventquery, "utf-8");

            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(eventqueryDecodeStr);
            NodeList nl = doc.getElementsByTagName("TransXML");

            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String t3900 = parser.getValue(e, "T3900");

                if (t3900 != null) {
                    if (t3900.equals("00")) {
                        NodeList nl_follow = doc.getElementsByTagName("T5568");

                        if (nl_follow.getLength() > 0) {
                            for (int j = 0; j < nl_follow.getLength(); j++) {
                                EventItem eventItem = new EventItem();

                                String t556803 = parser.getChildValue(e, "T556803", j);
                                String t556804 = parser.getChildValue(e, "T556804", j);
                                String t556805 = parser.getChildValue(e, "T556805", j);
                                String t556806 = parser.getChildValue(e, "T556806", j);
                                String t556814 = parser.getChildValue(e, "T556814", j);
                                String t556815 = parser.getChildValue(e, "T556815", j);
                                String t556818 = parser.getChildValue(e, "T556818", j);
                                String t556819 = parser.getChildValue(e, "T556819", j);
                                String t556820 = parser.getChildValue(e, "T556820", j);

                                // Check String
                                t556803 = StringCheck.checkStringNotNull(t556803);
                                t556804 = StringCheck.checkStringNotNull(t556804);
                                t556805 = StringCheck.checkStringNotNull(t556805);
                                t556806 = StringCheck.checkStringNotNull(t556806);
                                t556814 = StringCheck.checkStringNotNull(t556814);
                                t556815 = StringCheck.checkStringNotNull(t556815);
                                t556818 = StringCheck.checkStringNotNull(t556818);
                                t556820 = StringCheck.checkStringNotNull(t556820);

                                eventItem.setT556803(t556803);
                                eventItem.setT556804(t556804);
                                eventItem.setT556805(t556805);
                                eventItem.setT556806(t556806);
                                eventItem.setT556814(t556814);
                                eventItem.setT556815(t556815);
                                eventItem.setT556818(t556818);
                                eventItem.setT556820(t556820);

                                // Non-empty amounts are reformatted through
                                // StringParser.formatTheNumber; null or empty values are stored
                                // unchanged.
                                String t556807 = parser.getChildValue(e, "T556807", j);
                                if (t556807 != null && !t556807.equals("")) {
                                    t556807 = StringParser.formatTheNumber(t556807);
                                }
                                eventItem.setT556807(t556807);

                                String t556808 = parser.getChildValue(e, "T556808", j);
                                if (t556808 != null && !t556808.equals("")) {
                                    t556808 = StringParser.formatTheNumber(t556808);
                                }
                                eventItem.setT556808(t556808);

                                String t556816 = parser.getChildValue(e, "T556816", j);

                                // A missing count becomes "0"; others are parsed as float and
                                // truncated to an int, so "2.0" gives "2" and "1.9" gives "1".
                                if (t556816 == null || t556816.equals("")) {
                                    t556816 = "0";
                                }

                                if (!t556816.equals("")) {
                                    t556816 = String.valueOf((int) Float.parseFloat(t556816));
                                }

                                eventItem.setT556816(t556816);

                                // An item is kept when T556819 is present and either the count is
                                // above zero or T556806 is "C"; a count of "0" with status "C" is
                                // still kept.
                                if (t556819 != null
                                        && (Integer.valueOf(t556816) > 0 || t556806.equals("C"))) {
                                    items.add(eventItem);
                                }
                            }
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread; a non-empty list gets a new adapter and an item click listener, and
     * an empty or null list shows the empty layout.
     */
    private void showEventList() {
        if (eventItemArray != null && eventItemArray.size() > 0) {

            handler.sendEmptyMessage(SHOW_LIST_VIEW);

            if (listView != null) {
                eventListAdapter = new EventAlreadySignUpListAdapter(mContext, eventItemArray);
                listView.setAdapter(eventListAdapter);
                listView.setOnItemClickListener(new EventAlreadySignUpOnItemClickListener());
            }
        } else {
            handler.sendEmptyMessage(NOTHING_TO_SHOW);
        }

    }

}
