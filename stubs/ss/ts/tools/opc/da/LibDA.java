// Stand-in for the OPC DA client library and the access-control OPC DA server behind it. The
// server's address space is read from the file that the system property "ss.ts.tools.opc.da.file"
// names: its first line the ProgID served, then an item a line, "parent;id;name;property 5012;value"
// (the roots have an empty parent, the value is an integer).
package ss.ts.tools.opc.da;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

public class LibDA extends Thread {
	/** One server a file, shared by all its clients. */
	private static final Map<String, Server> servers = new HashMap<String, Server>();
	
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final Map<String, String[]> group = new HashMap<String, String[]>();
	private L.DALogListener log = null;
	private L.DAMsgListener msg = null;
	private L.DAErrListener err = null;
	private Server server = null;
	
	public LibDA() {
		start();
	}
	
	public void initialize(L.DALogListener log, L.DAMsgListener msg, L.DAErrListener err) {
		this.log = log;
		this.msg = msg;
		this.err = err;
	}
	
	public void cleanup() {
		group.clear();
		server = null;
	}
	
	public _ProgID[] get_server_list() {
		try {
			return new _ProgID[] { new _ProgID(load().progId) };
		} catch (IOException e) {
			err.onDAErr("get_server_list - " + e);
			return new _ProgID[0];
		}
	}
	
	public int connect_server(String progId) {
		try {
			Server s = load();
			if (!s.progId.equals(progId)) {
				err.onDAErr("connect_server - not served: " + progId);
				return -1;
			}
			server = s;
			log.onDALog("connect_server - " + progId);
			return 0;
		} catch (IOException e) {
			err.onDAErr("connect_server - " + e);
			return -1;
		}
	}
	
	public int get_server_status(_ServerStatus status) {
		if (server == null) return -1;
		status.vendor = "stand-in";
		status.version = "1.0";
		status.state = "running";
		return 0;
	}
	
	public int make_group() {
		return server == null ? -1 : 0;
	}
	
	public int enable_async() {
		return server == null ? -1 : 0;
	}
	
	public _Item[] browse(String id) {
		List<_Item> children = new ArrayList<_Item>();
		if (server != null) for (String[] f : server.items.values()) {
			if (f[0].equals(id)) children.add(new _Item(f[1], f[2]));
		}
		return children.toArray(new _Item[0]);
	}
	
	public int properties(String id, int propId, _Property property) {
		String[] f = server == null ? null : server.items.get(id);
		if (f == null || propId != 5012) return -1;
		property.value = f[3];
		return 0;
	}
	
	public int add_item(String id) {
		String[] f = server == null ? null : server.items.get(id);
		if (f == null) return -1;
		group.put(id, f);
		return 0;
	}
	
	/**
	 * The value reaches the DAMsgListener on this library's thread; the caller waits for it.
	 */
	public int read_async(String id) {
		String[] f = group.get(id);
		if (f == null) return -1;
		FutureTask<Void> task = new FutureTask<Void>(() -> msg.onDAMsg(id, new _Data.ByReference(Integer.decode(f[4].trim()))), null);
		queue.offer(task);
		try {
			task.get();
			return 0;
		} catch (Exception e) {
			err.onDAErr("read_async - " + e);
			return -1;
		}
	}
	
	public int write_sync(String id, int value) {
		String[] f = group.get(id);
		if (f == null) return -1;
		f[4] = String.valueOf(value);
		return 0;
	}
	
	@Override
	public void run() {
		try {
			while (!isInterrupted()) queue.take().run();
		} catch (InterruptedException e) {
			// cleanup is done; the thread ends
		}
	}
	
	private static synchronized Server load() throws IOException {
		String file = System.getProperty("ss.ts.tools.opc.da.file");
		if (file == null) throw new IOException("ss.ts.tools.opc.da.file is not set");
		Server s = servers.get(file);
		if (s == null) {
			List<String> lines = Files.readAllLines(Paths.get(file));
			s = new Server(lines.get(0).trim());
			for (String line : lines.subList(1, lines.size())) {
				String[] f = line.split(";", 5);
				if (f.length == 5) s.items.put(f[1], f);
			}
			servers.put(file, s);
		}
		return s;
	}
	
	private static class Server {
		private final String progId;
		private final Map<String, String[]> items = new LinkedHashMap<String, String[]>();
		
		private Server(String progId) {
			this.progId = progId;
		}
	}
}
