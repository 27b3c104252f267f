// Stand-in for the service manager's command to a channel.
package ss.ts.common.ssm.object.event;

public class Command {
	private final int commandType;
	private final String id;
	
	public Command(int commandType, String id) {
		this.commandType = commandType;
		this.id = id;
	}
	
	public int getCommandType() { return commandType; }
	public String getId() { return id; }
}
