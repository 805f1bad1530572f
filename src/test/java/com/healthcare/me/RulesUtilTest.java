/*
 * Checks that with UseDataSource "Y" getConnection takes its connection from JNDI. A naming
 * factory, chosen through a system property, serves an in-memory H2 DataSource. The test checks
 * the connection's URL and that auto-commit is off.
 */
package com.healthcare.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesUtilTest {

	/** A container's naming context holding one DataSource under "jdbc/ME". */
	public static class ContainerNaming implements InitialContextFactory {
		/**
		 * Each context is a proxy that answers only a lookup of "jdbc/ME"; any other method or
		 * name throws NameNotFoundException.
		 */
		public Context getInitialContext(Hashtable<?, ?> environment) {
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL("jdbc:h2:mem:container");
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> {
						if (method.getName().equals("lookup") && "jdbc/ME".equals(args[0]))
							return dataSource;
						throw new NameNotFoundException(String.valueOf(args == null ? null : args[0]));
					});
		}
	}

	@Test
	void useDataSourceTakesTheConnectionFromJndiWithAutoCommitOff(@TempDir Path dir) throws Exception {
		// InitialContext picks its factory from this property, and clearing it in finally keeps
		// other tests from using it.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ContainerNaming.class.getName());
		try {
			MEProperties.loadPropertiesFromPath(TestSettings.write(dir, "UseDataSource", "Y", "DataSourceName", "jdbc/ME",
					"DB_URL", "jdbc:none"));
			Connection conn = RulesUtil.getConnection();
			assertEquals("jdbc:h2:mem:container", conn.getMetaData().getURL());
			assertFalse(conn.getAutoCommit());
			RulesUtil.release(conn, null, null);
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}
}
