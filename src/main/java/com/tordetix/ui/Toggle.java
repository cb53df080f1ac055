package com.tordetix.ui;

import com.tordetix.vm.Environment;

/**
 * Only the first four constructor arguments reach the superclass. isOn reports the on field,
 * which starts true.
 */
public class Toggle extends Widget {
    public boolean on = true;

    public Toggle(Environment pEnvironment, int pX, int[] pAttributes, String pValue, int pW, int pH, int pColor, int pAlign, String pTextId) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    public void setBounds(int pX, int pY, int pW, int pH) {
        super.setBounds(pX, pY, pW, pH);
    }

    public boolean isOn() {
        return on;
    }
}
