/*
 * Callbacks through which a player reports frame size, play status, audio state and capture
 * readiness, keyed by player index.
 */
package vv.playlib;

public interface OnPlayerCallbackListener {
	void GetWidthAndHeight(int index, int width, int height);

	void OnPlayStatusChanged(int index, int nPlayStatus, String tag, int progress);

	void OnAudiosStatusChanged(int index, int audioExist,
							   int talkExist, int playHandle, int talkSendSize);

	void OnCaptureEnable(int index);
}
