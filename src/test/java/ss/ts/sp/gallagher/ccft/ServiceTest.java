/*
 * Runs the plug-in's Service end to end against the stub OPC DA server and an in-memory H2
 * database in SQL Server mode. serve() writes one address-space file and seeds cards, photos and
 * image ids once for the class. Each test builds its own service through start(), which binds the
 * MSSQL factory, collects events and Windows events into lists and requires init to succeed. Tests
 * then connect, push AE messages straight into service.aelistener, send commands, or join
 * getDataThread before checking the photo files. tearDown calls cleanup on whatever service the
 * test started.
 */
package ss.ts.sp.gallagher.ccft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.component.Channel;
import ss.ts.common.ssm.object.component.Component;
import ss.ts.common.ssm.object.event.Command;
import ss.ts.common.ssm.object.event.Event;
import ss.ts.common.ssm.type.CommandResult;
import ss.ts.common.ssm.type.CommandType;
import ss.ts.common.ssm.type.EventType;
import ss.ts.db.mssql.MssqlDatabaseFactory;
import ss.ts.sp.IService;
import ss.ts.sp.IServiceListener;
import ss.ts.sp.gallagher.ccft.opc.ae.LibAE;
import ss.ts.sp.gallagher.ccft.opc.ae._Event;
import ss.ts.tools.opc.da.LibDA;

public class ServiceTest {
	private static final String ID = "site/manager/gallagher";
	/**
	 * These are the Field.13 values of doors D1 to D6, in order; the stub parses them with
	 * Integer.decode, so hex and decimal text both work. fieldValuesRaiseInputAndDoorEvents
	 * expects, door by door, forced opened, overtime opened, then LOCK_CLOSE, LOCK_OPEN,
	 * UNLOCK_CLOSE and UNLOCK_OPEN.
	 */
	private static final String[] DOOR_VALUES = { "0xC000000", "0x8000000", "0x2004000", "0x2000000", "0x4000", "0" };
	
	/**
	 * As a class rule the folder already exists when serve() runs and lasts for every test in the
	 * class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * setUp sets it again as a system property before each test, because
	 * connectFailsWithoutTheDAServer clears that property.
	 */
	private static String space;
	
	/**
	 * JUnit makes a new instance for each test, so these lists and the map start empty every time.
	 */
	private final List<Event> events = new ArrayList<Event>();
	private final List<String> windowsEvents = new ArrayList<String>();
	/**
	 * Stays empty unless the test calls withDatabase, which the photo tests do before start.
	 */
	private final Map<String, String> settings = new HashMap<String, String>();
	/**
	 * This is a fresh folder per test; it is handed to setFilePath with "uri" as the prefix, so
	 * image URLs are expected as "uri/" plus the card number plus ".jpg".
	 */
	private File photos;
	/**
	 * It stays null in a test that never calls start, such as aeAnswersRequestsFromManyThreads,
	 * and tearDown then skips cleanup.
	 */
	private Service service;
	
	@BeforeClass
	public static void serve() throws Exception {
		// Each line after the ProgID reads parent;id;name;kind;value. It builds Hardware and Door
		// roots, controller C1 with its own Field.13 item, inputs I1 and I2 with their Field.13
		// states (values 0 and 0x4000), and output O1.
		List<String> lines = new ArrayList<String>(Arrays.asList("CCFTOPCData.CardaxOPCDataServer.1",
				";Hardware;Hardware;Folder;0", ";Door;Door;Folder;0",
				"Hardware;C1;Controller 1;Controller;0", "C1;C1.Field.13;Controller 1 state;Field;0",
				"C1;I1;Input 1;Input;0", "I1;I1.Field.13;Input 1 state;Field;0",
				"C1;I2;Input 2;Input;0", "I2;I2.Field.13;Input 2 state;Field;0x4000",
				"C1;O1;Output 1;Output;0"));
		// For door n this adds the door under Door, its Field.13 state from DOOR_VALUES[n - 1],
		// and a Verb.2006 item that starts at 1.
		for (int n = 1; n <= DOOR_VALUES.length; n++) {
			lines.add("Door;D" + n + ";Door " + n + ";Door;0");
			lines.add("D" + n + ";D" + n + ".Field.13;Door " + n + " state;Field;" + DOOR_VALUES[n - 1]);
			lines.add("D" + n + ";D" + n + ".Verb.2006;Door " + n + " unlock;Verb;1");
		}
		space = tmp.newFile("space.txt").getPath();
		Files.write(new File(space).toPath(), lines);
		
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the rows inserted below are still there for the service's own connections.
		String db = "jdbc:h2:mem:ccft;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
				+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'stubs/ccft-schema.sql'";
		// The stub MssqlDatabaseFactory uses this property in place of whatever URL the service
		// hands it, so every connection reaches this H2 database.
		System.setProperty("ss.ts.db.mssql.url", db);
		try (Connection c = DriverManager.getConnection(db, "sa", "pw")) {
			// Row n chains card 1000 + n to 10 + n, to image id n, to binary n. For n = 1, card
			// 1001 leads to photo(1), which the photo tests expect in 1001.jpg; the 5 is the same
			// number that withDatabase("5") gives as ftitemid.
			for (int n = 1; n <= 2; n++) {
				insert(c, "insert into Card values (?, ?)", 1000 + n, 10 + n);
				insert(c, "insert into SharedBinary values (?, ?)", n, photo(n));
				insert(c, "insert into PersonalDataImageID values (?, ?, ?)", 10 + n, 5, n);
			}
		}
	}
	
