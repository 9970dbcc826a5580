/*
 * This stub builds info and warn messages by string concatenation, not SLF4J placeholders.
 */
package kd.bos.logging;

import org.slf4j.Logger;

/**
 * Stand-in for the platform's log: hands on to an SLF4J logger. The object after a message is
 * logged as a throwable when it is one, else appended to the message.
 */
public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Object arg) {
        if (arg instanceof Throwable) {
            logger.info(msg, (Throwable) arg);
        } else {
            logger.info(msg + arg);
        }
    }

    public void warn(String msg, Object arg) {
        if (arg instanceof Throwable) {
            logger.warn(msg, (Throwable) arg);
        } else {
            logger.warn(msg + arg);
        }
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }
}
