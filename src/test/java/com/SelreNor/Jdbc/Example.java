/*
 * Uses a JDataSource to create CITY and insert ids 1 and 2 through one prepared statement, and
 * prints "1 Lisbon" and "2 Porto". It then builds a PoolingEngine directly from a
 * JConnectionPoolDataSource on the same database, takes two connections, closes both, prints the
 * pool status and shuts the pool down.
 */
package com.SelreNor.Jdbc;

import com.zallevia.datasource.PoolingEngine;
import com.zallevia.datasource.PoolingEngineParams;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Example program, not a test: a plain connection, then a pool, over an in-memory H2 database.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JDataSource ds = new JDataSource();
		ds.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		ds.setUser("sa");
		Connection con = ds.getConnection();
		con.createStatement().execute("CREATE TABLE CITY(ID INT, NAME VARCHAR(40))");
		PreparedStatement insert = con.prepareStatement("INSERT INTO CITY VALUES (?, ?)");
		String[] names = { "Lisbon", "Porto" };
		for (int i = 0; i < names.length; i++) {
			insert.setInt(1, i + 1);
			insert.setString(2, names[i]);
			insert.executeUpdate();
		}
		ResultSet rs = con.createStatement().executeQuery("SELECT ID, NAME FROM CITY ORDER BY ID");
		while (rs.next())
			System.out.println(rs.getInt(1) + " " + rs.getString(2));
		con.close();

		JConnectionPoolDataSource poolDs = new JConnectionPoolDataSource();
		poolDs.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		poolDs.setUser("sa");
		// The engine takes a snapshot of the data source's pooling settings, so any setter call
		// belongs before this line.
		PoolingEngine pool = new PoolingEngine(poolDs, new PoolingEngineParams(poolDs));
		Connection first = pool.getConnection();
		Connection second = pool.getConnection();
		first.close();
		second.close();
		System.out.println(pool.getStatus());
		// Closes the pool's physical connections; closing the two handles alone leaves them in the
		// pool.
		pool.closeAllConnections();
	}
}
