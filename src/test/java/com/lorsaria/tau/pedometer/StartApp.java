/*
 * Boots MainActivity through Robolectric's full lifecycle and drains the main looper so work
 * posted during setup has run. When the accelerometer property is set, it also clicks Start,
 * creates the service from the intent that click queued, waits on the wall clock while the service
 * counts, and asks for the day's count. It then renders the decor view into a bitmap and writes it
 * out as a PNG.
 */
package com.lorsaria.tau.pedometer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorsaria.tau.pedometer.service.PedometerService;
import com.tailai.wmjibuqiwg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: launches MainActivity as Android would, lets its
 * looper run and writes the screen to target/screenshot.png. Given -Daccelerometer, it presses
 * Start and lets the service count that walk first. The test run leaves it out; the
 * README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs everything posted during setup, so the pages exist before the button is looked up
		// or the screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		if (System.getProperty("accelerometer") != null) {
			// a walk is given (README): Start, and Android starts the service that counts it
			activity.findViewById(R.id.btnStartStop).performClick();
			// Robolectric only records startService; getNextStartedService takes the intent the
			// click queued, and create() runs the service so counting begins. Without this line
			// nothing would be counted.
			Robolectric.buildService(PedometerService.class,
					shadowOf(activity.getApplication()).getNextStartedService()).create();
			// Counting happens off the main thread, so the test can only sleep. The wait is 15 s
			// unless walkMillis is set.
			Thread.sleep(Long.getLong("walkMillis", 15000));
			// Asks the service for the day's count; the idle that follows delivers the answer to
			// the screen before it is drawn.
			activity.sendBroadcast(new Intent("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT"));
			shadowOf(Looper.getMainLooper()).idle();
		}

		View root = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the decor view must have been laid
		// out by setup().
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
