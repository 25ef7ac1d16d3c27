/*
 * Keeps one shared AudioTrack for the players' PCM: the first write after a stop builds and starts
 * it, later writes stream into it, and a stop releases it.
 */
package vv.playlib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the players' sound, 16-bit mono PCM at 8000 Hz, on one AudioTrack that the first write
 * makes and VVAudioStopPlay releases.
 */
public class VVAudio {
	private static final int SAMPLE_RATE = 8000;
	private static VVAudio instance;
	private AudioTrack track = null;

	/**
	 * Made lazily and synchronized on the class, so every player shares one instance.
	 */
	public static synchronized VVAudio getInstance() {
		if (instance == null)
			instance = new VVAudio();
		return instance;
	}

	public synchronized void VVAudioWrite(byte[] data, int len) {
		if (track == null) {
			// Sized to the platform's minimum buffer for this rate and format.
			int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
		}
		track.write(data, 0, len);
	}

	public synchronized void VVAudioStopPlay() {
		if (track != null) {
			track.stop();
			track.release();
			// Cleared so the next write creates a fresh track.
			track = null;
		}
	}

	/** Whether the microphone is sending to the camera; this library starts no talk, so never. */
	public boolean isTalk() {
		return false;
	}
}
