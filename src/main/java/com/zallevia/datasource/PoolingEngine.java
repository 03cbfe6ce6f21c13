/*
 * Hands out logical connections from a shared Vector of PhysicalConnection entries. It reuses an
 * idle entry whose user and password match before creating a new pooled connection through the
 * ConnectionPoolDataSource. The engine registers as listener on each pooled connection it creates:
 * connectionClosed returns that entry to idle, while connectionErrorOccurred discards it. A daemon
 * thread started during construction wakes each cycle to run manageTimeouts. Changes to the Vector
 * are made while holding its monitor, which callers, event callbacks and that thread share.
 * Counters and dates gathered along the way feed getStatus and the count getters.
 */
package com.zallevia.datasource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.apache.log4j.Logger;

/**
 * Pool of physical connections keyed by user and password, with a daemon thread that trims idle
 * and excess entries and tops up to the minimum. nStatus is STATUS_INUSE or STATUS_CLOSED (idle).
 */
public class PoolingEngine
	implements Runnable, ConnectionEventListener
{

	static final int STATUS_INUSE = 0;
	static final int STATUS_CLOSED = 1;
	private Date dateLastLogical;
	private Date dateLastPhysical;
	/**
	 * Set once, from the class of the first physical connection made; it stays null when that
	 * class has no public connectionVerifyMethod(String), which turns the stale check in
	 * LookupPool off.
	 */
	private Method connectionVerifyMethod;
	private boolean verifyMethodDiscovered;
	private Vector vConnections;
	private Thread managementThread;
	private ConnectionPoolDataSource poolDataSource;
	private int poolHits;
	private PoolingEngineParams params;
	private SQLException lastPhysicalException;
	private Date lastPhysicalExceptionDate;
	private int nConnectionCount;
	private int nUsedConnectionCount;
	private int nAvailableConnectionCount;
	private int nTimedOutConnectionCount;
	private int nLogicalOpennedCount;
	private int nLogicalClosedCount;
	private int nPhysicalErroredCount;
	private int nPhysicalOpennedCount;
	private int nPhysicalClosedCount;
	private int nIdledOutConnectionCount;
	/**
	 * Index of the entry most recently returned to idle; LookupPool starts its scan just after it,
	 * so reuse rotates round the pool.
	 */
	private int lastIndex = 0;
	private Date dateStart = new Date();

	private static Logger logger =Logger.getLogger(PoolingEngine.class);


	public PoolingEngine( ConnectionPoolDataSource poolDataSource, PoolingEngineParams params)
	{
		this.params = params;
		vConnections = new Vector();
		this.poolDataSource = poolDataSource;
		init();
	}

	public Connection getConnection(String user, String password)
		throws SQLException
	{
		return LookupPool(user, password);
	}


	public Connection getConnection()
		throws SQLException
	{
		return LookupPool(params.user, params.password);
	}


	/**
	 * The scan starts one past lastIndex and wraps: with 4 entries and lastIndex 2 the order is 3,
	 * 0, 1, 2, so the entry freed last is tried last.
	 */
	private Connection LookupPool(String sUser, String sPwd)
		throws SQLException
	{
		synchronized(vConnections)
		{
			PhysicalConnection physicalConnection = null;
			if(sPwd == null) sPwd = "";
			if(sUser == null) sUser = "";
			for(int vn = vConnections.size(), n = 0; n < vn; n++)
			{
				int v = (n + lastIndex + 1) % vn;
				PhysicalConnection existingConnection = (PhysicalConnection) vConnections.elementAt(v);
				if(existingConnection.nStatus != STATUS_CLOSED) continue;
				// A stored empty password matches only an empty request password; otherwise the
				// two must be equal. Null arguments were turned into empty strings above, so the
				// request side never reaches these calls as null.
				if(!sUser.equals(existingConnection.sUser) || (existingConnection.sPwd.length() == 0 ? sPwd.length() > 0 : !sPwd.equals(existingConnection.sPwd))) continue;
				if(params.connectionVerifyTable != null && params.connectionVerifyTable.length() > 0 && connectionVerifyMethod != null)
				{
					Object objectVerifyTable[] = new Object[1];
					objectVerifyTable[0] = params.connectionVerifyTable;
					try
					{
						Connection oldConnection = existingConnection.con.getPhysicalConnection();
						Boolean result = (Boolean)connectionVerifyMethod.invoke(oldConnection, objectVerifyTable);
						if(!result.booleanValue()){
							/* connection is stale */
							// It is closed and removed; the entries after it move down one place,
							// so the scan goes on with the entry that took its index.
							removeConnection(v);
							// Lowering lastIndex when the removed entry sat at or before it keeps
							// the next scan starting from the same entry.
							if(v <= lastIndex) lastIndex--;
							n--;
							vn--;
							continue;
						}
					} catch(InvocationTargetException invocationtargetexception) {
					} catch(IllegalAccessException illegalaccessexception) {
					}
				}
				physicalConnection = existingConnection;
				break;
			}
			// With no idle match, isFull(true) first evicts the oldest idle entries when the pool
			// is at its maximum; the request is refused only if none of them is idle.
			if(physicalConnection == null)
			{
				if(isFull(true))
					throw new SQLException("Connection refused - the maximum pool size of " + params.nMaxPoolSize + " has been reached");
				physicalConnection = makePhysicalConnection(sUser, sPwd);
			} else
			{
				// Counts requests served from an existing entry; getStatus turns this into the hit
				// percentage.
				poolHits++;
			}
			logger.info("Issuing logical connection");
			dateLastLogical = new Date();
			// Marked in use before getConnection so the management thread cannot trim it; if
			// getConnection throws it is closed and removed.
			physicalConnection.nStatus = STATUS_INUSE;
			Connection logicalConnection;
			try {
				logicalConnection = physicalConnection.con.getConnection();
			} catch(SQLException sqlexception) {
				removeConnection(vConnections.indexOf(physicalConnection));
				throw sqlexception;
			}
			nLogicalOpennedCount++;
			return logicalConnection;
		}
	}


	private void init()
	{
		if(params.user == null)
			params.user = "";
		if(params.password == null)
			params.password = "";
		// A minimum above a positive maximum is reset to 0. A maximum of 0 means no limit, so any
		// minimum is kept then.
		if(params.nMinPoolSize > params.nMaxPoolSize && params.nMaxPoolSize > 0)
			params.nMinPoolSize = 0;
		managementThread = new Thread(this);
		managementThread.setDaemon(true);
		managementThread.start();
		try
		{
			// Stops at the first failure; connections already made stay in the pool and the
			// exception is only printed.
			for(int i = 0; i < params.nInitialPoolSize; i++)
				makePhysicalConnection(params.user, params.password);

		}
		catch(SQLException sqlexception)
		{
			sqlexception.printStackTrace();
		}
	}

	/**
	 * Recounts in-use and idle entries under the lock and stores them in fields that the count
	 * getters read back; the other totals accumulate from construction.
	 */
	public String getStatus()
	{
		synchronized(vConnections)
		{
			nConnectionCount = vConnections.size();
			nAvailableConnectionCount = nUsedConnectionCount = 0;
			for(int i = 0; i < nConnectionCount; i++)
			{
				PhysicalConnection physicalConnection = (PhysicalConnection)vConnections.elementAt(i);
				if(physicalConnection.nStatus == STATUS_CLOSED)
					nAvailableConnectionCount++;
				if(physicalConnection.nStatus == STATUS_INUSE)
					nUsedConnectionCount++;
			}
		}

		String sStatus = "Connection pool status:\n";
		sStatus += "Current physical connections in pool:" + nConnectionCount + "\n";
		sStatus += "Current connections in use:" + nUsedConnectionCount + "\n";
		sStatus +="Current connections available:" + nAvailableConnectionCount + "\n";
		sStatus +="Total physical connections openned:" + nPhysicalOpennedCount + "\n";
		sStatus +="Total physical connections closed:" + nPhysicalClosedCount + "\n";
		sStatus +="Total physical connections with fatal errors that were discarded:" +nPhysicalErroredCount + "\n";
        if(dateLastPhysical != null)
            sStatus += "Last physical connection created at:" + dateLastPhysical.toString() + "\n";
        if(dateLastLogical != null)
            sStatus += "Last logical connection created at:" + dateLastLogical.toString() + "\n";
        if (lastPhysicalExceptionDate != null){
            sStatus += "Last physical connection exception at:" + lastPhysicalExceptionDate.toString() + "\n";
            sStatus += "Exception was:" + lastPhysicalException.toString() + "\n";
        }
		sStatus +="Total logical connections openned:" + nLogicalOpennedCount + "\n";
		sStatus +="Total logical connections closed:" +nLogicalClosedCount + "\n";

		int nGetHits = 0;
		// Integer percentage of logical opens served by reuse: 3 hits over 8 opens gives 300 / 8 =
		// 37.
		if(nLogicalOpennedCount > 0) nGetHits = poolHits*100/nLogicalOpennedCount;
		sStatus +="Pool hit percentage:" + nGetHits + "%\n";
        sStatus +="Idle connections closed:" +nIdledOutConnectionCount + "\n";
		sStatus +="Initial Pool Size:" + params.nInitialPoolSize + "\n";
		sStatus +="Max Pool Size:" +params.nMaxPoolSize + "\n";
		sStatus +="Min Pool Size:" +params.nMinPoolSize + "\n";
		sStatus +="Max Idle Time:" +params.nMaxIdleTime + "\n";
		sStatus +="Management Cycle Time:" +params.nPropertyCycle + " seconds\n";
		sStatus +="Pool created at:" +dateStart.toString() + "\n";
		if(dateLastLogical != null)
			sStatus += "Last logical connection created at:" + dateLastLogical.toString() + "\n";
		return sStatus;
	}

	/**
	 * The data source's result is cast to BasePooledConnection. The new entry starts idle with the
	 * current time; when LookupPool creates it for a request it marks it in use straight after.
	 */
	private PhysicalConnection makePhysicalConnection(String sUser, String sPwd)
		throws SQLException
	{
		logger.info("Creating new physical connection");
		BasePooledConnection con = null;
		try
		{
			con = (BasePooledConnection)poolDataSource.getPooledConnection(sUser, sPwd);
		}
		catch(SQLException sqlexception)
		{
			reportPhysicalError(null, sqlexception);
			throw sqlexception;
		}
		dateLastPhysical = new Date();
		PhysicalConnection physicalConnection = new PhysicalConnection(con);
		physicalConnection.sUser = sUser;
		physicalConnection.sPwd = sPwd;
		physicalConnection.lCreatedAtOrLastUsedAt = System.currentTimeMillis();
		vConnections.add(physicalConnection);
		con.addConnectionEventListener(this);
		physicalConnection.nStatus = STATUS_CLOSED;
		nPhysicalOpennedCount++;
		// Only the first connection's class is inspected; the method found there is reused for
		// every later entry.
		if(!verifyMethodDiscovered)
		{
			verifyMethodDiscovered = true;
			Connection physicalConnectionHandle = con.getPhysicalConnection();
			Class clazz = physicalConnectionHandle.getClass();
			try
			{
				connectionVerifyMethod = clazz.getMethod("connectionVerifyMethod", new Class[] { String.class });
			}
			catch(NoSuchMethodException nosuchmethodexception) { }
		}
		return physicalConnection;
	}

	/*****************************************************
	    ConnectionEventListener listener method implementations
	 ****************************************************/

	public void connectionClosed(ConnectionEvent connectionevent)
	{
		// Fired by notifyEvent(null). An entry not in use is left as it is, so a repeated close
		// event only raises the closed counter.
		logger.info("Notified of logical connection close");
		synchronized(vConnections)
		{
			nLogicalClosedCount++;
			PooledConnection pooledConnection = (PooledConnection)connectionevent.getSource();
			for(int i = 0, vn = vConnections.size(); i < vn; i++)
			{
				PhysicalConnection physicalConnection = (PhysicalConnection)vConnections.elementAt(i);
				if(physicalConnection.con != pooledConnection)
					continue;
				if(physicalConnection.nStatus == STATUS_INUSE)
				{
					physicalConnection.nStatus = STATUS_CLOSED;
					physicalConnection.lCreatedAtOrLastUsedAt = System.currentTimeMillis();
					// The next LookupPool scan starts just past this entry, so the one freed most
					// recently is reused last.
					lastIndex = i;
				}
				break;
			}

		}
	}

	/**
	 * With both arguments null, the counter and date change but the last exception keeps its
	 * earlier value.
	 */
	private void reportPhysicalError(ConnectionEvent event, SQLException sqlEx)
	{
		nPhysicalErroredCount++;
		if(event != null)
			lastPhysicalException = event.getSQLException();
		else if(sqlEx != null)
			lastPhysicalException = sqlEx;
		lastPhysicalExceptionDate = new Date(System.currentTimeMillis());
	}

	/**
	 * The error is counted before the lock is taken; the matching entry is then closed and removed
	 * whether it was in use or idle.
	 */
	public void connectionErrorOccurred(ConnectionEvent connectionevent)
	{
		logger.info("Notified of error event");
		reportPhysicalError(connectionevent, null);
		synchronized(vConnections)
		{
			PooledConnection pooledConnection = (PooledConnection)connectionevent.getSource();
			for(int i = 0, vn = vConnections.size(); i < vn; i++)
			{
				PhysicalConnection physicalConnection = (PhysicalConnection)vConnections.elementAt(i);
				if(physicalConnection.con != pooledConnection)
					continue;
				// The entry is closed and dropped from the pool.
				removeConnection(i);
				break;
			}

		}
	}

	/**
	 * Runs three passes in order: idle timeout, trimming to the maximum, then topping up to the
	 * minimum. Example: with nMaxIdleTime 300, an idle entry unused for 301 seconds gives 301 >
	 * 300 and is removed, while one unused for 300.9 seconds truncates to 300 and stays.
	 */
	private void manageTimeouts()
	{
		synchronized(vConnections)
		{
			int vn = vConnections.size();
			long systemTime = System.currentTimeMillis();
			if(params.nMaxIdleTime > 0)
			{
				for(int i = 0; i < vn; i++)
				{
					PhysicalConnection con = (PhysicalConnection)vConnections.elementAt(i);
					if(con.nStatus == STATUS_CLOSED && con.lCreatedAtOrLastUsedAt != 0L)
					{
						long lTimeDiff = (systemTime - con.lCreatedAtOrLastUsedAt) / 1000L;
						if(lTimeDiff > params.nMaxIdleTime)
						{
							removeConnection(i);
							vn--;
							nIdledOutConnectionCount++;
						}
					}
				}

			}
			vn = vConnections.size();
			if(params.nMaxPoolSize > 0)
			{
				// Only idle entries are removed here; entries in use stay even if the pool remains
				// above the maximum.
				int nOverCount = vn - params.nMaxPoolSize;
				if(nOverCount > 0)
				{
					int n = 0;
					while(n < vn && nOverCount > 0)
					{
						if(((PhysicalConnection)vConnections.elementAt(n)).nStatus == STATUS_CLOSED)
						{
							removeConnection(n);
							vn--;
							nOverCount--;
						}
						n++;
					}
				}
			}
			if(params.nMinPoolSize > 0)
			{
				vn = vConnections.size();
				if(vn < params.nMinPoolSize)
				{
					int nUnderCount = params.nMinPoolSize - vn;
					// New entries use the default user and password; failures are ignored and the
					// next cycle tries again.
					for(int i = 0; i < nUnderCount; i++)
						try
						{
							makePhysicalConnection(params.user, params.password);
						}
						catch(SQLException sqlexception1) { }
				}
			}
		}
	}

	public void closeAllConnections()
	{
		// Also stops the management thread, so it does not top the closed pool up again.
		managementThread.interrupt();
		synchronized(vConnections)
		{
			while (vConnections.size() != 0)
				removeConnection(0);
		}
	}


	/**
	 * Each caller holds the vConnections lock. A failed close is recorded as a physical error, yet
	 * the entry is still removed and the result is true in every case.
	 */
	protected boolean removeConnection(int index)
	{
		PhysicalConnection physicalConnection = (PhysicalConnection)vConnections.elementAt(index);
		BasePooledConnection con = physicalConnection.con;
		try{
			con.close();
			nPhysicalClosedCount++;
		}catch(SQLException sqlexception){
			reportPhysicalError(null, sqlexception);
		}
		vConnections.remove(index);
		return true;
	}

	public void run()
	{
		// Defaults to 10 seconds; an nPropertyCycle of 1 or more sets the cycle in seconds. An
		// interrupt that arrives while manageTimeouts runs ends the loop at the next sleep.
		long lCycleMillis = 10000L;
		if(params.nPropertyCycle >= 1)
			lCycleMillis = params.nPropertyCycle*1000;
		try{
			while(true)	{
				Thread.sleep(lCycleMillis);
				manageTimeouts();
			}
		}catch(InterruptedException e){
		}
	}

	/**
	 * Each count getter calls getStatus only to refresh the counter fields; the returned string is
	 * discarded.
	 */
	public int getConnectionCount()
	{
		getStatus();
		return nConnectionCount;
	}

	public int getUsedConnectionCount()
	{
		getStatus();
		return nUsedConnectionCount;
	}

	public int getAvailableConnectionCount()
	{
		getStatus();
		return nAvailableConnectionCount;
	}

	public int getErroredConnectionCount()
	{
		getStatus();
		return nPhysicalErroredCount;
	}

	public int getTimeOutConnectionCount()
	{
		getStatus();
		return nIdledOutConnectionCount;
	}

	public int getLogicalOpennedCount()
	{
		getStatus();
		return nLogicalOpennedCount;
	}

	public int getLogicalClosedCount()
	{
		getStatus();
		return nLogicalClosedCount;
	}

	public Date getLastPhysicalExceptionDate()
	{
		return lastPhysicalExceptionDate;
	}

	public Exception getLastPhysicalException()
	{
		return lastPhysicalException;
	}


	/**
	 * Reports whether the pool is at its maximum. With removeOldest, idle entries with the oldest
	 * timestamp are closed one at a time until there is room, and true comes back only when no
	 * idle entry is left. Example: maximum 5, 5 entries, 2 idle: the older idle one is removed, i
	 * drops to 4 and false is returned.
	 */
	public boolean isFull(boolean removeOldest)
	{
		if(params.nMaxPoolSize == 0)
			return false;
		int gn = vConnections.size();
		if(gn < params.nMaxPoolSize)
			return false;
		if(!removeOldest)
			return true;
		synchronized(vConnections)
		{
			for(int i = gn; i >= params.nMaxPoolSize;)
			{
				PhysicalConnection oldest = null;
				int oldestIndex = -1;
				for(int n = 0; n < i; n++)
				{
					PhysicalConnection physicalConnection = (PhysicalConnection)vConnections.elementAt(n);
					if(physicalConnection.nStatus != STATUS_CLOSED)
						continue;
					if(oldest == null || physicalConnection.lCreatedAtOrLastUsedAt < oldest.lCreatedAtOrLastUsedAt)
					{
						oldest = physicalConnection;
						oldestIndex = n;
					}
				}

				if(oldest == null)
					return true;
				removeConnection(oldestIndex);
				logger.info("Oldest connection being removed from pool");
				i--;
			}

			return false;
		}
	}

}
