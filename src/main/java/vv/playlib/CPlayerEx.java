/*
 * Runs one video playback session on background threads and draws its frames with OpenGL. A start
 * call first stops any earlier session, stores the session's parameters and starts a play thread.
 * That thread opens the stream through the PpviewClientInterface singleton, as a URL (type 0), a
 * live device channel (type 1) or a replay by time (type 11). It may start an audio thread, then
 * paces decoded YUV frames onto renderer1 or renderer4. The render loop, audio fetch, capture
 * methods and time getters share the plane buffers and frame time under this object's lock.
 * setSurfaceview1 must be called before playback, because the render loop uses renderer1 without a
 * null check.
 */
package vv.playlib;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import java.util.TimeZone;

import vv.PpviewClientInterface.PpviewClientInterface;
import vv.android.params.CAudioParams;
import vv.android.params.CCommonParams;
import vv.android.params.CVideoParams;
import vv.android.params.CVideoStreamParams;
import vv.playlib.render.CVideoRender;
import vv.playlib.render.CYUV420FishEye180Render;
import vv.playlib.render.CYUV420FishEye360Render;
import vv.playlib.render.CYUV420Render;
import vv.playlib.render.display_point;

public class CPlayerEx {
	private static final String TAG = CPlayerEx.class.getSimpleName();
	private Activity mActivity;
	/**
	 * Window number passed back in every callback; only the long startPlay and startPlayBack
	 * overloads replace it.
	 */
	private int index = -1;
	private GLSurfaceView gl_view1 = null;
	private CVideoRender renderer1 = null;
	private GLSurfaceView gl_view4 = null;
	private CVideoRender renderer4 = null;
	private Thread playthread = null;
	private Thread audiothread = null;
	/**
	 * Loop flag read by the render and audio threads; stopPlay clears it, and so does do_render
	 * when it gives up.
	 */
	private boolean playing = false;
	/**
	 * Handle from the create call; only a value above 0 counts as created, and the play thread
	 * resets it to 0 on exit.
	 */
	private int playhandle = 0;
	private CVideoParams video_params = null;
	private OnPlayerCallbackListener callback;
	private String rtsp_url; // 播放URL
	private String dev_id; // 播放编号
	private String user; // 用户名
	private String pass; // 密码
	private int frame_rate; // 设定帧率
	private int play_type; // 播放类型，0：URL播放，1：设备实时打开，11：设备历史打开
	private int chl_id; // 播放设备通道
	private int stream_id; // 流ID
	/**
	 * Set to 1 once StartPlay or ReplayerStartBytime has been called, whatever it returned;
	 * stopPlay runs the suspend step only while this is still 0.
	 */
	private int start_play_state = 0;
	private String startTime = null;

	/**
	 * 1 renders to gl_view1/renderer1 and 4 to gl_view4/renderer4; any other value fetches frames
	 * but draws none.
	 */
	private int playMode = 1;
	private int audioexist = 0;
	private int p2ptalkexist = 0;
	private int p2pAudioSendsize =0;
	/**
	 * Along with bTalking, a nonzero value makes the audio thread fetch frames; only a successful
	 * setAudioStatus changes it here.
	 */
	private int audiostatus = 0;
	private int bTalking = 0;
	private String myTag = "";
	private int cur_width = 0;
	private int cur_height = 0;
	/**
	 * Frame time in seconds as sent with each frame; getFrameUtcTime multiplies it by 1000.
	 */
	private int cur_utcTime = 0;

	/**
	 * Becomes true once the first frame size is accepted, which shortens the no-frame timeout in
	 * do_render from 3000 polls to 1000.
	 */
	private boolean isPlaying = false;
	/**
	 * True while the fetch returns a positive buffering value; cacheProgress holds the last value
	 * reported, or -1 for none.
	 */
	private boolean isCache = false;
	private int cacheProgress = -1;
	VVAudio vvAudio;

	/**
	 * Y, U and V planes taken from renderer1 and filled in place by the frame fetch; capture
	 * copies them under the lock.
	 */
	byte[] buffer0 = null;
	byte[] buffer1 = null;
	byte[] buffer2 = null;
	byte[] jpgbuffer = null;
	/**
	 * Size and line stride of the last accepted frame, read by the capture methods.
	 */
	int width;
	int height;
	int linesize;

