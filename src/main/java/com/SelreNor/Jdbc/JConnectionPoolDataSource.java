/*
 * Data source that hands out pooled connections: each getPooledConnection call builds a new
 * BasePooledConnection over this data source, with either the given user and password or, with no
 * arguments, the stored ones.
 */
package com.SelreNor.Jdbc;

import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class JConnectionPoolDataSource extends JDataSource implements ConnectionPoolDataSource { 	
	
	private void NotSupported() throws SQLException {
		throw new SQLException("Not Supported");
	}
	
	/**
	 * Passes its own class name up as the data source class.
	 */
	public JConnectionPoolDataSource() {
		super("com.SelreNor.Jdbc.JConnectionPoolDataSource");
	}

	public JConnectionPoolDataSource(String dataSourceClassName) {
		super(dataSourceClassName);
	}
	
	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(getUser(), getPassword());
	}
 
 	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		return new BasePooledConnection(this, user, password);
	}

}
