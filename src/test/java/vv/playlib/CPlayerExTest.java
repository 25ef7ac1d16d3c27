/*
 * Drives CPlayerEx under Robolectric against clips written into a temporary media folder. Each
 * test starts a live view or a replay and waits for the capture callback as the sign that a frame
 * was shown. It then checks the callbacks, the renderer's planes, the snapshots or the sound. The
 * player draws into a counting view, and tearDown stops it after every test.
 */
package vv.playlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vv.playlib.Clips.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import vv.PpviewClientInterface.PpviewClientInterface;
import vv.android.params.CCommonParams;
import vv.playlib.render.CVideoRender;

@RunWith(RobolectricTestRunner.class)
public class CPlayerExTest {
	private static final String URL = "rtsp://camera:554/cam/red.y4m";
	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	private final Clips.Events events = new Clips.Events();
	private Clips.View view;
	private CPlayerEx player;

	@Before
	public void setUp() throws Exception {
		// The player reads clips from this folder, and each test writes the file names it looks
		// for.
		System.setProperty("ppview.media", media.getRoot().getPath());
		// A 64 by 48 clip of ten frames at 25 fps whose planes are 82, 90 and 240, the values
		// Bmp2YUV gives for pure red.
		Clips.y4m(new File(media.getRoot(), "cam/red.y4m"), 64, 48, 25, 10, 82, 90, 240);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new Clips.View(activity);
		player = new CPlayerEx(activity, 0, events);
		player.setSurfaceview1(view);
	}

	@After
	public void tearDown() {
		player.stopPlay();
	}

	/**
	 * The Y plane that the player's renderer was given to fill.
	 */
	private byte[] shownY() {
		return ((CVideoRender) view.renderer).get_data0();
	}

	@Test
	public void urlLiveViewDrawsTheStream() throws Exception {
		player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("capture", () -> events.captureEnabled);
		assertEquals(64, events.width);
		assertEquals(48, events.height);
		// Exactly one status, 1, for one successful start.
		assertEquals(Arrays.asList(1), events.statuses);
		assertEquals(82, shownY()[0]);
		// U is read as unsigned; 90 fits a signed byte, but values above 127 would come back
		// negative.
		assertEquals(90, ((CVideoRender) view.renderer).get_data1()[0] & 0xff);
		assertTrue(view.renders.get() > 0);
	}

	@Test
	public void deviceLiveViewPlaysThatChannelAndStream() throws Exception {
		// Device clips are named live_<channel>_<stream>, matching the 2 and 1 passed to
		// startPlay.
		Clips.y4m(new File(media.getRoot(), "dev1/live_2_1.y4m"), 64, 48, 25, 10, 41, 240, 110);
		player.startPlay("dev1", "admin", "", 2, 1);
		waitFor("capture", () -> events.captureEnabled);
		assertEquals(Arrays.asList(1), events.statuses);
		assertEquals(41, shownY()[0]);
	}

	@Test
	public void replayBeginsTheRecordingThatCoversTheStartTime() throws Exception {
		// Two recordings an hour apart, each six seconds at 5 fps, the earlier one with different
		// planes.
		Clips.y4m(new File(media.getRoot(), "dev2/rec_0_20260101110000.y4m"), 64, 48, 5, 30, 145, 54, 34);
		Clips.y4m(new File(media.getRoot(), "dev2/rec_0_20260101120000.y4m"), 64, 48, 5, 30, 82, 90, 240);
		player.startPlayBack("dev2", "admin", "", 0, "2026-01-01 12:00:05");
		waitFor("capture", () -> events.captureEnabled);
		assertEquals(82, shownY()[0]);
		long start = LocalDateTime.of(2026, 1, 1, 12, 0, 5).toEpochSecond(ZoneOffset.UTC);
		int shown = player.getFrameUtcTime_Zone();
		// The shown frame's time is no more than one second after the requested start.
		assertTrue(shown + " should be the start time", shown >= start && shown <= start + 1);
		// getFrameUtcTime is the _Zone seconds in milliseconds, less the default zone's raw
		// offset.
		assertEquals(shown * 1000L - TimeZone.getDefault().getRawOffset(), player.getFrameUtcTime());

		player.stopPlayBack();
		player.startPlayBack("dev2", "admin", "", 0, 0, 11, 0, 0, "2026-01-01 11:00:01");
		// The second overload reaches the earlier recording, whose Y of 145 replaces the later
		// one's 82.
		waitFor("the earlier recording", () -> shownY() != null && shownY()[0] == (byte) 145);
		assertTrue(player.getFrameUtcTime_Zone() < start - 3600 + 5);
	}

