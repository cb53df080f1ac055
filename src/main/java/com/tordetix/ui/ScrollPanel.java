/*
 * A widget whose overrides hand position, size, bounds, movement and enabling straight to Widget.
 * Showing, hiding, titling and refresh do nothing. Only remove adds work: it clears the scrolling
 * flag after the superclass removal.
 */
package com.tordetix.ui;

import com.tordetix.vm.Environment;

public class ScrollPanel extends Widget {
    boolean scrolling;

    public ScrollPanel(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    /**
     * The copy is built from the copied attributes and label only, with no copyStateTo call.
     */
    public Widget copyWith(Environment pEnvironment) {
        return new ScrollPanel(pEnvironment, 0, copyAttrs(), label);
    }

    public void setEnabled(boolean pEnabled) {
        super.setEnabled(pEnabled);
    }

    private void refresh() {
    }

    private void stopScroll() {
        scrolling = false;
    }

    public void setTitle(String pTitle) {
    }

    public void setPosition(int pX, int pY) {
        super.setPosition(pX, pY);
    }

    public void setSize(int pW, int pH) {
        super.setSize(pW, pH);
    }

    public void setBounds(int pX, int pY, int pW, int pH) {
        super.setBounds(pX, pY, pW, pH);
    }

    public void move(int pDX, int pDY) {
        super.move(pDX, pDY);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void remove() {
        super.remove();
        stopScroll();
    }
}
