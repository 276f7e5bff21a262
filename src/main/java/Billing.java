/**
 * The in-app purchase manager behind Platform.billing. The provider of the build is named by the
 * JAD property "IAP-Provider" ("cc_2d" card, "sms_2d" premium SMS, "http_2d" web). A purchase goes
 * to that provider: by SMS through SmsPayment, otherwise through the online server (Services).
 * Neither stand-in takes money, so every purchase ends unpaid; the price points come from the
 * provider's catalogue, which these stand-ins do not serve, so there are none.
 */
class Billing {
    /**
     * The order sets the codes of getProviderCode, which are position + 1: "cc_2d" is 1 and
     * "http_2d" is 3.
     */
    static final String[] PROVIDERS = { "cc_2d", "sms_2d", "http_2d" };

    /** Price points of the "Cash" category: {value class 1..6, amount, bonus %, price in cents}. */
    int[][] prices = new int[0][];
    /** Price point picked by setPrice, -1 none. */
    int priceIndex = -1;
    /** A purchase is being sent to the provider. */
    boolean pending;
    /** Code the provider issued for the last paid purchase (checked in the code screen), null none. */
    String unlockCode;
    /** Price point (1-based) of the last paid purchase, 0 none. */
    int lastPricePoint;
    /** Currency the paid purchases credited, 0 none. */
    long credited;
    /** Items bought while the game was not running, null none. */
    String[] offlineItems;
    /** Message of the last failed purchase, offered for a retry. */
    String retryMessage;

    /** The provider key from the JAD, "" when none is set. */
    String provider() {
        String p = Platform.getProperty("IAP-Provider");
        // A build without the property gets "", which matches no entry of PROVIDERS.
        return p == null ? "" : p;
    }

    /** Number of the provider (1 card, 2 SMS, 3 web), 0 when the build names none. */
    int getProviderCode() {
        String p = provider();
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (PROVIDERS[i].equals(p)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** A known provider is set for this build. */
    boolean isBillingReady() {
        return getProviderCode() != 0;
    }

    boolean hasPendingPurchase() {
        return pending;
    }

    int getPriceCount(String category) {
        return prices.length;
    }

    private int[] price(int index) {
        return index >= 0 && index < prices.length ? prices[index] : null;
    }

    int getPriceValue(int index, String category) {
        int[] p = price(index);
        return p == null ? 0 : p[0];
    }

    int getPriceAmount(int index, String category) {
        int[] p = price(index);
        return p == null ? 0 : p[1];
    }

    int getPriceBonus(int index) {
        int[] p = price(index);
        return p == null ? 0 : p[2];
    }

    /** Price of point `index` divided by the price of the first point, 0 when there is none. */
    float getPriceRatio(int index) {
        int[] p = price(index);
        int[] first = price(0);
        // Point 0 is the base: 199 and 499 cents give about 2.51. A zero base price gives 0 rather
        // than a division by zero.
        return p == null || first == null || first[3] == 0 ? 0 : (float) p[3] / first[3];
    }

    /** Price label of point `index`, "" when there is none. */
    String getPrice(int index, String category) {
        int[] p = price(index);
        if (p == null) {
            return "";
        }
        // Cents become a label with two decimals: 199 gives "1.99", 205 gives "2.05", 1000 gives
        // "10.00".
        return (p[3] / 100) + "." + (p[3] % 100 < 10 ? "0" : "") + (p[3] % 100);
    }

    /** Provider key the price point is paid with. */
    String getPriceText(int index, String category) {
        return price(index) == null ? "" : provider();
    }

    /** The provider's terms and price text, "" when it gives none. */
    String getProviderKey() {
        return "";
    }

    /** Picks price point `index` and buys it. */
    void setPrice(int index, String category) {
        priceIndex = index;
        buy(index);
    }

    /** Buys the price point picked last (the first when none was picked). */
    void startBilling() {
        buy(priceIndex < 0 ? 0 : priceIndex);
    }

    /** Sends the purchase of point `index` to the provider; a refused one reports error -1. */
    private void buy(int index) {
        // A call while a purchase is being sent is dropped, not queued.
        if (pending) {
            return;
        }
        pending = true;
        boolean paid;
        if ("sms_2d".equals(provider())) {
            // The provider sees 1-based points: index 0 is sent as "BUY 1".
            paid = SmsPayment.buy(new StringBuffer().append("BUY ").append(index + 1).toString());
        } else {
            paid = Services.pay(provider(), index + 1);
        }
        // Cleared before crediting and before the error report, so a purchase started from the
        // report is not dropped.
        pending = false;
        if (paid) {
            lastPricePoint = index + 1;
            // An index outside the catalogue credits 0.
            credited += getPriceAmount(index, "Cash");
        } else {
            SceneController.onNetworkError(-1);
        }
    }

    /** The code matches the one the provider issued for a paid purchase. */
    boolean isPurchased(String code) {
        return unlockCode != null && unlockCode.equals(code);
    }

    /** The paid purchase has been credited: its code and amount are used up. */
    void clearPurchase() {
        unlockCode = null;
        credited = 0;
        offlineItems = null;
    }

    void resetBilling() {
        pending = false;
        // Keeps unlockCode, credited and offlineItems; clearPurchase is what drops those.
        priceIndex = -1;
    }

    /** Keeps the message of a failed purchase for a retry. */
    void showRetry(String message) {
        retryMessage = message;
        Platform.log("billing retry: " + message);
    }
}
