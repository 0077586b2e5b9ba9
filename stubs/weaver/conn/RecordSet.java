package weaver.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's database access (stubs/: not part of the product).
 * JDBC over H2; the JVM property upgradetool.jdbc.url picks the database (default: in memory).
 * Creates the host tables ecologyuplist and autoConfigKey where missing.
 */
public class RecordSet {

	private static boolean tablesReady = false;

	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private int index = -1;

	private static Connection getConnection() throws Exception {
		Connection conn = DriverManager.getConnection(System.getProperty("upgradetool.jdbc.url", "jdbc:h2:mem:ecology;DB_CLOSE_DELAY=-1"));
		synchronized (RecordSet.class) {
			if (!tablesReady) {
				try (Statement st = conn.createStatement()) {
					st.execute("create table if not exists ecologyuplist(id int auto_increment primary key, versionno varchar(200), operationtime varchar(50), packagetype varchar(10))");
					st.execute("create table if not exists autoConfigKey(time varchar(100))");
				}
				tablesReady = true;
			}
		}
		return conn;
	}

	/** Runs one statement; false when the database refuses it. */
	public boolean executeSql(String sql, boolean islog) {
		return executeUpdate(sql);
	}

	public boolean execute(String sql) {
		return executeUpdate(sql);
	}

	/** Runs one statement with its values as parameters. */
	public boolean executeUpdate(String sql, Object... params) {
		rows.clear();
		index = -1;
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					ResultSetMetaData meta = rs.getMetaData();
					while (rs.next()) {
						Map<String, String> row = new HashMap<String, String>();
						for (int c = 1; c <= meta.getColumnCount(); c++) {
							row.put(meta.getColumnLabel(c).toLowerCase(), rs.getString(c));
						}
						rows.add(row);
					}
				}
			}
			return true;
		} catch (Exception e) {
			System.err.println("RecordSet: " + sql + " : " + e);
			return false;
		}
	}

	public boolean next() {
		index++;
		return index < rows.size();
	}

	/** The column's value in the current row; "" when it is empty or missing. */
	public String getString(String column) {
		if (index < 0 || index >= rows.size()) return "";
		String value = rows.get(index).get(column.toLowerCase());
		return value == null ? "" : value;
	}
}
