/*
 * Turns each licence answer into stored state that allowAccess then reads. LicenseChecker always
 * calls processServerResponse first and allowAccess right after.
 */
package jp.co.valvilio.appmarket.license;

/**
 * ライセンスポリシー: decides from the market's answers whether the app may run.
 */
public interface Policy {
    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;

    /** LICENSED or NOT_LICENSED, as the last check answered. */
    void processServerResponse(int response);

    boolean allowAccess();
}
