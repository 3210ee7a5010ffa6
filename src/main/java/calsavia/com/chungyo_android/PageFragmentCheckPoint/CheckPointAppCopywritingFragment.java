/*
 * Shows the details of one selected item, taken from the fragment's arguments. Every argument is
 * copied as a string into a map, and three text views are filled from fixed keys: the point value,
 * a deadline made of a fixed label and a formatted date, and the copywriting text. onCreateView
 * binds the views first, then onViewCreated caches the context and activity and calls
 * initListData, so the views exist before any text is set.
 */
package calsavia.com.chungyo_android.PageFragmentCheckPoint;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.R;

public class CheckPointAppCopywritingFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private TextView tv_point;
    private TextView tv_deadline;
    private TextView tv_app_copywriting;
    public ArrayList dataList = new ArrayList();


    /**
     * Each argument is read with getString, so a key holding a non-String value ends up mapped to
     * null. Missing arguments leave the map empty, and the text views then get null text.
     */
    private void initListData() {
        Map paramMap = new HashMap();
        Bundle bunlde = getArguments();
        if(bunlde != null){
            for(String key : bunlde.keySet()) {
                String value = bunlde.getString(key);
                paramMap.put(key, value);
            }
        }



        // All three views are bound together in onCreateView, so checking two of them stands in
        // for the view hierarchy having been created.
        if(tv_deadline !=null && tv_point !=null ){
             try{
                 // The fixed label is prefixed to whatever StringParser.getDateFormat returns for
                 // the deadline key.
                 String deadLineStr = "使用期限"+StringParser.getDateFormat((String) paramMap.get("T553205"));
                 tv_deadline.setText(deadLineStr);
             }catch (Exception e){
                 tv_deadline.setText("");
             }
            // The values come from the bundle that CheckPointDetailFragment builds from the tapped
            // row's map.
            tv_point.setText((CharSequence) paramMap.get("T553204"));
            tv_app_copywriting.setText((CharSequence) paramMap.get("T553209"));
        }
    }


    @Override
    public void onDestroy () {
        super.onDestroy();
        tv_deadline = null;
        tv_point = null;
        mContext = null;
        mActivity = null;
        dataList = null;
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    @Override
    public void onResume () {
        super.onResume();
        // Fetches the context and activity again only when they are missing.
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
        initListData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters from the XML are not applied.
        View view = inflater.inflate(R.layout.fragment_check_point_app_copywriting, null);
        tv_point = (TextView) view.findViewById(R.id.tv_check_point_volid_point);
        tv_deadline = (TextView) view.findViewById(R.id.tv_check_point_point_dead_line);
        tv_app_copywriting = (TextView) view.findViewById(R.id.tv_app_copywriting);
        return view;
    }

}
