// Stand-in for the OPC DA client library's browsed item.
package ss.ts.tools.opc.da;

public class _Item {
	private final String id;
	private final String name;
	
	_Item(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public String id() { return id; }
	public String name() { return name; }
}
