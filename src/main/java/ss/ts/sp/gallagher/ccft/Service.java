/*
 * Connects an access-control OPC data (DA) server and alarm/event (AE) server to the service
 * manager's listener. connect() browses the DA namespace, builds a device/channel component tree
 * plus a flat Item list, and subscribes each channel's ".Field.13" item. The two listeners built
 * in the constructor then map DA value changes (by item id) and AE messages (by item name) back to
 * Items and forward translated Events. init() must run before connect(), which fails while the DA
 * or AE library is null. Cardholder photos are copied from the database into the directory set by
 * setFilePath, and door unlock commands become DA verb writes.
 */
package ss.ts.sp.gallagher.ccft;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.component.Channel;
import ss.ts.common.ssm.object.component.Component;
import ss.ts.common.ssm.object.component.ComponentList;
import ss.ts.common.ssm.object.event.Command;
import ss.ts.common.ssm.object.event.Event;
import ss.ts.common.ssm.object.query.StatusList;
import ss.ts.common.ssm.type.CommandResult;
import ss.ts.common.ssm.type.CommandType;
import ss.ts.common.ssm.type.EventType;
import ss.ts.common.ssm.type.IOStatusType;
import ss.ts.db.IDatabase;
import ss.ts.db.Result;
import ss.ts.sp.IService;
import ss.ts.sp.IServiceListener;
import ss.ts.sp.gallagher.ccft.item.Item;
import ss.ts.sp.gallagher.ccft.opc.ae.LibAE;
import ss.ts.sp.gallagher.ccft.opc.ae._Event;
import ss.ts.sp.gallagher.ccft.task.GetOptionalDataTask;
import ss.ts.tools.opc.da.L;
import ss.ts.tools.opc.da.LibDA;
import ss.ts.tools.opc.da._Data;
import ss.ts.tools.opc.da._Item;
import ss.ts.tools.opc.da._ProgID;
import ss.ts.tools.opc.da._Property;
import ss.ts.tools.opc.da._ServerStatus;
import ss.ts.util.U;

