package com.healthcare.me;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * File and database helpers shared by the engine, the runs and the reports.
 */
public class RulesUtil {

	public static byte[] readFile(String fileName) throws Exception {
		return Files.readAllBytes(Paths.get(fileName));
	}

	/**
	 * Moves a file, replacing a file of the same name at the destination.
	 */
	public static void renameFile(String fromFile, String toFile) throws Exception {
		Files.move(Paths.get(fromFile), Paths.get(toFile), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * With UseDataSource "Y" the connection comes from the container's DataSource found in JNDI
	 * under DataSourceName, otherwise from DB_URL, DB_USER and DB_PASSWORD. Auto-commit is off:
	 * callers commit or roll back themselves.
	 */
	public static Connection getConnection() throws Exception {
		Connection conn;
		if ("Y".equals(MEProperties.getProperty("UseDataSource"))) {
			DataSource dataSource = (DataSource) new InitialContext().lookup(MEProperties.getProperty("DataSourceName"));
			conn = dataSource.getConnection();
		} else {
			conn = DriverManager.getConnection(MEProperties.getProperty("DB_URL"),
					MEProperties.getProperty("DB_USER"), MEProperties.getProperty("DB_PASSWORD"));
		}
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * Closes whatever is not null: the result set, then the statement, then the connection.
	 */
	public static void release(Connection conn, Statement stmt, ResultSet rset) throws Exception {
		if (rset != null) rset.close();
		if (stmt != null) stmt.close();
		if (conn != null) conn.close();
	}
}
