/*
 * Checks the JDataSource family against in-memory H2 databases: url parsing, plain connections and
 * refused logins, close events from pooled handles, XA branches, and rebuilding a data source from
 * a Reference. DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its last connection
 * closes, so separate connections on the same database name share tables.
 */
package com.SelreNor.Jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallevia.datasource.BaseDataSourceObjectFactory;
import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

public class DataSourceTest {

	/**
	 * Returns the same object it receives, so callers can cast the result back to the subtype they
	 * passed in.
	 */
	static JDataSource dataSource(JDataSource ds, String strDb) {
		ds.setUrl("jdbc:h2:mem:" + strDb + ";DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		return ds;
	}

	/**
	 * Reads the single row that COUNT(*) returns, and throws SQLException if the table does not
	 * exist.
	 */
	static int count(Connection con, String strTable) throws SQLException {
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + strTable);
		rs.next();
		return rs.getInt(1);
	}

	/**
	 * xid(1) and xid(2) differ in the last byte of the global id and in the branch qualifier. Each
	 * call builds a new object, so the repeated xid(1) calls succeed only if branches are matched
	 * by their bytes.
	 */
	static Xid xid(final int n) {
		return new Xid() {
			public int getFormatId() { return 1; }
			public byte[] getGlobalTransactionId() { return new byte[] { 1, 2, 3, 4, 5, 6, (byte) n }; }
			public byte[] getBranchQualifier() { return new byte[] { (byte) n }; }
		};
	}

	@Test
	public void setUrlFillsServerPortAndProperties() {
		JDataSource ds = new JDataSource();
		// "flag" has no equals sign and is expected to be left unset, while cache=on is stored.
		ds.setUrl("jdbc:test://dbhost:5001/mem&cache=on&flag");
		assertEquals("dbhost", ds.getServerName());
		assertEquals(5001, ds.getPortNumber());
		assertEquals("on", ds.getProperties().getProperty("cache"));
		assertEquals(null, ds.getProperties().getProperty("flag"));

		ds = new JDataSource();
		// A port that is not a number is expected to give 0.
		ds.setUrl("jdbc:test://otherhost:port");
		assertEquals("otherhost", ds.getServerName());
		assertEquals(0, ds.getPortNumber());
	}

	@Test
	public void getConnectionRunsSqlAndRefusesWrongPassword() throws SQLException {
		JDataSource ds = dataSource(new JDataSource(), "plain");
		Connection con = ds.getConnection();
		con.createStatement().execute("CREATE TABLE T(ID INT)");
		con.createStatement().execute("INSERT INTO T VALUES (1)");
		assertEquals(1, count(con, "T"));
		con.close();
		assertTrue(con.isClosed());
		try {
			ds.getConnection("sa", "wrong");
			fail("wrong password accepted");
		} catch (SQLException expected) {
		}
		// A refused login must not leave the data source unusable.
		ds.getConnection().close();

		// java.lang.Object has no connect method, so each call should fail with an SQLException
		// naming NoSuchMethodException; the loop checks that the second call fails the same way as
		// the first.
		BaseDatasource noConnect = new BaseDatasource("none", "java.lang.Object") {};
		for (int i = 0; i < 2; i++) {
			try {
				noConnect.getConnection();
				fail("connected without a connect method");
			} catch (SQLException expected) {
				assertTrue(expected.getMessage().contains("NoSuchMethodException"));
			}
		}
	}

