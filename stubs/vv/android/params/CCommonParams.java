// Stand-in for the camera SDK's JNI parameter holder of the same name (see README: stubs/).
package vv.android.params;

public class CCommonParams {
	public int len;
	public byte[] data;
}