public class Service extends IService implements L.DALogListener, L.DAErrListener,
		ss.ts.sp.gallagher.ccft.opc.ae.L.AELogListener, ss.ts.sp.gallagher.ccft.opc.ae.L.AEErrListener {
	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
	
	/**
	 * Used only by the photo methods and the task started in exeGetDataTask; when null, the task
	 * is never started.
	 */
	private IDatabase db = null;
	private LibDA da = null;
	private LibAE ae = null;
	
	/**
	 * Filled by makeCh during connect and searched linearly by fromName and fromID; each connect
	 * replaces it with a fresh list.
	 */
	private ArrayList<Item> items = null;
	private ComponentList devices = null;
	
	/**
	 * Both message listeners are built once in the constructor and handed to the libraries in
	 * init.
	 */
	ss.ts.sp.gallagher.ccft.opc.ae.L.AEMsgListener aelistener = null; 
	L.DAMsgListener dalistener = null;

	/**
	 * path is the local photo directory and uri is the prefix for event image URLs; both come from
	 * setFilePath, so until it runs an AE event builds "null/1234.jpg".
	 */
	private String path = null;
	private String uri = null;
	
	Thread getDataThread = null;
	
	public Service(ServiceInfo conninfo, IServiceListener listener, IDatabase db) {
		super(conninfo, listener);
		this.db = db;
		
		// Only two descriptions yield events: any containing "Granted" gives access granted, and
		// exactly "No Zone Privilege" gives access denied. Everything else is logged and dropped.
		aelistener = new ss.ts.sp.gallagher.ccft.opc.ae.L.AEMsgListener() {
			@Override
			public void onAEMsg(_Event.ByReference e) {
				logger.debug("ae.event - source({}), description({}), cardholder({}), cardnumber({}), msg({})",
						e.source(), e.description(), e.cardholder(), e.cardnumber(), e.message());
				EventType et = null;
				if (e.description().contains("Granted")) et = EventType.AC_ACCESS_GRANTED;
				if (e.description().equals("No Zone Privilege")) et = EventType.AC_ACCESS_DENIED;
				if (et == null) {
					logger.debug("ae.event: {}", e.message());
					return;
				}
				// The AE source is matched against the item's display name, not its DA id.
				Item item = fromName(e.source());
				if (item == null) {
					logger.warn("ae.event: not found source({}).", e.source());
					return;
				}
				Event event = new Event();
				event.setEventType(et.value());
				event.setId(item.ssmid());
				event.setDateTime(System.currentTimeMillis());
				event.setCardHolderName(e.cardholder());
				event.setCardHolderNo(String.valueOf(e.cardnumber()));
				// For card 1234 the file is path + "/1234.jpg". When it is missing, getPhoto
				// fetches it synchronously on this callback thread before the event is sent. The
				// URL is set whether or not that fetch wrote the file.
				String filename = String.format("/%d.jpg", e.cardnumber());
				if (!new File(path + filename).exists()) getPhoto(String.valueOf(e.cardnumber()));
				event.setImageURL(uri + filename);
				listener.onEvent(Service.this, event);
				logger.info("Event({}:{}):SP - Send Event to manager.impl(listener.onEvent)",
						event.getEventType().key(), event.getId());
			}
		};
		
		dalistener = new L.DAMsgListener() {
			@Override
			public void onDAMsg(String itemid, _Data.ByReference data) {
				logger.debug("da.event - itemid({}), date({})", itemid, data.value());
				// Verb items, which makeCh adds for doors, are ignored. The item id is the text
				// before the first dot, so "X.Field.13" looks up "X".
				if (itemid.contains(".Verb.")) return;
				String[] id = itemid.split("\\.");
				Item item = fromID(id[0]);
				if (item == null) {
					logger.warn("da.event: not found id({}).", id[0]);
					return;
				}
				if (item.type() == Item.Type.input) {
					Event event = new Event();
					event.setId(item.ssmid());
					event.setDateTime(System.currentTimeMillis());
					event.setInputName(item.name());
					// Bit 0x4000 set gives signal released and clear gives signal occurred; no
					// other bit is examined for inputs.
					if (0 < (data.value_i4() & 0x4000)) {
						event.setEventType(EventType.AC_INPUT_SIGNAL_RELEASED.value());
					} else {
						event.setEventType(EventType.AC_INPUT_SIGNAL_OCCURED.value());
					}
					listener.onEvent(Service.this, event);
					logger.info("Event({}:{}):SP - Send Event to manager.impl(listener.onEvent)",
							event.getEventType().key(), event.getId());
				} else if (item.type() == Item.Type.door) {
					Event event = new Event();
					event.setId(item.ssmid());
					event.setDateTime(System.currentTimeMillis());
					// Checks run in a fixed priority: 0x4000000 gives forced open, else 0x8000000
					// gives overtime open, else a status change built from bits 0x4000 and
					// 0x2000000. Example: 0x2004000 gives LOCK_CLOSE, 0x4000 alone gives
					// UNLOCK_CLOSE, and 0 gives UNLOCK_OPEN.
					if (0 < (data.value_i4() & 0x4000000)) {
						event.setEventType(EventType.AC_FORCED_DOOR_OPENED.value());
						listener.onEvent(Service.this, event);
						logger.info("Event({}:{}):SP - Send Event to manager.impl(listener.onEvent)",
								event.getEventType().key(), event.getId());
						return;
					} 
					if (0 < (data.value_i4() & 0x8000000)) {
						event.setEventType(EventType.AC_OVERTIME_DOOR_OPENED.value());
						listener.onEvent(Service.this, event);
						logger.info("Event({}:{}):SP - Send Event to manager.impl(listener.onEvent)",
								event.getEventType().key(), event.getId());
						return;
					}
					event.setEventType(EventType.AC_IO_STAUS_CHANGE.value());
					if (0 < (data.value_i4() & 0x4000)) {
						if (0 < (data.value_i4() & 0x2000000)) {
							event.setIOStatus(IOStatusType.LOCK_CLOSE.name(), IOStatusType.LOCK_CLOSE.getValue());
						} else {
							event.setIOStatus(IOStatusType.UNLOCK_CLOSE.name(), IOStatusType.UNLOCK_CLOSE.getValue());
						}
					} else {
						if (0 < (data.value_i4() & 0x2000000)) {
							event.setIOStatus(IOStatusType.LOCK_OPEN.name(), IOStatusType.LOCK_OPEN.getValue());
						} else {
							event.setIOStatus(IOStatusType.UNLOCK_OPEN.name(), IOStatusType.UNLOCK_OPEN.getValue());
						}
					}
					listener.onEvent(Service.this, event);
					logger.info("Event({}:{}):SP - Send Event to manager.impl(listener.onEvent)",
							event.getEventType().key(), event.getId());
				}
			}
		};
	}

	@Override
	public boolean init() {
		// This object serves as the log and error listener for both libraries. The DA server list
		// is only logged, and the method returns true whatever the libraries report.
		da = new LibDA();
		da.initialize(this, dalistener, this);

		ae = new LibAE();
		ae.initialize(this, aelistener, this);

		_ProgID[] progs = da.get_server_list();
		for (_ProgID p : progs) {
			logger.debug("da-progs: " + p.id());
		}

		return true;
	}

	@Override
	public void cleanup() {
		// The fields are nulled, so a later connect fails with the initialise message until init
		// runs again.
		if (da != null) { da.cleanup(); da.interrupt(); da = null; }
		if (ae != null) { ae.cleanup(); ae.interrupt(); ae = null; }
		if (getDataThread != null) { getDataThread.interrupt(); getDataThread = null; }
	}

	@Override
	public boolean connect() {
		// Fresh collections on each call, so a reconnect rebuilds the tree instead of appending to
		// the old one.
		devices = new ComponentList();
		items = new ArrayList<Item>();
		
		/**
		 * Access OPC Server
		 */
		if (da == null) { loggingWindowsEvent("Fail to initailize DA"); return false; }
		// Connect, status, group and async steps run in this order. The first negative result
		// reports a Windows event through the listener and returns false, leaving later steps
		// undone.
		if (da.connect_server("CCFTOPCData.CardaxOPCDataServer.1") < 0) {
			loggingWindowsEvent("Fail to connect DA"); return false;
		}

		//get_server_status
		_ServerStatus.ByReference status = new _ServerStatus.ByReference();
		int result_serverStatus = da.get_server_status(status);
		
		if (result_serverStatus < 0 ) {
			loggingWindowsEvent(String.format("Server status is abnormal. status: %s", result_serverStatus)); 
			return false;
		}
		
		logger.info("connected: {} {}, state: {}", status.vendor(), status.version(), status.state());
		
		int result_makeGroup = da.make_group();
		if (result_makeGroup < 0) {
			loggingWindowsEvent(String.format("Fail to make group. result: %s", result_makeGroup));
			return false;
		}

		int result_enableAsync = da.enable_async();
		if (result_enableAsync < 0 ) { 
			loggingWindowsEvent(String.format("Fail to enable Async. result: %s", result_enableAsync)); 
			return false; 
		}
		
		// Only the "Hardware" and "Door" root branches are used. Under Hardware each child is a
		// device whose non-".Field" children are channels, while the Door root itself becomes a
		// single device.
		for (_Item rootItem: da.browse("")) {
			if (rootItem.name().equals("Hardware")) for (_Item deviceItem: da.browse(rootItem.id())) {
				Component dv = makeDv(deviceItem.id(), deviceItem.name());
				devices.add(dv);
				
				for (_Item channelItem: da.browse(deviceItem.id())) {
					if (channelItem.id().contains(".Field")) continue;
					// makeCh adds nothing when the property read fails or the type is neither
					// input nor door.
					makeCh(dv, channelItem.id(), channelItem.name()); 
				}
			}
			if (rootItem.name().equals("Door")) {
				Component dv = makeDv(rootItem.id(), rootItem.name());
				devices.add(dv);
				
				for (_Item channelItem: da.browse(rootItem.id())) {
					makeCh(dv, channelItem.id(), channelItem.name());

				}
			}
		}

		// AE is connected only after the DA tree is built, and the photo task starts only when
		// both connections succeed.
		if (ae == null) { loggingWindowsEvent("Fail to initailize AE"); return false; }
		if (ae.connect_server() < 0) { loggingWindowsEvent("Fail to connect AE"); return false; }
		
		/**
		 * Task
		 */
		exeGetDataTask();
		
		return true;
	}
	
	/**
	 * Runs GetOptionalDataTask on a new thread; the reference is kept so disconnect and cleanup
	 * can interrupt it.
	 */
	private void exeGetDataTask() {
		if (db != null) {
			Runnable getDataTask = new GetOptionalDataTask(this);
			getDataThread = new Thread(getDataTask);
			getDataThread.start();
		} else {
			logger.info("Can't execute data task. mqsql db instance is null");
		}
	}

	/**
	 * For every Card row with a numeric CardholderID, fetches one image for the configured field
	 * id and writes it to path/EncodedNumber.jpg, overwriting any existing file. Per-card
	 * exceptions are printed and that card is skipped. The database is disconnected at the end
	 * unless the connect itself failed.
	 */
	public void getAllPhoto() {
		
		String username = (String)conninfo.getConnection().get("username");
		String password = (String)conninfo.getConnection().get("password");
		String ftitemid = (String)conninfo.getConnection().get("ftitemid");
		
		if (!checkDbInfo(username, password, ftitemid)) {
			logger.info("Can't execute data task. ftitemid: {}", ftitemid);
			return;
		}
		ftitemid = ftitemid.trim();
		
		if (db.connect("jdbc:sqlserver://localhost;instancename=GALLAGHER;databasename=CCFTCentral",
				username, password) == false)
		{
			logger.info("Fail to connect db.");
			return;
		}
		Result cardResult = db.executeSelect("select * from Card");
		// The Result reports success through the literal error string "success"; anything else
		// skips all rows.
		if ("success".equals(cardResult.error())) {
			for (Map<String, String>row: cardResult.rows()) {
				String cardno = row.get("EncodedNumber");
				String cardid = row.get("CardholderID");
				if (!isNumeric(cardid)) continue;
				try {
					// "top 1" limits each card to one image, so the loop below writes at most one
					// file per card.
					String query = "select top 1[BinaryData] from SharedBinary as b, PersonalDataImageID as i";
					query+=" where b.ID=i.Value and i.Value is not null";
					query+=" and i.PersonalDataFieldID="+ftitemid;
					query+=" and i.CardholderID="+cardid;
					ResultSet photoResult = db.executeSelectExt(query);
					if (photoResult == null) continue;
			        while (photoResult.next()) {
			        	Blob photo  = photoResult.getBlob("BinaryData");
			            // JDBC Blob positions start at 1; the length is cast to int for getBytes.
			            byte[] buff = photo.getBytes(1, (int)photo.length());
			            FileOutputStream out = new FileOutputStream(String.format("%s/%s.jpg", path, cardno));
			            out.write(buff);
			            out.close();
			            photo.free();
			        }
			        db.closeExt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		db.disconnect();
	}
	
	/**
	 * Requires all three values to be non-empty and the trimmed field id to be an integer: " 12 "
	 * passes, "12a" fails.
	 */
	private boolean checkDbInfo(String username, String password, String ftitemid) {
		if (U.isEmpty(username) || U.isEmpty(password) || U.isEmpty(ftitemid)) {
           return false;
		}else {
			// the field id goes into the query text, so only numeric values are accepted
			return isNumeric(ftitemid.trim());
		}
	}
	
	private static boolean isNumeric(String value) {
		// An optional leading minus and then one or more digits; null and "" give false.
		return value != null && value.matches("-?\\d+");
	}

	/**
	 * Same per-card steps as getAllPhoto, but for a single card looked up by its encoded number.
	 * cardno is then reassigned to the stored EncodedNumber, so the file name follows the database
	 * value.
	 */
	public void getPhoto(String cardno) {
		String username = (String)conninfo.getConnection().get("username");
		String password = (String)conninfo.getConnection().get("password");
		String ftitemid = (String)conninfo.getConnection().get("ftitemid");
		
		if (!checkDbInfo(username, password, ftitemid)) return;
		ftitemid = ftitemid.trim();
		
		// the card number goes into the query text, so only numeric values are accepted
		if (cardno == null || !cardno.matches("-?\\d+")) return;
		
		if (db.connect("jdbc:sqlserver://localhost;instancename=GALLAGHER;databasename=CCFTCentral",
				username, password) == false) {
			logger.info("Fail to connect db."); return;
		}
		
		Result cardResult = db.executeSelect(String.format("select top 1 * from Card as a where a.EncodedNumber=%s",cardno));
		
		if ("success".equals(cardResult.error())) {
			for (Map<String, String>row: cardResult.rows()) {
				cardno = row.get("EncodedNumber");
				String cardid = row.get("CardholderID");
				if (!isNumeric(cardid)) continue;
				try {
					String query = "select top 1[BinaryData] from SharedBinary as b, PersonalDataImageID as i";
					query+=" where b.ID=i.Value and i.Value is not null";
					query+=" and i.PersonalDataFieldID="+ftitemid;
					query+=" and i.CardholderID="+cardid;
					ResultSet photoResult = db.executeSelectExt(query);
					if (photoResult == null) continue;
			        while (photoResult.next()) {
			        	Blob photo  = photoResult.getBlob("BinaryData");
			            byte[] buff = photo.getBytes(1, (int)photo.length());
			            FileOutputStream out = new FileOutputStream(String.format("%s/%s.jpg", path, cardno));
			            out.write(buff);
			            out.close();
			            photo.free();
			        }
			        db.closeExt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		db.disconnect();
	}
	
	@Override
	public void disconnect() {
		// Only the component list and photo thread are affected. The DA and AE connections and the
		// items list stay until cleanup, and getComponentList returns null from now on.
		devices = null;
		
		if (getDataThread != null && getDataThread.isAlive()) {
			getDataThread.interrupt();
		}
	}

	@Override
	public void setFilePath(String path, String uri) {
		this.path = path;
		this.uri = uri;
		
		// mkdirs also creates missing parent directories; its result is not checked.
		new File(this.path).mkdirs();
	}

	@Override
	public void setDataPath(String path) {
	}

	@Override
	public void checkConnection() {
	}

	@Override
	public CommandResult sendCommand(Command command) {
		System.err.println("command: id: "+command.getId()+", type: "+command.getCommandType());
		logger.info("Cmd({}:{}):SP - Command Received from ServiceManager(ServiceManager.sendCommand)",
				command.getCommandType(), command.getId());

		// Only door unlock is supported; every other command type is rejected before the id is
		// parsed.
		if (command.getCommandType() != CommandType.AC_UNLOCK_DOOR.getValue()) {
			logger.warn("command: invalid command({})", command.getCommandType());
			return CommandResult.INVALID_COMMAND;
		}
		
		// The id must split on "/" into exactly five parts, and the last one is the DA item id.
		// Example: "a/b/c/d/Door7" writes 0 to "Door7.Verb.2006".
		String[] id = command.getId().split("/");
		
		if (id.length != 5) {
			logger.warn("command: invalid id({})", command.getId());
			return CommandResult.INVALID_DOOR_ID;
		}
		
		if (da.write_sync(id[4] + ".Verb.2006", 0) < 0) {
			return CommandResult.HARDWARE_COMMAND_FAIL;
		}
		
		return CommandResult.HARDWARE_COMMAND_OK;
	}

	@Override
	public StatusList sendQuery() {
		// Status queries, data exchange and the data path are not supported: they return null or
		// false, or do nothing.
		return null;
	}

	@Override
	public ComponentList getComponentList() {
		return devices;
	}

	@Override
	public String getData() {
		return null;
	}

	@Override
	public boolean putData(String json) {
		return false;
	}

	@Override
	public void onDALog(String msg) {
		logger.debug(msg);
	}

	@Override
	public void onDAErr(String msg) {
		logger.warn(msg);	
	}

	@Override
	public void onAELog(String msg) {
		logger.debug(msg);
	}

	@Override
	public void onAEErr(String msg) {
		logger.warn(msg);
	}
		
	/**
	 * The device id is prefixed with the service's own id, so channel ids built from it carry the
	 * full path.
	 */
	private Component makeDv(String id, String name) {
		Component dv = new Component();
		dv.setID(getID() + "/" + id);
		dv.setName(name);
		dv.setType(4104L);
		return dv;
	}

	/**
	 * Reads property 5012 of the DA item. Text containing "Input" makes an input and text
	 * containing "Door" makes a door, and door wins if both match because it is checked second.
	 * Item.id keeps the raw DA id for fromID, while ssmid is the component path used in events.
	 */
	private Channel makeCh(Component dv, String id, String name) {
		
		Item item = null;
		
		_Property.ByReference property = new _Property.ByReference();
		if (da.properties(id, 5012, property) < 0) return null;
		if (property.value().toString().contains("Input")) {
			item = new Item(Item.Type.input, id, dv.getID() + "/" + id, name);
		}
		if (property.value().toString().contains("Door")) {
			item = new Item(Item.Type.door, id, dv.getID() + "/" + id, name);
		}
		if (item == null) return null;
		
		items.add(item);
		
		// Adding and async-reading the field item makes its current value arrive through onDAMsg,
		// not just later changes.
		String fieldId = id + ".Field.13";
		da.add_item(fieldId);
		da.read_async(fieldId);
		
		Channel ch = new Channel();
		ch.setID(item.ssmid());
		ch.setName(name);
		switch (item.type()) {
		case Item.Type.input:
			ch.setType(8193L);
			ch.setSubType(262144L);
			break;
		case Item.Type.door:
			// The verb item is added here so sendCommand can later write to it.
			da.add_item(id + ".Verb.2006");
			ch.setType(8194L);
			ch.setSubType(17179869184L);
			break;
		}
		dv.addChannel(ch);
		return ch;
	}
	
	private Item fromName(String name) {
		// Returns the first match, so a later item with the same name is never found.
		for (Item i: items) if (i.name().equals(name)) return i;
		return null;
	}
	
	private Item fromID(String id) {
		for (Item i: items) if (i.id().equals(id)) return i;
		return null;
	}
	
	/**
	 * Failures are reported through the listener's Windows-event hook, not only the local logger.
	 */
	private void loggingWindowsEvent(String msg) {
		listener.onWindowsEvent(this, msg);
	}
}
