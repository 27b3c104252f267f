// Stand-in for the service manager's list of a service's devices.
package ss.ts.common.ssm.object.component;

import java.util.ArrayList;

public class ComponentList extends ArrayList<Component> {
	private static final long serialVersionUID = 1L;
}
