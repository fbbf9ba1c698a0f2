/*
 * Mutable holder of two boolean flags and an int level with plain getters and setters, none of
 * them synchronized; reset restores the initial state.
 */
package com.netease.nrtc.internal;

public class StateFlags {
    private boolean primary = true;
    private boolean secondary = true;
    private int level = 1;

    public boolean getPrimary() {
        return primary;
    }

    public void setPrimary(boolean flag) {
        this.primary = flag;
    }

    public boolean getSecondary() {
        return secondary;
    }

    public void setSecondary(boolean flag) {
        this.secondary = flag;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Restores the values the field initializers give: both flags true and level 1.
     */
    public void reset() {
        primary = true;
        secondary = true;
        level = 1;
    }
}
