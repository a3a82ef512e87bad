/*
 * Receives the outcome of one LicenseChecker check: allow or dontAllow with a Policy code, or
 * applicationError with an error code when no answer came.
 */
package jp.co.valvilio.appmarket.license;

/**
 * ライセンス検証の結果を受けるコールバック
 */
public interface LicenseCheckerCallback {
    /** マーケットのサービスに接続できません。 */
    int ERROR_NOT_MARKET_MANAGED = 3;

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
