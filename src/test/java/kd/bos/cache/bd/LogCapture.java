/*
 * Swaps System.err for an in-memory stream while the runnable runs, and gives back what was
 * written. The finally block puts the old stream back even when the runnable throws.
 */
package kd.bos.cache.bd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Gives what the log printed while a piece of code ran: the SLF4J binding writes to System.err.
 */
public class LogCapture {

    public static String capture(Runnable runnable) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            runnable.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
