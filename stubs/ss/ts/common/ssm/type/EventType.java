// Stand-in for the service manager's event types: those that this plug-in raises.
package ss.ts.common.ssm.type;

public enum EventType {
	AC_INPUT_SIGNAL_OCCURED(8001),
	AC_INPUT_SIGNAL_RELEASED(8002),
	AC_ACCESS_GRANTED(8101),
	AC_ACCESS_DENIED(8102),
	AC_OVERTIME_DOOR_OPENED(8112),
	AC_FORCED_DOOR_OPENED(8114),
	AC_IO_STAUS_CHANGE(8117);
	
	private final long value;
	
	EventType(long value) {
		this.value = value;
	}
	
	public long value() { return value; }
	public String key() { return name(); }
	
	public static EventType of(long value) {
		for (EventType t : values()) if (t.value == value) return t;
		return null;
	}
}