	@Before
	public void setUp() throws Exception {
		System.setProperty("ss.ts.tools.opc.da.file", space);
		// A new folder keeps each test's photo files apart; photoTaskNeedsANumericFieldId counts
		// every file in it.
		photos = tmp.newFolder();
	}
	
	@After
	public void tearDown() {
		if (service != null) service.cleanup();
	}
	
	@Test
	public void connectMakesDevicesOfInputsAndDoors() {
		assertTrue(start().connect());
		List<Component> devices = service.getComponentList();
		// The two devices are controller C1 and the Door folder itself, whose doors become its
		// channels.
		assertEquals(2, devices.size());
		
		Component controller = devices.get(0);
		// Ids join the service id with the item path, as in ID + "/C1" and ID + "/C1/I1".
		assertEquals(ID + "/C1", controller.getID());
		assertEquals("Controller 1", controller.getName());
		assertEquals(4104L, (long) controller.getType());
		// neither the controller's Field item nor the output is a channel
		assertEquals(Arrays.asList(ID + "/C1/I1", ID + "/C1/I2"), ids(controller));
		Channel input = controller.getChannels().get(0);
		assertEquals("Input 1", input.getName());
		assertEquals(8193L, (long) input.getType());
		assertEquals(262144L, (long) input.getSubType());
		
		Component doors = devices.get(1);
		assertEquals(ID + "/Door", doors.getID());
		assertEquals(4104L, (long) doors.getType());
		assertEquals(DOOR_VALUES.length, doors.getChannels().size());
		Channel door = doors.getChannels().get(0);
		assertEquals(ID + "/Door/D1", door.getID());
		assertEquals(8194L, (long) door.getType());
		assertEquals(17179869184L, (long) door.getSubType());
	}
	
	@Test
	public void connectFailsWithoutTheDAServer() {
		// Without the property, LibDA.load throws IOException, and connect_server reports it to
		// the error listener as "connect_server - " followed by the exception.
		System.clearProperty("ss.ts.tools.opc.da.file");
		start();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer to capture the log; the finally block restores it
		// even when the assertion fails.
		System.setErr(new PrintStream(log, true));
		try {
			assertFalse(service.connect());
		} finally {
			System.setErr(err);
		}
		assertEquals(Arrays.asList("Fail to connect DA"), windowsEvents);
		// the library's error callback reaches the logger
		assertTrue(log.toString().contains("connect_server - java.io.IOException"));
	}
	
	@Test
	public void fieldValuesRaiseInputAndDoorEvents() {
		assertTrue(start().connect());
		// There are eight events: one for each of the two inputs and one for each of the six
		// doors; the controller's Field.13 raises none. They come in file order, which the stub's
		// LinkedHashMap keeps through browse.
		assertEquals(2 + DOOR_VALUES.length, events.size());
		// I1's value 0 is expected as signal occurred, and I2's 0x4000 as signal released.
		assertEvent(events.get(0), EventType.AC_INPUT_SIGNAL_OCCURED, ID + "/C1/I1", null);
		assertEquals("Input 1", events.get(0).getInputName());
		assertEvent(events.get(1), EventType.AC_INPUT_SIGNAL_RELEASED, ID + "/C1/I2", null);
		// forced wins over overtime
		assertEvent(events.get(2), EventType.AC_FORCED_DOOR_OPENED, ID + "/Door/D1", null);
		assertEvent(events.get(3), EventType.AC_OVERTIME_DOOR_OPENED, ID + "/Door/D2", null);
		assertEvent(events.get(4), EventType.AC_IO_STAUS_CHANGE, ID + "/Door/D3", "LOCK_CLOSE");
		assertEvent(events.get(5), EventType.AC_IO_STAUS_CHANGE, ID + "/Door/D4", "LOCK_OPEN");
		assertEvent(events.get(6), EventType.AC_IO_STAUS_CHANGE, ID + "/Door/D5", "UNLOCK_CLOSE");
		assertEvent(events.get(7), EventType.AC_IO_STAUS_CHANGE, ID + "/Door/D6", "UNLOCK_OPEN");
	}
	
