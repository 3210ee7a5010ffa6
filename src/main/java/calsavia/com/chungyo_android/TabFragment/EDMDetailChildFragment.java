/*
 * Shows one page of the EDM detail pager: it loads the single address passed in its arguments and,
 * when tapped, opens EDMZoomImageFragment with that address, the whole address list and the item.
 * All three values go in through newInstance and are read back in onCreateView, which the click
 * handler and onResume depend on.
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
import calsavia.com.chungyo_android.InfoItem.EDMInfoItem;
import calsavia.com.chungyo_android.R;

public class EDMDetailChildFragment extends BaseFragment {
    private String url;
    public static EDMDetailChildFragment newInstance(EDMInfoItem edmInfoItem, String url, ArrayList<String> urlArrayList){
        EDMDetailChildFragment edmChildFragment = new EDMDetailChildFragment();
        Bundle args = new Bundle();
        args.putSerializable("EdmItemBundle", edmInfoItem);
        args.putSerializable("EdmItemChooseArraylist", urlArrayList);
        args.putString("EdmItemChooseUrl", url);
        edmChildFragment.setArguments(args);
        return edmChildFragment;
    }
    private Context mContext;
    /**
     * Shared by all instances; holds whatever the last setUserVisibleHint call on any instance
     * passed.
     */
    public static boolean isVisibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edm_child, null);
        if (mContext == null) mContext = this.getContext();
        Bundle args = getArguments();
        final EDMInfoItem edmInfoItem = (EDMInfoItem) args.getSerializable("EdmItemBundle");
        this.url = args.getString("EdmItemChooseUrl");
        // Captured as final for the click handler; it is null if the arguments lack the list,
        // which the handler checks before navigating.
        final ArrayList<String> chooseInfoItemList = (ArrayList<String>) args.getSerializable("EdmItemChooseArraylist");
        ImageView iv_edm_detail_child = (ImageView) view.findViewById(R.id.iv_edm_child);
        Picasso.with(mContext)
                .load(this.url)
                .error(R.drawable.pic_home_default)
                .into(iv_edm_detail_child);
        iv_edm_detail_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike EDMChildFragment, no second address is put in the bundle here, so the
                // zoom screen gets no "EdmItemChooseECUrl" entry from this page.
                if(chooseInfoItemList != null && chooseInfoItemList.size() > 0){
                    Bundle args = new Bundle();
                    args.putString("EdmItemChooseUrl", url);
                    args.putSerializable("EdmItemChooseArraylist", chooseInfoItemList);
                    args.putSerializable("EdmItemBundle", edmInfoItem);
                    changeFragmentWithTag(new EDMZoomImageFragment(), args, "");
                }
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        EDMDetailChildFragment.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        url = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = this.getContext();
        // Clears Picasso's cached copy of this page's address so a later load fetches it again;
        // url is set in onCreateView, which runs before onResume.
        Picasso.with(mContext).invalidate(url);
    }
}
