// Stand-in for the service manager's settings form of a plug-in: its fields and its event codes.
package ss.ts.sp;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebConfiguration {
	private final String name;
	private final Map<String, String> items = new LinkedHashMap<String, String>();
	private final Map<String, String> events = new LinkedHashMap<String, String>();
	
	public WebConfiguration(String name) {
		this.name = name;
	}
	
	public void add_item(String id, String label, String type, String tooltip) {
		add_item(id, label, type, tooltip, true);
	}
	
	public void add_item(String id, String label, String type, String tooltip, boolean required) {
		items.put(id, type);
	}
	
	public void add_event(String code, String name) {
		events.put(code, name);
	}
	
	/** Field ids to their input types. */
	public Map<String, String> getItems() {
		return items;
	}
	
	/** Event codes to their names. */
	public Map<String, String> getEvents() {
		return events;
	}
	
	@Override
	public String toString() {
		return name + " items" + items + " events" + events;
	}
}
