/**
 * The ad and offer service behind Platform.adService. No ad network is part of this program, so
 * no ad is ever ready.
 */
class AdService {
    boolean isReady() {
        // Always false, so AdMenuHelper.isAvailable never offers an ad.
        return false;
    }
}
