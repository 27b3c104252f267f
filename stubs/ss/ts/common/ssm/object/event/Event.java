// Stand-in for the service manager's event, as a service sends it to the listener.
package ss.ts.common.ssm.object.event;

import ss.ts.common.ssm.type.EventType;

public class Event {
	private EventType eventType;
	private String id;
	private long dateTime;
	private String cardHolderName;
	private String cardHolderNo;
	private String imageURL;
	private String inputName;
	private String ioStatus;
	
	public void setEventType(long value) { eventType = EventType.of(value); }
	public EventType getEventType() { return eventType; }
	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
	public void setDateTime(long dateTime) { this.dateTime = dateTime; }
	public void setCardHolderName(String name) { cardHolderName = name; }
	public String getCardHolderName() { return cardHolderName; }
	public void setCardHolderNo(String no) { cardHolderNo = no; }
	public String getCardHolderNo() { return cardHolderNo; }
	public void setImageURL(String url) { imageURL = url; }
	public String getImageURL() { return imageURL; }
	public void setInputName(String name) { inputName = name; }
	public String getInputName() { return inputName; }
	
	/** The manager keeps the name; the value is the one its IO status list gives that name. */
	public void setIOStatus(String name, long value) { ioStatus = name; }
	public String getIOStatus() { return ioStatus; }
}
