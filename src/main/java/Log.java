/*
 * Static front for one shared Logger: setLogger must run before any other method, since each call
 * goes straight to it. error and syserr increment errorCount; message, warning and security do
 * not.
 */
import ch.tormelia.appserver.util.Logger;

public class Log {
		
	static Logger logger;
	static int errorCount = 0;
	
	public static void setLogger (Logger logger) {
		Log.logger = logger;
	}

	public static int getErrorCount () {
		return errorCount;
	}

	public static void setNestLevel (int level) {
		logger.setNestLevel (level);
	}

	public static int getNestLevel () {
		return logger.getNestLevel ();
	}

	public static void incNestLevel () {
		logger.incNestLevel ();
	}
	
	public static void decNestLevel () {
		logger.decNestLevel ();
	}

	public static void debug (String message) {
		// Debug lines are written only when ConfigDB.getDebug() is exactly "ON", and get a ">>> "
		// prefix.
		if (ConfigDB.getDebug().compareTo ("ON") == 0)
			logger.message (">>> "+message);
	}
	
	public static void message (String message) {
		logger.message (message);
	}
	
	public static void warning (String message) {
		logger.warning (message);
	}
	
	public static void error (String message) {
		errorCount++;
		logger.error (message);
	}
	
	public static void error (String message,Exception e) {
		errorCount++;
		logger.error (message, e);
	}
	
	public static void syserr (String message) {
		errorCount++;
		logger.syserr (message);
	}
	
	public static void syserr (String message,Exception e) {
		errorCount++;
		logger.syserr (message,e);
	}
	
	public static void security (String message) {
		logger.security (message);
	}
	
	
}
