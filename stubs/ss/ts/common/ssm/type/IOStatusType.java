// Stand-in for the service manager's IO statuses of a door.
package ss.ts.common.ssm.type;

public enum IOStatusType {
	LOCK_CLOSE(8000), LOCK_OPEN(8001), UNLOCK_CLOSE(8002), UNLOCK_OPEN(8003), UNKNOWN(8004);
	
	private final long value;
	
	IOStatusType(long value) {
		this.value = value;
	}
	
	public long getValue() { return value; }
}
