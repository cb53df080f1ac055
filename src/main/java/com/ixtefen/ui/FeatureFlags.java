/*
 * Fixed feature switches: every getter returns false and the setter ignores its argument, so these
 * features stay off.
 */
package com.ixtefen.ui;

public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isNewFeatureOn() {
        return false;
    }

    public static boolean isChargeEnabled() {
        return false;
    }

    public static void setNewFeatureOn(boolean on) {
    }

    public static boolean isRestoreEnabled() {
        return false;
    }
}
