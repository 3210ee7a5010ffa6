/*
 * Opens the detail page for a tapped receipt row. The ReceiptDetailItem at the clicked position in
 * the constructor's list is put into a Bundle under "ReceiptItemBundle". That Bundle becomes the
 * arguments of a new ReceiptDetailItemFragment, which replaces frame_fragment_contain via
 * GlobalData.fm.
 */
package calsavia.com.chungyo_android.ListenerUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import calsavia.com.chungyo_android.GlobalUtils.GlobalData;
import calsavia.com.chungyo_android.InfoItem.ReceiptDetailItem;
import calsavia.com.chungyo_android.PageFragmentReceiptDetail.ReceiptDetailItemFragment;
import calsavia.com.chungyo_android.R;

public class ReceiptDetailOnItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Rows are matched by position only, so this list has to mirror the adapter's order and
     * length. For example, tapping row 2 opens data.get(2).
     */
    private ArrayList<ReceiptDetailItem> data;

    public ReceiptDetailOnItemClickListener(ArrayList<ReceiptDetailItem> data){
        this.data = data;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReceiptDetailItem mReceiptItem = data.get(position);

        Bundle bundle = new Bundle();
        // The whole receipt item is handed over as one Serializable rather than as separate
        // fields, so the detail page reads everything from this single key.
        bundle.putSerializable("ReceiptItemBundle",mReceiptItem);

        //準備開始換頁
        FragmentTransaction fragmentTransaction = GlobalData.fm.beginTransaction();

        ReceiptDetailItemFragment receiptDetailItemFragment = new ReceiptDetailItemFragment();

        receiptDetailItemFragment.setArguments(bundle);

        fragmentTransaction .replace(R.id.frame_fragment_contain,receiptDetailItemFragment);
        // The entry is named after the detail fragment's class, so Back returns to the receipt
        // list.
        fragmentTransaction.addToBackStack(ReceiptDetailItemFragment.class.getName());
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.commit();
    }
}
