/*
 * Builds one GLES 2 program from a shared vertex shader and a fragment shader whose main a
 * subclass may replace. Each frame it uploads the three planes, sets the crop, circle and angle
 * uniforms, and draws one quad. The frame, zoom, pan and angle, which render, DisplayChange and
 * the drag listener change, are read under the renderer's lock.
 */
package vv.playlib.render;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws YUV420 planes with GLES 2.0: each plane is a GL_LUMINANCE texture, the fragment shader
 * turns them into RGB (BT.601), and the padding right of width is cropped. DisplayChange zooms and
 * moves the picture.
 */
public class CYUV420Render extends CVideoRender {
	private static final String TAG = CYUV420Render.class.getSimpleName();
	private static final String VERTEX_SHADER = "attribute vec2 a_position;\n"
			+ "attribute vec2 a_texcoord;\n"
			+ "varying vec2 v_texcoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = vec4(a_position, 0.0, 1.0);\n"
			+ "  v_texcoord = a_texcoord;\n"
			+ "}\n";
	// yuv(p) is the colour of the picture at p (0..1 across width and height); circle and angle are
	// for the fisheye views.
	private static final String FRAGMENT_HEADER = "precision mediump float;\n"
			+ "uniform sampler2D tex_y;\n"
			+ "uniform sampler2D tex_u;\n"
			+ "uniform sampler2D tex_v;\n"
			+ "uniform vec2 crop;\n"
			+ "uniform vec4 circle;\n"
			+ "uniform float angle;\n"
			+ "varying vec2 v_texcoord;\n"
			+ "vec4 yuv(vec2 p) {\n"
			+ "  p *= crop;\n"
			+ "  float y = 1.1644 * (texture2D(tex_y, p).r - 0.0625);\n"
			+ "  float u = texture2D(tex_u, p).r - 0.5;\n"
			+ "  float v = texture2D(tex_v, p).r - 0.5;\n"
			+ "  return vec4(y + 1.5960 * v, y - 0.3918 * u - 0.8130 * v, y + 2.0172 * u, 1.0);\n"
			+ "}\n";
	/**
	 * Sampler i is bound to texture unit i, which onDrawFrame fills with textures[i]: Y, U, V in
	 * that order.
	 */
	private static final String[] SAMPLERS = { "tex_y", "tex_u", "tex_v" };

	private int program;
	// Where the program takes its inputs, looked up once it is linked.
	private int cropAt, circleAt, angleAt, positionAt, texcoordAt;
	private final int[] textures = new int[3];
	/**
	 * Four vertices of x, y, s, t floats: 16 floats, read with a 16-byte stride.
	 */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	protected float scale = 1, xoffset = 0, yoffset = 0;
	/** How far a drag has turned a fisheye view, in radians. */
	protected float angle = 0;

	public CYUV420Render(Context context) {
		super(context);
	}

	/** The shader's main, which may call yuv(p); the plain renderer shows the picture as it is. */
	protected String fragmentMain() {
		return "void main() {\n  gl_FragColor = yuv(v_texcoord);\n}\n";
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		// Subclasses change only the main; the header's yuv, crop, circle and angle stay shared.
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_HEADER + fragmentMain()));
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		for (int i = 0; i < 3; i++)
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, SAMPLERS[i]), i);
		// A uniform the shader doesn't use may get location -1, and GLES ignores a glUniform call
		// there, so the plain shader still draws.
		cropAt = GLES20.glGetUniformLocation(program, "crop");
		circleAt = GLES20.glGetUniformLocation(program, "circle");
		angleAt = GLES20.glGetUniformLocation(program, "angle");
		positionAt = GLES20.glGetAttribLocation(program, "a_position");
		texcoordAt = GLES20.glGetAttribLocation(program, "a_texcoord");
		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// GLES 2 samples textures whose sides aren't powers of two only with clamp-to-edge
			// wrapping and no mipmaps, as set here.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		synchronized (this) {
			dirty = true; // new textures: upload the frame again
		}
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile is only logged; the shader is still returned and attached.
		if (compiled[0] == 0)
			Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		synchronized (this) {
			if (frame0 == null)
				return;
			if (dirty) {
				// Y is linesize by height, and U and V are half of each, e.g. 32 by 24 for a 64 by
				// 48 frame.
				upload(0, frame0, linesize, height);
				upload(1, frame1, linesize / 2, height / 2);
				upload(2, frame2, linesize / 2, height / 2);
				dirty = false;
			}
			// crop keeps the padding right of width out: width 60 with linesize 64 gives 0.9375.
			// With no margins the circle has centre (0.5, 0.5) and radius (0.5, 0.5); margins of 4
			// left and right on width 64 give radius x (64 - 8) / 2 / 64 = 0.4375.
			GLES20.glUniform2f(cropAt, (float) width / linesize, 1);
			// the fisheye shaders' circle, in parts of the frame: centre x, y and radius x, y
			GLES20.glUniform4f(circleAt,
					(x1_offsize + width - x2_offsize) / 2f / width, (y1_offsize + height - y2_offsize) / 2f / height,
					(width - x1_offsize - x2_offsize) / 2f / width, (height - y1_offsize - y2_offsize) / 2f / height);
			GLES20.glUniform1f(angleAt, angle);
			// a strip of x, y, s, t: the picture's top (t 0) at the top of the view
			vertices.position(0);
			// At scale 2 and x offset 0.5 the quad spans x from -1.5 to 2.5, twice the view, moved
			// right by a quarter of it.
			vertices.put(new float[] { xoffset - scale, yoffset - scale, 0, 1, xoffset + scale, yoffset - scale, 1, 1,
					xoffset - scale, yoffset + scale, 0, 0, xoffset + scale, yoffset + scale, 1, 0 });
		}
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
		}
		// The Buffer's position is where GL starts reading, so 0 gives x, y and 2 gives s, t, both
		// with a 16-byte stride.
		vertices.position(0);
		GLES20.glVertexAttribPointer(positionAt, 2, GLES20.GL_FLOAT, false, 16, vertices);
		vertices.position(2);
		GLES20.glVertexAttribPointer(texcoordAt, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(positionAt);
		GLES20.glEnableVertexAttribArray(texcoordAt);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void upload(int i, byte[] plane, int width, int height) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
		// Rows are tightly packed bytes, which the default alignment of 4 would misread when a row
		// length like 30 isn't a multiple of 4.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
	}

	/** Zooms the picture by pt.scale and moves it by pt.x, pt.y. */
	public synchronized void DisplayChange(display_point pt) {
		scale = pt.scale;
		xoffset = pt.x;
		yoffset = pt.y;
	}

	/** The largest x pan at the current zoom that still keeps the view covered. */
	public synchronized float getMaxXoffset() {
		// The quad spans xoffset ± scale, so the view's edge at ±1 stays covered while |xoffset| ≤
		// scale - 1, e.g. 1 at scale 2.
		return scale - 1;
	}

	/** A listener whose horizontal drag across the whole view turns it by turn radians. */
	protected View.OnTouchListener dragListener(final float turn) {
		return new View.OnTouchListener() {
			private float lastX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					synchronized (CYUV420Render.this) {
						// A drag of 250 pixels to the right on a 1000-pixel view with turn 2 pi
						// lowers angle by pi/2.
						angle -= (event.getX() - lastX) / v.getWidth() * turn;
					}
				}
				lastX = event.getX();
				// Returning true takes the DOWN, which Android needs before it delivers the MOVE
				// events that follow.
				return true;
			}
		};
	}
}
