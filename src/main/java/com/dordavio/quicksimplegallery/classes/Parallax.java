/*
 * Turns accelerometer readings into a slowly following pixel offset for a parallax effect. Each
 * accelerometer event is smoothed by lowPass. The first smoothed reading becomes a fixed baseline,
 * and the gap from it, times the multiplier, gives a target offset that mTranslationX and
 * mTranslationY step toward by one pixel per event. After every event a local broadcast with no
 * extras is sent, so receivers read the public translation fields themselves. init() must run
 * before registerSensorListener or unregisterSensorListener, since both use the sensor manager it
 * fetches.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;

public class Parallax implements SensorEventListener {

	public enum SensorDelay {
		FASTEST, GAME, UI, NORMAL
	}

	/**
	 * Each event moves the smoothed value 5% of the way toward the raw one: smoothed 0 and raw 10
	 * give 0.5.
	 */
	static final float ALPHA = 0.05f; // low-pass constant
	public static final int DEFAULT_MIN_MOVED_PIXELS = 1;
	private static final float DEFAULT_MIN_SENSIBILITY = 0;
	public static final int DEFAULT_MOVEMENT_MULTIPLIER = 3;
	private static final int DEFAULT_SENSOR_DELAY = 0;

	private Sensor mAccelerometer;
	private Context mContext;
	/**
	 * Null until the first event; after that it is the baseline every target offset is measured
	 * from, and nothing here resets it.
	 */
	private Float mFirstSensorX;
	private Float mFirstSensorY;
	private float mMovementMultiplier = DEFAULT_MOVEMENT_MULTIPLIER;
	private int mMinMovedPixelsToUpdate = DEFAULT_MIN_MOVED_PIXELS;
	private float mMinSensibility = DEFAULT_MIN_SENSIBILITY;
	/**
	 * Null until the first position update, so the first event always updates the position.
	 */
	private Float mPreviousSensorX;
	private Float mPreviousSensorY;
	private SensorManager mSensorManager;

	private int mSensorDelay = DEFAULT_SENSOR_DELAY;
	private float mSensorX;
	private float mSensorY;

	/**
	 * Public so the broadcast's receivers can read the offset; it changes by at most one pixel per
	 * event.
	 */
	public float mTranslationX = 0f;
	public float mTranslationY = 0f;

	/**
	 * Starts at zero, so the filter ramps up from 0 and the baseline taken on the first event is
	 * only 5% of that raw reading.
	 */
	float[] mGravSensorVals = new float[2];
	float[] mTmpSensorVals = new float[2];

	public Parallax(Context context) {
		mContext = context;
	}

	/**
	 * Moves by exactly one pixel and only when the target lies beyond the dead zone: current 0,
	 * target 5, dead zone 1 gives 1, while target 1 leaves it at 0.
	 */
	private void calculateTranslationX(int desiredTranslationX) {
		float currentTranslationX = mTranslationX;
		int minimumMovedPixels = mMinMovedPixelsToUpdate;

		if ((currentTranslationX + minimumMovedPixels) < desiredTranslationX) {
			mTranslationX = currentTranslationX + 1;
		} else if ((currentTranslationX - minimumMovedPixels) > desiredTranslationX) {
			mTranslationX = currentTranslationX - 1;
		}
	}

	private void calculateTranslationY(int desiredTranslationY) {
		float currentTranslationY = mTranslationY;
		int minimumMovedPixels = mMinMovedPixelsToUpdate;

		if ((currentTranslationY + minimumMovedPixels) < desiredTranslationY) {
			mTranslationY = currentTranslationY + 1;
		} else if ((currentTranslationY - minimumMovedPixels) > desiredTranslationY) {
			mTranslationY = currentTranslationY - 1;
		}
	}

	/**
	 * Uses strict comparisons, so with the default sensibility of 0 any change counts but an
	 * identical reading does not.
	 */
	private boolean isSensorValuesMovedEnough() {
		float minimumSensibility = mMinSensibility;

		return (mSensorX > (mPreviousSensorX + minimumSensibility))
				|| (mSensorX < (mPreviousSensorX - minimumSensibility))
				|| (mSensorY > (mPreviousSensorY + minimumSensibility))
				|| (mSensorY < (mPreviousSensorY - minimumSensibility));
	}

	private void manageSensorValues() {
		// The baseline must be set before setNewPosition, which unboxes it.
		if (mFirstSensorX == null) {
			setFirstSensorValues();
		}

		if ((mPreviousSensorX == null) || (isSensorValuesMovedEnough())) {
			setNewPosition();
			setPreviousSensorValues();
		}
	}

	private void setFirstSensorValues() {
		mFirstSensorX = mSensorX;
		mFirstSensorY = mSensorY;
	}

	private void setNewPosition() {
		// The cast truncates toward zero: baseline 0.5, reading -0.5 and multiplier 3 give 3.
		int desiredTranslationX = (int) ((mFirstSensorX - mSensorX) * mMovementMultiplier);
		int desiredTranslationY = (int) ((mFirstSensorY - mSensorY) * mMovementMultiplier);
		calculateTranslationX(desiredTranslationX);
		calculateTranslationY(desiredTranslationY);
	}

	private void setPreviousSensorValues() {
		mPreviousSensorX = mSensorX;
		mPreviousSensorY = mSensorY;
	}

	public void init() {
		// Sensors
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when the device has no accelerometer.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * Updates output in place and returns it; a null output makes the raw input pass through
	 * unchanged.
	 */
	protected float[] lowPass(float[] input, float[] output) {
		if (output == null)
			return input;

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;

		if (sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}

		// Only the first two axes are used; z is ignored.
		mTmpSensorVals[0] = event.values[0];
		mTmpSensorVals[1] = event.values[1];
		mGravSensorVals = lowPass(mTmpSensorVals, mGravSensorVals);

		mSensorX = mGravSensorVals[0];
		// Y is negated, so the sign of the Y target is flipped relative to X.
		mSensorY = -mGravSensorVals[1];

		manageSensorValues();

		// Notify to the interface that the values were changed
		Intent intent = new Intent("com.dordavio.quicksimplegallery.paralaxchanged");
		// Sent on every accelerometer event, whether or not the offset moved.
		LocalBroadcastManager.getInstance(Globals.mApplicationContext).sendBroadcast(intent);
	}

	public void registerSensorListener() {
		mSensorManager.registerListener(this, mAccelerometer, mSensorDelay);
	}

	/**
	 * Stores the chosen rate, so a later call to the no-argument overload reuses it.
	 */
	public void registerSensorListener(SensorDelay sensorDelay) {
		switch (sensorDelay) {
		case FASTEST:
			mSensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
			break;
		case GAME:
			mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
			break;
		case NORMAL:
			mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
			break;
		case UI:
			mSensorDelay = SensorManager.SENSOR_DELAY_UI;
			break;
		default:
			break;
		}

		registerSensorListener();
	}

	public void setMinimumMovedPixelsToUpdate(int minimumMovedPixels) {
		mMinMovedPixelsToUpdate = minimumMovedPixels;
	}

	/**
	 * The int is stored in a float field, so this method cannot set a fractional sensibility.
	 */
	public void setMinimumSensibility(int minimumSensibility) {
		mMinSensibility = minimumSensibility;
	}

	public void setMovementMultiplier(float multiplier) {
		mMovementMultiplier = multiplier;
	}

	public void unregisterSensorListener() {
		mSensorManager.unregisterListener(this);
	}

}
