/*
 * Samples the fisheye circle along rays from its centre, one ray per view column, turned by the
 * drag angle.
 */
package vv.playlib.render;

import android.content.Context;
import android.view.View;

/**
 * A 360 degree fisheye unrolled into a panorama: across the view goes once round the circle, the
 * view's top is the circle's rim and its bottom the centre. A horizontal drag turns it.
 */
public class CYUV420FishEye360Render extends CYUV420Render {
	private final View.OnTouchListener listener = dragListener((float) (2 * Math.PI));

	public CYUV420FishEye360Render(Context context) {
		super(context);
	}

	@Override
	protected String fragmentMain() {
		// View row 0 takes radius 1, the rim, and the bottom row radius 0; column 0.25 at angle 0
		// lies a quarter turn round.
		return "void main() {\n"
				+ "  float a = v_texcoord.x * 6.2831853 + angle;\n"
				+ "  gl_FragColor = yuv(circle.xy + vec2(cos(a), sin(a)) * (1.0 - v_texcoord.y) * circle.zw);\n"
				+ "}\n";
	}

	@Override
	public View.OnTouchListener getFishEyeOnTouchListener() {
		return listener;
	}
}
