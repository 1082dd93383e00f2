/*
 * A checked exception whose single constructor just forwards a detail message.
 */
package quarivik.jeeoplus.core.exception;

public class NotInitializedException extends Exception {

    public NotInitializedException(final String detailMessage) {
        super(detailMessage);
    }

}
