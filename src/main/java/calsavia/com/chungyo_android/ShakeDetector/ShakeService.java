/*
 * Feeds accelerometer events to a ShakeDetector at the UI sensor rate for as long as the service
 * exists. onCreate registers the detector and onDestroy unregisters it, and bound clients reach
 * the service instance through ServiceBinder.getService.
 */
package calsavia.com.chungyo_android.ShakeDetector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

public class ShakeService extends Service {
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, but each one only hands back this same service
        // instance.
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //獲取感測器管理器。
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        final Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int time) {

            }
        });
        //為感測器註冊監聽器。
        mSensorManager.registerListener(mShakeDetector, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDestroy() {
        //取消註冊監聽
        mSensorManager.unregisterListener(mShakeDetector);
        super.onDestroy();
    }

    public class ServiceBinder extends Binder {
        public ShakeService getService() {
            return ShakeService.this;
        }
    }
}
