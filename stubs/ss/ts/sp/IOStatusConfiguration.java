// Stand-in for the service manager's builder of a plug-in's IO status list.
package ss.ts.sp;

import ss.ts.common.ssm.object.iostatus.IOStatusList;

public class IOStatusConfiguration {
	private final IOStatusList list = new IOStatusList();
	
	public void add_iostatus(String name, Long value) {
		list.put(name, value);
	}
	
	public IOStatusList getList() {
		return list;
	}
}
