/*
 * Loads one still image file and shows it through a 360° or 180° fish-eye OpenGL renderer.
 * setSurfaceview must run before startPreviewPic, because it creates the renderer (fishType 1
 * gives the 360 renderer, 2 gives the 180 one) and attaches it to the view. startPreviewPic
 * decodes the file and sizes the renderer to the picture. It then gives the view the renderer's
 * touch listener, converts the pixels into the renderer's three plane arrays and submits them
 * once.
 */
package vv.playlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import vv.PpviewClientInterface.PpviewClientInterface;
import vv.playlib.render.CVideoRender;
import vv.playlib.render.CYUV420FishEye180Render;
import vv.playlib.render.CYUV420FishEye360Render;

public class FishEyePicEx {
	private static final String TAG = FishEyePicEx.class.getSimpleName();

	private Context context;
	private int index = -1;
	
	private FishEyeInfo fishEyeInfo;
	private String file_path;

    private GLSurfaceView gl_view1 = null;

    private CVideoRender renderer1 = null;
    byte[] buffer0 = null;
    byte[] buffer1 = null;
    byte[] buffer2 = null;
    
    int linesize;

    PpviewClientInterface onvif_c2s = null;

    private boolean suspend = false;
    
    public FishEyePicEx(Context context, FishEyeInfo fishEyeInfo, String filename) {
        this.context = context;
        onvif_c2s = PpviewClientInterface.getInstance();
        this.fishEyeInfo = fishEyeInfo;
        this.file_path = filename;
    }

    @SuppressLint("NewApi")
	public void setSurfaceview(GLSurfaceView ov) {
        this.gl_view1 = ov;
        if(fishEyeInfo.fishType == 1) {
        	renderer1 = new CYUV420FishEye360Render(context);
        } else if(fishEyeInfo.fishType == 2) {
        	renderer1 = new CYUV420FishEye180Render(context);
        }
        
        gl_view1.setEGLContextClientVersion(2);
        gl_view1.setRenderer(renderer1);
        // No requestRender call is made in this class, so continuous mode is what keeps frames
        // being drawn after the single submit.
        gl_view1.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
    
    public void startPreviewPic() {
    	do_render();
    }
    
    public void stopPreviewPic() {
    	
    }
    
    private int picWidth;
    private int picHeight;
    
    private void do_render() {
    	buffer0 = null;
        buffer1 = null;
        buffer2 = null;
        
        Bitmap bm = BitmapFactory.decodeFile(file_path);
        // A file that is missing or does not decode leaves the view empty.
        if (bm == null)
            return;
        picWidth = bm.getWidth();
        picHeight = bm.getHeight();

        // The lens offsets are handed over before init, alongside the picture size.
        renderer1.setFishEyeOffsize(fishEyeInfo.main_x1_offsize, fishEyeInfo.main_x2_offsize, 
        		fishEyeInfo.main_y1_offsize, fishEyeInfo.main_y2_offsize);
        // The stride is passed as the picture width, so rows are treated as tightly packed with no
        // padding.
        renderer1.init(picWidth, picHeight, picWidth);
        gl_view1.setOnTouchListener(renderer1.getFishEyeOnTouchListener());
        
        // These are the renderer's own arrays: the conversion below fills them in place, and the
        // same references are passed back to render.
        buffer0 = renderer1.get_data0();
        buffer1 = renderer1.get_data1();
        buffer2 = renderer1.get_data2();
        
        // Convert the bitmap into the renderer's YUV planes
        Bmp2YUV.getYUV420sp(picWidth, picHeight, buffer0, buffer1, buffer2, bm);
        
    	renderer1.render(buffer0, buffer1, buffer2);
    }
}
