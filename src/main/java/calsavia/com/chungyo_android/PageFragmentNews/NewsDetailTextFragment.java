/*
 * Shows the title and body text of one news item passed in the fragment arguments under the key
 * NewsItemBundle. Once the view exists it checks the network: when connected, a worker thread
 * posts the text fill onto the UI thread, and when offline a non-cancelable dialog pops the back
 * stack. onResume and onStop switch both the shared ViewControl.isInNewsDetail flag and a local
 * flag that gates this loading.
 */
package calsavia.com.chungyo_android.PageFragmentNews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.BaseView.BaseFragment;
import calsavia.com.chungyo_android.GlobalUtils.CheckUtils;
import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.GlobalUtils.ViewControl;
import calsavia.com.chungyo_android.R;

/*
 * 最新消息細項
 * fragment_news_detail_text
 * */

public class NewsDetailTextFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;

    private TextView tv_title, tv_msg;
    /**
     * True between onResume and onStop; it starts true because onViewCreated, which starts the
     * load, runs before the first onResume.
     */
    private boolean isFragmentNotStop = true;

    @Override
    public void onDestroy() {
        super.onDestroy();
        tv_msg = null;
        tv_title = null;
        mActivity = null;
        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // Shared flag other code can read to know a news detail page is in front; onStop clears
        // it.
        ViewControl.isInNewsDetail = true;

        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewControl.isInNewsDetail = false;

        isFragmentNotStop = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail_text, null);

        tv_title = (TextView) view.findViewById(R.id.tv_news_detail_title);
        tv_msg = (TextView) view.findViewById(R.id.tv_news_detail_msg);

        return view;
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

        if (CheckUtils.checkInternetConnection(mContext)) {
            loadingNewsDetail();
        } else {
            // Without a connection the user can only leave: back and outside taps cannot dismiss
            // the dialog, and its button pops the current entry from the shared fragment manager.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

    }

    /**
     * Runs on a new thread but does no background work of its own: it only checks the stop flag
     * and the Activity, then hands all argument reading and text setting to the UI thread.
     * Exceptions thrown before the post are caught and printed.
     */
    private void loadingNewsDetail() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (isFragmentNotStop) {
                    try {
                        if (mActivity == null) return;


                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // With no arguments the views stay empty.
                                if (getArguments() != null) {
                                    NewsItem newsItem = null;
                                    newsItem = (NewsItem) getArguments().getSerializable("NewsItemBundle");


                                    String title = newsItem.getT556203();// 標題
                                    String msg = newsItem.getT556204();// 內文
                                    newsItem.getT556208();
                                    newsItem.getT5562();


                                    // onDestroy nulls these views and this runnable can run after
                                    // it, so it returns without setting text.
                                    if (tv_title == null || tv_msg == null) {
                                        return;
                                    }

                                    tv_title.setText(title);
                                    tv_msg.setText(msg);

                                }
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

}
