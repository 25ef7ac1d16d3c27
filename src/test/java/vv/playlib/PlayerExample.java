/*
 * Runs one live view from the url system property and prints each callback. After three seconds it
 * saves a snapshot to the snapshot property's path, prints the result code and stops.
 */
package vv.playlib;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, an app's part in a live view: plays -Durl, prints the player's events, and
 * after a few seconds saves a snapshot to -Dsnapshot. Robolectric stands in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain GLSurfaceView is enough, because the player sets its own renderer on it.
		GLSurfaceView view = new GLSurfaceView(activity);
		CPlayerEx player = new CPlayerEx(activity, 0, new OnPlayerCallbackListener() {
			public void GetWidthAndHeight(int index, int width, int height) {
				System.out.println("size " + width + "x" + height);
			}

			public void OnPlayStatusChanged(int index, int status, String tag, int progress) {
				System.out.println("status " + status);
			}

			public void OnAudiosStatusChanged(int index, int audio, int talk, int handle, int sendsize) {
				System.out.println("audio " + audio + ", talk " + talk);
			}

			public void OnCaptureEnable(int index) {
				System.out.println("capture enabled");
			}
		});
		player.setSurfaceview1(view);
		// Uses the same argument list as the tests' URL starts.
		player.startPlay(System.getProperty("url"), "", "", "", 0, 25, 0, 0, 0, "example");
		Thread.sleep(3000);
		// 0 means the snapshot was saved, as CPlayerExTest checks; -4 came back there before any
		// frame.
		System.out.println("snapshot " + player.getCaptureFile(System.getProperty("snapshot")));
		player.stopPlay();
	}
}
