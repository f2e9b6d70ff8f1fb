/*
 * Listens to the accelerometer and turns sideways movement into a normalized shake intensity for
 * OnShakeListener. start registers this object at SENSOR_DELAY_GAME, and stop unregisters it.
 * onSensorChanged accepts at most one event per 100 ms of wall-clock time and reports how far the
 * X-axis value moved since the last accepted event.
 */
package com.jalvilin.kissone.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeManager implements SensorEventListener {

    String TAG = "ShakeListener";
    private SensorManager sensorManager;
    private Sensor sensor;
    private Context mContext;
    private OnShakeListener onShakeListener;
    private static final int UPTATE_INTERVAL_TIME = 100;//定义多久采集一次数据
    private float[] lastValues = {0.0f, 0.0f, 0.0f};
    private float[] curValues = {0.0f, 0.0f, 0.0f};
    /**
     * X value of the last accepted event; because it starts at 0, the first report measures from
     * 0.
     */
    float _currX = 0.0f;
    /**
     * Starts at 0, so the first event always passes the interval check.
     */
    private long lastUpdateTime;
    private long curUpdateTime;
    private boolean isShake = false;

    public ShakeManager(Context context) {
        mContext = context;
    }

    public void start() {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * start must have run first, because sensorManager is only assigned there.
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        float vx = values[0];
        float vy = values[1];
        float vz = values[2];

        curUpdateTime = System.currentTimeMillis();
        //将更新的值赋值成要更新的值
        curValues = sensorEvent.values;
        //两次更新的时间
        long timeInterval = curUpdateTime - lastUpdateTime;
        if (timeInterval < UPTATE_INTERVAL_TIME) return;
        lastUpdateTime = curUpdateTime;

        isShake = true;

        float _changeX = vx - _currX;
        _currX = vx;//记录上次X轴分量的值
        float intensity = Math.abs(_changeX);
        float upLimitIntensity = 20f;
        // Example: X moving from 2.0 to -8.0 gives a change of 10, and 10 / 20 = 0.5. A change of
        // 30 gives 1.5, which is capped to 1.
        intensity = Math.min(1, intensity / upLimitIntensity);//归一化强度
        if (onShakeListener != null) {
            onShakeListener.onShakeWithIntensity(intensity);
        }

        //赋值给上次的变量
        lastValues = curValues;//数组值给数组
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public interface OnShakeListener {
        void onShakeWithIntensity(float intensity);
    }
}