	@Test
	public void aeMessagesRaiseAccessEvents() {
		assertTrue(start().connect());
		// Drops the eight events from the read on connect, so the AE events start at index 0.
		events.clear();
		// The AE source "Door 3" is matched against item names, giving the channel ID +
		// "/Door/D3".
		service.aelistener.onAEMsg(ae("Card Access Granted", "Door 3", 1234));
		assertEquals(1, events.size());
		Event granted = events.get(0);
		assertEvent(granted, EventType.AC_ACCESS_GRANTED, ID + "/Door/D3", null);
		assertEquals("Jane Doe", granted.getCardHolderName());
		assertEquals("1234", granted.getCardHolderNo());
		// This URL is expected even though this test sets no database settings.
		assertEquals("uri/1234.jpg", granted.getImageURL());
		
		service.aelistener.onAEMsg(ae("No Zone Privilege", "Input 1", 1234));
		assertEvent(events.get(1), EventType.AC_ACCESS_DENIED, ID + "/C1/I1", null);
		
		// The description must match in whole: with an extra word, like the unknown source
		// "Nowhere", it raises no event, so the count stays at 2.
		service.aelistener.onAEMsg(ae("No Zone Privilege Now", "Input 1", 1234));
		service.aelistener.onAEMsg(ae("Card Access Granted", "Nowhere", 1234));
		assertEquals(2, events.size());
	}
	
	@Test
	public void aeAnswersRequestsFromManyThreads() throws Exception {
		LibAE lib = new LibAE();
		List<Thread> callers = new ArrayList<Thread>();
		// Eight threads each make 2000 calls, 16000 in all, on one shared LibAE.
		for (int n = 0; n < 8; n++) callers.add(new Thread(() -> { for (int i = 0; i < 2000; i++) lib.connect_server(); }));
		for (Thread t : callers) t.start();
		for (Thread t : callers) {
			// join with a timeout returns even if the thread still runs, which is why isAlive is
			// checked afterwards.
			t.join(10000);
			assertFalse(t.isAlive());
		}
		// No service exists here for tearDown to clean up, so the test stops the library's thread
		// itself.
		lib.interrupt();
	}
	
	@Test
	public void unlockWritesTheDoorsVerb() {
		assertTrue(start().connect());
		int unlock = CommandType.AC_UNLOCK_DOOR.getValue();
		assertEquals(CommandResult.HARDWARE_COMMAND_OK, service.sendCommand(new Command(unlock, ID + "/Door/D2")));
		// a second client of the server reads what the unlock wrote
		LibDA client = new LibDA();
		// The one-element array lets the lambda store the value; -1 marks that nothing was read.
		int[] value = { -1 };
		client.initialize(msg -> {}, (id, data) -> value[0] = data.value_i4(), msg -> {});
		client.connect_server("CCFTOPCData.CardaxOPCDataServer.1");
		client.add_item("D2.Verb.2006");
		// In the stub, read_async returns only after the listener has run on the library's thread,
		// so value[0] is already set.
		client.read_async("D2.Verb.2006");
		client.interrupt();
		// The verb starts at 1 in the file, so reading 0 shows that the unlock wrote it.
		assertEquals(0, value[0]);
		
		// The command type 9002 is unknown, "site/Door/D2" lies outside this service's id, and
		// input I1 has no Verb item in the file.
		assertEquals(CommandResult.INVALID_COMMAND, service.sendCommand(new Command(unlock + 1, ID + "/Door/D2")));
		assertEquals(CommandResult.INVALID_DOOR_ID, service.sendCommand(new Command(unlock, "site/Door/D2")));
		assertEquals(CommandResult.HARDWARE_COMMAND_FAIL, service.sendCommand(new Command(unlock, ID + "/C1/I1")));
	}
	
