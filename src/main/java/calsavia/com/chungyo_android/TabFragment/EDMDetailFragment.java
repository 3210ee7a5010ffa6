/*
 * Shows one EDM item as swipeable pages, one EDMDetailChildFragment per getT555302() entry.
 * onCreateView finds the pager, and onResume caches the context and activity and then calls
 * loadingEDMDetailPageData. That method reads the item from the arguments and sets the adapter on
 * the UI thread. The static isVisibleToUser flag is true from onResume until onDestroyView.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.EDMInfoItem;
import calsavia.com.chungyo_android.R;

public class EDMDetailFragment extends BaseFragment {
    /**
     * Pages are built by position. Each page gets its own address, parsed by StringParser with
     * false, plus the whole unparsed list and the item, so a tap can open the zoom screen with the
     * full set.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public EDMInfoItem item = null;
        public ScreenSlidePagerAdapter(FragmentManager fm, EDMInfoItem item ) {
            super(fm);
            this.item = item;
        }

        @Override
        public int getCount() {
            ArrayList<String> imageArrayList = item.getT555302();
            return imageArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            ArrayList<String> imageArrayList = item.getT555302();
            String url = imageArrayList.get(position);
            url = StringParser.getSubstringEDMPageString(url, false);
            return EDMDetailChildFragment.newInstance(item, url, imageArrayList);
        }
    }
    private Context mContext;
    private Activity mActivity;
    private ViewPager viewPager;
    public static boolean isVisibleToUser = false;
    /**
     * Does nothing when there are no arguments, when the item's list is empty or when no activity
     * is cached yet; the activity is needed because the adapter is set through runOnUiThread.
     */
    private void loadingEDMDetailPageData() {
        if(getArguments() != null) {
            Bundle args = getArguments();
            final EDMInfoItem item = (EDMInfoItem) args.getSerializable("EdmItemBundle");
            if (item.getT555302().size() <= 0) return;
            if (mActivity == null) return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter uses the shared GlobalData.fm manager; the pager is checked
                    // inside the posted task because onDestroy nulls it and may run before the
                    // task does.
                    ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(GlobalData.fm, item);
                    if (viewPager == null) return;
                    viewPager.setAdapter(pagerAdapter);
                }
            });
        }
    }
    public static EDMDetailFragment newInstance(EDMInfoItem edmInfoItem) {
        EDMDetailFragment edmDetailFragment = new EDMDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("EdmItemBundle", edmInfoItem);
        edmDetailFragment.setArguments(args);
        return edmDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_detail, null);
        viewPager = (ViewPager) view.findViewById(R.id.edm_detail_pager);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        viewPager = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisibleToUser = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = this.getContext();
        // Both caches must be filled before loadingEDMDetailPageData, which returns early without
        // an activity.
        if (mActivity == null) mActivity = this.getActivity();
        isVisibleToUser = true;
        loadingEDMDetailPageData();
    }
}