	@Test
	public void pooledHandleCloseNotifiesAndKeepsPhysicalOpen() throws SQLException {
		final PooledConnection pc = ((JConnectionPoolDataSource) dataSource(new JConnectionPoolDataSource(), "pooled")).getPooledConnection();
		// This listener removes itself while an event is being delivered, and the second listener
		// must still get that event.
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) { pc.removeConnectionEventListener(this); }
			public void connectionErrorOccurred(ConnectionEvent event) { }
		});
		final int[] closed = new int[2];
		pc.addConnectionEventListener(new ConnectionEventListener() {
			public void connectionClosed(ConnectionEvent event) { closed[0]++; }
			public void connectionErrorOccurred(ConnectionEvent event) { closed[1]++; }
		});
		Connection physical = ((BasePooledConnection) pc).getPhysicalConnection();
		Connection handle = pc.getConnection();
		handle.createStatement().execute("CREATE TABLE P(ID INT)");
		// Count 0 on the physical connection shows that a table created through the handle lives
		// in the same session.
		assertEquals(0, count(physical, "P"));
		handle.close();
		handle.close();
		assertEquals(1, closed[0]);
		assertEquals(0, closed[1]);
		assertFalse(physical.isClosed());
		// A new handle after close still works on the same open physical connection.
		assertEquals(0, count(pc.getConnection(), "P"));

		pc.close();
		assertTrue(physical.isClosed());
		try {
			pc.getConnection();
			fail("handle issued after close");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void xaBranchesCommitAndRollBack() throws Exception {
		JDataSource plain = dataSource(new JDataSource(), "xa");
		Connection check = plain.getConnection();
		check.createStatement().execute("CREATE TABLE T(ID INT)");

		XAConnection xa = ((JXADataSource) dataSource(new JXADataSource(), "xa")).getXAConnection();
		XAResource res = xa.getXAResource();
		Connection handle = xa.getConnection();

		res.start(xid(1), XAResource.TMNOFLAGS);
		handle.createStatement().execute("INSERT INTO T VALUES (1)");
		res.end(xid(1), XAResource.TMSUCCESS);
		// One branch is carried through start, end, prepare (XA_OK) and commit, and only then does
		// the row become visible to the separate check connection.
		assertEquals(XAResource.XA_OK, res.prepare(xid(1)));
		res.commit(xid(1), false);
		assertEquals(1, count(check, "T"));

		res.start(xid(2), XAResource.TMNOFLAGS);
		handle.setAutoCommit(true);
		// setAutoCommit(true) on the handle stays off while the XA connection owns the
		// transaction.
		assertFalse(handle.getAutoCommit());
		handle.createStatement().execute("INSERT INTO T VALUES (2)");
		res.end(xid(2), XAResource.TMSUCCESS);
		res.rollback(xid(2));
		// Rolling back branch 2 discards row 2, so the count stays at 1.
		assertEquals(1, count(check, "T"));

		assertTrue(res.isSameRM(xa.getXAResource()));
		// A resource from a second data source object on the same database is not the same
		// resource manager.
		assertFalse(res.isSameRM(((JXADataSource) dataSource(new JXADataSource(), "xa")).getXAConnection().getXAResource()));
	}

	@Test
	public void referenceRebuildsDataSource() throws Exception {
		JXADataSource ds = (JXADataSource) dataSource(new JXADataSource(), "jndi");
		ds.setMaxPoolSize(7);
		// MaxConnectionBacklog is set as a String and MaxPoolSize as an int, so rebuilding the
		// data source exercises both setter paths in the factory.
		ds.setMaxConnectionBacklog("3");
		ds.getConnection().createStatement().execute("CREATE TABLE J(ID INT)");

		Object obj = new BaseDataSourceObjectFactory().getObjectInstance(ds.getReference(), null, null, null);
		JXADataSource copy = (JXADataSource) obj;
		assertEquals(ds.getUrl(), copy.getUrl());
		assertEquals("sa", copy.getUser());
		assertEquals(7, copy.getMaxPoolSize());
		assertEquals("3", copy.getMaxConnectionBacklog());
		assertEquals(0, count(copy.getXAConnection().getConnection(), "J"));
		// Anything that is not a Reference gives null.
		assertEquals(null, new BaseDataSourceObjectFactory().getObjectInstance("not a reference", null, null, null));
	}
}
