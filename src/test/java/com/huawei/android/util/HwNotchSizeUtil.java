package com.huawei.android.util;

/** The vendor's class on a test device: a Huawei phone with a 100 x 80 notch. */
public class HwNotchSizeUtil {
    public static boolean hasNotchInScreen() {
        return true;
    }

    public static int[] getNotchSize() {
        return new int[]{100, 80};
    }
}
