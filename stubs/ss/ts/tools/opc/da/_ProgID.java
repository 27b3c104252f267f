// Stand-in for the OPC DA client library's server ProgID.
package ss.ts.tools.opc.da;

public class _ProgID {
	private final String id;
	
	_ProgID(String id) {
		this.id = id;
	}
	
	public String id() { return id; }
}
