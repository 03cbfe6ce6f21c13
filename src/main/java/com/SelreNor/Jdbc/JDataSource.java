/*
 * A DataSource on BaseDatasource that names $Connection as its physical connection class; the
 * no-argument constructor passes its own class name. unwrap returns this data source for any type
 * it is an instance of and throws SQLException for any other type.
 */
package com.SelreNor.Jdbc;

import com.zallevia.datasource.BaseDatasource;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * DataSource whose physical connections are JData3_0.sql.$Connection objects.
 */
public class JDataSource extends BaseDatasource implements DataSource {

	public JDataSource() {
		this("com.SelreNor.Jdbc.JDataSource");
	}

	public JDataSource(String dataSourceClassName) {
		super(dataSourceClassName, "JData3_0.sql.$Connection");
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not Supported");
	}

	public Object unwrap(Class iface) throws SQLException {
		if (!isWrapperFor(iface))
			throw new SQLException("Not a wrapper for " + iface);
		return this;
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}
}
