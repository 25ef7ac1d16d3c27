package vv.playlib;

/**
 * Player events; the first argument identifies the player by index.
 */
public interface OnPlayerCallbackListener {
	void GetWidthAndHeight(int nChannels, int width, int height);

	void OnPlayStatusChanged(int nChannels, int nPlayStatus, String sStreamID, int protocol);

	void OnAudiosStatusChanged(int NET_AUDIO_CHANNEL_NUM, int onoff_push,
							   int NET_AUDIO_PLAY_DECODE_FORMAT, int mythis, int NET_AUDIO_CHANNEL);

	void OnCaptureEnable(int index);
}
