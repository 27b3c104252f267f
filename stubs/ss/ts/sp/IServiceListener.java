// Stand-in for the service manager's listener of its services.
package ss.ts.sp;

import ss.ts.common.ssm.object.event.Event;

public interface IServiceListener {
	public void onEvent(IService service, Event event);
	public void onWindowsEvent(IService service, String msg);
}
