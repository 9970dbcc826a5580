/*
 * Messages here are format strings for String.format.
 */
package kd.bos.exception;

/**
 * Stand-in for the platform's error codes: the codes this library throws, each with its message.
 */
public enum BosErrorCode {
    unsupportedConfigType("unsupported config type: %s"),
    redisCacheOverMaxCount("%s");

    final String message;

    BosErrorCode(String message) {
        this.message = message;
    }
}
