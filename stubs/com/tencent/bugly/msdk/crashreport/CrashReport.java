// Stand-in for the crash reporting SDK: it reports nothing and keeps what it was asked.
package com.tencent.bugly.msdk.crashreport;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {
    public static final List<String> asked = new ArrayList<>();

    public static void closeCrashReport() {
        asked.add("closeCrashReport");
    }

    public static void closeNativeReport() {
        asked.add("closeNativeReport");
    }

    public static void testNativeCrash() {
        asked.add("testNativeCrash");
    }
}
