// Stand-in for the service manager's result of a select.
package ss.ts.db;

import java.util.List;
import java.util.Map;

public class Result {
	private final String error;
	private final List<Map<String, String>> rows;
	
	public Result(String error, List<Map<String, String>> rows) {
		this.error = error;
		this.rows = rows;
	}
	
	/** "success" when the select ran, else the error's text. */
	public String error() { return error; }
	
	/** Each row maps a column label to its text. */
	public List<Map<String, String>> rows() { return rows; }
}
