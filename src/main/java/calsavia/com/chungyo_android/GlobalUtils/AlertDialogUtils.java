/*
 * Shows three kinds of one-button alert dialogs. The first inflates a custom layout with a title,
 * a message and a text button that closes the dialog. The second is a plain dialog that cannot be
 * cancelled. The third is also plain and cannot be cancelled, but its button clears member data,
 * sets the first-time flag, opens AppCertificationActivity and finishes the Activity passed in.
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import calsavia.com.chungyo_android.Activity.AppCertificationActivity;
import calsavia.com.chungyo_android.R;

public class AlertDialogUtils {

    public static void alertDialogCustomView_haveTitle(final Context context, String strTitle, String strMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must contain the three TextView ids looked up below, or findViewById returns
        // null and setText fails.
        View view = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle, null);     //彈跳出來的介面
        builder.setView(view);

        final TextView tvPosBtn = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
        final TextView tvMsg1 = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
        final TextView tvTitle = (TextView) view.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

        // The dialog is created before the click listener is set so the listener can refer to it
        // and dismiss it.
        final AlertDialog alertDialog = builder.create();
        tvTitle.setText(strTitle);
        tvMsg1.setText(strMessage);
        // This TextView acts as the only button. The builder never calls setCancelable(false), so
        // back or a touch outside can also close this dialog.
        tvPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    public static void alertDialogNotCustomView(final Context context, String strTitle, String strMessage, String strButton) {
        //No custom view
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton(strButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        // Builder.show() creates and shows the dialog in one call.
        alertDialog.show();
    }

    public static void alertDialogNotCustomViewForResponse14(final Context context, String strTitle, String strMessage, String strButton, final Activity activity) {
        //No custom view
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                .setTitle(strTitle)
                .setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton(strButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        //Response 14: 清除會員資料並回到認證頁, 重頭來過
                        MemberInfoData.clearData(context);
                        // Stores true under the SharedFunctions.mGetInFirstTime key, after the
                        // member data above has been cleared.
                        SharePreferencesUtility.setGetInFirstTime(context, SharedFunctions.mGetInFirstTime, true);
                        Intent intent = new Intent();
                        intent.setClass(context, AppCertificationActivity.class);
                        // The certification screen is started before the current screen finishes,
                        // so the user lands on it and not on an empty back stack.
                        context.startActivity(intent);
                        // Closes the screen that got the response, so back does not return to it.
                        activity.finish();

                    }
                });
        alertDialog.show();
    }
}
