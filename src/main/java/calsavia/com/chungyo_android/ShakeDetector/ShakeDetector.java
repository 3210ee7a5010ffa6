/*
 * Turns accelerometer readings into shake counts. onSensorChanged converts each reading to a
 * g-force magnitude. When that magnitude passes the threshold, it updates a timestamp and a
 * counter kept between events and reports the running count to the listener set through
 * setOnShakeListener. Readings are ignored until a listener is set.
 */
package calsavia.com.chungyo_android.ShakeDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    //在結束停頓時，是否重置shake次數。
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    //shake中間的停頓時間。
    private static final int SHAKE_SLOP_TIME_MS = 500;
    //搖晃的閥值，超過此門檻算是搖晃。
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;
    private long mShakeTimestamp;
    private int mShakeCount;
    private OnShakeListener mListener;
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(mListener != null) {
            //獲取X、Y、Z的感測資料
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // Magnitude of the acceleration in units of g; a phone lying still reads about 1 g,
            // e.g. (0, 0, 9.81) gives roughly 1.0, which stays below the 2.0 threshold.
            Float gForce = Float.valueOf((gX * gX) + (gY * gY) + (gZ * gZ));
            double f = Math.sqrt(gForce.doubleValue());

            Float g = new Float(f);

            if (g.floatValue() > SHAKE_THRESHOLD_GRAVITY) {
                long now = System.currentTimeMillis();
                //忽略已經發現停頓，過早的shake事件。
                if(mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) return;
                //重置shake振盪如果結束停頓。
                if(mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) mShakeCount = 0;
                // Example with relative times: shakes at 0, 300 and 800 ms give counts 1, ignored,
                // 2, because the ignored event does not move the timestamp; a shake at 4000 ms is
                // past 800 + 3000 and restarts the count at 1.
                mShakeTimestamp = now;
                mShakeCount++;
                //調用回調介面。
                mListener.onShake(mShakeCount);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    public interface OnShakeListener {
        void onShake(int time);
    }
}
