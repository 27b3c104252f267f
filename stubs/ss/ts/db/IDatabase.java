// Stand-in for the service manager's database interface.
package ss.ts.db;

import java.sql.ResultSet;

public interface IDatabase {
	public boolean connect(String url, String username, String password);
	public Result executeSelect(String query);
	/** The result set stays open until closeExt(); null when the query fails. */
	public ResultSet executeSelectExt(String query);
	public void closeExt();
	public void disconnect();
}