	@Test
	public void aStartOnAnotherChannelOrToReplayStopsAndReleasesTheSessionBefore() throws Exception {
		Clips.y4m(new File(media.getRoot(), "dev1/live_0_0.y4m"), 64, 48, 25, 10, 41, 240, 110);
		Clips.y4m(new File(media.getRoot(), "dev1/live_1_0.y4m"), 64, 48, 25, 10, 82, 90, 240);
		Clips.y4m(new File(media.getRoot(), "dev1/rec_0_20260101120000.y4m"), 64, 48, 5, 30, 145, 54, 34);
		PpviewClientInterface sdk = PpviewClientInterface.getInstance();
		player.startPlay("dev1", "admin", "", 0, 0);
		waitFor("channel 0", () -> events.statuses.size() == 1);
		player.startPlay("dev1", "admin", "", 1, 0);
		waitFor("channel 1", () -> events.statuses.size() == 2);
		// Switching channel stops and releases channel 0's session, so stopping it again returns
		// -1.
		assertEquals(-1, sdk.PlayerStop("dev1", 0));
		player.startPlayBack("dev1", "admin", "", 0, "2026-01-01 12:00:01");
		waitFor("the replay", () -> events.statuses.size() == 3);
		// Switching to replay ends the channel 1 session the same way.
		assertEquals(-1, sdk.PlayerStop("dev1", 1));
		assertEquals(Arrays.asList(1, 1, 1), events.statuses);
	}

	@Test
	public void stopEndsTheFramesAndASecondStartPlays() throws Exception {
		player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("capture", () -> events.captureEnabled);
		player.stopPlay();
		int renders = view.renders.get();
		// No render requests arrive in the 300 ms after the stop.
		Thread.sleep(300);
		assertEquals(renders, view.renders.get());

		player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("frames again", () -> view.renders.get() > renders);
		// Each start reports status 1 once.
		assertEquals(Arrays.asList(1, 1), events.statuses);
	}

	@Test
	public void snapshotsAreJpegsOfTheFrameOnShow() throws Exception {
		File file = new File(media.getRoot(), "shot.jpg");
		assertNull(player.getCaptureData());
		// Before any frame there is nothing to capture: null data and -4 for the file.
		assertEquals(-4, player.getCaptureFile(file.getPath()));

		player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("capture", () -> events.captureEnabled);
		CCommonParams jpg = player.getCaptureData();
		Bitmap bm = BitmapFactory.decodeByteArray(jpg.data, 0, jpg.len);
		int c = bm.getPixel(32, 24);
		// The centre pixel of the decoded JPEG must still read as red.
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
		assertEquals(0, player.getCaptureFile(file.getPath()));
		assertEquals(64, BitmapFactory.decodeFile(file.getPath()).getWidth());
	}

	@Test
	public void soundReachesTheAudioTrackOnlyWhileOn() throws Exception {
		// 50 frames at 25 fps last 2 s, as long as the 2000 ms of sound beside them.
		Clips.y4m(new File(media.getRoot(), "cam/sound.y4m"), 64, 48, 25, 50, 82, 90, 240);
		Clips.wav(new File(media.getRoot(), "cam/sound.wav"), 2000, 0x11);
		AtomicInteger bytes = new AtomicInteger();
		AtomicBoolean foreign = new AtomicBoolean();
		// Counts the bytes every track receives and flags any byte that isn't the clip's 0x11;
		// compareAndSet leaves the flag set once it is true.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			bytes.addAndGet(data.length);
			for (byte b : data)
				foreign.compareAndSet(false, b != 0x11);
		});
		player.startPlay("rtsp://camera/cam/sound.y4m", "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("capture", () -> events.captureEnabled);
		assertEquals(1, events.audio);
		Thread.sleep(300);
		// Sound starts off, so nothing reaches a track.
		assertEquals(0, bytes.get());

		assertEquals(0, player.setAudioStatus(1));
		// 4000 bytes is a quarter second of 16-bit mono at 8000 Hz.
		waitFor("sound", () -> bytes.get() > 4000);
		assertFalse(foreign.get());
		assertEquals(0, player.setAudioStatus(0));
		Thread.sleep(300);
		// After a 300 ms settle, the count must stay still.
		int heard = bytes.get();
		Thread.sleep(500);
		assertEquals(heard, bytes.get());

		player.startPlay(URL, "", "", "", 0, 25, 0, 0, 0, "tag");
		// The red clip has no sound file beside it, so the audio status returns to 0.
		waitFor("no sound", () -> events.audio == 0);
	}

	@Test
	public void aMissingSourceOrAnUnreadableStartTimeReportsMinusOne() throws Exception {
		// A missing clip, an unknown device and an unparseable start time each report -1 and never
		// enable capture.
		player.startPlay("rtsp://camera/cam/none.y4m", "", "", "", 0, 25, 0, 0, 0, "tag");
		waitFor("-1", () -> events.statuses.equals(Arrays.asList(-1)));
		player.startPlay("nodev", "admin", "", 0, 1);
		waitFor("-1", () -> events.statuses.equals(Arrays.asList(-1, -1)));
		Clips.y4m(new File(media.getRoot(), "dev2/rec_0_20260101120000.y4m"), 64, 48, 5, 30, 82, 90, 240);
		player.startPlayBack("dev2", "admin", "", 0, "yesterday at noon");
		waitFor("-1", () -> events.statuses.equals(Arrays.asList(-1, -1, -1)));
		assertFalse(events.captureEnabled);
	}
}
