package android.util;

/** The vendor's class on a test device: a vivo phone with a notch (feature 0x8). */
public class FtFeature {
    public static boolean isFeatureSupport(int feature) {
        return feature == 0x8;
    }
}
