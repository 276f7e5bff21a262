/**
 * The player's store account behind Platform.store: signed in when the online server (Services)
 * has given an account id. Signing in and syncing are requests to that server; without an
 * answer the account stays signed out.
 */
class StoreAccount {
    /** Account id the server gave, null when signed out. */
    String account;

    boolean isSignedIn() {
        // An empty id counts as signed out, the same as null.
        return account != null && account.length() > 0;
    }

    String accountId() {
        // Can be null or empty; isSignedIn tells which.
        return account;
    }

    /** Asks the server for the account again (the answer arrives through Services.poll). */
    void sync() {
        // Returns at once; account changes only when the answer comes in.
        Services.request(Services.SIGN_IN);
    }
}
