// Stand-in for the service manager's channel of a device.
package ss.ts.common.ssm.object.component;

public class Channel {
	private String id;
	private String name;
	private Long type;
	private Long subType;
	
	public void setID(String id) { this.id = id; }
	public String getID() { return id; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setType(Long type) { this.type = type; }
	public Long getType() { return type; }
	public void setSubType(Long subType) { this.subType = subType; }
	public Long getSubType() { return subType; }
}
