/*
 * Reads each setting once through the data source's getters. The fields are package-private, and a
 * setter called on the data source later does not change an object built earlier.
 */
package com.zallevia.datasource;

/**
 * The pooling properties of a data source, copied when the pool is built.
 */
public class PoolingEngineParams {
	String user;
	String password;
	String connectionVerifyTable;
	int nInitialPoolSize;
	int nMaxPoolSize;
	int nMinPoolSize;
	int nMaxIdleTime;
	int nPropertyCycle;

	public PoolingEngineParams(BaseDatasource datasource) {
		user = datasource.getUser();
		password = datasource.getPassword();
		connectionVerifyTable = datasource.getConnectionVerifyTable();
		nInitialPoolSize = datasource.getInitialPoolSize();
		nMaxPoolSize = datasource.getMaxPoolSize();
		nMinPoolSize = datasource.getMinPoolSize();
		nMaxIdleTime = datasource.getMaxIdleTime();
		nPropertyCycle = datasource.getPropertyCycle();
	}
}
