/**
 * Holds two constant boolean flags, one true and one false.
 */
class Features {
    public static final boolean featureOn = true;
    public static final boolean featureOff = false;
}
