/*
 * Stand-in for the camera maker's native SDK (JNI) and the cameras behind it; see README, "stubs/".
 * It plays local files in place of the network and the decoder: video is YUV4MPEG2 (.y4m, 4:2:0),
 * sound an optional .wav of the same base name (16-bit mono 8000 Hz PCM), found under the folder
 * named by the system property ppview.media (default "media"):
 *   URL     the URL's path after host and port: rtsp://127.0.0.1:554/a/b.y4m plays a/b.y4m
 *   device  a folder <dev_id>; live_<chl>_<stream>.y4m is its live view, and the recordings
 *           rec_<chl>_<yyyyMMddHHmmss>.y4m, named by their start, are its replay
 * Live sources loop, replays and recording files end. Only the members the library calls are here.
 */
package vv.PpviewClientInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import vv.android.params.CAudioParams;
import vv.android.params.CVideoStreamParams;

public class PpviewClientInterface {
	public interface OnRecPlayerCallback {
		void onFrameTimeCallback(int sec);
	}

	private static final int BYTES_PER_MS = 16; // 8000 Hz, 16-bit, mono
	private static final String LIVE = "live/", REPLAY = "rec/";
	private static PpviewClientInterface instance;

	private final Map<Integer, Source> players = new HashMap<>();
	private final Map<String, Integer> devices = new HashMap<>(); // kind/dev/chl -> handle
	private int lastHandle = 0;

	public static synchronized PpviewClientInterface getInstance() {
		if (instance == null)
			instance = new PpviewClientInterface();
		return instance;
	}

	private static File media() {
		return new File(System.getProperty("ppview.media", "media"));
	}

	// ---- URL play ----

	/** The last two arguments mean nothing to the stand-in. */
	public int createRtspClient(String url, String dev_id, String user, String pass, int p0, int p1) {
		int host = url == null ? -1 : url.indexOf("//");
		int path = host < 0 ? -1 : url.indexOf('/', host + 2);
		if (path < 0)
			return -1;
		Source s = new Source(null, true);
		s.file = new File(media(), url.substring(path + 1));
		return add(s);
	}

	public int StartPlayUrlEx(int handle) {
		Source s = get(handle);
		return s == null ? -1 : s.start();
	}

	public int SuspendPlay(int handle) {
		return suspend(get(handle));
	}

	public int StopPlay(int handle) {
		return release(handle);
	}

	public int Streamexists(int handle) {
		return hasAudio(get(handle));
	}

	public int Setaudiostatus(int handle, int status) {
		return setAudio(get(handle), status);
	}

	public int setRtspClientFramerate(int handle, int fps) {
		Source s = get(handle);
		if (s == null)
			return -1;
		s.rate = fps;
		return 0;
	}

	public int GetVideoFrame(int play_type, int handle, CVideoStreamParams p, byte[] y, byte[] u,
			byte[] v, int width, int height) {
		Source s = get(handle);
		return s != null && s.video(p, y, u, v, width, height) >= 0 ? 0 : -1;
	}

	public int GetAudioFrame(int play_type, int handle, CAudioParams p, byte[] data) {
		Source s = get(handle);
		return s != null && s.audio(p, data) >= 0 ? 0 : -1;
	}

	/** The stand-in camera has no talk back. */
	public int p2ptalkenable(int handle) {
		return 0;
	}

	public int p2psendsize(int handle) {
		return 0;
	}

	// ---- device live view ----

	public int CreatePlayer(String dev_id, String user, String pass, int chl, int p0) {
		return createDevice(LIVE, dev_id, chl);
	}

	public int StartPlay(String dev_id, int chl, int stream) {
		Source s = device(LIVE, dev_id, chl);
		if (s == null)
			return -1;
		s.file = new File(s.dir, "live_" + chl + "_" + stream + ".y4m");
		return s.start();
	}

	public int PlayerSuspend(String dev_id, int chl) {
		return suspend(device(LIVE, dev_id, chl));
	}

	public int PlayerStop(String dev_id, int chl) {
		return stop(device(LIVE, dev_id, chl));
	}

	public synchronized int ReleasePlayer(String dev_id, int chl) {
		Integer handle = devices.get(key(LIVE, dev_id, chl));
		return handle == null ? -1 : release(handle);
	}

	public int PlayerHasAudio(String dev_id, int chl) {
		return hasAudio(device(LIVE, dev_id, chl));
	}

	public int SetAudioStatus(String dev_id, int chl, int status) {
		return setAudio(device(LIVE, dev_id, chl), status);
	}

	// ---- device replay ----

