/*
 * Holds two countdown timers that do nothing on each tick and, when time runs out, broadcast the
 * ALARM_INTENT action through the Context given at construction. Both behave the same. The timer
 * runs only after the caller calls start(), and it can be stopped early with cancel().
 */
package calsavia.com.chungyo_android.GlobalUtils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class AlarmData {

    public static class FlashPictureCDTimer extends CountDownTimer {

        /**
         * Kept for onFinish, so it must still be able to send broadcasts when the countdown ends.
         */
        public Context context;

        public FlashPictureCDTimer(Context context, long millisInFUTURE, long countDownInterval) {
            super(millisInFUTURE, countDownInterval);
            this.context = context;
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent();
            intent.setAction(BroadcastMSG.ALARM_INTENT);
            context.sendBroadcast(intent);
        }

        /**
         * Left empty because receivers only act on the finish broadcast.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }


    }

    /**
     * Same behaviour as FlashPictureCDTimer, including the same broadcast action, so a receiver
     * cannot tell which timer fired.
     */
    public static class CompleteAddMemberCDTimer extends CountDownTimer {

        public Context context;

        public CompleteAddMemberCDTimer(Context context, long millisInFUTURE, long countDownInterval) {
            super(millisInFUTURE, countDownInterval);
            this.context = context;
        }

        @Override
        public void onFinish() {
            Intent intent = new Intent();
            intent.setAction(BroadcastMSG.ALARM_INTENT);
            context.sendBroadcast(intent);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }


    }
}
