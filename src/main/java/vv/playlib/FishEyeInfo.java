/*
 * Carries a fisheye picture's type and the margins of its circle inside the frame, as plain public
 * fields with no checks.
 */
package vv.playlib;

/**
 * Describes a fisheye camera's picture.
 */
public class FishEyeInfo {
	/** 0 plain, 1 a 360 degree fisheye, 2 a 180 degree fisheye. */
	public int fishType;
	/** Pixels from the frame's left, right, top and bottom edges to the fisheye circle's bounding box. */
	public int main_x1_offsize;
	public int main_x2_offsize;
	public int main_y1_offsize;
	public int main_y2_offsize;
}
