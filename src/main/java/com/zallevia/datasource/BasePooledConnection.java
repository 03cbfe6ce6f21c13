/*
 * Wraps one physical JDBC connection from a BaseDatasource as a PooledConnection, handing out
 * logical handles through reflection and passing their close and error events on to listeners. The
 * constructor looks up its own public notifyEvent(SQLException) method and the physical
 * connection's getLogicalConnectionHandle(BasePooledConnection, Method) method. getConnection then
 * invokes the latter with this object and that notify method, so each handle can call notifyEvent
 * back with null on close or with the exception on failure. close drops the physical connection,
 * after which getConnection refuses to hand out handles.
 */
package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import org.apache.log4j.Logger;

public class BasePooledConnection implements PooledConnection {


	private static Logger XALogger = Logger.getLogger("XA." + BasePooledConnection.class.getName());
	private Vector listeners;
	private Connection physicalConnection;
	private Method cloneMethod;
    private Method myNotifyMethod;


	/**
	 * The notify method is looked up before the physical connection is opened, so its absence
	 * fails without opening anything. When the handle factory method is absent, the connection
	 * just opened is closed before throwing. This object is passed to getDBConnection along with
	 * the credentials.
	 */
	public BasePooledConnection(BaseDatasource datasource, String user, String pass)
		throws SQLException
	{
		XALogger.info("BasePooledConnection.BasePooledConnection create new physical connection");
        {
            Class clazz = getClass();
            try {
                myNotifyMethod = clazz.getMethod("notifyEvent", new Class[] { SQLException.class });
            } catch (NoSuchMethodException e) {
                throw new SQLException("Cannot create BasePooledConnection, cant find notify method:" + e.toString());
            }
        }
        physicalConnection = datasource.getDBConnection(user, pass, this);
        {
            Class clazz1 = physicalConnection.getClass();
            try {
                cloneMethod = clazz1.getMethod("getLogicalConnectionHandle", new Class[] { BasePooledConnection.class, Method.class });
            } catch (NoSuchMethodException e) {
                physicalConnection.close();
                throw new SQLException("Cannot create BasePooledConnection, cannot clone physical connections with this connection:" + e.toString());
            }
        }
		listeners=new Vector();
	}


	/**
	 * Each call yields a new logical handle over the same physical connection. An exception thrown
	 * inside the handle factory arrives wrapped in InvocationTargetException; it is printed, then
	 * rethrown as an SQLException carrying only its text.
	 */
	@Override
	public Connection getConnection()
		throws SQLException
	{
		XALogger.info("BasePooledConnection.getConnection cloningPhysicalConnection");
		if(cloneMethod==null)
			throw new SQLException("Clone method is null for pooled connection:"+toString());
		if(myNotifyMethod==null)
			throw new SQLException("Notify method is null for pooled connection:"+toString());
		if(physicalConnection==null)
			throw new SQLException("Physical connection was previously closed for pooled connection:"+toString());
        try {
			return (Connection)cloneMethod.invoke(physicalConnection, new Object[]{this,myNotifyMethod});
		} catch (InvocationTargetException ite) {
			ite.getTargetException().printStackTrace();
			throw new SQLException(ite.getTargetException().toString());
		}catch (IllegalAccessException iae) {
			throw new SQLException(iae.toString());
		}
	}

	/**
		Always reports the connection as alive.
	*/

	public boolean pingConnection()
	{
		return true;
	}

	/**
	 * PoolingEngine uses this to run its verify method on the raw connection; it returns null once
	 * close has run.
	 */
	public Connection getPhysicalConnection()
	{
		return physicalConnection;
	}

	/**
		Notifies all registered listeners: connectionClosed() when e is null,
		otherwise connectionErrorOccurred().
	*/

	public void notifyEvent(SQLException e) {
		XALogger.info("JSQLPooledConnection::notifyEvent");
		// A copy is walked, so a listener may add or remove listeners while it is notified; null
		// entries are skipped.
		Vector copy=(Vector)listeners.clone();
		int n=copy.size();
		for(int v=0;v<n;v++){
			ConnectionEventListener l=(ConnectionEventListener)copy.elementAt(v);
			if(l==null) continue;
			ConnectionEvent ev=new ConnectionEvent(this, e);
			if(e==null) l.connectionClosed(ev);
			else l.connectionErrorOccurred(ev);
		}
	}

	@Override
	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		XALogger.info("BasePooledConnection.addConnectionEventListener class:" + listener.getClass());
		listeners.add(listener);
	}

	@Override
	public void close()
		throws SQLException
	{
		// After close the field is null, so getConnection throws and a second close does nothing.
		if(physicalConnection != null)
			physicalConnection.close();
		physicalConnection = null;
	}



	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		XALogger.info("BasePooledConnection.removeConnectionEventListener class:" + listener.getClass());
		listeners.remove(listener);
	}

	/**
		No statement events are raised, so statement listeners are not kept.
	*/

	@Override
	public void addStatementEventListener(StatementEventListener listener)
	{
	}

	@Override
	public void removeStatementEventListener(StatementEventListener listener)
	{
	}

}
