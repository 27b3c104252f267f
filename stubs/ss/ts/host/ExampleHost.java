// Example host: does the service manager's part for one service of the plug-in, and no more. It
// prints the plug-in's configuration, components and events, then takes commands from standard
// input, a line each: "command type" "channel id".
package ss.ts.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import ss.ts.common.object.service.ServiceInfo;
import ss.ts.common.ssm.object.component.Channel;
import ss.ts.common.ssm.object.component.Component;
import ss.ts.common.ssm.object.event.Command;
import ss.ts.common.ssm.object.event.Event;
import ss.ts.db.mssql.MssqlDatabaseFactory;
import ss.ts.sp.IService;
import ss.ts.sp.IServiceListener;
import ss.ts.sp.gallagher.ccft.ServiceProvider;

public class ExampleHost {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileReader in = new FileReader(System.getProperty("host.settings", "stubs/host.properties"))) {
			settings.load(in);
		}
		Map<String, String> connection = new HashMap<String, String>();
		for (String key : settings.stringPropertyNames()) connection.put(key, settings.getProperty(key));
		
		ServiceProvider provider = new ServiceProvider();
		System.out.println("configuration: " + provider.getConfiguration());
		System.out.println("io status list: " + provider.getIOStatusList());
		provider.bindDatabase(new MssqlDatabaseFactory());
		
		IService service = provider.createService(new ServiceInfo("site/manager/gallagher", connection),
				new IServiceListener() {
			@Override
			public void onEvent(IService service, Event e) {
				System.out.printf("event: %s id(%s) input(%s) io(%s) cardholder(%s, %s) image(%s)%n",
						e.getEventType().key(), e.getId(), e.getInputName(), e.getIOStatus(),
						e.getCardHolderName(), e.getCardHolderNo(), e.getImageURL());
			}
			
			@Override
			public void onWindowsEvent(IService service, String msg) {
				System.out.println("windows event: " + msg);
			}
		});
		String path = settings.getProperty("path");
		service.setFilePath(path, settings.getProperty("uri"));
		System.out.println("init: " + service.init());
		System.out.println("connect: " + service.connect());
		for (Component dv : service.getComponentList()) {
			System.out.printf("device: %s (%s) type %d%n", dv.getID(), dv.getName(), dv.getType());
			for (Channel ch : dv.getChannels()) {
				System.out.printf("  channel: %s (%s) type %d/%d%n", ch.getID(), ch.getName(), ch.getType(), ch.getSubType());
			}
		}
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			if (f.length != 2) continue;
			System.out.println("command: " + service.sendCommand(new Command(Integer.parseInt(f[0]), f[1])));
		}
		System.out.println("photos in " + path + ": " + Arrays.toString(new File(path).list()));
		service.disconnect();
		service.cleanup();
	}
}
