// Stand-in for the service manager's command types: the one that this plug-in takes.
package ss.ts.common.ssm.type;

public enum CommandType {
	AC_UNLOCK_DOOR(9001);
	
	private final int value;
	
	CommandType(int value) {
		this.value = value;
	}
	
	public int getValue() { return value; }
}
