/*
 * Dismisses its dialog and, when the fragment still has its scroll area, attaches a fresh
 * MyOnTouchListener so the lever can be pulled again. Both public fields must be set before a
 * click arrives.
 */
package calsavia.com.chungyo_android.PageFragmentLuckyGame;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class SlotDismissClickListener implements View.OnClickListener{
    public AlertDialog dialog;
    public LuckyGameItemUsePointFragment fragment;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if(LuckyGameItemUsePointFragment.getScrollArea(fragment) == null) {
            return;
        }else {
            LuckyGameItemUsePointFragment.getScrollArea(fragment).setOnTouchListener(fragment.new MyOnTouchListener());
        }
    }//END onClick
}//end SlotDismissClickListener Class
