/*
 * A thin wrapper around a log4j logger for one class, in which info and writeLog both log at INFO
 * level.
 */
package weaver.upgradetool.upgrade;

/**
 * 升级日志，写入 log4j。
 */
public class Logger {

	private org.apache.log4j.Logger log;

	private Logger(Class<?> clazz){
		log = org.apache.log4j.Logger.getLogger(clazz);
	}

	public static Logger getLogger(Class<?> clazz){
		// Each call makes a new wrapper, but log4j hands back the same underlying logger for the
		// same class.
		return new Logger(clazz);
	}

	public void info(Object message){
		log.info(message);
	}

	public void writeLog(Object message){
		log.info(message);
	}
}
