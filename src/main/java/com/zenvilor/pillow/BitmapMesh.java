/*
 * Main screen that shows either a static layout chosen by orientation or, when "squish_onoff" is
 * on, a view that draws the pillow bitmap as a mesh and pulls mesh points toward each touch.
 * createView chooses between the two from the setting and the display rotation. onStart rebuilds
 * the screen if the setting changed while the activity was stopped. onConfigurationChanged swaps
 * layouts or sets the static rot angle that SampleView uses for drawing and touch mapping. If the
 * setting was on when last read, an accelerometer listener registered in onResume rebuilds the
 * view on a shake, which discards any warping.
 */
package com.zenvilor.pillow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

public class BitmapMesh extends PillowActivity {

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			// Example: at rest the magnitude stays near 9.8, so delta is 0 and mAccel decays by
			// 0.9 per event; a jump from 9.8 to 17 gives delta 7.2, which passes the threshold of
			// 6.
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			if (mAccel > 6) {
				// a shake rebuilds the view
				createView();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		}

	};

	Display display;
	/**
	 * Static so the static nested SampleView can read the screen size; createView fills it before
	 * it builds the view.
	 */
	static DisplayMetrics metrics = new DisplayMetrics();
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	/**
	 * Either 0 or 90, read by SampleView's onDraw and onTouchEvent.
	 */
	public static float rot = 0;
	boolean oldsettings;

	View v;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// settings must be set before createView reads it; super.onCreate runs later, where it
		// reassigns settings and starts and binds the sound service.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		oldsettings = settings.getBoolean("squish_onoff", false);
		createView();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccel = 0.00f;
		// Seeding both readings with gravity makes the first event at rest give a delta near 0
		// instead of a jump from 0 that would look like a shake.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
		super.onCreate(savedInstanceState);

	}

	public void createView() {
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		orientation = version2_2 ? WrapNew2_2.getRotation(display) : display.getOrientation();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (settings.getBoolean("squish_onoff", false)) {
			View v = new SampleView(this, orientation);
			setContentView(v);
		} else {
			if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
				setContentView(R.layout.pillow_activity_land);
			} else {
				setContentView(R.layout.pillow_activity);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In mesh mode the existing view is kept on rotation, so only rot changes and the view's w
		// and h stay as they were built.
		if (settings.getBoolean("squish_onoff", false)) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rot = 90;
			} else {
				rot = 0;
			}
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setContentView(R.layout.pillow_activity_land);
			} else {
				setContentView(R.layout.pillow_activity);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		// Registered only when the setting was on at the last check, so the plain layouts never
		// react to shakes.
		if (oldsettings)
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onStop();

	}

	@Override
	protected void onStart() {
		boolean set = settings.getBoolean("squish_onoff", false);
		// The setting can be changed in AdvancedPreferences while this activity is stopped, so it
		// is compared on every start.
		if (set != oldsettings) {
			createView();
			oldsettings = set;
		}
		super.onStart();
	}

	public static class SampleView extends View {
		private final Matrix mMatrix = new Matrix();
		private final Matrix mInverse = new Matrix();
		private int mLastWarpX = -9999; // don't match a touch coordinate
		private int mLastWarpY;
		private final Bitmap mBitmap;
		float w;
		float h;
		private int WIDTH;
		private int HEIGHT;
		private int COUNT;

		private final float[] mVerts;
		private final float[] mOrig;

		public SampleView(Context context, int orientation) {
			super(context);
			setFocusable(true);
			mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pillow1);

			// For landscape rotations w and h are swapped so the mesh is built in portrait
			// coordinates and drawn turned by 90 degrees.
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
				rot = 0;
				w = BitmapMesh.metrics.widthPixels;
				h = BitmapMesh.metrics.heightPixels;
			} else {
				rot = 90;
				w = BitmapMesh.metrics.heightPixels;
				h = BitmapMesh.metrics.widthPixels;
			}

			// The screen size cancels out: WIDTH is ceil(1 / 0.065 ≈ 15.38) = 16 and HEIGHT is
			// ceil(1 / 0.055 ≈ 18.18) = 19, so COUNT is 17 × 20 = 340 points and each array holds
			// 680 floats.
			WIDTH = (int) FloatMath.ceil((float) (w / (w * 0.065)));
			HEIGHT = (int) FloatMath.ceil((float) (h / (h * 0.055)));
			COUNT = (WIDTH + 1) * (HEIGHT + 1);
			mVerts = new float[COUNT * 2];
			mOrig = new float[COUNT * 2];

			float[] verts = mVerts;
			float[] orig = mOrig;

			// Points are stored row by row and evenly spaced; with w = 480 and WIDTH = 16, columns
			// fall every 30 pixels.
			int index = 0;
			for (int y = 0; y <= HEIGHT; y++) {
				float fy = h * y / HEIGHT;
				for (int x = 0; x <= WIDTH; x++) {
					float fx = w * x / WIDTH;
					setXY(verts, index, fx, fy);
					setXY(orig, index, fx, fy);
					index += 1;
				}
			}

			// Both matrices are identity, so mapPoints in onTouchEvent leaves touch points
			// unchanged unless mMatrix is altered.
			mMatrix.setTranslate(0, 0);
			mMatrix.invert(mInverse);
		}

		private static void setXY(float[] array, int index, float x, float y) {
			array[index * 2 + 0] = x;
			array[index * 2 + 1] = y;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			canvas.concat(mMatrix);
			// Rotating 90 degrees about (h/2, h/2) puts mesh point (x, y) on screen at (h − y, x);
			// onTouchEvent applies the inverse of this.
			canvas.rotate(rot, h / 2, h / 2);
			// drawBitmapMesh needs (WIDTH + 1) × (HEIGHT + 1) vertices, which is COUNT.
			canvas.drawBitmapMesh(mBitmap, WIDTH, HEIGHT, mVerts, 0, null, 0, null);
		}

		private void warp(float cx, float cy) {
			// Because pull is K / d³, points within about 58 pixels move 80% of the way to the
			// touch, those within about 74 pixels move 30%, and those within about 126 pixels move
			// by the fraction pull. Points farther out are not written and keep whatever position
			// an earlier warp gave them.
			final float K = 200000;
			float[] src = mOrig;
			float[] dst = mVerts;
			for (int ii = 0; ii < COUNT * 2; ii += 2) {

				// leave the two outer rings of mesh points untouched
				if (ii / 2 % (WIDTH + 1) < 2 || ii / 2 % (WIDTH + 1) >= WIDTH - 1 || ii / 2 / (WIDTH + 1) % (HEIGHT + 1) < 2
						|| ii / 2 / (WIDTH + 1) % (HEIGHT + 1) >= HEIGHT - 1)
					continue;

				float x = src[ii + 0];
				float y = src[ii + 1];
				float dx = cx - x;
				float dy = cy - y;
				float dd = dx * dx + dy * dy;
				float d = FloatMath.sqrt(dd);
				// The small term keeps the division finite when the touch lands exactly on a mesh
				// point.
				float pull = K / (dd + 0.000001f);

				pull /= (d + 0.000001f);
				if (pull >= 1) {
					dst[ii + 0] = (float) (x + dx * 0.8);
					dst[ii + 1] = (float) (y + dy * 0.8);
				} else if (pull >= .5) {
					dst[ii + 0] = (float) (x + dx * 0.3);
					dst[ii + 1] = (float) (y + dy * 0.3);
				} else if (pull >= 0.1) {
					dst[ii + 0] = dx * pull + x;
					dst[ii + 1] = dy * pull + y;
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] pt = { event.getX(), event.getY() };
			// Inverts the drawing rotation: a touch at (X, Y) maps back to mesh point (Y, h − X).
			if (rot == 90) {
				float tmp = pt[0];
				pt[0] = pt[1];
				pt[1] = h - tmp;
			}
			mInverse.mapPoints(pt);
			int x = (int) pt[0];
			int y = (int) pt[1];
			// Events at the same integer pixel are skipped; the initial -9999 keeps the first
			// touch from matching.
			if (mLastWarpX != x || mLastWarpY != y) {
				mLastWarpX = x;
				mLastWarpY = y;
				warp(pt[0], pt[1]);
				invalidate();
			}
			// Consuming every event keeps the move events of the gesture arriving.
			return true;
		}
	}
}
