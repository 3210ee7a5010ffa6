/*
 * Shows a list of point detail records passed as a serialized list under "CheckPointDetailData",
 * with the total taken from GlobalData.checkPoint. A null or empty list hides the list view and
 * shows a "none" message instead. Tapping a row copies that row's map into a Bundle and switches
 * to CheckPointAppCopywritingFragment through the inherited changeFragment. Any progress dialog is
 * dismissed after loading, on failure, and in onStop.
 */
package calsavia.com.chungyo_android.PageFragmentCheckPoint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import calsavia.com.chungyo_android.Adapter.CheckPointDetailListAdapter;
import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.R;

public class CheckPointDetailFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private ListView mListView;
    private TextView tv_point;
    private TextView tv_check_point_none_info;
    private ProgressDialog progressDialog;
    public ArrayList dataList = new ArrayList();

    private void initListData() {
        loadListData();
    }

    /**
     * Runs only once a context is cached. The point text is first reset to "0", so it shows zero
     * unless the list has rows.
     */
    private void loadListData() {
        try {
            if (mContext != null) {
                tv_point.setText("0");
                // A list of zero rows, or a null one when the arguments lack the key, takes the
                // empty branch.
                if(dataList!= null && dataList.size() > 0){
                    tv_check_point_none_info.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    if (mActivity != null) {
                        // The activity is required here, so with a null activity the list is made
                        // visible but gets no adapter. runOnUiThread runs at once when already on
                        // the main thread, as it is from onViewCreated.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy nulls mListView, so a late run skips updating the
                                // destroyed views.
                                if (mListView != null) {
                                    tv_point.setText(Integer.toString(GlobalData.checkPoint));
                                    CheckPointDetailListAdapter checkPointListAdapter = new CheckPointDetailListAdapter(mContext, dataList);
                                    mListView.setAdapter(checkPointListAdapter);
                                    // The listener gets the same list as the adapter, so a click
                                    // position indexes the same row that was drawn.
                                    mListView.setOnItemClickListener(new MyOnItemOnClickListener(dataList));
                                }
                            }
                        });
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                }else{
                    tv_check_point_none_info.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public ArrayList items;

        public MyOnItemOnClickListener(ArrayList<Map<String, String>> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is looked up before the context check, so a position outside the list throws
            // even when the fragment is detached.
            Map itemArr = (Map) items.get(position);
            if (mContext == null) return;

            // Pass every field of the selected item on to the detail page
            Bundle data = new Bundle();
            // Every key and value is cast to String, so a row holding any other value type throws
            // here.
            for (Map.Entry entry : (Set<Map.Entry>) itemArr.entrySet()) {
                data.putString((String) entry.getKey(), (String) entry.getValue());
            }

            // The target fragment reads these same keys back with getString.
            CheckPointAppCopywritingFragment fragment =  new CheckPointAppCopywritingFragment();
            changeFragment(fragment,data);
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        mListView = null;
        tv_point = null;
        mContext = null;
        mActivity = null;
        progressDialog = null;
    }

    @Override
    public void onStop () {
        // Dismissed when the fragment stops so that the dialog does not remain over another
        // screen.
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Replaces the empty default list. A bundle without the key sets dataList to null, which
        // loadListData treats as empty.
        Bundle bunlde = getArguments();
        if(bunlde != null){
            dataList = (ArrayList) bunlde.getSerializable("CheckPointDetailData");
        }

        // Runs after the views are bound in onCreateView and after dataList is read from the
        // arguments, which loadListData needs.
        initListData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_point_detail, null);
         mListView =  (ListView) view.findViewById(R.id.lv_check_point_detail);
        tv_point  =  (TextView) view.findViewById(R.id.tv_check_point_volid_point);
        tv_check_point_none_info  =  (TextView) view.findViewById(R.id.tv_check_point_none_info);
        return view;
    }

}
