package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's logging helper: logs at the level that the method names; none logs
 * nothing.
 */
public class SafeLogUtils {

    public static void error(Class<?> cls, String msg, Throwable t) {
        LogFactory.getLog(cls).error(msg, t);
    }

    public static void info(Class<?> cls, String msg, Throwable t) {
        LogFactory.getLog(cls).info(msg, t);
    }

    public static void none(Class<?> cls, String msg, Throwable t) {
    }
}
