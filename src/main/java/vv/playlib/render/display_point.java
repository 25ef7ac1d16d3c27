/*
 * Holds one zoom and pan; DisplayChange copies its three fields unchecked.
 */
package vv.playlib.render;

/**
 * A zoom and pan for CYUV420Render.DisplayChange: x and y move the picture in GL units (the view
 * is 2 wide and 2 high), scale is the zoom factor.
 */
public class display_point {
	public float x;
	public float y;
	public float scale;
}
