/*
 * Maps the native event record passed to AEMsgListener as four fixed-size byte buffers and an int
 * card number. JNA lays the fields out in the order that getFieldOrder returns, which must match
 * the native struct. Each accessor turns its buffer into a String that ends at the first NUL.
 */
package ss.ts.sp.gallagher.ccft.opc.ae;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class _Event extends Structure {
	/**
	 * Lets the callback signature take the structure as a pointer rather than by value.
	 */
	public static class ByReference extends _Event implements Structure.ByReference {
	}
	
	public byte[] message = new byte[256];
	public byte[] description = new byte[128];
	public byte[] source = new byte[128];
	public byte[] cardholder = new byte[128];
	public int    cardnumber;
	
	public _Event() {
		super();
	}
	
	public _Event(Pointer p) {
		super(p);
	}
	
	public String message() {
		return Native.toString(message);
	}
	
	public String description() {
		return Native.toString(description);
	}
	
	public String source() {
		return Native.toString(source);
	}
	
	public String cardholder() {
		return Native.toString(cardholder);
	}
	
	public int cardnumber() {
		return cardnumber;
	}
	
	protected List getFieldOrder() {
		return Arrays.asList("message", "description", "source", "cardholder", "cardnumber");
	}
}
