// Stand-in for the service manager's utilities.
package ss.ts.util;

public class U {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
