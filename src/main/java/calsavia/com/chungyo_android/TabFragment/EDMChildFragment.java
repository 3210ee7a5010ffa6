/*
 * Shows one page of the EDM pager: the image at the item's getT555301() address, which opens
 * EDMZoomImageFragment for the item's getT555302() entries when tapped. The item travels in the
 * arguments bundle under "EdmItemBundle", written by newInstance and read back in onCreateView.
 * onCreateView must run before the click handler and onResume use the fields it fills.
 */
package calsavia.com.chungyo_android.TabFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.StringParser;
import calsavia.com.chungyo_android.InfoItem.EDMInfoItem;
import calsavia.com.chungyo_android.R;

public class EDMChildFragment extends BaseFragment {
    private String url;
    private Context mContext;
    private EDMInfoItem edmInfoItem;
    /**
     * Static, so every instance shares one flag and the most recent setUserVisibleHint call on any
     * instance decides its value.
     */
    public static boolean isVisibleToUser = false;
    public static EDMChildFragment newInstance(EDMInfoItem edmInfoItem){
        EDMChildFragment edmChildFragment = new EDMChildFragment();
        Bundle args = new Bundle();
        args.putSerializable("EdmItemBundle", edmInfoItem);
        edmChildFragment.setArguments(args);
        return edmChildFragment;
    }

    /**
     * Builds the zoom screen's arguments from the first list entry only. The parsed string is
     * split on commas into a main address and an optional second address, e.g. "a,b" gives "a" and
     * "b", while "a" or "a," leaves the second as an empty string. Returns without navigating when
     * the list is empty.
     */
    private void readItem(EDMInfoItem edmInfoItem) {
        ArrayList<String> chooseInfoItemList = edmInfoItem.getT555302();
        if (chooseInfoItemList.isEmpty()) return;
        String chooseUrl = StringParser.getSubstringEDMPageString(chooseInfoItemList.get(0), false);
        String chooseECUrl = "";
        if (chooseUrl.contains(",")) {
            String[] splitUrl = chooseUrl.split(",");
            //判斷分割情況
            if (splitUrl.length > 0) chooseUrl = splitUrl[0];
            if (splitUrl.length > 1) chooseECUrl  = splitUrl[1];
        }

        if (chooseInfoItemList.size() > 0) {
            Bundle args = new Bundle();
            args.putString("EdmItemChooseUrl", chooseUrl);
            args.putString("EdmItemChooseECUrl", chooseECUrl);
            args.putSerializable("EdmItemChooseArraylist", chooseInfoItemList);
            args.putSerializable("EdmItemBundle", edmInfoItem);
            changeFragmentWithTag(new EDMZoomImageFragment(), args, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_child, null);
        if (mContext == null) mContext = this.getContext();
        Bundle args = getArguments();
        EDMInfoItem edmInfoItem = (EDMInfoItem) args.getSerializable("EdmItemBundle");
        this.edmInfoItem = edmInfoItem;
        url = edmInfoItem.getT555301();
        ImageView iv_edm_detail_child = (ImageView) view.findViewById(R.id.iv_edm_child);
        // Picasso shows the default home picture in the view if the load fails.
        Picasso.with(getActivity())
                .load(url)
                .error(R.drawable.pic_home_default)
                .into(iv_edm_detail_child);
        iv_edm_detail_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readItem(EDMChildFragment.this.edmInfoItem);
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        EDMChildFragment.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = this.getContext();
        // Drops Picasso's cached copy of this address so the next load of the same image fetches
        // it again; url was filled by onCreateView, which runs before onResume.
        Picasso.with(mContext).invalidate(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        url = null;
        mContext = null;
        edmInfoItem = null;
    }
}
