/*
 * Opens the detail page for an event the user has already signed up for. The row's object is taken
 * straight from the AdapterView and passed as the "eventItem" argument of a new
 * EventAlreadySignUpItemFragment. That fragment then replaces frame_fragment_contain and is pushed
 * onto the back stack.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.InfoItem.EventItem;
import calsavia.com.chungyo_android.PageFragmentEvent.EventAlreadySignUpItemFragment;
import calsavia.com.chungyo_android.R;

public class EventAlreadySignUpOnItemClickListener implements AdapterView.OnItemClickListener {


    public EventAlreadySignUpOnItemClickListener(){

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is fetched from the adapter rather than from a held list, so no separate data
        // list has to be kept in sync. The cast throws ClassCastException if the adapter holds
        // anything other than EventItem.
        EventItem eventItem = (EventItem) parent.getItemAtPosition(position);

        Bundle useBundle = new Bundle();
        useBundle.putSerializable("eventItem",eventItem);

        //準備開始換頁
        FragmentTransaction useFragmentTransaction = GlobalData.fm.beginTransaction();

        EventAlreadySignUpItemFragment useEventAlreadySignUpItemFragment = new EventAlreadySignUpItemFragment();

        useEventAlreadySignUpItemFragment.setArguments(useBundle);

        useFragmentTransaction.replace(R.id.frame_fragment_contain, useEventAlreadySignUpItemFragment);

        // The back-stack entry means Back returns to the signed-up event list.
        useFragmentTransaction.addToBackStack(EventAlreadySignUpItemFragment.class.getName());

        useFragmentTransaction.commit();
    }


}
