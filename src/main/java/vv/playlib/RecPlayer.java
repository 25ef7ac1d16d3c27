/*
 * Plays a recorded file through a native playback handle from the client singleton. Video is drawn
 * into a GLSurfaceView and audio goes to the shared audio player. set_surfaceview must prepare the
 * view before startRecPlayer, which creates the handle, opens the file and starts a play thread.
 * That thread starts an audio thread and then runs the video loop. Both loops poll the handle
 * while playing is true, block on the control lock while suspended, and report frame times through
 * the rec-player callback. stopRecplayer clears playing, waits for the threads and releases the
 * handle.
 */
package vv.playlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import vv.PpviewClientInterface.PpviewClientInterface;
import vv.android.params.CAudioParams;
import vv.android.params.CVideoParams;
import vv.android.params.CVideoStreamParams;
import vv.playlib.render.CRGB565Render;
import vv.playlib.render.CVideoRender;
import vv.playlib.render.CYUV420Render;

public class RecPlayer {
    private static final String TAG = RecPlayer.class.getSimpleName();

    private Context context;
    private int index = -1;

    private GLSurfaceView gl_view = null;
    private CVideoRender renderer = null;
    private Thread playthread = null;
    private Thread audiothread = null;
    private boolean playing = false;
    private int playhandle = 0;
    private CVideoParams video_params = null;
    private int pix_fmt = 0;
    private VVAudio vvAudio;
    private OnPlayerCallbackListener callback;
    private int playflag = 1;
    private int audioexist = 0;
    private String myTag = "";
    private int cur_width = 0;
    private int cur_height = 0;
    byte[] buffer0 = null;
    byte[] buffer1 = null;
    byte[] buffer2 = null;
    byte[] jpgbuffer = null;
    int width;
    int height;
    int linesize;
    private PpviewClientInterface.OnRecPlayerCallback onRecPlayerCallback;


    PpviewClientInterface onvif_c2s = null;

    private boolean suspend = false;
    /**
     * Lock object that both playback loops wait on while suspended and that setSuspend notifies on
     * resume.
     */
    private String control = "";

    public RecPlayer(Context context, PpviewClientInterface.OnRecPlayerCallback onRecPlayerCallback,
                     OnPlayerCallbackListener callback) {
        this.context = context;
        this.callback = callback;
        this.onRecPlayerCallback = onRecPlayerCallback;
        onvif_c2s = PpviewClientInterface.getInstance();
        video_params = new CVideoParams();
        vvAudio = VVAudio.getInstance();

        // The pixel format comes from the Android major version: a release such as "4.4" splits to
        // 4 and gives 0 (YUV420 planes), while a major of 1 or 2 gives 1 (RGB565).
        String release = Build.VERSION.RELEASE;
        int majorVersion = Integer.parseInt(release.split("\\.")[0]);
        if (majorVersion >= 3) {
            pix_fmt = 0;
        } else {
            pix_fmt = 1;
        }
    }

    public void setPlayFlag(int flag) {
        playflag = flag;
    }

