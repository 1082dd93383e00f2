/*
 * A checked exception that carries only a detail message, passed to Exception.
 */
package quarivik.jeeoplus.core.exception;

public class AlreadyInitializedException extends Exception {

    public AlreadyInitializedException(final String detailMessage) {
        super(detailMessage);
    }

}
