// Stand-in for the service manager's plug-in interface.
package ss.ts.sp;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.iostatus.IOStatusList;
import ss.ts.db.IDatabaseFactory;

public interface IServiceProvider {
	public IService createService(ServiceInfo conninfo, IServiceListener listener);
	public WebConfiguration getConfiguration();
	public void bindDatabase(IDatabaseFactory dbf);
	public IOStatusList getIOStatusList();
}
