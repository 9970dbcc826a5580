/*
 * Gives the full printed stack trace, causes included.
 */
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the platform's exception helper.
 */
public class ExceptionUtils {

    public static String getExceptionStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