	public int ReplayerCreate(String dev_id, String user, String pass, int chl, int p0) {
		return createDevice(REPLAY, dev_id, chl);
	}

	/** Begins the latest recording that starts at or before startTime ("yyyy-MM-dd HH:mm:ss") there. */
	public int ReplayerStartBytime(String dev_id, int chl, String startTime) {
		Source s = device(REPLAY, dev_id, chl);
		File[] files = s == null ? null : s.dir.listFiles();
		if (files == null)
			return -1;
		Pattern name = Pattern.compile("rec_" + chl + "_(\\d{14})\\.y4m");
		s.file = null;
		try {
			long time = seconds(startTime, "yyyy-MM-dd HH:mm:ss");
			for (File f : files) {
				Matcher m = name.matcher(f.getName());
				long start = m.matches() ? seconds(m.group(1), "yyyyMMddHHmmss") : Long.MAX_VALUE;
				if (start <= time && (s.file == null || start > s.recStart)) {
					s.file = f;
					s.recStart = start;
				}
			}
			s.startSec = time - s.recStart;
		} catch (RuntimeException e) {
			return -1;
		}
		return s.file == null ? -1 : s.start();
	}

	public int ReplayerSuspend(String dev_id, int chl) {
		return suspend(device(REPLAY, dev_id, chl));
	}

	public int ReplayerStop(String dev_id, int chl) {
		return stop(device(REPLAY, dev_id, chl));
	}

	/** Releases the replays that are stopped. */
	public synchronized int ReplayerRelease() {
		for (Map.Entry<String, Integer> e : new ArrayList<>(devices.entrySet()))
			if (e.getKey().startsWith(REPLAY) && !players.get(e.getValue()).running)
				release(e.getValue());
		return 0;
	}

	public int ReplayeHasAudio(String dev_id, int chl) {
		return hasAudio(device(REPLAY, dev_id, chl));
	}

	public int ReplayeSetAudioStatus(String dev_id, int chl, int status) {
		return setAudio(device(REPLAY, dev_id, chl), status);
	}

	public int ReplayeGetVideoFrame(int handle, CVideoStreamParams p, byte[] y, byte[] u, byte[] v,
			int width, int height) {
		return GetVideoFrame(11, handle, p, y, u, v, width, height);
	}

	public int ReplayeGetAudioFrame(int handle, CAudioParams p, byte[] data) {
		return GetAudioFrame(11, handle, p, data);
	}

	// ---- recording file player: frame calls give the frame's time in seconds, -3 at the end ----

	/** pix_fmt 0 gives YUV420 planes, 1 RGB565 in the first buffer. */
	public int recPlayerCreate(int pix_fmt) {
		Source s = new Source(null, false);
		s.rgb = pix_fmt == 1;
		s.audioOn = true;
		return add(s);
	}

	public int recPlayerStart(int handle, String filename) {
		Source s = get(handle);
		if (s == null || filename == null)
			return -1;
		s.file = new File(filename);
		return s.start();
	}

	public int recPlayerGetVideoFrame(int handle, CVideoStreamParams p, byte[] y, byte[] u, byte[] v,
			int width, int height) {
		Source s = get(handle);
		return s == null ? -1 : s.video(p, y, u, v, width, height);
	}

	public int recPlayerGetAudioFrame(int handle, CAudioParams p, byte[] data) {
		Source s = get(handle);
		return s == null ? -1 : s.audio(p, data);
	}

	public int recPlayerSeek(int handle, int sec) {
		Source s = get(handle);
		return s == null ? -1 : s.seek(sec);
	}

	public int recPlayerRelease(int handle) {
		return release(handle);
	}

	// ---- snapshots ----

