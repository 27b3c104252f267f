/*
 * Runs the native AE calls on one worker thread. Each public method queues a Request and blocks on
 * its latch until run() makes the matching L call on this thread and counts the latch down. When
 * the queue is empty, the thread calls peek_message and sleeps 1 ms, so message pumping and the
 * calls share that thread. The thread starts in the constructor, so the object can take requests
 * as soon as it is built.
 */
package ss.ts.sp.gallagher.ccft.opc.ae;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibAE extends Thread {
	private final Logger logger = LoggerFactory.getLogger("ss.ts.tools.opc.ae");
	private Queue<Request> queue = new ConcurrentLinkedQueue<Request>();
	
	public LibAE() {
		start();
	}
	
	public void initialize(L.AELogListener log, L.AEMsgListener msg, L.AEErrListener err) {
		Request m = new Request();
		m.func("initialize");
		m.put("log", log);
		m.put("msg", msg);
		m.put("err", err);
		queue.offer(m);
		// The listeners are passed to native code here, so the caller must keep them referenced
		// for as long as the library may call them.
		m.await();
	}
	
	public void cleanup() {
		Request m = new Request();
		m.func("cleanup");
		queue.offer(m);
		m.await();
	}
	
	public int connect_server() {
		Request m = new Request();
		m.func("connect_server");
		queue.offer(m);
		m.await();
		return m.hr();
	}
	
	@Override
	public void run() {
		// Each pass serves at most one queued request; only when none is waiting does it pump
		// native messages once.
		while (!isInterrupted()) {
			Request m = queue.poll();
			if (null == m) {
				try {
					L.inst.peek_message();
					sleep(1);
				} catch (InterruptedException e) {
					logger.warn("run - {}", e.getMessage());
					// sleep cleared the flag; set it again so that the loop ends
					interrupt();
				}
				
				continue;
			}
			
			String func = m.func();
			try {
				if (func.equals("initialize")) {
					final L.AELogListener log = (L.AELogListener) m.get("log");
					final L.AEMsgListener msg = (L.AEMsgListener) m.get("msg");
					final L.AEErrListener err = (L.AEErrListener) m.get("err");
					
					L.inst.initialize(log, msg, err);
					m.countDown();
				} else if (func.equals("cleanup")) {
					L.inst.cleanup();
					m.countDown();
				} else if (func.equals("connect_server")) {
					int hr = L.inst.connect_server();
					m.hr(hr);
					m.countDown();
				} else logger.warn("run - func({}) is not found.", func);
			} catch (Exception e) {
				logger.warn("run - {}", e.getMessage());
				// Releases the caller even when the native call throws. connect_server then returns
				// E_FAIL.
				m.hr(0x80004005);
				m.countDown();
			}
		}
	}
	
	/**
	 * A request is a map in which the reserved keys _func and _hr hold the call name and result,
	 * and the other keys hold the arguments. Its latch opens only once, when run() counts it down.
	 */
	private class Request extends HashMap<String, Object> {
		private static final long serialVersionUID = 2523490944042479606L;
		private transient CountDownLatch latch = new CountDownLatch(1);
		
		private void await() {
			try {
				latch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// waits on for the answer, then sets the caller's flag again
				await();
				Thread.currentThread().interrupt();
			}
		}
		
		private void countDown() {
			latch.countDown();
		}
		
		private String func() {
			return get("_func").toString();
		}
		
		private void func(String func) {
			put("_func", func);
		}
		
		private int hr() {
			// This is only read by connect_server, whose request gets _hr from run() on both the
			// success path and the exception path before the latch opens.
			return (Integer) get("_hr");
		}
		
		private void hr(int hr) {
			put("_hr", hr);
		}
	}
}
