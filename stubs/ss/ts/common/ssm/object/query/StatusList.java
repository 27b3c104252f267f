// Stand-in for the service manager's answer to a status query.
package ss.ts.common.ssm.object.query;

public class StatusList {
}