	/** Writes the frame as a JPEG into out; returns its length, or -1. */
	public int c2d_yuv420_to_jpg_fun(int width, int height, int linesize, byte[] y, byte[] u, byte[] v,
			byte[] out) {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image(width, height, linesize, y, u, v), "jpg", jpg) || jpg.size() > out.length)
				return -1;
		} catch (IOException e) {
			return -1;
		}
		System.arraycopy(jpg.toByteArray(), 0, out, 0, jpg.size());
		return jpg.size();
	}

	public int c2d_yuv420_to_jpgfile_fun(int width, int height, int linesize, byte[] y, byte[] u,
			byte[] v, String filename) {
		try {
			return ImageIO.write(image(width, height, linesize, y, u, v), "jpg", new File(filename)) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	private static BufferedImage image(int width, int height, int linesize, byte[] y, byte[] u, byte[] v) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int r = 0; r < height; r++)
			for (int c = 0; c < width; c++) {
				int uv = r / 2 * (linesize / 2) + c / 2;
				img.setRGB(c, r, rgb(y[r * linesize + c], u[uv], v[uv]));
			}
		return img;
	}

	/** BT.601, Y 16..235, to 0xRRGGBB. */
	private static int rgb(byte y, byte u, byte v) {
		int c = 298 * ((y & 0xff) - 16) + 128, d = (u & 0xff) - 128, e = (v & 0xff) - 128;
		return clamp(c + 409 * e) << 16 | clamp(c - 100 * d - 208 * e) << 8 | clamp(c + 516 * d);
	}

	private static int clamp(int x) {
		return Math.max(0, Math.min(255, x >> 8));
	}

	// ---- sessions ----

	private synchronized int add(Source s) {
		players.put(++lastHandle, s);
		return lastHandle;
	}

	private synchronized Source get(int handle) {
		return players.get(handle);
	}

	private synchronized Source device(String kind, String dev_id, int chl) {
		Integer handle = devices.get(key(kind, dev_id, chl));
		return handle == null ? null : players.get(handle);
	}

	private static String key(String kind, String dev_id, int chl) {
		return kind + dev_id + "/" + chl;
	}

	/** A device is a folder under the media folder; it answers with a handle, or -1. */
	private synchronized int createDevice(String kind, String dev_id, int chl) {
		File dir = new File(media(), String.valueOf(dev_id));
		if (dev_id == null || !dir.isDirectory())
			return -1;
		Integer old = devices.get(key(kind, dev_id, chl));
		if (old != null)
			release(old);
		int handle = add(new Source(dir, LIVE.equals(kind)));
		devices.put(key(kind, dev_id, chl), handle);
		return handle;
	}

	private synchronized int release(int handle) {
		Source s = players.remove(handle);
		if (s == null)
			return -1;
		s.close();
		devices.values().remove(handle);
		return 0;
	}

	private static int suspend(Source s) {
		if (s == null)
			return -1;
		s.running = false;
		return 0;
	}

	private static int stop(Source s) {
		if (s == null)
			return -1;
		s.close();
		return 0;
	}

	private static int hasAudio(Source s) {
		return s != null && s.wav != null ? 1 : 0;
	}

	private static int setAudio(Source s, int status) {
		return s == null ? -1 : s.setAudio(status != 0);
	}

	/** A local time as seconds since 1970 read as UTC, the way the camera clock stamps frames. */
	private static long seconds(String time, String pattern) {
		return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(pattern)).toEpochSecond(ZoneOffset.UTC);
	}

	/** One clip being played: a .y4m read frame by frame from frame n on, and its .wav. */
	private static class Source {
		final File dir;
		final boolean live;
		File file;
		boolean rgb, audioOn;
		volatile boolean running;
		long recStart, startSec; // replay: the recording's start and how far into it to begin, seconds
		int rate; // frame rate asked for; 0 keeps the file's
		int width, height, num, den;
		long[] frames; // where each frame's data starts
		byte[] frame; // the frame being read
		RandomAccessFile raf;
		byte[] wav; // PCM
		long n, videoMs, audioPos; // next frame, time of the last frame shown, next audio byte

		Source(File dir, boolean live) {
			this.dir = dir;
			this.live = live;
		}

		synchronized int start() {
			close();
			try {
				raf = new RandomAccessFile(file, "r");
				String[] header = raf.readLine().split(" ");
				if (!header[0].equals("YUV4MPEG2"))
					throw new IOException("not YUV4MPEG2: " + file);
				num = 25;
				den = 1;
				for (String t : header) {
					if (t.startsWith("W"))
						width = Integer.parseInt(t.substring(1));
					else if (t.startsWith("H"))
						height = Integer.parseInt(t.substring(1));
					else if (t.startsWith("F")) {
						num = Integer.parseInt(t.substring(1, t.indexOf(':')));
						den = Integer.parseInt(t.substring(t.indexOf(':') + 1));
					} else if (t.startsWith("C") && !t.startsWith("C420"))
						throw new IOException("not 4:2:0: " + file);
				}
				List<Long> list = new ArrayList<>();
				String line;
				while ((line = raf.readLine()) != null && line.startsWith("FRAME")
						&& raf.getFilePointer() + frameSize() <= raf.length()) {
					list.add(raf.getFilePointer());
					raf.seek(raf.getFilePointer() + frameSize());
				}
				frames = list.stream().mapToLong(Long::longValue).toArray();
				frame = new byte[frameSize()];
				File pcm = new File(file.getPath().replaceFirst("\\.y4m$", "") + ".wav");
				wav = pcm.isFile() ? pcm(Files.readAllBytes(pcm.toPath())) : null;
			} catch (IOException | RuntimeException e) {
				close();
				return -1;
			}
			n = startSec * num / den;
			videoMs = n * 1000 * den / num;
			audioPos = videoMs * BYTES_PER_MS;
			if (frames.length == 0 || !live && n >= frames.length) {
				close();
				return -1;
			}
			running = true;
			return 0;
		}

		private int frameSize() {
			return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
		}

		/** The samples of a RIFF WAVE file's data chunk, cut to whole samples. */
		private static byte[] pcm(byte[] riff) {
			for (int at = 12; at + 8 <= riff.length; ) {
				int len = riff[at + 4] & 0xff | (riff[at + 5] & 0xff) << 8 | (riff[at + 6] & 0xff) << 16
						| (riff[at + 7] & 0xff) << 24;
				if (new String(riff, at, 4).equals("data"))
					return Arrays.copyOfRange(riff, at + 8, at + 8 + (Math.min(len, riff.length - at - 8) & ~1));
				at += 8 + len + (len & 1);
			}
			return null;
		}

		/**
		 * Reports the next frame's size and times in p; copies it into the caller's buffers and moves
		 * on only when they are there for that size. Returns the frame's second, -3 past the end, -1
		 * when not playing.
		 */
		synchronized int video(CVideoStreamParams p, byte[] y, byte[] u, byte[] v, int w, int h) {
			if (!running)
				return -1;
			if (!live && n >= frames.length)
				return -3;
			p.width = width;
			p.height = height;
			p.linesize0 = rgb ? width * 2 : width;
			p.timestamp = n * 1000 * den / num;
			long now = System.currentTimeMillis();
			p.datetime = (int) (live ? (now + TimeZone.getDefault().getOffset(now)) / 1000
					: recStart + p.timestamp / 1000);
			int sec = (int) (p.timestamp / 1000);
			if (w != width || h != height || y == null || !rgb && (u == null || v == null))
				return sec;
			try {
				raf.seek(frames[(int) (n % frames.length)]);
				raf.readFully(frame);
			} catch (IOException e) {
				return -1;
			}
			int cw = (width + 1) / 2, ysize = width * height, vat = ysize + cw * ((height + 1) / 2);
			if (rgb) {
				for (int i = 0; i < ysize; i++) {
					int uv = i / width / 2 * cw + i % width / 2;
					int c = rgb(frame[i], frame[ysize + uv], frame[vat + uv]);
					int px = c >> 8 & 0xf800 | c >> 5 & 0x07e0 | c >> 3 & 0x1f;
					y[2 * i] = (byte) px;
					y[2 * i + 1] = (byte) (px >> 8);
				}
			} else {
				System.arraycopy(frame, 0, y, 0, ysize);
				for (int r = 0; r < height / 2; r++) {
					System.arraycopy(frame, ysize + r * cw, u, r * (width / 2), width / 2);
					System.arraycopy(frame, vat + r * cw, v, r * (width / 2), width / 2);
				}
			}
			videoMs = p.timestamp;
			// a frame rate below the file's keeps the frames where n * rate / fps steps up
			do
				n++;
			while (0 < rate && rate * den < num && n * rate * den / num == (n - 1) * rate * den / num);
			return sec;
		}

		/**
		 * The next PCM up to data's size. Sound runs no faster than the picture, which the player
		 * paces in real time: it keeps at most one buffer ahead of the last frame shown.
		 */
		synchronized int audio(CAudioParams p, byte[] data) {
			if (!running || !audioOn || wav == null || audioPos >= videoMs * BYTES_PER_MS + data.length)
				return -1;
			long at = live ? audioPos % wav.length : audioPos;
			if (at >= wav.length)
				return -3;
			p.len = (int) Math.min(data.length, wav.length - at);
			System.arraycopy(wav, (int) at, data, 0, p.len);
			int sec = (int) (audioPos / 1000 / BYTES_PER_MS);
			audioPos += p.len;
			return sec;
		}

		/** Sound turned on starts at the picture's time. */
		synchronized int setAudio(boolean on) {
			audioOn = on;
			audioPos = videoMs * BYTES_PER_MS;
			return 0;
		}

		synchronized int seek(int sec) {
			if (frames == null)
				return -1;
			n = Math.min((long) sec * num / den, frames.length);
			videoMs = n * 1000 * den / num;
			audioPos = videoMs * BYTES_PER_MS;
			return 0;
		}

		synchronized void close() {
			running = false;
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
				// nothing left to read from
			}
			raf = null;
		}
	}
}
