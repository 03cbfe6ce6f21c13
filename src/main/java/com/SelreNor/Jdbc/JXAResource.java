/*
 * Exposes one physical connection as an XA resource by mapping the transaction calls onto its
 * local transaction: start with no flags turns auto-commit off, and commit and rollback act on the
 * whole connection whatever Xid is given. end, prepare and forget do no work, prepare always
 * reports XA_OK, and recover finds nothing.
 */
package com.SelreNor.Jdbc;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class JXAResource implements XAResource {
	
	JData3_0.sql.$Connection con;
	private int nTimeout;
	
	public JXAResource(JData3_0.sql.$Connection con) {
		this.con = con;
	}
	
	/**
	 * Shows the first six and last six bytes of the global transaction id as decimal numbers; the
	 * id must hold at least six bytes.
	 */
	private String xidDisplay(Xid xid) {
		String strBuf = "";
		
		byte[] globalId = xid.getGlobalTransactionId();
		int i;
		
		for (i = 0; i< 6; i++)
			strBuf += globalId[i];
		strBuf += " .. ";
		
		for (i = 0; i< 6; i++)
			strBuf += globalId[globalId.length - i - 1];
		return "Xid gblId:" + strBuf;
	}
	
	public void start(Xid xid, int flags) throws XAException {
		// Join and resume flags leave the connection as it is.
		if (flags == TMNOFLAGS)
			try {
				con.setAutoCommit(false);
			} catch (SQLException ex) {
				throw new XAException(ex.toString());
			}
	}
	
	public void end(Xid xid, int flags) throws XAException {
	}
	
	public int prepare(Xid xid) throws XAException {
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		try {
			con.commit();
		} catch (SQLException ex) {
			throw new XAException(ex.toString());
		}
	}
	
	public void rollback(Xid xid) throws XAException {
		try {
			con.rollback();
		} catch (SQLException ex) {
			throw new XAException(ex.toString());
		}
	}

	public void forget(Xid xid) throws XAException {
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		if (!(xares instanceof JXAResource))
			return false;
		return (((JXAResource) xares).con == con);
	}
	
	public Xid[] recover(int flags) throws XAException {
		return new Xid[0];
	}
	
	public boolean setTransactionTimeout(int nTimeout) throws XAException {
		this.nTimeout = nTimeout;
		return true;
	}
	
	public int getTransactionTimeout() throws XAException {
		return nTimeout;
	}
}
