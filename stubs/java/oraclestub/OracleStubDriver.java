/*
 * STAND-IN for the Oracle JDBC driver and server, which cannot be had here. It answers URLs
 * "jdbc:oraclestub:<H2 database>" and hands each connection to H2 in its Oracle mode, which runs
 * decode, count and the ANSI joins as they are. It does only what H2 cannot:
 * - it rewrites the (+) outer-join conditions of a prepared statement into LEFT OUTER JOINs;
 * - it reports a unique-key violation with a message holding "ORA-00001", as Oracle does.
 */
package oraclestub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStubDriver implements Driver {
	static final String PREFIX = "jdbc:oraclestub:";

	static {
		try {
			DriverManager.registerDriver(new OracleStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle", info);
		return (Connection) wrap(h2, Connection.class);
	}

	/**
	 * Rewrites the SQL handed to prepareStatement, and turns H2's unique-key violation (SQL state
	 * 23505) into Oracle's ORA-00001.
	 */
	static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("prepareStatement"))
				args[0] = rewriteOuterJoins((String) args[0]);
			try {
				Object result = method.invoke(target, args);
				return result instanceof PreparedStatement ? wrap(result, PreparedStatement.class) : result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof SQLException && "23505".equals(((SQLException) cause).getSQLState()))
					throw new SQLException("ORA-00001: unique constraint violated: " + cause.getMessage(), "23000", 1, cause);
				throw cause;
			}
		});
	}

	/**
	 * "... FROM a, b WHERE a.x (+) = b.x and b.y = ?" becomes
	 * "... FROM b LEFT OUTER JOIN a ON a.x = b.x WHERE b.y = ?": each item of the top-level FROM
	 * whose columns carry (+) is joined, after the other items, on its (+) conditions.
	 */
	static String rewriteOuterJoins(String sql) {
		if (sql.indexOf("(+)") < 0)
			return sql;
		String top = topLevel(sql);
		Matcher from = Pattern.compile("(?i)\\bfrom\\b").matcher(top);
		Matcher where = Pattern.compile("(?i)\\bwhere\\b").matcher(top);
		if (!from.find() || !where.find(from.end()))
			return sql;
		Matcher tail = Pattern.compile("(?i)\\b(group|order)\\s+by\\b").matcher(top);
		int end = tail.find(where.end()) ? tail.start() : sql.length();

		// the (+) conditions by the alias that carries (+), and the other conditions
		Map<String, List<String>> joinConditions = new LinkedHashMap<String, List<String>>();
		List<String> conditions = new ArrayList<String>();
		Pattern outerColumn = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+\\s*\\(\\+\\)");
		for (String condition : split(sql, top, where.end(), end, "(?i)\\band\\b")) {
			Matcher column = outerColumn.matcher(condition);
			if (column.find())
				joinConditions.computeIfAbsent(column.group(1).toUpperCase(), k -> new ArrayList<String>())
						.add(condition.replace("(+)", ""));
			else
				conditions.add(condition);
		}
		StringBuffer inner = new StringBuffer();
		StringBuffer outer = new StringBuffer();
		Pattern alias = Pattern.compile("(\\w+)\\s*$");
		for (String item : split(sql, top, from.end(), where.start(), ",")) {
			Matcher name = alias.matcher(item);
			List<String> on = name.find() ? joinConditions.get(name.group(1).toUpperCase()) : null;
			if (on != null)
				outer.append(" LEFT OUTER JOIN ").append(item).append(" ON ").append(String.join(" and ", on));
			else
				inner.append(inner.length() == 0 ? " " : " CROSS JOIN ").append(item);
		}
		return sql.substring(0, from.end()) + inner + outer
				+ (conditions.isEmpty() ? " " : " WHERE " + String.join(" and ", conditions) + " ") + sql.substring(end);
	}

	/** The SQL with every character in quotes or parentheses, these included, masked by '#'. */
	static String topLevel(String sql) {
		char[] chars = sql.toCharArray();
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == '\'')
				quoted = !quoted;
			if (!quoted && c == '(')
				depth++;
			boolean masked = quoted || depth > 0 || c == '\'';
			if (!quoted && c == ')')
				depth--;
			if (masked)
				chars[i] = '#';
		}
		return new String(chars);
	}

	/** The parts of sql between start and end, split where the separator matches at top level. */
	static List<String> split(String sql, String top, int start, int end, String separator) {
		List<String> parts = new ArrayList<String>();
		Matcher matcher = Pattern.compile(separator).matcher(top).region(start, end);
		while (matcher.find()) {
			parts.add(sql.substring(start, matcher.start()).trim());
			start = matcher.end();
		}
		parts.add(sql.substring(start, end).trim());
		return parts;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
