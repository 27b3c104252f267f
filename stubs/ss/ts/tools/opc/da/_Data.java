// Stand-in for the OPC DA client library's item value.
package ss.ts.tools.opc.da;

public class _Data {
	public static class ByReference extends _Data {
		ByReference(int value) {
			super(value);
		}
	}
	
	private final int value;
	
	_Data(int value) {
		this.value = value;
	}
	
	public Object value() { return value; }
	public int value_i4() { return value; }
}
