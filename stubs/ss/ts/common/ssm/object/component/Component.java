// Stand-in for the service manager's device: an id, a name, a type and its channels.
package ss.ts.common.ssm.object.component;

import java.util.ArrayList;
import java.util.List;

public class Component {
	private String id;
	private String name;
	private Long type;
	private final List<Channel> channels = new ArrayList<Channel>();
	
	public void setID(String id) { this.id = id; }
	public String getID() { return id; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setType(Long type) { this.type = type; }
	public Long getType() { return type; }
	public void addChannel(Channel ch) { channels.add(ch); }
	public List<Channel> getChannels() { return channels; }
}
