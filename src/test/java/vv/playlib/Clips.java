/*
 * Test helpers: y4m and wav write the clips the players read, View records which renderer it got
 * and how often a frame was requested, Events keeps the callbacks for assertions, and waitFor
 * polls a condition.
 */
package vv.playlib;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** What the tests hand the players: clips, views that keep their renderer, a listener. */
public class Clips {
	/** Writes a YUV4MPEG2 clip of frames of one colour. */
	public static File y4m(File file, int width, int height, int fps, int frames, int y, int u, int v)
			throws IOException {
		file.getParentFile().mkdirs();
		// A 4:2:0 frame is Y plus two quarter-size planes: 64 by 48 gives 3072 + 768 + 768 = 4608
		// bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) y);
		// U takes bytes w*h up to 5/4 w*h and V the rest; for 64 by 48 that is 3072 to 3840.
		Arrays.fill(frame, width * height, width * height * 5 / 4, (byte) u);
		Arrays.fill(frame, width * height * 5 / 4, frame.length, (byte) v);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			// The YUV4MPEG2 header gives the size, the frame rate over 1, progressive frames,
			// square pixels and 4:2:0 chroma.
			out.write(("YUV4MPEG2 W" + width + " H" + height + " F" + fps + ":1 Ip A1:1 C420jpeg\n").getBytes());
			for (int i = 0; i < frames; i++) {
				out.write("FRAME\n".getBytes());
				out.write(frame);
			}
		}
		return file;
	}

	/** Writes a .wav of 16-bit mono 8000 Hz PCM whose bytes are all sample. */
	public static void wav(File file, int ms, int sample) throws IOException {
		// 8000 samples a second at 2 bytes each is 16 bytes a millisecond, so 2000 ms gives 32000.
		int len = ms * 16;
		ByteBuffer b = ByteBuffer.allocate(44 + len).order(ByteOrder.LITTLE_ENDIAN);
		// The 44-byte RIFF header: the size after the first 8 bytes, then a 16-byte fmt chunk of
		// PCM, mono, 8000 Hz, 16000 bytes a second, 2-byte blocks and 16 bits, then the data
		// length.
		b.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(len);
		while (b.hasRemaining())
			b.put((byte) sample);
		Files.write(file.toPath(), b.array());
	}

	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails the test after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	/** A GLSurfaceView that keeps its renderer and counts the frames asked of it. */
	public static class View extends GLSurfaceView {
		/**
		 * Volatile so that a renderer set on another thread is seen by the test thread.
		 */
		public volatile GLSurfaceView.Renderer renderer;
		public final AtomicInteger renders = new AtomicInteger();

		public View(Context context) {
			super(context);
		}

		@Override
		public void setRenderer(Renderer renderer) {
			// Kept here because GLSurfaceView has no getter for its renderer.
			this.renderer = renderer;
			super.setRenderer(renderer);
		}

		@Override
		public void requestRender() {
			renders.incrementAndGet();
			super.requestRender();
		}
	}

	/** Records a player's events. */
	public static class Events implements OnPlayerCallbackListener {
		/**
		 * Copy-on-write, since callbacks may arrive on player threads while the test reads.
		 */
		public final List<Integer> statuses = new CopyOnWriteArrayList<>();
		/**
		 * audio stays -1 until a status arrives.
		 */
		public volatile int width, height, audio = -1;
		public volatile boolean captureEnabled;

		@Override
		public void GetWidthAndHeight(int index, int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public void OnPlayStatusChanged(int index, int status, String tag, int progress) {
			statuses.add(status);
		}

		@Override
		public void OnAudiosStatusChanged(int index, int audio, int talk, int handle, int sendsize) {
			this.audio = audio;
		}

		@Override
		public void OnCaptureEnable(int index) {
			captureEnabled = true;
		}
	}
}
