/*
 * Binds the native library ts-gallagher-opcae through JNA, loaded once into inst when the
 * interface is first used, and declares the stdcall callbacks that the library calls for log text,
 * events and errors.
 */
package ss.ts.sp.gallagher.ccft.opc.ae;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

public interface L extends Library {
	public static L inst = (L) Native.loadLibrary("ts-gallagher-opcae", L.class);

	void initialize(AELogListener log, AEMsgListener msg, AEErrListener err);
	void free_p(Pointer p);
	void cleanup();
	int connect_server();
	int peek_message();
	
	public static interface AELogListener extends StdCallLibrary.StdCallCallback {
		public void onAELog(String str);
	}
	
	public static interface AEMsgListener extends StdCallLibrary.StdCallCallback {
		/**
		 * Each event arrives as a pointer to a native _Event structure.
		 */
		public void onAEMsg(_Event.ByReference event);
	}
	
	public static interface AEErrListener extends StdCallLibrary.StdCallCallback {
		public void onAEErr(String str);
	}
}
