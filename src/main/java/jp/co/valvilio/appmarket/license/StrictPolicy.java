/*
 * Keeps the last answer only in memory. It starts as NOT_LICENSED, so a new instance denies until
 * a licensed answer arrives, and the state is lost along with the instance.
 */
package jp.co.valvilio.appmarket.license;

/**
 * Allows only while the last answer was licensed.
 */
public class StrictPolicy implements Policy {
    private int mLastResponse = NOT_LICENSED;

    @Override
    public void processServerResponse(int response) {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
