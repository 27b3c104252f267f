// Stand-in for the OPC DA client library's callbacks.
package ss.ts.tools.opc.da;

public interface L {
	public static interface DALogListener {
		public void onDALog(String str);
	}
	
	public static interface DAMsgListener {
		public void onDAMsg(String itemid, _Data.ByReference data);
	}
	
	public static interface DAErrListener {
		public void onDAErr(String str);
	}
}
