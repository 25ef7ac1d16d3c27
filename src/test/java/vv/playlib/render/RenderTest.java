/*
 * Runs CPlayerEx under Robolectric against a small clip written to a temporary folder and checks
 * how the renderers are wired: a second view in play mode 4, zoom and pan limits, and fisheye
 * renderers turned by a drag. Each test attaches Clips.View objects, whose renders counter shows
 * how often each was drawn, then plays or changes the display and inspects the renderer the view
 * holds. setUp must set ppview.media before any player opens the URL.
 */
package vv.playlib.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static vv.playlib.Clips.waitFor;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vv.playlib.CPlayerEx;
import vv.playlib.Clips;
import vv.playlib.FishEyeInfo;

/** The renderers as CPlayerEx joins them: a second view, zoom and pan, fisheye views. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	private static final String URL = "rtsp://camera/cam/clip.y4m";
	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	private final Clips.Events events = new Clips.Events();
	private Activity activity;
	private Clips.View view1;

	@Before
	public void setUp() throws Exception {
		// The URL's path after the host, cam/clip.y4m, is looked up under this folder, so the clip
		// below is written at that path.
		System.setProperty("ppview.media", media.getRoot().getPath());
		Clips.y4m(new File(media.getRoot(), "cam/clip.y4m"), 64, 48, 25, 10, 82, 90, 240);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view1 = new Clips.View(activity);
	}

	@Test
	public void playMode4DrawsIntoTheSecondView() throws Exception {
		Clips.View view4 = new Clips.View(activity);
		CPlayerEx player = new CPlayerEx(activity, 0, events);
		player.setSurfaceview1(view1);
		player.setSurfaceview4(view4);
		player.setPlayMode(4);
		player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("frames in view 4", () -> view4.renders.get() > 2);
		player.stopPlay();
		// In play mode 4 only the second view is drawn, so view 1's count stays at 0.
		assertEquals(0, view1.renders.get());

		// view 4 draws the planes that the stream is decoded into: they are uploaded on the next frame
		CYUV420Render renderer4 = (CYUV420Render) view4.renderer;
		// assertSame shows that the second renderer holds the very array view 1's renderer decodes
		// into, not a copy of it.
		assertSame(((CVideoRender) view1.renderer).get_data0(), renderer4.frame0);
		// The GL callbacks are called by hand with null arguments, and a frame stays marked dirty
		// until a draw has uploaded it.
		renderer4.onSurfaceCreated(null, null);
		renderer4.onSurfaceChanged(null, 640, 480);
		assertTrue(renderer4.dirty);
		renderer4.onDrawFrame(null);
		assertFalse(renderer4.dirty);
	}

	@Test
	public void zoomGivesRoomToPan() {
		CPlayerEx player = new CPlayerEx(activity, 0, events);
		player.setSurfaceview1(view1);
		display_point pt = new display_point();
		pt.scale = 1;
		// Each DisplayChange redraws view 1 once even with nothing playing, which the count of 2
		// below checks; at scale 1 there is no room to pan.
		player.DisplayChange(pt);
		assertEquals(0, player.getMaxXoffset(), 1e-6);
		pt.scale = 2;
		pt.x = 0.5f;
		// Doubling the scale gives a maximum x offset of 1.
		player.DisplayChange(pt);
		assertEquals(1, player.getMaxXoffset(), 1e-6);
		assertEquals(2, view1.renders.get());
	}

	@Test
	public void fisheyeViewsDewarpTheCircleAndTurnOnADrag() throws Exception {
		for (int type = 1; type <= 2; type++) {
			FishEyeInfo info = new FishEyeInfo();
			info.fishType = type;
			info.main_x1_offsize = 8;
			info.main_x2_offsize = 8;
			Clips.View view = new Clips.View(activity);
			// The 640-pixel-wide layout fixes the scale of the drag below.
			view.layout(0, 0, 640, 480);
			CPlayerEx player = new CPlayerEx(activity, 0, events, info);
			player.setSurfaceview1(view);
			player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
			waitFor("frames", () -> view.renders.get() > 0);
			player.stopPlay();

			CYUV420Render renderer = (CYUV420Render) view.renderer;
			assertEquals(type == 1 ? CYUV420FishEye360Render.class : CYUV420FishEye180Render.class, renderer.getClass());
			assertEquals(8, renderer.x2_offsize);
			long t = SystemClock.uptimeMillis();
			// The drag runs from x 100 to x 420, which is 320 pixels or half the width, and the
			// view must consume both events.
			assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0)));
			assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 420, 210, 0)));
			// half the view's width turns the panorama half round, the 180 degree view a quarter
			assertEquals(type == 1 ? -Math.PI : -Math.PI / 2, renderer.angle, 1e-5);
		}
	}
}
