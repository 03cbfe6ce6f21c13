/*
 * Stores connection settings as string properties and builds physical connections by reflection.
 * The class named at construction is loaded on first use and instantiated once per connection, and
 * its public connect(Properties, BasePooledConnection) method is invoked. Most getters and setters
 * read and write the one Properties map, and setProperty keeps the int backlog limit in step with
 * its string form. An optional backlog limit makes callers wait while too many connections are
 * being created at once. getReference exports every property that has a matching public setter and
 * getter.
 */
package com.zallevia.datasource;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.apache.log4j.Logger;

public class BaseDatasource implements Referenceable, Serializable {
	/**
	 * The first class name is recorded by getReference and used there to find getters. The second
	 * names the class whose connect method builds connections. Neither is checked until it is
	 * used.
	 */
	protected BaseDatasource(String datasourceClassString, String connectionClassString) {
		this.connectionClassString = connectionClassString;
		this.datasourceClassString = datasourceClassString;
	}

	/**
	 * Any failure, such as an unknown class or no public connect method with exactly these
	 * parameter types, is printed and rethrown as an SQLException with the cause's text.
	 */
	private void loadConnectionClass() throws SQLException {
		try {
			connectionClass = Class.forName(connectionClassString);			
			
			// connect(Properties, BasePooledConnection)
			Class[] argsClass  = new Class[2];
      argsClass[0] = Properties.class;
      argsClass[1] = BasePooledConnection.class;
			
      connectionMethod = connectionClass.getMethod("connect", argsClass);
		} catch (Exception ex) {
      ex.printStackTrace();
			throw new SQLException(ex.toString());
		}
	}

	/**
	 * Single store for the settings. getProperties hands out this object itself, so changes made
	 * through it bypass setProperty and do not update maxConnectionBacklog.
	 */
	protected Properties properties = new Properties();
	private String connectionClassString;
	private String datasourceClassString;
  private Class connectionClass;
  /**
   * Transient, so a deserialized data source starts with it null and loads the class again on its
   * first connection; volatile, so other threads see it once it is set.
   */
  private transient volatile Method connectionMethod;
	public static final boolean debugLog = false;
	/**
	 * Counts connections currently being created, not open ones: it is raised before connect is
	 * invoked and lowered in the finally block after connect returns or fails.
	 */
	private volatile int connectionsBacklogged;
	/**
	 * Zero or less turns the backlog wait off; it is set only from the string property, through
	 * setMaxConnectionBacklogValue.
	 */
	private int maxConnectionBacklog;
	private static Logger XALogger = Logger.getLogger("XA." + BaseDatasource.class.getName());
	private static Logger logger = Logger.getLogger(BaseDatasource.class);

	/**
	 * A null name or value is ignored, so a property cannot be removed by setting it to null.
	 */
	protected void setPropertyValue(String strName, String strValue) {
		if (strName == null || strValue == null)
			return;
		properties.setProperty(strName, strValue);
	}

	protected String getPropertyValue(String strName) {
		if (strName == null)
			return null;
		return properties.getProperty(strName);
	}

	/**
	 * A missing property gives 0; surrounding spaces are trimmed, but a non-numeric value throws
	 * NumberFormatException.
	 */
	protected int getPropertyValueInt(String strName) {
		String strValue = getPropertyValue(strName);
		if (strValue == null)
			return 0;
		return Integer.parseInt(strValue.trim());
	}

	protected Connection getDBConnection(String strUser, String strPassword, BasePooledConnection pooledConnection) throws SQLException {
		// Null arguments keep the user and password stored in the properties; others apply to this
		// call only.
		Properties callProperties = (Properties) properties.clone();
		if (strUser != null)
			callProperties.put("user", strUser);
		if (strPassword != null)
			callProperties.put("password", strPassword);
		return getDBConnection(callProperties, pooledConnection);
	}

	protected void log(Class c, String s) {
		logger.info(c + " " + s);
	}
 
  /**
   * Synchronized so that concurrent increments and decrements of the counter do not lose updates.
   */
  private synchronized void incrementConnectionBacklogged(boolean up) {
    connectionsBacklogged += (up ? 1 : -1);
  }
   
