/*
 * Creates XA connections from the stored or given credentials. Each new JXAConnection has
 * bAutoCommitOff set on its physical connection before it is returned, and the no-argument form
 * uses getUser and getPassword.
 */
package com.SelreNor.Jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class JXADataSource extends JConnectionPoolDataSource implements XADataSource {
	
	public JXADataSource() {
		super("com.SelreNor.Jdbc.JXADataSource");
	}
	
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		JXAConnection pooledConnection = new JXAConnection(this, user, password);
		((JData3_0.sql.$Connection) pooledConnection.getPhysicalConnection()).bAutoCommitOff = true;
		return pooledConnection;
	}
    
	public XAConnection getXAConnection() throws SQLException {
		return getXAConnection(getUser(), getPassword());
	}
}
