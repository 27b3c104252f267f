// Stand-in for the OPC DA client library's item property.
package ss.ts.tools.opc.da;

public class _Property {
	public static class ByReference extends _Property {
	}
	
	String value;
	
	public Object value() { return value; }
}
