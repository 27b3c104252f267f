/*
 * Checks the provider without starting a service. It checks the order of the settings fields and
 * event codes that its configuration declares, that its IO status list pairs every IOStatusType
 * name with its value, and that createService returns a Service only once an MssqlDatabaseFactory
 * is bound.
 */
package ss.ts.sp.gallagher.ccft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.iostatus.IOStatusList;
import ss.ts.common.ssm.type.IOStatusType;
import ss.ts.db.mssql.MssqlDatabaseFactory;
import ss.ts.sp.WebConfiguration;

public class ServiceProviderTest {
	private final ServiceProvider provider = new ServiceProvider();
	private final ServiceInfo info = new ServiceInfo("site/manager/gallagher", new HashMap<String, String>());
	
	@Test
	public void configurationDeclaresTheSettingsAndTheEventCodes() {
		WebConfiguration conf = provider.getConfiguration();
		// Comparing lists checks order as well as content; WebConfiguration's LinkedHashMap keeps
		// entries in the order they are added.
		assertEquals(Arrays.asList("name", "username", "password", "ftitemid"),
				new ArrayList<String>(conf.getItems().keySet()));
		assertEquals(Arrays.asList("8001", "8002", "8101", "8102", "8112", "8114", "8117"),
				new ArrayList<String>(conf.getEvents().keySet()));
	}
	
	@Test
	public void ioStatusListHoldsEveryIOStatusType() {
		IOStatusList list = provider.getIOStatusList();
		assertEquals(IOStatusType.values().length, list.size());
		// If a name is missing, list.get returns null and the cast to long throws
		// NullPointerException.
		for (IOStatusType t : IOStatusType.values()) assertEquals(t.getValue(), (long) list.get(t.name()));
	}
	
	@Test
	public void onlyTheMssqlFactoryIsBound() {
		assertNull(provider.createService(info, null));
		// A factory that is not an MssqlDatabaseFactory still leaves createService returning null.
		provider.bindDatabase(() -> null);
		assertNull(provider.createService(info, null));
		provider.bindDatabase(new MssqlDatabaseFactory());
		assertTrue(provider.createService(info, null) instanceof Service);
	}
}
