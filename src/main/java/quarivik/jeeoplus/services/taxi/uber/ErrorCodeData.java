/*
 * Holds an error code and description; reset clears both, and isNotEmpty counts either non-null
 * value as present.
 */
package quarivik.jeeoplus.services.taxi.uber;

/**
 * Error code and description
 */
public class ErrorCodeData {
    public String mErrorCode;
    public String mErrorDescription;

    public void reset() {
        mErrorCode = null;
        mErrorDescription = null;
    }

    public boolean isNotEmpty() {
        return (mErrorCode != null || mErrorDescription != null);
    }

    public boolean hasErrorCode() {
        return (mErrorCode != null);
    }

    public boolean hasErrorDescription() {
        return (mErrorDescription != null);
    }
}