	@Test
	public void disconnectAndCleanupEndTheWork() throws Exception {
		assertTrue(start().connect());
		service.disconnect();
		assertNull(service.getComponentList());
		List<Thread> threads = new ArrayList<Thread>();
		// At least one such thread must exist, or the join loop below would check nothing.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof LibDA || t instanceof LibAE) threads.add(t);
		assertFalse(threads.isEmpty());
		// cleanup, not disconnect, must end each of these threads within 5 seconds.
		service.cleanup();
		for (Thread t : threads) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
		// A second cleanup must not throw; tearDown calls it once more after this.
		service.cleanup();
	}
	
	@Test
	public void photoTaskWritesEveryCardholdersPhoto() throws Exception {
		withDatabase("5");
		assertTrue(start().connect());
		// Waits for the photo task to finish so its files are all written before they are read.
		service.getDataThread.join();
		for (int n = 1; n <= 2; n++) assertArrayEquals(photo(n), Files.readAllBytes(new File(photos, (1000 + n) + ".jpg").toPath()));
	}
	
	@Test
	public void photoTaskNeedsANumericFieldId() throws Exception {
		// "5a" is not a number, and the test expects no photo file at all.
		withDatabase("5a");
		assertTrue(start().connect());
		service.getDataThread.join();
		assertEquals(0, photos.list().length);
	}
	
	@Test
	public void accessEventFetchesAMissingPhoto() throws Exception {
		withDatabase("5");
		assertTrue(start().connect());
		service.getDataThread.join();
		File file = new File(photos, "1002.jpg");
		// Removing the file the task wrote forces the AE event to fetch card 1002's photo again.
		assertTrue(file.delete());
		service.aelistener.onAEMsg(ae("Card Access Granted", "Door 1", 1002));
		assertArrayEquals(photo(2), Files.readAllBytes(file.toPath()));
		assertEquals("uri/1002.jpg", events.get(events.size() - 1).getImageURL());
	}
	
	/**
	 * A new provider and service for each call. connect is left to the test, so that
	 * connectFailsWithoutTheDAServer can check that it fails.
	 */
	private Service start() {
		ServiceProvider provider = new ServiceProvider();
		provider.bindDatabase(new MssqlDatabaseFactory());
		service = (Service) provider.createService(new ServiceInfo(ID, settings), new IServiceListener() {
			@Override
			public void onEvent(IService s, Event event) {
				events.add(event);
			}
			
			@Override
			public void onWindowsEvent(IService s, String msg) {
				windowsEvents.add(msg);
			}
		});
		// setFilePath comes before init, and init must succeed before any test goes on.
		service.setFilePath(photos.getPath(), "uri");
		assertTrue(service.init());
		return service;
	}
	
	private void withDatabase(String ftitemid) {
		// These match the "sa" and "pw" that serve() connects with; the URL itself comes from the
		// system property.
		settings.put("username", "sa");
		settings.put("password", "pw");
		settings.put("ftitemid", ftitemid);
	}
	
	private static List<String> ids(Component dv) {
		List<String> ids = new ArrayList<String>();
		for (Channel ch : dv.getChannels()) ids.add(ch.getID());
		return ids;
	}
	
	private static void assertEvent(Event e, EventType type, String id, String ioStatus) {
		assertEquals(type, e.getEventType());
		assertEquals(id, e.getId());
		assertEquals(ioStatus, e.getIOStatus());
	}
	
	/**
	 * Builds an AE message as the library's struct would carry it, always for cardholder "Jane
	 * Doe".
	 */
	private static _Event.ByReference ae(String description, String source, int cardnumber) {
		_Event.ByReference e = new _Event.ByReference();
		put(e.description, description);
		put(e.source, source);
		put(e.cardholder, "Jane Doe");
		e.cardnumber = cardnumber;
		return e;
	}
	
	/**
	 * Copies the text's bytes in the platform charset to the start of the field. No terminating
	 * zero is written, and text longer than the field throws ArrayIndexOutOfBoundsException.
	 */
	private static void put(byte[] field, String text) {
		byte[] b = text.getBytes();
		System.arraycopy(b, 0, field, 0, b.length);
	}
	
	/**
	 * Five bytes that differ only in the middle byte n, so each card's photo can be told apart.
	 */
	private static byte[] photo(int n) {
		return new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) n, (byte) 0xFF, (byte) 0xD9 };
	}
	
	private static void insert(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement st = c.prepareStatement(sql)) {
			// Binds the values in order to parameters 1, 2 and so on; the statement is closed
			// after its single update.
			for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}
}
