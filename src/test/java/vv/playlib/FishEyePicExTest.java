/*
 * Checks that FishEyePicEx turns a picture into the renderer's YUV planes for both fisheye types,
 * and that its view then takes touches.
 */
package vv.playlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vv.playlib.render.CVideoRender;

@RunWith(RobolectricTestRunner.class)
public class FishEyePicExTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aPictureBecomesTheRenderersPlanes() throws Exception {
		// left half red, right half blue
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, x < 32 ? 0xff0000 : 0x0000ff);
		File file = folder.newFile("fish.png");
		ImageIO.write(img, "png", file);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		for (int type = 1; type <= 2; type++) {
			FishEyeInfo info = new FishEyeInfo();
			info.fishType = type;
			Clips.View view = new Clips.View(activity);
			FishEyePicEx pic = new FishEyePicEx(activity, info, file.getPath());
			pic.setSurfaceview(view);
			pic.startPreviewPic();

			CVideoRender renderer = (CVideoRender) view.renderer;
			byte[] y = renderer.get_data0(), u = renderer.get_data1(), v = renderer.get_data2();
			assertEquals(64 * 48, y.length);
			// Index of the last Y row, 47 * 64 = 3008, and of the last chroma row, 23 * 32 = 736.
			int bottomRow = 47 * 64, chromaRow = 23 * 32;
			// Red through Bmp2YUV gives Y = ((66 * 255 + 128) >> 8) + 16 = 82; blue gives 25 + 16
			// = 41.
			assertEquals(82, y[bottomRow] & 0xff);
			assertEquals(41, y[bottomRow + 63] & 0xff);
			// Red's U is ((-9690 + 128) >> 8) + 128 = -38 + 128 = 90 and its V is 112 + 128 = 240;
			// blue's are 240 and 110.
			assertEquals(90, u[chromaRow] & 0xff);
			assertEquals(240, v[chromaRow] & 0xff);
			assertEquals(240, u[chromaRow + 31] & 0xff);
			assertEquals(110, v[chromaRow + 31] & 0xff);
			long t = SystemClock.uptimeMillis();
			// The view consumes the touch, as a fisheye drag listener does.
			assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		}
	}
}
