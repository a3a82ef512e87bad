package jp.co.valvilio.appmarket.billing;

/** The app market app's service: licence checks and the billing calls of IabHelper. */
interface IRakutenLicensingService {
    /** Answers [signed data "responseCode|nonce|packageName", its Base64 signature]. */
    List<String> checkLicense(long nonce, String packageName);

    /** Answers the JSON details of those of the ids that the market sells. */
    List<String> getSkuDetails(String packageName, in List<String> skus);

    /** Answers the owned items of a type as purchase JSON and its Base64 signature, in turn. */
    List<String> getPurchases(String packageName, String type);

    /** Uses up a bought item; answers 0 when it was owned. */
    int consumePurchase(String packageName, String purchaseToken);
}
