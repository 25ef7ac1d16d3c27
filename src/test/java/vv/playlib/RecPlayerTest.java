/*
 * Plays a two-second file through RecPlayer and checks that it suspends at the end, reports whole
 * seconds, resumes after a seek to second 1 and fails on a missing file.
 */
package vv.playlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vv.playlib.Clips.waitFor;

import android.app.Activity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vv.playlib.render.CVideoRender;

@RunWith(RobolectricTestRunner.class)
public class RecPlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void playsPausesAtTheEndSeeksResumesAndStops() throws Exception {
		// 10 frames at 5 fps make two seconds, so only seconds 0 and 1 appear.
		File clip = Clips.y4m(folder.newFile("rec.y4m"), 64, 48, 5, 10, 82, 90, 240);
		Clips.wav(folder.newFile("rec.wav"), 2000, 0x11);
		List<Integer> seconds = new CopyOnWriteArrayList<>();
		Clips.Events events = new Clips.Events();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Clips.View view = new Clips.View(activity);
		// seconds::add collects each second the player reports.
		RecPlayer player = new RecPlayer(activity, seconds::add, events);
		player.set_surfaceview(view);

		assertEquals(0, player.startRecPlayer(clip.getPath()));
		// isSuspend turns true when the file runs out.
		waitFor("the end of the file", player::isSuspend);
		assertEquals(64, events.width);
		assertTrue(events.statuses.contains(1));
		assertEquals(82, ((CVideoRender) view.renderer).get_data0()[0]);
		assertTrue(seconds.contains(0) && seconds.contains(1) && !seconds.contains(2));
		int renders = view.renders.get();
		// At least 9 of the 10 frames asked for a render.
		assertTrue(renders >= 9);

		seconds.clear();
		player.seekRecplayer(1);
		player.setSuspend(false);
		waitFor("the end again", () -> player.isSuspend() && view.renders.get() > renders);
		// Seeking to second 1 leaves its 5 frames, so there are exactly 5 more renders.
		assertEquals(5, view.renders.get() - renders);
		assertTrue(seconds.contains(1) && !seconds.contains(0));

		player.stopRecplayer();
		// A missing file returns a negative code.
		assertTrue(player.startRecPlayer(new File(folder.getRoot(), "none.y4m").getPath()) < 0);
		player.stopRecplayer();
	}
}
