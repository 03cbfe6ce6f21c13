/*
 * Writes timestamped log lines to up to three static sinks: a PrintWriter, a PrintStream and a
 * writer opened on a custom file. Each write is flushed immediately. Installing a sink through
 * setLogWriter, setLogStream or setCustomLogFile also writes an environment header through log2,
 * so the header reaches every sink already set. All state lives in shared static fields.
 */
package com.zallevia.logging;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Timestamp;

/**
 * Static logging utility that writes to any configured writer, stream
 * or custom log file.
 */
public class LoggerImpl {
	
	public static PrintWriter logWriter = null;
	public static PrintStream logStream = null;	

	public static PrintWriter customLogStream = null;
	
	public static final boolean xaLogging = false; 
	/**
	 * Writes an XA trace message to standard output.
	 * @param message
	 */
	public static void xaLog(String message) {
		System.out.println("SelreNor.xaLog:[" + message + "]");
	}


	/**
	 * A null or blank path returns early. The file is opened only while no custom writer exists,
	 * so later calls with another path are ignored. If opening fails, the error goes to stdout and
	 * the field stays null, so a later call can try again.
	 */
	public static void setCustomLogFile(Object logger, String theCustomLogFile) {
		
		if (theCustomLogFile == null || theCustomLogFile.trim().length() == 0) 
			return;
		if (customLogStream == null) {
			try {
				customLogStream = new PrintWriter(new FileOutputStream(theCustomLogFile));
				logEnv(logger);
				customLogStream.flush();
				
			} catch (Exception ex) {
				System.out.println("setCustomLogger cannot create log file:" + 
						theCustomLogFile + " " + ex.toString());
			}
		}
	}	
/**
 * Set environment details in log
 */
	private static void logEnv(Object logger) {
		// The logger argument must be non-null, because getClass() is called on it.
		log2("Logfile: created by:" + logger.getClass());
		log2("-------- RUNTIME --------");
		log2("java.vm.version:" + System.getProperty("java.vm.version"));
		log2("file.encoding:" + System.getProperty("file.encoding"));

		log2("java.version:" + System.getProperty("java.version"));
		log2("os.name:" + System.getProperty("os.name"));
		log2("os.version:" + System.getProperty("os.version"));
		log2("user.timezone:" + System.getProperty("user.timezone"));
		log2("java.class.path:" + System.getProperty("java.class.path"));
		log2("java.class.path:" + System.getProperty("java.class.path"));
		log2("runtime.totalMemory:" + Runtime.getRuntime().totalMemory());
		log2("runtime.freeMemory:" + Runtime.getRuntime().freeMemory());

		log2("-------- START OF LOG --------");
		}	

	/**
	 * Stack traces go only to the custom file and logWriter, not logStream, and any failure while
	 * printing is swallowed.
	 */
	public static void printStackTrace(Exception e) {
		try {
			if (customLogStream != null) {
				e.printStackTrace(customLogStream);
				customLogStream.flush();
			}
			if (logWriter != null) {
				e.printStackTrace(logWriter);
				logWriter.flush();
			}
		} catch(Exception ex) {}
	}
	public static final boolean isLogging() {
		return (logWriter != null || logStream != null || customLogStream != null);
	}	
	public static final void log3(Class loggingClass, String log) {
		
		log2(loggingClass + " " + log); 
	}
	/**
	 * Write logging to all defined sources in order.  Synchronized so
	 * that concurrent callers do not interleave output.
	 * @param log
	 */
	public static final synchronized void log2(String log) {

		// Returns before building a timestamp when no sink is set.
		if (!isLogging())
			return;

		String delim = " ";
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		if (logWriter != null) {
			logWriter.println(ts + delim + log);
			logWriter.flush();
		}

		if (logStream != null) {
			logStream.println(ts + " " + log);
			logStream.flush();
		}

		if (customLogStream != null) {
			customLogStream.println(ts + " " + log);
			customLogStream.flush();
		}
	}
	public static synchronized void setLogWriter(Object source, PrintWriter writer) {
		
		logWriter = writer;
		if (logWriter == null)
			return;
		// Only setLogWriter checks and sets this flag, so repeated writers log the header once,
		// while each non-null setLogStream call logs it again.
		if (envWasLogged) 
			return;
		envWasLogged = true;
		logEnv(source);
	}
	public static void setLogStream(Object source, PrintStream stream) {
		if (stream == null) 
			return;
		logStream = stream;
		logEnv(source);
	}
	private static boolean envWasLogged = false;
}
