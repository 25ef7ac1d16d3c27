/*
 * Base for the renderers: holds the frame size, the planes a decoder fills and the planes waiting
 * to be drawn. init allocates fresh planes, render hands planes to the next onDrawFrame, and the
 * subclass uploads them while dirty is set.
 */
package vv.playlib.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * A renderer that owns the planes of one picture. The players decode straight into the planes
 * that get_data0..2 hand out after init, then call render to have the next onDrawFrame draw them.
 */
public abstract class CVideoRender implements GLSurfaceView.Renderer {
	protected Context context;
	protected int width;
	protected int height;
	protected int linesize;
	protected byte[] data0;
	protected byte[] data1;
	protected byte[] data2;
	// The planes of the frame to draw (another renderer's when a second view shows them) and
	// whether they changed since the last upload.
	protected byte[] frame0;
	protected byte[] frame1;
	protected byte[] frame2;
	protected boolean dirty = false;
	// Pixels from the frame's left, right, top and bottom edges to the fisheye circle's bounding box.
	protected int x1_offsize, x2_offsize, y1_offsize, y2_offsize;

	public CVideoRender(Context context) {
		this.context = context;
	}

	/** Allocates the planes for this size: Y linesize*height, U and V a quarter of that. */
	public synchronized void init(int width, int height, int linesize) {
		this.width = width;
		this.height = height;
		this.linesize = linesize;
		// For linesize 64 and height 48 this gives a 3072-byte Y plane and 768-byte U and V
		// planes.
		data0 = new byte[linesize * height];
		data1 = new byte[(linesize / 2) * (height / 2)];
		data2 = new byte[(linesize / 2) * (height / 2)];
		// Nothing draws until render supplies planes of the new size; arrays fetched before this
		// init are no longer the renderer's.
		frame0 = null;
	}

	public byte[] get_data0() {
		return data0;
	}

	public byte[] get_data1() {
		return data1;
	}

	public byte[] get_data2() {
		return data2;
	}

	/** Hands a frame, in planes of the size given to init, to the next onDrawFrame. */
	public synchronized void render(byte[] y, byte[] u, byte[] v) {
		// The references are kept, not copied; the next onDrawFrame reads these same arrays.
		frame0 = y;
		frame1 = u;
		frame2 = v;
		dirty = true;
	}

	public void setFishEyeOffsize(int x1, int x2, int y1, int y2) {
		x1_offsize = x1;
		x2_offsize = x2;
		y1_offsize = y1;
		y2_offsize = y2;
	}

	/** Fisheye renderers turn the view on a drag; the others have no listener. */
	public View.OnTouchListener getFishEyeOnTouchListener() {
		return null;
	}
}
