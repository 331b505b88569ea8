/*
 * Launches MainActivity under Robolectric with native graphics against an empty PhoneNetworkStats,
 * runs the work queued on the main looper, then draws the whole window into a bitmap and saves it
 * as a PNG.
 */
package com.solviria.networkmonitor.flowstatistics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solviria.networkmonitor.device.PhoneNetworkStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user would (see README) and writes the main screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PhoneNetworkStats.install();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling first runs posted tasks, such as ad load callbacks, so the drawn screen reflects
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		// The decor view has a size only after setup laid it out; a zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws and the test fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
