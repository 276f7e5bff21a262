/**
 * Offers of the ad service over "ad buildings". No ad service is built in: no ad is ever ready.
 */
public class AdMenuHelper {

    /** True when an ad can be shown now. */
    static boolean isAvailable() {
        // The null check comes first: a Platform without an ad service offers nothing.
        return Platform.adService != null && Platform.adService.isReady();
    }
}
