// Stand-in for the service manager's service base class: only what this plug-in and the example host call.
package ss.ts.sp;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.component.ComponentList;
import ss.ts.common.ssm.object.event.Command;
import ss.ts.common.ssm.object.query.StatusList;
import ss.ts.common.ssm.type.CommandResult;

public abstract class IService {
	protected ServiceInfo conninfo;
	protected IServiceListener listener;
	
	public IService(ServiceInfo conninfo, IServiceListener listener) {
		this.conninfo = conninfo;
		this.listener = listener;
	}
	
	public String getID() {
		return conninfo.getId();
	}
	
	public abstract boolean init();
	public abstract void cleanup();
	public abstract boolean connect();
	public abstract void disconnect();
	public abstract void setFilePath(String path, String uri);
	public abstract void setDataPath(String path);
	public abstract void checkConnection();
	public abstract CommandResult sendCommand(Command command);
	public abstract StatusList sendQuery();
	public abstract ComponentList getComponentList();
	public abstract String getData();
	public abstract boolean putData(String json);
}
