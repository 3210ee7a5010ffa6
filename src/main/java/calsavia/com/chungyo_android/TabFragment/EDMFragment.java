/*
 * Lists EDM items in a pager with one dot per page. On each resume while online, a worker thread
 * runs GetEDMAsync and waits for its list. A UI-thread task then sets a ScreenSlidePagerAdapter,
 * wires page changes to setIndicator and calls buildCircles. When offline, a dialog offers only a
 * button that pops the back stack. The size field is written by the worker and read by the UI
 * callbacks, and the pager, dots and caches are cleared in onDestroy.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.InfoItem.EDMInfoItem;
import calsavia.com.chungyo_android.PostAsync.GetEDMAsync;
import calsavia.com.chungyo_android.R;

public class EDMFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private ViewPager viewPager;
    private LinearLayout circles;
    private int size;
    private PagerAdapter pagerAdapter;
    /**
     * Colors the dot at id dark and all others with the _9 color; an id at or beyond size changes
     * nothing. It expects circles to hold at least size children, which buildCircles provides.
     */
    private void setIndicator(int id, int size) {
        if (id < size) {
            for (int i = 0; i < size; i++) {
                ImageView dot = (ImageView)circles.getChildAt(i);
                if (i == id) {
                    dot.setColorFilter(getResources().getColor(R.color.color_background_dark));
                } else {
                    dot.setColorFilter(getResources().getColor(R.color._9));
                }
            }
        }
    }
    /**
     * Looks the dot row up in the activity's layout, not this fragment's view, and rebuilds it
     * with exactly size dots, then highlights the first. Padding is 5 dp rounded to pixels, e.g.
     * density 2.0 gives 10.5, which is cast to 10.
     */
    private void buildCircles(int size) {
        if (mActivity == null) return;
        circles = LinearLayout.class.cast(mActivity.findViewById(R.id.edm_circles));
        if (circles == null) return;
        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
        if (mContext == null) return;
        // Old dots are removed first because each resume loads the list again and would otherwise
        // add a second set.
        circles.removeAllViews();
        for(int i=0; i < size; i++) {
            ImageView image = new ImageView(mContext);
            image.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            image.setAdjustViewBounds(true);
            image.setPadding(padding, 0, padding, 0);
            circles.addView(image);
        }
        setIndicator(0,size);
    }
    private void loadingEDMPageData() {
        try {
            if (mContext == null) return;
            // get() makes this worker thread wait for the task's result before anything below runs.
            final ArrayList items = new GetEDMAsync(mContext).execute().get();
            // An empty result leaves the pager without an adapter and the dots unbuilt.
            size = items.size();
            if (size <= 0) return;
            // Copied to a local once, since onDestroy can null the field while this worker thread
            // runs.
            Activity activity = mActivity;
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter = new ScreenSlidePagerAdapter(GlobalData.fm, items);
                    if (viewPager == null) return;
                    viewPager.setAdapter(pagerAdapter);
                    // Clears listeners added on earlier resumes before adding this one, so each
                    // page change updates the dots only once.
                    viewPager.clearOnPageChangeListeners();
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            setIndicator(position, size);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    // Runs in the same UI task as setAdapter, so the dots match the new page count
                    // before the user can swipe.
                    buildCircles(size);
                }
            });
        } catch (InterruptedException e) {
            // If the wait is interrupted or the task fails, the stack trace is printed and the
            // pager stays without an adapter.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_edm, null);
        viewPager = (ViewPager) viewLayout.findViewById(R.id.edm_pager);
        return viewLayout;
    }
    public static boolean isVisibleToUser = false;
    /**
     * Static flags shared by all instances; in this class isBacked is only ever set to true, once
     * any instance's view is destroyed.
     */
    public static boolean isBacked = false;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisibleToUser = false;
        isBacked = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        if (mContext == null) mContext = this.getContext();
        if (mActivity == null) mActivity = this.getActivity();
        // mContext was filled from getContext() just above; the page title string is handed to
        // ViewControl on every resume.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_edm));
        if(CheckUtils.checkInternetConnection(mContext)) {
            // Runs off the UI thread, since loadingEDMPageData waits on get(); its view work is
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadingEDMPageData();
                }
            }).start();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog cannot be cancelled, so this button is the only way out,
                            // and it leaves the screen by popping the shared back stack.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        viewPager = null;
        circles = null;
        size = 0;
        pagerAdapter = null;
    }

    /**
     * Each position gets a new EDMChildFragment for the matching item from the loaded list.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ArrayList items;
        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<EDMInfoItem> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            return EDMChildFragment.newInstance((EDMInfoItem)items.get(position));
        }
        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes the pager treat every existing page as removed when the data set
            // changes, so all pages are rebuilt.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
