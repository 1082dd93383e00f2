package quarivik.jeeoplus.services.taxi.uber;

/**
 *  UBER Access token and refresh token details
 */
public class AuthorizationData {
    /**
     * Plain public holder with no checks. The strings may be null and the times zero until
     * assigned.
     */
    public String mAccessToken;
    public String mRefreshToken;
    public long mLastAuthenticatedTimeInSec;
    public long mTokenExpirationDurationInSec;
}