	protected Connection getDBConnection(Properties callProperties, BasePooledConnection pooledConnection) throws SQLException {

    try {
      // The connection class is loaded on first use, not in the constructor, and again until its
      // connect method is found.
      if (connectionMethod == null) {
        loadConnectionClass();        
      }
      
      // Polls every 10 ms while the counter is at the limit, for at most 6000 sleeps (about 60
      // seconds), since i counts the nominal milliseconds slept. For example, with a limit of 2
      // and two creations in progress, a third caller sleeps until one of them finishes or the
      // time runs out.
      if (maxConnectionBacklog > 0) {
        int waitTimeMax = 60000;
        int waitTimeEach = 10;

        long startTime = System.currentTimeMillis();
        boolean backlogOK = false;
        for (int i = 0; i < waitTimeMax; i += waitTimeEach) {
          if (connectionsBacklogged < maxConnectionBacklog) {
            backlogOK = true;
            break;
          }
          try {
            Thread.sleep(waitTimeEach);
          } catch (InterruptedException ex) {
            // Restores the interrupt flag and stops waiting; backlogOK stays false, so the caller
            // gets the backlog SQLException.
            Thread.currentThread().interrupt();
            break;
          }
        }
        
        if (!backlogOK) {
          // Measured by the clock, so the elapsed time includes the checks as well as the sleeps.
          long elapsedTime = System.currentTimeMillis() - startTime;
          throw new SQLException("Maximum connection backlog length " + maxConnectionBacklog + " exceeded after waiting " + elapsedTime + " ms.");
        }
        incrementConnectionBacklogged(true);
      }
      try {
        // A fresh instance of the connection class is made for each connection, so that class
        // needs a public no-argument constructor.
        Object obj = connectionClass.newInstance();        
        
       	XALogger.info("DataSource.getConnection start create physical connection:" + obj);
        Object [] args = new Object [2];
        args[0] = callProperties;
        args[1] = pooledConnection;
        
       	XALogger.info("Invoking connection method:" + connectionMethod + "+ on:" + obj.getClass());
        // connect receives the given properties and pooled connection; the pooled connection is
        // null when the call comes through getConnection.
        Connection connection = (Connection) connectionMethod.invoke(obj, args);        
// done with connect()        
       	XALogger.info("DataSource.getConnection created physical connection OK:" + obj );
        return connection;
      } finally {
        if (maxConnectionBacklog > 0) {
          incrementConnectionBacklogged(false);
        }
      }
    } catch (SQLException ex0) {
      throw ex0;
    } catch (InvocationTargetException ex1) {
      throw new SQLException(ex1.getTargetException().toString());
    } catch (Exception ex2) {
      String strMsg = ex2.toString();
      if (strMsg == null)
        throw new SQLException(ex2.getClass().toString());
      throw new SQLException("Message:" + strMsg);
    }
	}

	/**
	 * Passes the stored properties object itself rather than a copy, with no pooled connection.
	 */
	public Connection getConnection() throws SQLException {
		return getDBConnection(properties, null);
	}

	/**
	 * Delegates to the cloning overload, so the given credentials apply to this connection only.
	 */
	public Connection getConnection(String strUser, String strPassword) throws SQLException {
		return getDBConnection(strUser, strPassword, null);
	}

	/**
	 * Only maxConnectionBacklog has a side effect here: its int field is reparsed from the stored
	 * value, and an unparsable value sets the limit to 0.
	 */
	public void setProperty(String strName, String strValue) {
		setPropertyValue(strName, strValue);
		if ("maxConnectionBacklog".equals(strName))
			setMaxConnectionBacklogValue(getPropertyValue(strName));
	}

	/**
	 * propertyNames also yields the defaults of pSrc. Each entry goes through setProperty, so a
	 * maxConnectionBacklog entry takes effect, and stored entries that are absent from pSrc are
	 * kept.
	 */
	public void setProperties(Properties pSrc) {
		if (pSrc == null)
			return;
		Enumeration enuProps = pSrc.propertyNames();
		while (enuProps.hasMoreElements()) {
			String strPropName = (String) enuProps.nextElement();
			if (strPropName != null) {
				String strPropValue = pSrc.getProperty(strPropName);
				if (strPropValue != null)
					setProperty(strPropName, strPropValue);
			}
		}
	}

