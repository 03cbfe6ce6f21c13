package com.zallevia.datasource;

/**
 * One pool entry: a pooled connection, its status (0 in use, 1 idle), the user and password it
 * was opened with, and when it was created or last released.
 */
class PhysicalConnection {
	BasePooledConnection con;
	/**
	 * Starts at 0, so a new entry counts as in use until it is released.
	 */
	int nStatus;
	String sUser;
	String sPwd;
	long lCreatedAtOrLastUsedAt;

	PhysicalConnection(BasePooledConnection con) {
		this.con = con;
	}
}
