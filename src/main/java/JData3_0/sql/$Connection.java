/*
 * Opens a database connection through DriverManager from the url, user and password properties,
 * then forwards every Connection method to the driver's connection. connect must run first,
 * because every forwarding method reads the driver connection that connect stores.
 * getLogicalConnectionHandle puts a dynamic proxy in front of this object for pooled use: the
 * proxy passes each call through, but it turns the handle's close into a notification to the
 * pooled connection and also reports SQLExceptions that arise once the driver connection has
 * closed. Only setAutoCommit changes what it forwards, and it does so when bAutoCommitOff is set.
 */
package JData3_0.sql;

import com.zallevia.datasource.BasePooledConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The physical connection. The database work is handed on to the JDBC driver that the data
 * source's url property names; each Connection method forwards to that driver's connection.
 */
public class $Connection implements Connection {

	/**
	 * Set for XA connections: auto-commit then stays off, so only the XAResource ends the work.
	 */
	public boolean bAutoCommitOff;

	/**
	 * Null until connect returns, so calling any forwarding method before connect throws
	 * NullPointerException.
	 */
	private Connection con;

	/**
	 * Opens the database that the url property names, with the user and password properties
	 * where present. pooledConnection is null for a plain getConnection().
	 */
	public Connection connect(Properties properties, BasePooledConnection pooledConnection) throws SQLException {
		// A fresh Properties object carries only user and password, so no other data source
		// property reaches the driver.
		Properties info = new Properties();
		// A missing key is left out rather than set to null, because Properties, being a
		// Hashtable, throws NullPointerException on a null value.
		if (properties.getProperty("user") != null)
			info.setProperty("user", properties.getProperty("user"));
		if (properties.getProperty("password") != null)
			info.setProperty("password", properties.getProperty("password"));
		// Throws SQLException when no registered driver accepts the url or when the login fails.
		con = DriverManager.getConnection(properties.getProperty("url"), info);
		// Returns this object rather than the driver connection, so callers keep the forwarding
		// layer and its auto-commit rule.
		return this;
	}

	/**
	 * Returns a handle on this connection: its calls reach this connection, and its first close()
	 * leaves this connection open and invokes notifyMethod on pooledConnection with a null
	 * exception. An SQLException from a call made after this connection has closed is reported the
	 * same way before it is thrown.
	 */
	public Connection getLogicalConnectionHandle(final BasePooledConnection pooledConnection, final Method notifyMethod) {
		// The proxy implements only java.sql.Connection, so a handle can't be cast back to
		// $Connection or to the driver's class.
		return (Connection) Proxy.newProxyInstance($Connection.class.getClassLoader(), new Class[] { Connection.class }, new InvocationHandler() {
			// Each handle gets its own handler and so its own flag, so closing one handle does not
			// mark any other handle closed.
			boolean bClosed;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Connection declares close() with no parameters, so checking both the name and
				// the arity picks out only that method.
				if (method.getName().equals("close") && method.getParameterTypes().length == 0) {
					// Only the first close notifies, so two closes on the same handle send one
					// event, as the pooled test counts.
					if (!bClosed)
						notifyMethod.invoke(pooledConnection, new Object[] { null });
					bClosed = true;
					return null;
				}
				try {
					// Each Method comes from the Connection interface, which $Connection
					// implements, so it can be invoked on the enclosing instance; args is null for
					// no-argument methods, which invoke accepts.
					return method.invoke($Connection.this, args);
				} catch (InvocationTargetException ex) {
					Throwable target = ex.getTargetException();
					// isClosed asks the driver connection, so an ordinary SQL error such as a
					// missing table on a live connection is not reported; only errors on a
					// connection that has closed, for example after SHUTDOWN, are reported.
					if (target instanceof SQLException && isClosed())
						notifyMethod.invoke(pooledConnection, new Object[] { target });
					throw target;
				}
			}
		});
	}

	/**
	 * Returns true when a query on the table succeeds on this connection, false when it fails.
	 */
	public boolean connectionVerifyMethod(String strTable) {
		try {
			Statement stmt = con.createStatement();
			try {
				// WHERE 1 = 0 returns no rows, but the query still fails if the table is absent or
				// the session is unusable. For example, the table V gives SELECT 1 FROM V WHERE 1
				// = 0.
				stmt.executeQuery("SELECT 1 FROM " + strTable + " WHERE 1 = 0").close();
			} finally {
				// The finally block closes the statement even when the query throws, and the outer
				// catch then turns that failure into false.
				stmt.close();
			}
			return true;
		} catch (SQLException ex) {
			// Any SQLException gives false, including one from createStatement on a closed
			// connection; runtime exceptions are not caught.
			return false;
		}
	}

	/**
	 * From here on, each method passes its arguments unchanged to the driver connection and
	 * returns its result; setAutoCommit is the one exception.
	 */
	public Statement createStatement() throws SQLException {
		return con.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return con.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return con.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException {
		return con.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// When bAutoCommitOff is set, true becomes false: setAutoCommit(true) passes false, so
		// getAutoCommit then returns false, as the XA test checks. A request for false always
		// passes through unchanged.
		con.setAutoCommit(autoCommit && !bAutoCommitOff);
	}

	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	public void commit() throws SQLException {
		con.commit();
	}

	public void rollback() throws SQLException {
		con.rollback();
	}

	public void close() throws SQLException {
		// Closes the driver connection; a handle from getLogicalConnectionHandle never reaches
		// this method, because its close is intercepted.
		con.close();
	}

	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		con.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return con.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		con.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return con.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		con.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return con.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return con.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map getTypeMap() throws SQLException {
		return con.getTypeMap();
	}

	public void setTypeMap(Map map) throws SQLException {
		con.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException {
		con.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException {
		return con.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return con.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return con.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		con.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		con.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return con.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return con.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return con.prepareStatement(sql, columnNames);
	}

	public Clob createClob() throws SQLException {
		return con.createClob();
	}

	public Blob createBlob() throws SQLException {
		return con.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return con.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return con.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		return con.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		con.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		con.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return con.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return con.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return con.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return con.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		con.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return con.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		con.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		con.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return con.getNetworkTimeout();
	}

	/**
	 * Both unwrap and isWrapperFor ask the driver connection, not this object.
	 */
	public Object unwrap(Class iface) throws SQLException {
		return con.unwrap(iface);
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return con.isWrapperFor(iface);
	}
}