	public void setUrl(String strUrl) {
		if (strUrl == null)
			return;
		setProperty("url", strUrl);

		StringTokenizer stk = new StringTokenizer(strUrl, "/&", false);
		int nTokenCnt = 0;
		while (stk.hasMoreTokens()) {
			String strNext = stk.nextToken();
			if (strNext == null)
				continue;
			if (nTokenCnt > 0) {
				String strName = null;
				String strValue = null;
				if (nTokenCnt == 1) {
					strName = "serverName";
					int nColon = strNext.indexOf(':');
					if (nColon >= 0) {
						try {
							// An unparsable port is ignored and leaves any earlier portNumber,
							// while the part before the colon still becomes serverName.
							setPortNumber(Integer.parseInt(strNext.substring(nColon + 1, strNext.length())));
						} catch (NumberFormatException ex) {
						}
						strValue = strNext.substring(0, nColon);
					} else {
						strValue = strNext;
					}
				} else {
					int nEqual = strNext.indexOf('=');
					// Requiring nEqual > 0 skips tokens that start with '=', which would give an
					// empty name.
					if (nEqual > 0) {
						strName = strNext.substring(0, nEqual);
						strValue = strNext.substring(nEqual + 1, strNext.length());
					}
				}
				if (strName != null && strValue != null)
					setProperty(strName, strValue);
			}
			nTokenCnt++;
		}
	}

	public String getUrl() {
		return getPropertyValue("url");
	}

	public void setURL(String strUrl) {
		setUrl(strUrl);
	}

	public String getURL() {
		return getUrl();
	}

	public Properties getProperties() {
		return properties;
	}

	public void setServerName(String strServer) {
		setProperty("serverName", strServer);
	}

	public String getServerName() {
		return getPropertyValue("serverName");
	}

	public void setPortNumber(int nPort) {
		setProperty("portNumber", "" + nPort);
	}

	public int getPortNumber() {
		// Same rule as getPropertyValueInt: a missing value gives 0 and a non-numeric one throws.
		String strValue = getPropertyValue("portNumber");
		if (strValue == null)
			return 0;
		return Integer.parseInt(strValue.trim());
	}

	public void setDatabaseName(String strDatabase) {
		setProperty("databaseName", strDatabase);
	}

	public String getDatabaseName() {
		return getPropertyValue("databaseName");
	}

	public void setDatabase(String strDatabase) {
		setDatabaseName(strDatabase);
	}

	public String getDatabase() {
		return getDatabaseName();
	}

	public void setUser(String strUser) {
		setProperty("user", strUser);
	}

	public String getUser() {
		return getPropertyValue("user");
	}

	public void setPassword(String strPassword) {
		setProperty("password", strPassword);
	}

	public String getPassword() {
		return getPropertyValue("password");
	}

	public void setDescription(String strDescription) {
		setProperty("description", strDescription);
	}

	public String getDescription() {
		return getPropertyValue("description");
	}

	public void setLoginTimeout(int nSeconds) {
		setProperty("loginTimeout", "" + nSeconds);
	}

	public int getLoginTimeout() {
		return getPropertyValueInt("loginTimeout");
	}

	/**
	 * The writer is not kept; getLogWriter returns null.
	 */
	public void setLogWriter(PrintWriter out) {
	}

	public PrintWriter getLogWriter() {
		return null;
	}

	/**
	 * Pooling property for the maximum pool size.
	 */
	public void setMaxPoolSize(int nMaxPoolSize) {
		setProperty("maxPoolSize", "" + nMaxPoolSize);
	}

	public int getMaxPoolSize() {
		return getPropertyValueInt("maxPoolSize");
	}

	/**
	 * Pooling property for the minimum pool size.
	 */
	public void setMinPoolSize(int nMinPoolSize) {
		setProperty("minPoolSize", "" + nMinPoolSize);
	}

	public int getMinPoolSize() {
		return getPropertyValueInt("minPoolSize");
	}

