// Stand-in for the camera SDK's JNI parameter holder of the same name (see README: stubs/).
package vv.android.params;

public class CVideoStreamParams {
	public int width, height, linesize0, datetime;
	public long timestamp;
}
