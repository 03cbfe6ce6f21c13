/*
 * Pooled connection that also hands out an XA resource. getXAResource builds one JXAResource over
 * the physical connection on the first call, casting it to $Connection, and returns that same
 * object on later calls.
 */
package com.SelreNor.Jdbc;

import com.zallevia.datasource.BaseDatasource;
import com.zallevia.datasource.BasePooledConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class JXAConnection extends BasePooledConnection implements XAConnection {
	
	private JXAResource xaResource;

	/** Creates a new instance of JXAConnection */
	public JXAConnection(BaseDatasource datasource, String user, String password) throws SQLException {
		super(datasource, user, password);	
	}
	
	public XAResource getXAResource() throws SQLException {
		if (xaResource == null)
			xaResource = new JXAResource((JData3_0.sql.$Connection) getPhysicalConnection());
		return xaResource;	
	}
}
