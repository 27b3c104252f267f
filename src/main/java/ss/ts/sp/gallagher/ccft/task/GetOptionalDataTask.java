/*
 * Runnable that calls getAllPhoto on the given service, for use by a thread or executor.
 */
package ss.ts.sp.gallagher.ccft.task;

import ss.ts.sp.gallagher.ccft.Service;

public class GetOptionalDataTask implements Runnable {
	private final Service service;
	
	public GetOptionalDataTask(Service service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		service.getAllPhoto();
	}
}
