/*
 * Builds a QR code and a barcode for the member's dynamic card number on a background thread,
 * stores both in static MemberInfoData fields, then broadcasts an intent carrying the
 * constructor's boolean.
 */
package calsavia.com.chungyo_android.ViewControlAsync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import calsavia.com.chungyo_android.GlobalUtils.BarcodeUtils;
import calsavia.com.chungyo_android.GlobalUtils.MemberInfoData;

public class BuildBarcodeAsync extends AsyncTask<String, Void, Void> {

    private boolean drawerOrNot;
    private Context mContext;

    public BuildBarcodeAsync(Context context, final boolean drawerOrNot) {
        this.mContext = context;
        this.drawerOrNot = drawerOrNot;
    }


    @Override
    public Void doInBackground(String... params) {
        // The String params are ignored, so the card number must already be set in MemberInfoData
        // before execute() is called.
        MemberInfoData.QRCode = BarcodeUtils.buildQRcode(mContext, MemberInfoData.dynamicCardNumber);
        MemberInfoData.barcode = BarcodeUtils.buildBarcode(mContext,MemberInfoData.dynamicCardNumber);

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Sent only after doInBackground returns, so receivers can read both fields.
        Intent intent = new Intent();
        intent.setAction("FINISH_BUILD_BARCODE_TASK_BS");
        intent.putExtra("FinishBuildBarcodeTask",drawerOrNot);
        mContext.sendBroadcast(intent);
    }
}
