// Stand-in for the service manager's results of a command.
package ss.ts.common.ssm.type;

public enum CommandResult {
	HARDWARE_COMMAND_OK, HARDWARE_COMMAND_FAIL, INVALID_COMMAND, INVALID_DOOR_ID
}
