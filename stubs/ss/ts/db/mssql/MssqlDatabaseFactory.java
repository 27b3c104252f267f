// Stand-in for the service manager's SQL Server module: plain JDBC. When the system property
// "ss.ts.db.mssql.url" is set, its URL is used in place of the one the plug-in hands in.
package ss.ts.db.mssql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ss.ts.db.IDatabase;
import ss.ts.db.IDatabaseFactory;
import ss.ts.db.Result;

public class MssqlDatabaseFactory implements IDatabaseFactory {
	@Override
	public IDatabase create() {
		return new MssqlDatabase();
	}
	
	private static class MssqlDatabase implements IDatabase {
		private final Logger logger = LoggerFactory.getLogger("ss.ts.db.mssql");
		private Connection conn = null;
		private Statement ext = null;
		
		@Override
		public boolean connect(String url, String username, String password) {
			try {
				conn = DriverManager.getConnection(System.getProperty("ss.ts.db.mssql.url", url), username, password);
				return true;
			} catch (SQLException e) {
				logger.warn("connect - {}", e.getMessage());
				return false;
			}
		}
		
		@Override
		public Result executeSelect(String query) {
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 1; i <= meta.getColumnCount(); i++) row.put(meta.getColumnLabel(i), rs.getString(i));
					rows.add(row);
				}
				return new Result("success", rows);
			} catch (SQLException e) {
				logger.warn("select - {}", e.getMessage());
				return new Result(e.getMessage(), rows);
			}
		}
		
		@Override
		public ResultSet executeSelectExt(String query) {
			try {
				ext = conn.createStatement();
				return ext.executeQuery(query);
			} catch (SQLException e) {
				logger.warn("selectExt - {}", e.getMessage());
				closeExt();
				return null;
			}
		}
		
		@Override
		public void closeExt() {
			try {
				if (ext != null) ext.close();
			} catch (SQLException e) {
				logger.warn("closeExt - {}", e.getMessage());
			}
			ext = null;
		}
		
		@Override
		public void disconnect() {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
				logger.warn("disconnect - {}", e.getMessage());
			}
			conn = null;
		}
	}
}