	/**
	 * Pooling property for the maximum idle time.
	 */
	public void setMaxIdleTime(int nMaxIdleTime) {
		setProperty("maxIdleTime", "" + nMaxIdleTime);
	}

	public int getMaxIdleTime() {
		return getPropertyValueInt("maxIdleTime");
	}

	/**
	 * Pooling property for the initial pool size.
	 */
	public void setInitialPoolSize(int nInitialPoolSize) {
		setProperty("initialPoolSize", "" + nInitialPoolSize);
	}

	public int getInitialPoolSize() {
		return getPropertyValueInt("initialPoolSize");
	}

	public void setPropertyCycle(int nPropertyCycle) {
		setProperty("propertyCycle", "" + nPropertyCycle);
	}

	public int getPropertyCycle() {
		return getPropertyValueInt("propertyCycle");
	}

	/**
	 * Alias stored under the propertyCycle key, so both names read and write the same value.
	 */
	public void setManagementCycleTime(int nManagementCycleTime) {
		setPropertyCycle(nManagementCycleTime);
	}

	public int getManagementCycleTime() {
		return getPropertyCycle();
	}

	public void setConnectionVerifyTable(String strConnectionVerifyTable) {
		setProperty("connectionVerifyTable", strConnectionVerifyTable);
	}

	public String getConnectionVerifyTable() {
		return getPropertyValue("connectionVerifyTable");
	}
 
	/**
	 * Resets the limit to 0 before parsing, so a null or non-numeric value leaves the backlog wait
	 * off rather than keeping the old limit.
	 */
	private void setMaxConnectionBacklogValue(String strValue) {
	 	maxConnectionBacklog = 0;
	 	try {
	    maxConnectionBacklog = Integer.parseInt(strValue);
	 	} catch (NumberFormatException ex) {
	  }
  }	

	public void setMaxConnectionBacklog(String strValue) {
  	// A null argument is stored as the text "null", which setProperty then parses to a limit of 0.
  	setProperty("maxConnectionBacklog", "" + strValue);
  }
  
  /**
   * Also re-syncs the int limit from the stored string, so a value put directly into
   * getProperties() takes effect on this call.
   */
  public String getMaxConnectionBacklog() {
    String strValue = getPropertyValue("maxConnectionBacklog");
    setMaxConnectionBacklogValue(strValue);
    return strValue;
	}

	/**
	 * Names BaseDataSourceObjectFactory as the factory and records the data source class under
	 * "class". Then, for each public setX on that class that also has a public getX, it calls getX
	 * on this object and adds the text under the name X, leaving out null values. For example,
	 * setServerName with getServerName gives the address ServerName, while setLogWriter adds
	 * nothing because getLogWriter returns null.
	 */
	public Reference getReference() {
		Reference ref = new Reference(getClass().getName(), "com.zallevia.datasource.BaseDataSourceObjectFactory", null);
		ref.add(new StringRefAddr("class", datasourceClassString));
		Method[] m;
		Class type = null;
		try {
			type = Class.forName(datasourceClassString);
		} catch (ClassNotFoundException notfound) {
			notfound.printStackTrace();
			// If the data source class cannot be loaded, no reference is returned at all.
			return null;
		}
		m = type.getMethods();
		for (int j = 0; j < m.length; ++j) {
			String name = m[j].getName();
			if (name.startsWith("set")) {
				String prop = name.substring(3, name.length());
				String s = "get" + prop;
				Method get = null;
				// Takes the first method with the getter's name, whatever its parameters.
				for (int x = 0; x < m.length; ++x) {
					if (m[x].getName().equals(s)) {
						get = m[x];
						break;
					}
				}
				if (get != null) {
					try {
						Object value = get.invoke(this);
						if (value != null) {
							ref.add(new StringRefAddr(prop, value.toString()));
						}
					} catch (InvocationTargetException ex) {
						System.out.println("InvocationTargetException Method:" + get.toString());
						Throwable cause = ex.getTargetException();
						cause.printStackTrace();
					} catch (IllegalAccessException ex2) {
						System.out.println("IllegalAccessException Method:" + get.toString());
						ex2.printStackTrace();
					}
				}
			}
		}
		return ref;
	}
}
