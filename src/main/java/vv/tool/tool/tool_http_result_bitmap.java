/*
 * Pairs an int result with a Bitmap so both travel as one object.
 */
package vv.tool.tool;

import android.graphics.Bitmap;

public class tool_http_result_bitmap
{
	public int		result;
	public Bitmap	bm;
};
