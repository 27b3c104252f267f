// Stand-in for the service manager's description of one service: its id and its settings.
package ss.ts.common.object.service;

import java.util.Map;

public class ServiceInfo {
	private final String id;
	private final Map<String, String> connection;
	
	public ServiceInfo(String id, Map<String, String> connection) {
		this.id = id;
		this.connection = connection;
	}
	
	public String getId() {
		return id;
	}
	
	/** The values of the fields that the plug-in's settings form declares. */
	public Map<String, String> getConnection() {
		return connection;
	}
}
