/*
 * Converts an ARGB bitmap into separate Y, U and V byte planes with BT.601 integer arithmetic; the
 * caller sizes the three arrays and reads them back as unsigned bytes.
 */
package vv.playlib;

import android.graphics.Bitmap;

/**
 * Converts a bitmap into YUV420 planes (BT.601, Y 16..235): y is width a row, u and v half the
 * width and height, each chroma sample taken from the top left pixel of its 2x2 block.
 */
public class Bmp2YUV {
	public static void getYUV420sp(int width, int height, byte[] y, byte[] u, byte[] v, Bitmap bm) {
		int[] argb = new int[width * height];
		bm.getPixels(argb, 0, width, 0, 0, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int c = argb[row * width + col];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				y[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// Only even rows and columns write chroma, and the halved-index bound drops an odd
				// last row or column: with height 47, row 46 gives 23, which is not below 23, so
				// it is skipped.
				if (row % 2 == 0 && col % 2 == 0 && row / 2 < height / 2 && col / 2 < width / 2) {
					int i = row / 2 * (width / 2) + col / 2;
					u[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					v[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
	}
}
