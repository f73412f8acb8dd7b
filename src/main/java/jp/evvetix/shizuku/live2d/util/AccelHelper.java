/*
 * Forwards raw accelerometer readings to one AccelListener. start registers for the default
 * accelerometer at game rate and stop unregisters from every sensor. A listener must be set before
 * start, because every sensor event calls it without a null check.
 */
package jp.evvetix.shizuku.live2d.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 加速度センサーの値をリスナーに渡す
 */
public class AccelHelper implements SensorEventListener {
	public interface AccelListener {
		void accelUpdated(float x, float y, float z);
	}

	private AccelListener listener;
	private SensorManager sensorManager;

	public AccelHelper(Activity activity) {
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setAccelListener(AccelListener listener) {
		this.listener = listener;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For an accelerometer, indexes 0 to 2 are the x, y and z axes in m/s², gravity included.
		listener.accelUpdated(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// 精度の変化は使わない
	}
}
