/*
 * Tests PoolingEngine over JConnectionPoolDataSource on separate in-memory H2 databases. The tests
 * cover reuse and the maximum size, idle timeout and top-up by the management thread, replacing an
 * entry that fails the verify table, and dropping a connection whose database has shut down.
 */
package com.zallevia.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.SelreNor.Jdbc.JConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

public class PoolingEngineTest {

	static JConnectionPoolDataSource dataSource(String strDb) {
		JConnectionPoolDataSource ds = new JConnectionPoolDataSource();
		ds.setUrl("jdbc:h2:mem:" + strDb + ";DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		return ds;
	}

	static PoolingEngine pool(JConnectionPoolDataSource ds) {
		return new PoolingEngine(ds, new PoolingEngineParams(ds));
	}

	@Test
	public void reusesIdleConnectionAndLimitsPoolSize() throws SQLException {
		JConnectionPoolDataSource ds = dataSource("limit");
		ds.setMaxPoolSize(2);
		PoolingEngine pool = pool(ds);
		Connection first = pool.getConnection();
		// Creates a second login so that a later request as OTHER cannot reuse an idle connection
		// that belongs to sa.
		first.createStatement().execute("CREATE USER OTHER PASSWORD '' ADMIN");
		first.close();
		Connection second = pool.getConnection();
		assertEquals(1, pool.getConnectionCount());
		// Two requests are served by one physical connection, one new and one reused, giving a 50%
		// hit rate.
		assertTrue(pool.getStatus().contains("Pool hit percentage:50%"));

		Connection third = pool.getConnection();
		try {
			pool.getConnection();
			fail("pool grew past its maximum");
		} catch (SQLException ex) {
			// With two connections in use and a maximum of 2, a third request is refused.
			assertTrue(ex.getMessage().contains("maximum pool size of 2"));
		}
		third.close();
		// The only idle entry belongs to sa and the pool is at its maximum, so that entry is
		// expected to be closed to make room: one connection closed, and 2 total, both in use.
		pool.getConnection("OTHER", "");
		assertEquals(2, pool.getConnectionCount());
		assertEquals(2, pool.getUsedConnectionCount());
		assertTrue(pool.getStatus().contains("Total physical connections closed:1"));
		pool.closeAllConnections();
		assertEquals(0, pool.getConnectionCount());
	}

	@Test
	public void managementThreadClosesIdleAndTopsUp() throws Exception {
		JConnectionPoolDataSource ds = dataSource("idle");
		// Starts with 2 idle connections, a minimum of 1, and idle time and cycle of 1, and waits
		// up to 10 s in 100 ms steps.
		ds.setInitialPoolSize(2);
		ds.setMinPoolSize(1);
		ds.setMaxIdleTime(1);
		ds.setPropertyCycle(1);
		PoolingEngine pool = pool(ds);
		assertEquals(2, pool.getAvailableConnectionCount());
		for (int i = 0; i < 100 && pool.getTimeOutConnectionCount() < 2; i++)
			Thread.sleep(100);
		assertTrue(pool.getTimeOutConnectionCount() >= 2);
		// Both initial connections time out, yet one connection remains, which shows the pool
		// topping back up to its minimum.
		assertEquals(1, pool.getConnectionCount());
		pool.closeAllConnections();
		// After closeAllConnections, waiting longer than one cycle checks that the pool is not
		// refilled.
		Thread.sleep(1500);
		assertEquals(0, pool.getConnectionCount());
	}

	@Test
	public void staleConnectionIsReplacedByVerifyTable() throws SQLException {
		JConnectionPoolDataSource ds = dataSource("verify");
		ds.setConnectionVerifyTable("V");
		PoolingEngine pool = pool(ds);
		Connection a = pool.getConnection();
		Connection b = pool.getConnection();
		Connection c = pool.getConnection();
		// A local temporary table is visible only in c's session, so only c passes the verify
		// query.
		c.createStatement().execute("CREATE LOCAL TEMPORARY TABLE V(ID INT)");
		b.close();
		c.close();
		a.close();
		// Checked in the order b, c, a; only c's session has the table V.
		pool.getConnection().createStatement().execute("SELECT * FROM V");
		// Of the three physical connections, b fails verification and is dropped, leaving a and c,
		// with c in use.
		assertEquals(2, pool.getConnectionCount());
		assertEquals(1, pool.getUsedConnectionCount());
	}

	@Test
	public void erroredConnectionIsDropped() throws SQLException {
		PoolingEngine pool = pool(dataSource("error"));
		Connection con = pool.getConnection();
		con.createStatement().execute("SELECT 1");
		assertEquals(0, pool.getErroredConnectionCount());
		try {
			con.createStatement().execute("SELECT * FROM MISSING");
			fail("query on a missing table ran");
		} catch (SQLException expected) {
		}
		// A failed query on a live connection does not count as an error.
		assertEquals(0, pool.getErroredConnectionCount());

		// SHUTDOWN closes the database, so the next call fails on a closed connection; that
		// connection is counted as errored and removed from the pool.
		con.createStatement().execute("SHUTDOWN");
		try {
			con.createStatement();
			fail("statement created on a shut down database");
		} catch (SQLException expected) {
		}
		assertEquals(1, pool.getErroredConnectionCount());
		assertEquals(0, pool.getConnectionCount());
	}
}
