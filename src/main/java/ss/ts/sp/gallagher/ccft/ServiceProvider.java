/*
 * Lets the host create Service instances, but only after bindDatabase has accepted a database
 * factory from the ss.ts.db.mssql package. Until then createService returns null, and each created
 * Service gets its own database from that factory. The configuration describes the connection
 * fields, the event codes offered for selection and the IO status codes a door status change can
 * carry.
 */
package ss.ts.sp.gallagher.ccft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.iostatus.IOStatusList;
import ss.ts.db.IDatabaseFactory;
import ss.ts.sp.IOStatusConfiguration;
import ss.ts.sp.IService;
import ss.ts.sp.IServiceListener;
import ss.ts.sp.IServiceProvider;
import ss.ts.sp.WebConfiguration;

public class ServiceProvider implements IServiceProvider {
	private Logger logger = LoggerFactory.getLogger(this.getClass().getPackage().getName());
	private IDatabaseFactory dbf = null;
	
	@Override
	public IService createService(ServiceInfo conninfo, IServiceListener listener) {
		if (dbf == null) {
			logger.warn("create - database instance is null.");
			return null;
		}
		return new Service(conninfo, listener, dbf.create());
	}

	@Override
	public WebConfiguration getConfiguration() {
		WebConfiguration conf = new WebConfiguration(Service.class.getPackage().getName());
		conf.add_item("name", "Name", "text", "");
		conf.add_item("username", "Username", "text", "Username_Tooltip_gallagher", false);
		conf.add_item("password", "Password", "password", "Password_Tooltip_gallagher", false);
		// The ftitemid value is the personal-data field id that Service requires to be an integer
		// before any photo query.
		conf.add_item("ftitemid", "PersonalDataFieldID", "text", "ftitemid_gallagher", false);
		
		conf.add_event("8001", "INPUT_SIGNAL_OCCURED");
		conf.add_event("8002", "INPUT_SIGNAL_RELEASED");
		
		conf.add_event("8101", "ACCESS_GRANTED");
		conf.add_event("8102", "ACCESS_DENIED");

		conf.add_event("8112", "OVERTIME_DOOR_OPENED");
		conf.add_event("8114", "FORCED_DOOR_OPENED");
		
		conf.add_event("8117", "IO_STAUS_CHANGE");
		
		return conf;
	}

	@Override
	public void bindDatabase(IDatabaseFactory dbf) {
		// The factory's package must match exactly. A factory from any other package is ignored
		// and any earlier binding is kept.
		String expectedPackage = "ss.ts.db.mssql";
		String packageName = dbf.getClass().getPackage().getName();
		if (expectedPackage.equals(packageName)) {
			this.dbf = dbf;
			logger.info("bind - '{}'", packageName);
		}
	}

	@Override
	public IOStatusList getIOStatusList() {
		IOStatusConfiguration list = new IOStatusConfiguration();
		list.add_iostatus("LOCK_CLOSE", 8000L);
		list.add_iostatus("LOCK_OPEN", 8001L);
		list.add_iostatus("UNLOCK_CLOSE", 8002L);
		list.add_iostatus("UNLOCK_OPEN", 8003L);
		list.add_iostatus("UNKNOWN", 8004L);
		return list.getList();
	}
}
