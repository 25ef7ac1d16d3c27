/*
 * Maps each view point to a direction and then to the fisheye point that sees it, turned by the
 * shared drag angle.
 */
package vv.playlib.render;

import android.content.Context;
import android.view.View;

/**
 * A 180 degree fisheye (equidistant: the rim is 90 degrees off the axis) seen as a cylinder: across
 * the view goes 180 degrees, up and down 90. A horizontal drag turns it; what lies beyond the
 * rim is black.
 */
public class CYUV420FishEye180Render extends CYUV420Render {
	/**
	 * A drag across the whole view width turns it by pi, half a turn.
	 */
	private final View.OnTouchListener listener = dragListener((float) Math.PI);

	public CYUV420FishEye180Render(Context context) {
		super(context);
	}

	@Override
	protected String fragmentMain() {
		// At the view's centre with angle 0, lon and lat are 0, d is (0, 0, 1), r is 0, and the
		// sample is the circle's centre; max guards the division there.
		return "void main() {\n"
				+ "  float lon = (v_texcoord.x - 0.5) * 3.1415927 + angle;\n"
				+ "  float lat = (0.5 - v_texcoord.y) * 1.5707963;\n"
				+ "  vec3 d = vec3(cos(lat) * sin(lon), -sin(lat), cos(lat) * cos(lon));\n"
				+ "  float r = acos(clamp(d.z, -1.0, 1.0)) / 1.5707963;\n"
				+ "  vec2 p = circle.xy + d.xy / max(length(d.xy), 1e-6) * r * circle.zw;\n"
				+ "  gl_FragColor = r > 1.0 ? vec4(0.0, 0.0, 0.0, 1.0) : yuv(p);\n"
				+ "}\n";
	}

	@Override
	public View.OnTouchListener getFishEyeOnTouchListener() {
		return listener;
	}
}