	PpviewClientInterface onvif_c2s = null;
	private FishEyeInfo fishInfo;

	/**
	 * Defaults fishType to 0, so the surface setters pick the plain YUV renderer.
	 */
	public CPlayerEx(Activity act, int num, OnPlayerCallbackListener cb) {
		mActivity = act;
		index = num;
		callback = cb;
		onvif_c2s = PpviewClientInterface.getInstance();
		vvAudio = VVAudio.getInstance();
		video_params = new CVideoParams();

		fishInfo = new FishEyeInfo();
		fishInfo.fishType = 0;
	}

	/**
	 * Uses the given FishEyeInfo as it is; its fishType picks the renderer when a surface is set.
	 */
	public CPlayerEx(Activity act, int num, OnPlayerCallbackListener cb,
			FishEyeInfo finfo) {
		mActivity = act;
		index = num;
		callback = cb;
		onvif_c2s = PpviewClientInterface.getInstance();
		vvAudio = VVAudio.getInstance();
		video_params = new CVideoParams();
		this.fishInfo = finfo;
	}
	
	public void setFishInfo(FishEyeInfo finfo)
	{
		this.fishInfo = finfo;
	}

	public void setPlayMode(int playmode) {
		playMode = playmode;
	}
	
	/**
	 * fishType 0 gives a plain renderer that redraws only when requestRender is called; 1 gives
	 * the 360 renderer, and any other value the 180 one, both redrawing continuously. Each path
	 * asks for an OpenGL ES 2 context.
	 */
	@SuppressLint("NewApi") public void setSurfaceview1(GLSurfaceView glview) {

		gl_view1 = glview;
		if (fishInfo.fishType == 0) {
			renderer1 = new CYUV420Render(mActivity);
			gl_view1.setEGLContextClientVersion(2);
			gl_view1.setRenderer(renderer1);
			gl_view1.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} else {
			if (fishInfo.fishType == 1)// 360
				renderer1 = new CYUV420FishEye360Render(mActivity);
			else
				renderer1 = new CYUV420FishEye180Render(mActivity);
			gl_view1.setEGLContextClientVersion(2);
			gl_view1.setRenderer(renderer1);
			gl_view1.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
	}

	/**
	 * A null view clears gl_view4 but keeps the old renderer4; do_render checks gl_view4 before
	 * using renderer4.
	 */
	public void setSurfaceview4(GLSurfaceView glview) {
		if (glview == null) {
			gl_view4 = null;
		} else {
			gl_view4 = glview;
			if (fishInfo.fishType == 0) {
				renderer4 = new CYUV420Render(mActivity);
				gl_view4.setEGLContextClientVersion(2);
				gl_view4.setRenderer(renderer4);
				gl_view4.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			} else {
				if (fishInfo.fishType == 1)// 360
					renderer4 = new CYUV420FishEye360Render(mActivity);
				else
					renderer4 = new CYUV420FishEye180Render(mActivity);
				gl_view4.setEGLContextClientVersion(2);
				gl_view4.setRenderer(renderer4);
				gl_view4.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			}
		}
	}

	public int getIndex() {
		return index;
	}

	long m_connector;

	private String process_rtsp_url(String rtsp_url) {
		String ip = rtsp_url.substring(7);
		int end = ip.indexOf(':');
		if (end > 0) {
			ip = ip.substring(0, end);
		} else {
			end = ip.indexOf('/');
			if (end > 0) {
				ip = ip.substring(0, end);
			}
		}
		rtsp_url = rtsp_url.replace(ip, "127.0.0.1");

		return rtsp_url;
	}

	/**
	 * 播放URL
	 * 
	 * @param rtsp_url播放URL
	 * @param dev_id播放编号
	 * @param user用户名
	 * @param pass密码
	 * @param index播放窗口编号
	 * @param frame设定帧率
	 * @param play_type播放类型，0：URL播放，1：设备实时打开，11：设备历史打开
	 * @param chl_id播放设备通道
	 * @param stream_id流ID
	 * @param tag
	 * @return 打开返回0
	 */
	public int startPlay(String rtsp_url, String dev_id, String user,
			String pass, int index, int frame, int play_type, int chl_id,
			int stream_id, String tag) {
		// stopPlay stops the old session by its own type, device and channel, so it runs before
		// they change, and before playing is set true again.
		stopPlay(); // must stop first can restartplay
		// Other types keep the previous rtsp_url; the play thread reads it only for type 0.
		if (play_type == 0) {
			this.rtsp_url = process_rtsp_url(rtsp_url);
		}
		this.dev_id = dev_id;
		this.user = user;
		this.pass = pass;
		this.index = index;
		this.frame_rate = frame;
		this.play_type = play_type;
		this.chl_id = chl_id;
		this.stream_id = stream_id;
		this.myTag = tag;

		// Set before the thread starts, so its loops see it true from their first check.
		playing = true;
		playthread = new Thread(new thread_play());
		playthread.start();

		return 0;
	}

	/**
	 * 播放
	 * 
	 * @param dev_id播放编号
	 * @param user用户名
	 * @param pass密码
	 * @param chl_id播放设备通道
	 * @param stream_id流ID
	 * @return
	 */
	public int startPlay(String dev_id, String user, String pass, int chl_id,
			int stream_id) {
		// Live play at 25 fps; the window index and tag stay as they were.
		stopPlay(); // must stop first can restartplay
		this.dev_id = dev_id;
		this.user = user;
		this.pass = pass;
		this.frame_rate = 25;
		this.play_type = 1;
		this.chl_id = chl_id;
		this.stream_id = stream_id;
		playing = true;
		playthread = new Thread(new thread_play());
		playthread.start();

		return 0;
	}

	/**
	 * 播放历史
	 * 
	 * @param dev_id播放编号
	 * @param user用户名
	 * @param pass密码
	 * @param index播放窗口编号
	 * @param frame设定帧率
	 * @param play_type播放类型，0：URL播放，1：设备实时打开，11：设备历史打开
	 * @param chl_id播放设备通道
	 * @param stream_id流ID
	 * @param startTime开始时间
	 * @return
	 */
	public int startPlayBack(String dev_id, String user, String pass,
			int index, int frame, int play_type, int chl_id, int stream_id,
			String startTime) {
		stopPlay(); // must stop first can restartplay
		this.dev_id = dev_id;
		this.user = user;
		this.pass = pass;
		this.index = index;
		this.frame_rate = frame;
		this.play_type = play_type;
		this.chl_id = chl_id;
		this.stream_id = stream_id;
		this.startTime = startTime;

		playing = true;
		playthread = new Thread(new thread_play());
		playthread.start();

		return 0;
	}

	/**
	 * 播放历史
	 * 
	 * @param dev_id播放编号
	 * @param user用户名
	 * @param pass密码
	 * @param chl_id播放设备通道
	 * @param startTime开始时间
	 * @return
	 */
	public int startPlayBack(String dev_id, String user, String pass,
			int chl_id, String startTime) {
		stopPlay(); // must stop first can restartplay

		this.dev_id = dev_id;
		this.user = user;
		this.pass = pass;
		// A frame rate of 0 is still passed to setRtspClientFramerate once the replayer is
		// created.
		this.frame_rate = 0;
		this.play_type = 11;
		this.chl_id = chl_id;
		this.stream_id = 0;
		this.startTime = startTime;

		playing = true;
		playthread = new Thread(new thread_play());
		playthread.start();

		return 0;
	}

	/**
	 * Returns at once when no play thread exists, so a second call is a no-op. It closes the
	 * session with the current play_type, dev_id and chl_id. ReleasePlayer and ReplayerRelease run
	 * for every type.
	 */
	public void stopPlay() {
		if (playthread == null)
			return;
		playing = false;
		try {
			// Waits at most 1 s; the render loop checks playing between frames and between its 100
			// ms sleep slices, then stopPlay goes on either way.
			playthread.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (audiothread != null) {
			try {
				// No timeout here; the audio loop sees playing false after at most one 400 ms
				// sleep or one fetch.
				audiothread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (this.play_type == 0) {
			onvif_c2s.SuspendPlay(playhandle);
		} else if (this.play_type == 1) {
			if (start_play_state == 0) {
				onvif_c2s.PlayerSuspend(dev_id, chl_id);
			}
			onvif_c2s.PlayerStop(dev_id, chl_id);
		} else if (this.play_type == 11) {
			if (start_play_state == 0) {
				onvif_c2s.ReplayerSuspend(dev_id, chl_id);
			}
			onvif_c2s.ReplayerStop(dev_id, chl_id);
		}
		playthread = null;
		audiothread = null;
		audiostatus = 0;
		start_play_state = 0;
		cur_utcTime = 0;
		isPlaying = false;
		isCache = false;
		cacheProgress = -1;

		onvif_c2s.ReleasePlayer(dev_id, chl_id);
		onvif_c2s.ReplayerRelease();

		vvAudio.VVAudioStopPlay();
	}

	public void stopPlayBack() {
		stopPlay();
	}

	/**
	 * Steps run in order: create, set frame rate, start, query audio and talk support, then block
	 * in do_render. If creating or starting fails, res is reported through OnPlayStatusChanged,
	 * and it stays -1 when the create call returned 0 or less.
	 */
	class thread_play implements Runnable {

		@Override
		public void run() {
			int res = -1;
			audioexist = 0;
			if (play_type == 0) {
				playhandle = onvif_c2s.createRtspClient(rtsp_url, dev_id, user,
						pass, 0, 1);
			} else if (play_type == 1) {
				playhandle = onvif_c2s.CreatePlayer(dev_id, user, pass, chl_id,
						0);
			} else if (play_type == 11) {
				playhandle = onvif_c2s.ReplayerCreate(dev_id, user, pass,
						chl_id, 0);
			}
			if (playhandle > 0)
				onvif_c2s.setRtspClientFramerate(playhandle, frame_rate);
			if (playhandle > 0) {
				if (play_type == 0) {
					res = onvif_c2s.StartPlayUrlEx(playhandle);
				} else if (play_type == 1) {
					res = onvif_c2s.StartPlay(dev_id, chl_id, stream_id);
					start_play_state = 1;
					Log.e("DEBUG", "StartPlay   " + res);
				} else if (play_type == 11) {
					res = onvif_c2s.ReplayerStartBytime(dev_id, chl_id,
							startTime);
					start_play_state = 1;
					Log.e("DEBUG", "ReplayerStartBytime   " + res);
				}
			}
			if (playhandle > 0 && res == 0) {
				if (play_type == 0) {
					audioexist = onvif_c2s.Streamexists(playhandle);
				} else if (play_type == 1) {
					audioexist = onvif_c2s.PlayerHasAudio(dev_id, chl_id);
				} else if (play_type == 11) {
					audioexist = onvif_c2s.ReplayeHasAudio(dev_id, chl_id);
				}
				p2ptalkexist = onvif_c2s.p2ptalkenable(playhandle);
				p2pAudioSendsize = onvif_c2s.p2psendsize(playhandle);
				// A send size of 0 or less reports talk as unavailable (-1), whatever
				// p2ptalkenable returned.
				if(p2pAudioSendsize<=0)
				{
					p2ptalkexist = -1;
				}
				callback.OnAudiosStatusChanged(index, audioexist, p2ptalkexist,playhandle,p2pAudioSendsize);
				if (audioexist == 1) {
					audiothread = new Thread(new thread_audio());
					audiothread.start();
				}
				// Returns only when playing is cleared or do_render gives up.
				do_render(video_params);
			} else {
				callback.OnPlayStatusChanged(index, res, myTag, 0);
			}
			// Only URL sessions are stopped here; device and replay sessions are closed in
			// stopPlay.
			if (playhandle > 0 && play_type == 0)
				onvif_c2s.StopPlay(playhandle);
			playhandle = 0;
		}// for run
	} // end thread play

	/**
	 * Routes to the call for the current play type and records the status only when that call
	 * returns 0; otherwise, or for an unknown type, it returns -1.
	 */
	public int setAudioStatus(int status) {
		if (play_type == 0) {
			if (onvif_c2s.Setaudiostatus(playhandle, status) == 0) {
				audiostatus = status;
				return 0;
			}
		} else if (play_type == 1) {
			if (onvif_c2s.SetAudioStatus(dev_id, chl_id, status) == 0) {
				audiostatus = status;
				return 0;
			}
		} else if (play_type == 11) {
			if (onvif_c2s.ReplayeSetAudioStatus(dev_id, chl_id, status) == 0) {
				audiostatus = status;
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Idles in 400 ms steps while audio and talk are off. Each fetch holds the player lock, so it
	 * never overlaps a video fetch or a plane copy. A result of 0 plays the data unless VVAudio is
	 * talking, above 0 ends the thread, and below 0 retries after 40 ms.
	 */
	class thread_audio implements Runnable {

		@Override
		public void run() {
			CAudioParams audio_stream_params = new CAudioParams();
			byte[] data = new byte[2048];
			int res = -1;
			while (playing) {
				if ((audiostatus == 0) && (bTalking == 0)) {
					try {
						Thread.sleep(400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				synchronized (CPlayerEx.this) {
					if (play_type == 11) {
						res = onvif_c2s.ReplayeGetAudioFrame(playhandle,
								audio_stream_params, data);
					} else {
						res = onvif_c2s.GetAudioFrame(play_type, playhandle,
								audio_stream_params, data);
					}
				}
				if (res == 0) {
					if (vvAudio.isTalk() == false)
						vvAudio.VVAudioWrite(data, audio_stream_params.len); // play
																				// audio
				} else if (res > 0) {
					break;
				} else {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} // end for while
		}
	}

	/**
	 * Copies the planes under the lock so the render thread can go on filling them, then encodes
	 * outside it. The output buffer is width*height*3/2 bytes, for example 460800 for 640x480.
	 * Returns null when no frame has been taken yet or the encoder returns 0 or less.
	 */
	public CCommonParams getCaptureData() {
		byte[] cur_buffer0 = null;
		byte[] cur_buffer1 = null;
		byte[] cur_buffer2 = null;
		synchronized (this) {
			if ((buffer0 == null) || (buffer1 == null) || (buffer2 == null))
				return null;
			cur_buffer0 = buffer0.clone();
			cur_buffer1 = buffer1.clone();
			cur_buffer2 = buffer2.clone();
		}

		byte[] cur_jpgbuffer = new byte[width * height * 3 / 2];
		int res = onvif_c2s.c2d_yuv420_to_jpg_fun(width, height, linesize,
				cur_buffer0, cur_buffer1, cur_buffer2, cur_jpgbuffer);
		if (res <= 0) {
			return null;
		}
		CCommonParams curparam = new CCommonParams();
		curparam.len = res;
		curparam.data = cur_jpgbuffer;
		return curparam;
	}

	/**
	 * Returns -4 when no frame has been taken yet; otherwise it returns the library result.
	 */
	public int getCaptureFile(String filename) {
		byte[] cur_buffer0 = null;
		byte[] cur_buffer1 = null;
		byte[] cur_buffer2 = null;
		synchronized (this) {
			if ((buffer0 == null) || (buffer1 == null) || (buffer2 == null))
				return -4;
			cur_buffer0 = buffer0.clone();
			cur_buffer1 = buffer1.clone();
			cur_buffer2 = buffer2.clone();
		}

		return onvif_c2s.c2d_yuv420_to_jpgfile_fun(width, height, linesize,
				cur_buffer0, cur_buffer1, cur_buffer2, filename);
	}

	/**
	 * Three parabolas that reach 1 at 0.4, 0.8 and 1.0 and dip to 0.5 at 0.6 and 0.75 at 0.9, for
	 * example 6.25*0.4*0.4 = 1.0, which gives a bounce that fades out.
	 */
	class JumpInterpolator implements TimeInterpolator {
		@Override
		public float getInterpolation(float input) {
			if (input <= 0.4f) {
				return 6.25f * input * input;
			} else if (input <= 0.8f) {
				return 0.5f + 12.5f * (input - 0.6f) * (input - 0.6f);
			} else {
				return 0.75f + 25.0f * (input - 0.9f) * (input - 0.9f);
			}
		}
	}

	/**
	 * Slides the view down from one view height above its place over 3.5 s.
	 */
	private void beginTranslationYAnimation(View view) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
				new float[] { -view.getHeight(), 0F });
		animator.setInterpolator(new JumpInterpolator());
		animator.setDuration(3500);
		animator.start();
	}

	void do_render(CVideoParams stream_params) {
		CVideoStreamParams video_stream_params = new CVideoStreamParams();

		long oldtime = 0;
		long base_timestamp = 0;
		long curtime = 0;
		long curr_timestamp = 0;
		long prev_timestamp = 0;
		long timestamp_diff = 0;
		long diff = 0;
		boolean bFirstRender = false;

		int sum = 0;
		boolean ifget = false;

		// The first fetch runs with null buffers and zero size. Nothing is rendered until a size
		// change has taken buffers from renderer1. The reset holds the lock that capture checks
		// the buffers under.
		synchronized (this) {
			buffer0 = null;
			buffer1 = null;
			buffer2 = null;
		}
		cur_width = 0;
		cur_height = 0;

		// Each pass fetches under the lock, giving the current planes and size to the library.
		while (playing) {
			int res;
			synchronized (this) {
				if (play_type == 11) {
					res = onvif_c2s.ReplayeGetVideoFrame(playhandle,
							video_stream_params, buffer0, buffer1, buffer2,
							cur_width, cur_height);
				} else {
					res = onvif_c2s.GetVideoFrame(play_type, playhandle,
							video_stream_params, buffer0, buffer1, buffer2,
							cur_width, cur_height);
				}
				// A datetime of 0 keeps the previous frame time.
				if (res == 0 && video_stream_params.datetime != 0) {
					cur_utcTime = video_stream_params.datetime;
				}
			}

			// 0 means a frame arrived, a value above 0 means buffering progress, and a value below
			// 0 means nothing is ready yet.
			if (res == 0) {
				ifget = true;
				sum = 0;
			} else if (res > 0) {
				if (isCache == false) {
					isCache = true;
				}
				// Progress is reported as status 2 only when the value changes.
				if (cacheProgress != res) {
					cacheProgress = res;
					callback.OnPlayStatusChanged(index, 2, myTag, res);
				}
				continue;
			} else {
				// Each empty poll sleeps 10 ms and sum resets on every frame. With no frame yet,
				// 3000 polls (about 30 s) end with -1. Once playback has started, 1000 polls
				// (about 10 s) end with -99.
				try {
					sum++;
					if (ifget == false) {
						if (sum == 3000) {
							playing = false;
							callback.OnPlayStatusChanged(index, -1, myTag, 0);
							return;
						}
					}
					if (isPlaying) {
						if (sum == 1000) {
							playing = false;
							callback.OnPlayStatusChanged(index, -99, myTag,
									0);
							return;
						}
					}
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (video_stream_params.width == 0 || video_stream_params.height == 0)
				continue;

			// On a size change the renderers are set up and new planes are taken. The wall time
			// and timestamp base restart, size and status 1 are reported, and this frame is
			// skipped, since it was fetched with the old buffers.
			if (cur_width != video_stream_params.width
					|| cur_height != video_stream_params.height) {
				cur_width = video_stream_params.width;
				cur_height = video_stream_params.height;

				// Fisheye types get the lens offsets before init and route touches on gl_view1 to
				// the renderer.
				if (fishInfo.fishType == 1 || fishInfo.fishType == 2) {
					renderer1.setFishEyeOffsize(fishInfo.main_x1_offsize,
							fishInfo.main_x2_offsize, fishInfo.main_y1_offsize,
							fishInfo.main_y2_offsize);
					renderer1.init(video_stream_params.width,
							video_stream_params.height,
							video_stream_params.linesize0);
					gl_view1.setOnTouchListener(renderer1
							.getFishEyeOnTouchListener()); // 设置鱼眼回调
				} else {
					renderer1.init(video_stream_params.width,
							video_stream_params.height,
							video_stream_params.linesize0);
				}
				// renderer4 has no planes of its own here; it is given renderer1's planes when it
				// draws.
				if (gl_view4 != null)
					renderer4.init(video_stream_params.width,
							video_stream_params.height,
							video_stream_params.linesize0);

				callback.GetWidthAndHeight(index, video_stream_params.width,
						video_stream_params.height);
				oldtime = System.currentTimeMillis();
				base_timestamp = video_stream_params.timestamp;

				buffer0 = renderer1.get_data0();
				buffer1 = renderer1.get_data1();
				buffer2 = renderer1.get_data2();

				// Without all three planes, playback ends with status -1.
				if ((buffer0 == null) || (buffer1 == null) || (buffer2 == null)) {
					playing = false;
					callback.OnPlayStatusChanged(index, -1, myTag, 0);
					return;
				}
				Log.e("DEBUG", buffer0.length + "   " + buffer1.length + "   "
						+ buffer2.length + "   linesize0"
						+ video_stream_params.linesize0);

				width = video_stream_params.width;
				height = video_stream_params.height;
				linesize = video_stream_params.linesize0;

				callback.OnPlayStatusChanged(index, 1, myTag, 0);
				isPlaying = true;
				continue;
			}
			// After buffering the base restarts, so the paused time is not slept off, and status 3
			// is reported.
			if (isCache) {
				isCache = false;
				oldtime = System.currentTimeMillis();
				base_timestamp = video_stream_params.timestamp;

				callback.OnPlayStatusChanged(index, 3, myTag, 0);
				cacheProgress = -1;
			}
			// Sleeps until the wall time since the base catches up with the stream time since the
			// base. With the base at 1000, a current timestamp of 1400 and 380 ms elapsed, it
			// sleeps 20 ms. A gap under 10 ms gives no sleep.
			curtime = System.currentTimeMillis();
			curr_timestamp = video_stream_params.timestamp;
			diff = curtime - oldtime;
			timestamp_diff = curr_timestamp - base_timestamp;
			if (diff < timestamp_diff) {
				try {
					int sleep_diff = (int) (timestamp_diff - diff);
					if (sleep_diff >= 10) {
						// Long gaps are slept in 100 ms slices that check playing, so stopPlay is
						// not held up. For example, 730 gives seven 100 ms sleeps and then 30 ms.
						if (sleep_diff > 500) {
							while ((sleep_diff > 0) && playing) {
								if (sleep_diff >= 100) {
									Thread.sleep(100);
								} else {
									Thread.sleep(sleep_diff);
								}
								sleep_diff -= 100;
							}
						} else {
							Thread.sleep(sleep_diff);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			prev_timestamp = curr_timestamp;

			// OnCaptureEnable fires once for each do_render call, on the first paced frame.
			if (!bFirstRender) {
				bFirstRender = true;
				callback.OnCaptureEnable(index);
			}

			if (playMode == 1 && gl_view1 != null) {
				renderer1.render(buffer0, buffer1, buffer2);
				gl_view1.requestRender();
			} else if (playMode == 4 && gl_view4 != null) {
				renderer4.render(buffer0, buffer1, buffer2);
				gl_view4.requestRender();
			}
		} // end for while
	}

	/**
	 * Uses renderer1 in mode 1 and renderer4 in any other mode, with both cast to CYUV420Render.
	 */
	public float getMaxXoffset() {
		if (playMode == 1) {
			return ((CYUV420Render) renderer1).getMaxXoffset();
		} else {
			return ((CYUV420Render) renderer4).getMaxXoffset();
		}
	}

	public int getFrameUtcTime_Zone() {
		synchronized (this) {
			return cur_utcTime;
		}
	}

	/**
	 * Converts seconds to milliseconds and subtracts the default zone's raw offset, which ignores
	 * daylight saving. For example, 3600 s with a +1 h zone gives 3600000 - 3600000 = 0.
	 */
	public long getFrameUtcTime() {
		synchronized (this) {
			int rawOffset = TimeZone.getDefault().getRawOffset();
			return (long) cur_utcTime * 1000 - rawOffset;
		}
	}

	/**
	 * Forwards the point to the active renderer and requests a redraw; modes other than 1 and 4 do
	 * nothing.
	 */
	public void DisplayChange(display_point pt) {
		if (playMode == 1) {
			((CYUV420Render) renderer1).DisplayChange(pt);
			gl_view1.requestRender();
		} else if (playMode == 4) {
			((CYUV420Render) renderer4).DisplayChange(pt);
			gl_view4.requestRender();
		}
	}
}
