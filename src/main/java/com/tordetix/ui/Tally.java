/*
 * Keeps counters driven by the Controller calls: each release adds one to total, setActive sets
 * the busy flag that isBusy reports, and key input is ignored. count, streak and limit change only
 * through their setters and reset.
 */
package com.tordetix.ui;

import com.tordetix.vm.Environment;

public class Tally extends Widget implements Controller {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_DONE = 2;
    int count;
    int total;
    boolean busy;
    int streak;
    int limit;

    public Tally(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    public Widget copyWith(Environment pEnvironment) {
        Tally copy = new Tally(pEnvironment, 0, copyAttrs(), label);
        copyStateTo(copy);
        copy.count = count;
        copy.total = total;
        copy.busy = busy;
        copy.limit = limit;
        return copy;
    }

    public void reset() {
        // busy and limit survive a reset; only the three counters return to 0.
        count = 0;
        total = 0;
        streak = 0;
    }

    public void setLimit(int pValue) {
        limit = pValue;
    }

    public int getStreak() {
        return streak;
    }

    public void setStreak(int pStreak) {
        streak = pStreak;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int pCount) {
        count = pCount;
    }

    public int getTotal() {
        return total;
    }

    public void release() {
        total++;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setActive(boolean pBusy) {
        busy = pBusy;
    }

    public void onKey(int pKey) {
    }
}
