/*
 * Each call makes a new Log wrapper.
 */
package kd.bos.logging;

/**
 * Stand-in for the platform's log factory: each log hands on to SLF4J.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(org.slf4j.LoggerFactory.getLogger(cls));
    }
}
