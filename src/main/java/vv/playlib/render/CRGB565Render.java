/*
 * Shows an RGB565 frame on a GLES 1.x surface. It copies the frame into one texture whose sides
 * are powers of two and draws a full-view quad that samples only the picture's part of it. render
 * marks the frame dirty, and onDrawFrame, holding the same lock, uploads it once and then redraws
 * from the texture.
 */
package vv.playlib.render;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one RGB565 plane (data0, linesize bytes a row) with GLES 1.x, for devices without GLES 2:
 * the rows are copied into a power-of-two texture and the part that holds the picture is drawn.
 */
public class CRGB565Render extends CVideoRender {
	private final int[] texture = new int[1];
	private int texWidth, texHeight;
	private final FloatBuffer vertices = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private final FloatBuffer texcoords = floats(0, 0, 0, 0, 0, 0, 0, 0);

	public CRGB565Render(Context context) {
		super(context);
	}

	private static FloatBuffer floats(float... values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		texWidth = 0; // a new texture: size and upload it again
		dirty = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (frame0 == null)
			return;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		// Two bytes per pixel, so a row of linesize bytes holds linesize/2 pixels, padding
		// included.
		int rowPixels = linesize / 2;
		if (dirty) {
			if (texWidth < rowPixels || texHeight < height) {
				// Rounds each side up to a power of two: 64-pixel rows stay 64, and a height of 48
				// becomes 64.
				for (texWidth = 1; texWidth < rowPixels; texWidth <<= 1);
				for (texHeight = 1; texHeight < height; texHeight <<= 1);
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, texWidth, texHeight, 0, GL10.GL_RGB,
						GL10.GL_UNSIGNED_SHORT_5_6_5, null);
			}
			// Rows are whole 2-byte pixels, so an alignment of 2 reads them back to back.
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 2);
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, rowPixels, height, GL10.GL_RGB,
					GL10.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(frame0));
			dirty = false;
		}
		// The texture coordinates stop at the picture's edge: width 60 in a 64-wide texture gives
		// s = 0.9375, and 48 rows in 64 give t = 0.75.
		float s = (float) width / texWidth, t = (float) height / texHeight;
		// The bottom corners take t and the top ones 0, so the frame's first row shows at the top.
		texcoords.put(new float[] { 0, t, s, t, 0, 0, s, 0 }).position(0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
