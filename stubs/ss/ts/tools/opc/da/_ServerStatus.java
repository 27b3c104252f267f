// Stand-in for the OPC DA client library's server status.
package ss.ts.tools.opc.da;

public class _ServerStatus {
	public static class ByReference extends _ServerStatus {
	}
	
	String vendor;
	String version;
	String state;
	
	public String vendor() { return vendor; }
	public String version() { return version; }
	public String state() { return state; }
}
