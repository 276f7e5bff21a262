/**
 * The online facade the shop asks: store sign-in, real-money offers and purchases, and the item
 * classes of the shop's tabs.
 *
 * The online server's address is the JAD property "Online-Server" (default this machine,
 * http://localhost:8080/). Requests are HTTP GETs, one at a time:
 * <pre>
 *   &lt;server&gt;auth                          200 and the account id as the body: signed in
 *   &lt;server&gt;pay?provider=KEY&amp;point=N      200 and the body "paid": the purchase is paid
 * </pre>
 * Where no server answers, the player stays signed out and every purchase unpaid. The provider
 * checks (logged in, offline, verified, guest, platform name) are SceneController's billing
 * checks, so the shop and the code screen agree.
 */
class Services {
    static final int SIGN_IN = 1;

    /** The request in flight and what it asks (0 none). */
    static HttpRequest http;
    static int pendingKind;
    /** The server answered the last request. */
    static boolean online;

    static String server() {
        String s = Platform.getProperty("Online-Server");
        if (s == null || s.length() == 0) {
            s = "http://localhost:8080/";
        }
        return s.endsWith("/") ? s : s + "/";
    }

    /** Sends a request unless one is in flight; Core's heartbeat picks up the answer. */
    static void request(int kind) {
        // A second request while one is pending is dropped, not queued.
        if (pendingKind != 0) {
            return;
        }
        if (http == null) {
            http = new HttpRequest(false);
        }
        // pendingKind is set before the request starts, so isPaused holds from the first frame.
        pendingKind = kind;
        http.start(server(), "auth");
        Core.start();
    }

    /** Applies the answer of the request in flight, once it has come. */
    static void poll() {
        if (pendingKind == 0 || http == null || http.isBusy()) {
            return;
        }
        // Only a 200 answer without failure counts as online.
        online = !http.failed && http.responseCode == 200;
        if (pendingKind == SIGN_IN) {
            String id = online && http.responseText != null ? http.responseText.trim() : null;
            // A blank or failed answer leaves the account signed out.
            Platform.store.account = id != null && id.length() > 0 ? id : null;
        }
        // Cleared last, so the next request can start only after this answer was applied.
        pendingKind = 0;
    }

    /** A request is in flight: the shop waits for its answer. */
    static boolean isPaused() {
        return pendingKind != 0;
    }

    static boolean isOnline() {
        return online;
    }

    /**
     * Asks the server to charge price point `point` with provider `provider`; true when it
     * answers "paid" within ParamEncoder.maxWaitMs.
     */
    static boolean pay(String provider, int point) {
        // A separate request, so a pending sign-in neither blocks nor is disturbed by it;
        // pendingKind is untouched.
        HttpRequest r = new HttpRequest(false);
        r.start(server(), new StringBuffer().append("pay?provider=").append(ParamEncoder.escape(provider))
                .append("&point=").append(point).toString());
        long end = System.currentTimeMillis() + ParamEncoder.maxWaitMs;
        // This blocks the calling thread, polling every 50 ms until the answer arrives or
        // maxWaitMs runs out.
        while (r.isBusy() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        if (r.isBusy()) {
            // A timed-out payment counts as unpaid and leaves online unchanged.
            r.cancel();
            return false;
        }
        // Any answer counts as online, but only a 200 whose trimmed body is exactly "paid" counts
        // as paid.
        online = !r.failed;
        return !r.failed && r.responseCode == 200 && r.responseText != null && r.responseText.trim().equals("paid");
    }

    // ---- store account (panel 61) ----

    /** Signs in to the store. */
    static void openStore() {
        request(SIGN_IN);
    }

    /** Signs out of the store. */
    static void closeStore() {
        // This is local only: no request is sent.
        Platform.store.account = null;
    }

    // ---- real-money offers ----

    static boolean iapEnabled() {
        return SceneController.isIapEnabled();
    }

    static boolean hasOffers() {
        return Platform.getPriceCount("Cash") > 0;
    }

    /** Builds the offer rows (SceneController.initIapValues) and hands them to the shop. */
    static void loadOffers() {
        SceneController.initIapValues();
        GameState.offers = GameState.priceRows;
        // Without price rows the shop sees zero offers.
        GameState.offerCount = GameState.priceRows == null ? 0 : GameState.priceRows.length;
    }

    /**
     * Buys offer: the billing checks of requestPurchase, then, when they let the offer through
     * (its price point is kept), the purchase itself (confirmPurchase).
     */
    static void purchase(int offer) {
        SceneController.requestPurchase(offer);
        // requestPurchase keeps the offer as pendingPrice only when the billing checks let it
        // through.
        if (GameState.pendingPrice == offer) {
            SceneController.confirmPurchase();
        }
    }

    /** Goes on with the purchase that was picked before. */
    static void startPurchase() {
        SceneController.confirmPurchase();
    }

    static String platformName() {
        return SceneController.getProviderKey();
    }

    static boolean isLoggedIn() {
        return SceneController.isCcMode();
    }

    static boolean isOffline() {
        return SceneController.isHttpMode();
    }

    static boolean isVerified() {
        return SceneController.isSmsMode();
    }

    static boolean isGuest() {
        return SceneController.isSmsReady();
    }

    // ---- item classes of the shop tabs ----

    /** Troops of battle class 0, 1 and 2 (shop tabs 6, 7, 8). */
    static boolean isFirstKind(BattleUnit u) {
        return SceneController.isBlockZero(u);
    }

    static boolean isSecondKind(BattleUnit u) {
        return SceneController.isBlockOne(u);
    }

    static boolean isThirdKind(BattleUnit u) {
        return SceneController.isBlockTwo(u);
    }

    /** Troops: they add their two values (stats 28 and 29) to the player's army. */
    static boolean isProducer(BattleUnit u) {
        return u.kind == 1;
    }

    /** Buildings: the first of each subtype (stat 6) counts as a discovery. */
    static boolean isCollectible(BattleUnit u) {
        return u.kind == 2;
    }

    /** Decorations and items of the map (identified by stat 37). */
    static boolean isEventItem(BattleUnit u) {
        return u.kind == 8;
    }

    /** The improved variant of a building subtype. */
    static boolean isUpgraded(BattleUnit u) {
        return SceneController.isSpecialVariant(u);
    }
}
