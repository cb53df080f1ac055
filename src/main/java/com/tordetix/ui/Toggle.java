package com.tordetix.ui;

import com.tordetix.vm.Environment;

/**
 * Only the first four constructor arguments reach the superclass. isEnabled2 reports enabled3,
 * which starts true.
 */
public class Toggle extends Widget {
    public boolean enabled3 = true;

    public Toggle(Environment pEnvironment, int pX, int[] pAttributes, String pValue, int pW, int pH, int pColor, int pAlign, String pTextId) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    public void setBounds(int pX, int pY, int pW, int pH) {
        super.setBounds(pX, pY, pW, pH);
    }

    public boolean isEnabled2() {
        return enabled3;
    }
}
