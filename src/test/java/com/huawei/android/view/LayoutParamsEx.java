package com.huawei.android.view;

import android.view.WindowManager;

/** The vendor's class on a test device: a Huawei phone, keeping the flags cleared on each window. */
public class LayoutParamsEx {
    public static WindowManager.LayoutParams params;
    public static int clearedHwFlags;
    private final WindowManager.LayoutParams attributes;

    public LayoutParamsEx(WindowManager.LayoutParams attributes) {
        this.attributes = attributes;
    }

    public void clearHwFlags(int flags) {
        params = attributes;
        clearedHwFlags |= flags;
    }
}
