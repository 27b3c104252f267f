// Stand-in for the service manager's IO status list: names to values.
package ss.ts.common.ssm.object.iostatus;

import java.util.LinkedHashMap;

public class IOStatusList extends LinkedHashMap<String, Long> {
	private static final long serialVersionUID = 1L;
}
