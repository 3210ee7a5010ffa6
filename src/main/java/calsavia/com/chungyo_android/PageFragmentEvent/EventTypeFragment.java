/*
 * Loads the member's event types on a background thread and shows them in a list, or a placeholder
 * when none come back. onViewCreated sets the page title and checks connectivity, then shows a
 * loading dialog and starts initListView. The worker reads stored credentials and waits on
 * CheckEventTypeAsync. It then moves to the UI thread to bind an EventTypeListAdapter and a click
 * listener, and tapping a row opens EventFragent with that item's id. onDestroy nulls the shared
 * context, activity and views, and the worker and handler check these before use.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.Adapter.EventTypeListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.SharePreferencesUtility;
import calsavia.com.chungyo_android.GlobalUtils.SharedFunctions;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.EventTypeItem;
import calsavia.com.chungyo_android.PostAsync.CheckEventTypeAsync;
import calsavia.com.chungyo_android.R;

public class EventTypeFragment extends BaseFragment{

    private Context mContext;
    private Activity mActivity;

    /**
     * Filled by the worker thread and read on the UI thread. The same list backs the adapter and
     * the click listener, so row positions match list indexes.
     */
    private ArrayList<EventTypeItem> eventTypeDataArray;

    private ListView listView;
    private LinearLayout ll_none_info;

    public EventTypeListAdapter adapter;

    private ProgressDialog progressDialog;

    /**
     * Message codes for handler: SHOW_LIST_VIEW shows the list and hides the placeholder, and
     * NOTHING_TO_SHOW does the reverse.
     */
    private static final int SHOW_LIST_VIEW = 0;
    private static final int NOTHING_TO_SHOW = 1;

    // Toggles between the event list and the "no info" placeholder
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SHOW_LIST_VIEW:
                    // Each view is null-checked because onDestroy clears it while a message may
                    // still be pending. Visibility is set only when it differs.
                    if(listView != null && listView.getVisibility()!=View.VISIBLE){
                        listView.setVisibility(View.VISIBLE);
                    }
                    if(ll_none_info != null && ll_none_info.getVisibility()!=View.GONE){
                        ll_none_info.setVisibility(View.GONE);
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if(ll_none_info != null && ll_none_info.getVisibility()!=View.VISIBLE){
                        ll_none_info.setVisibility(View.VISIBLE);
                    }
                    if(listView != null && listView.getVisibility()!=View.GONE){
                        listView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_type, null);
        listView = rootView.findViewById(R.id.lv_event_type);
        ll_none_info = rootView.findViewById(R.id.ll_none_info);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
        String mTitle = mContext.getResources().getString(R.string.page_event);
        ViewControl.setPageName_string(mTitle);

        // Starts in the list state, so the placeholder stays hidden until a fetch ends empty or
        // fails.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        if(CheckUtils.checkInternetConnection(mContext)){
            // Created once per instance and never on a finishing activity. initListView dismisses
            // it when the fetch ends.
            if(progressDialog == null && !((Activity)mContext).isFinishing()){
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            initListView();
        }else {
            // Tapping outside cannot close this dialog, so its one button, which pops the fragment
            // back stack, is the only way out.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false).show();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread and handler check these for null, and they return or skip view updates
        // once the fragment is gone.
        eventTypeDataArray = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    private void initListView(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Copied into a local so the null check and the later uses see one value, even
                    // if onDestroy clears the field meanwhile.
                    final Context context = mContext;
                    if(context == null) return;

                    String id = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
                    String pass = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw);
                    CheckEventTypeAsync checkEventTypeAsync= new CheckEventTypeAsync(context,id,pass);
                    // execute().get() blocks this worker thread until the task returns its list.
                    // An interruption or a failure inside the task lands in the catch below.
                    eventTypeDataArray = (ArrayList)checkEventTypeAsync.execute().get();

                    final Activity activity = mActivity;
                    if(activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result shows the placeholder. A list of three items
                            // instead shows three rows and wires the click listener.
                            if(eventTypeDataArray != null && eventTypeDataArray.size()>0){
                                handler.sendEmptyMessage(SHOW_LIST_VIEW);
                                if(listView != null) {
                                    adapter = new EventTypeListAdapter(mContext, eventTypeDataArray);
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(new MyOnItemOnClickListener(eventTypeDataArray));
                                }
                            }else{
                                handler.sendEmptyMessage(NOTHING_TO_SHOW);
                            }
                        }
                    });
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // A failure is treated as having no data.
                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                }
                // Reached after a fetch that succeeded or threw, so the loading dialog closes in
                // both cases.
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }
            }
        }).start();
    }


    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener{
        public ArrayList eventTypeItems;

        public MyOnItemOnClickListener(ArrayList<EventTypeItem> eventTypeItems) {
            this.eventTypeItems = eventTypeItems;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes the held list: tapping the third row (i = 2) reads
            // eventTypeItems.get(2).
            EventTypeItem item = (EventTypeItem)eventTypeItems.get(i);
            if(mContext == null) return;

            String id = item.getT556818();

            Bundle mBundle = new Bundle();
            // Only the item's id from getT556818 is sent, under the key EventTypeItemBundle, to
            // the new EventFragent through changeFragment.
            mBundle.putSerializable("EventTypeItemBundle",id);

            changeFragment(new EventFragent(),mBundle);
        }
    }

}
