/*
 * The message here starts with the code's name.
 */
package kd.bos.exception;

/**
 * Stand-in for the platform's exception: the message is the code's message with the arguments.
 */
public class KDException extends RuntimeException {

    public KDException(BosErrorCode code, Object... args) {
        super(code.name() + ": " + String.format(code.message, args));
    }
}