    @SuppressLint("NewApi")
    public void set_surfaceview(GLSurfaceView ov) {
        this.gl_view = ov;
        // Format 0 gets the YUV420 renderer on an OpenGL ES 2 context; format 1 gets the RGB565
        // renderer with the view's default context version.
        if (pix_fmt == 0) {
            renderer = new CYUV420Render(context);
            gl_view.setEGLContextClientVersion(2);
        } else if (pix_fmt == 1) {
            renderer = new CRGB565Render(context);
        }
        gl_view.setRenderer(renderer);
        // In this mode a frame is drawn only when the video loop calls requestRender after handing
        // the renderer new data.
        gl_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Reuses the renderer that already exists, so set_surfaceview must have created it; an ES 2
     * context is requested only for a major version above 3.
     */
    public void setRender(GLSurfaceView ov) {
        this.gl_view = ov;
        String release = Build.VERSION.RELEASE;
        int majorVersion = Integer.parseInt(release.split("\\.")[0]);
        if (majorVersion > 3) {
            ov.setEGLContextClientVersion(2);
        }
        gl_view.setRenderer(renderer);
        gl_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public int get_index() {
        return index;
    }

    public int startRecPlayer(String rec_filename) {
        int ret = -1;

        // Any earlier playback is stopped first, so at most one handle and one pair of threads
        // belong to this player.
        stopRecplayer();

        playhandle = onvif_c2s.recPlayerCreate(pix_fmt);
        // A handle of 0 or less means creation failed: no thread starts and -1 is returned. A file
        // that does not open releases the handle and returns the failure, with no thread either.
        if (playhandle > 0) {
            ret = onvif_c2s.recPlayerStart(playhandle, rec_filename);
            Log.e("DEBUG", "recPlayerStart " + ret);
            if (ret < 0) {
                onvif_c2s.recPlayerRelease(playhandle);
                playhandle = 0;
                return ret;
            }
            // playing must be true before the thread starts, since both loops exit as soon as they
            // see it false.
            playing = true;
            playthread = new Thread(new thread_play());
            playthread.start();
            Log.e("DEBUG", "rec player sec " + ret);
        }

        return ret;
    }

    public void stopRecplayer() {
        if (playthread != null) {
            // Resuming first wakes any thread blocked in control.wait so it can see playing false
            // and leave its loop. Each join waits at most one second, then the handle is released
            // and audio playback stopped.
            setSuspend(false);
            playing = false;
            try {
                playthread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (audiothread != null) {
                try {
                    audiothread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            playthread = null;
            audiothread = null;
            onvif_c2s.recPlayerRelease(playhandle);
            vvAudio.VVAudioStopPlay();
            playhandle = 0;
        }
    }

    public void seekRecplayer(int sec) {
        // Seeking acts only while a play thread exists, that is between a successful start and the
        // next stop.
        if (playthread != null) {
            onvif_c2s.recPlayerSeek(playhandle, sec);
        }
    }

    class thread_play implements Runnable {
        public void run() {
            // audioexist is set to 1 just before the check, so a valid handle always gets an audio
            // thread. Video then runs on this same thread until its loop ends.
            audioexist = 1;

            if (playhandle > 0) {
                if (audioexist == 1) {
                    audiothread = new Thread(new thread_audio());
                    audiothread.start();
                }

                do_render(video_params);
            }
        }
    }

    class thread_audio implements Runnable {
        public void run() {
            int res = -1;
            CAudioParams audio_stream_params = new CAudioParams();
            // The 2048-byte buffer is reused for every frame; only audio_stream_params.len bytes
            // of it are written out.
            byte pcmdata[] = new byte[2048];
            while (playing) {
                synchronized (control) {
                    if (suspend) {
                        try {
                            control.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                res = onvif_c2s.recPlayerGetAudioFrame(playhandle, audio_stream_params, pcmdata);
                if (res >= 0) {
                    // Audio frames are dropped while a talk session is active, but the frame time
                    // is still reported.
                    if (!vvAudio.isTalk())
                        vvAudio.VVAudioWrite(pcmdata, audio_stream_params.len);
                    onRecPlayerCallback.onFrameTimeCallback(res);//set rec player time
                } else {
                    // No audio frame is ready, so polling pauses for 40 ms.
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    void do_render(CVideoParams video_params) {
        CVideoStreamParams video_stream_params = new CVideoStreamParams();

        long oldtime = 0;
        long base_timestamp = 0;

        long curtime = 0;
        long curr_timestamp = 0;

        long timestamp_diff = 0;
        long diff = 0;

        boolean bFirstRender = false;
        int sum = 0;
        boolean ifget = false;

        // Null buffers and a size of -1 make the first successful frame differ from the current
        // size, so it goes to the set-up branch below instead of being drawn.
        buffer0 = null;
        buffer1 = null;
        buffer2 = null;
        cur_width = -1;
        cur_height = -1;

        while (playing) {
            synchronized (control) {
                if (suspend) {
                    try {
                        control.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            int res = -1;
            synchronized (this) {
                // The current plane arrays and size are passed in; the size check below decides
                // whether the returned frame can be drawn.
                res = onvif_c2s.recPlayerGetVideoFrame(playhandle, video_stream_params, buffer0, buffer1, buffer2, cur_width, cur_height);
            }

            if (res >= 0) {
                onRecPlayerCallback.onFrameTimeCallback(res);//set rec player time

                ifget = true;
                sum = 0;
                // A frame matching the size the renderer was set up for is paced and drawn; any
                // other size falls through to re-setup.
                if ((cur_width == video_stream_params.width)
                        && (cur_height == video_stream_params.height)) {
                    curtime = System.currentTimeMillis();
                    curr_timestamp = video_stream_params.timestamp;

                    // diff is wall-clock ms since the baseline and timestamp_diff is stream time
                    // since the baseline. For example, base timestamp 1000, current 1300 and 250
                    // ms elapsed give diff 250 and timestamp_diff 300.
                    diff = curtime - oldtime;
                    timestamp_diff = curr_timestamp - base_timestamp;

                    // Resynchronise the clock when the stream timestamp jumps
                    if (timestamp_diff > 2000 || timestamp_diff < 0) {
                        oldtime = System.currentTimeMillis();
                        base_timestamp = video_stream_params.timestamp;
                        curtime = System.currentTimeMillis();
                        curr_timestamp = video_stream_params.timestamp;

                        // After rebasing, timestamp_diff is 0, so this frame is drawn without
                        // waiting.
                        diff = curtime - oldtime;
                        timestamp_diff = curr_timestamp - base_timestamp;
                    }

                    // The loop sleeps only when the stream is ahead of the clock (50 ms in the
                    // example above), and gaps under 10 ms are not slept.
                    if (diff < timestamp_diff) {
                        try {
                            int sleep_diff = (int) (timestamp_diff - diff);
                            if (sleep_diff >= 10) {
                                if (sleep_diff > 500) {
                                    // Gaps over 500 ms are slept in 100 ms slices, checking
                                    // playing each time so a stop is not held up. A 730 ms gap
                                    // becomes seven 100 ms sleeps, then 30 ms.
                                    while (sleep_diff > 0) {
                                        if (playing) {
                                            if (sleep_diff >= 100) {
                                                Thread.sleep(100);
                                            } else {
                                                Thread.sleep(sleep_diff);
                                            }
                                            sleep_diff -= 100;
                                        } else {
                                            break;
                                        }
                                    }
                                } else {
                                    Thread.sleep(sleep_diff);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // OnCaptureEnable fires once, on the first frame actually drawn.
                    if (!bFirstRender) {
                        bFirstRender = true;
                        callback.OnCaptureEnable(index);
                    }

                    renderer.render(buffer0, buffer1, buffer2);
                    // requestRender is needed because the view renders only when dirty.
                    gl_view.requestRender();
                    continue;
                }

                // For a new or changed size, the renderer is re-initialised with the frame's
                // stride, the size is reported and the pacing baseline reset. The renderer's
                // arrays become the buffers for the next fetch, and this frame itself is not
                // drawn.
                cur_width = video_stream_params.width;
                cur_height = video_stream_params.height;

                renderer.init(video_stream_params.width,
                        video_stream_params.height,
                        video_stream_params.linesize0);
                callback.GetWidthAndHeight(index, video_stream_params.width, video_stream_params.height);
                callback.OnPlayStatusChanged(index, 1, myTag, 0);
                oldtime = System.currentTimeMillis();
                base_timestamp = video_stream_params.timestamp;

                buffer0 = renderer.get_data0();
                buffer1 = renderer.get_data1();
                buffer2 = renderer.get_data2();
                width = video_stream_params.width;
                height = video_stream_params.height;
                linesize = video_stream_params.linesize0;

                callback.OnPlayStatusChanged(index, 1, myTag, 0);
                continue;
            } else if (res == -3) {
                // Result -3 suspends playback; both loops then block at their top until
                // setSuspend(false).
                setSuspend(true);
            } else {
                try {
                    // sum counts consecutive failures and is reset by each success. Only before
                    // any frame has arrived do 2000 failures (at least 20 s of 10 ms sleeps) end
                    // playback and report status -1. After that, failures just keep polling.
                    sum++;
                    if (!ifget && sum == 2000) {
                        playing = false;
                        callback.OnPlayStatusChanged(index, -1, myTag, 0);
                        break;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setSuspend(boolean suspend) {
        // The flag is set under the lock the threads check it under, so a resume is not missed;
        // resuming also wakes the waiters, while pausing only sets the flag, which threads check
        // at the top of each loop.
        synchronized (control) {
            this.suspend = suspend;
            if (suspend == false) {
                control.notifyAll();
            }
        }
    }

    public boolean isSuspend() {
        return suspend;
    }
}
