package com.tordetix.ui;

import com.tordetix.vm.Environment;

import java.util.Vector;

/**
 * Container widget: holds child widgets and may clip its descendants to its own bounds. Base of
 * Layer, TextList and ImageStrip.
 */
public class ClippedWidget extends Widget {
    /**
     * If set, descendants clip to this container (see Widget.hasModalParent).
     */
    public boolean blocking;
    /**
     * Set by TextList once it has visible lines; not read.
     */
    boolean clipped;
    /**
     * Optional scroll bar; streak is the range and count the position, both in pixels.
     */
    Tally scrollBar;
    /**
     * Child widgets in order.
     */
    public Vector children = new Vector();

    public ClippedWidget(Environment manager, int index, int[] attrs, String label) {
        super(manager, index, attrs, label);
    }

    public Widget getChild(int index) {
        return (Widget) children.elementAt(index);
    }

    /**
     * Hook called by Layer.setCurrentItem on the new current item's parent; does nothing here.
     */
    public void onCurrentChanged(Widget previous, Widget current) {
    }

    /**
     * Adds the event targets of every child, in child order, the way Layer.collectTargets does
     * for the layer itself: for event 4 the slot 34 entry (state 0), then the child's own event
     * function if set and the child is enabled (slot 18, 21 or 20 for events 1, 2 and 4; state 0
     * for event 4), then the child's own children, then for event 4 the slot 35 entry (state 2).
     */
    public void collectChildItems(int event, Vector items, Vector flags, Vector states) {
        for (int i = 0; i < children.size(); i++) {
            Widget child = getChild(i);

            if (event == 4 && child.attrs[SLOT_34] > 0) {
                items.addElement(child);
                flags.addElement(new Integer(child.attrs[SLOT_34]));
                states.addElement(new Integer(0));
            }

            int animId = 0;

            switch (event) {
            case 1:
                animId = child.attrs[SLOT_18];
                break;

            case 2:
                animId = child.attrs[SLOT_21];
                break;

            case 4:
                animId = child.attrs[SLOT_20];
                break;
            }

            if (animId != 0 && child.enabled) {
                items.addElement(child);
                flags.addElement(new Integer(animId));

                if (event == 4) {
                    states.addElement(new Integer(0));
                }
            }

            if (child instanceof ClippedWidget) {
                ((ClippedWidget) child).collectChildItems(event, items, flags, states);
            }

            if (event == 4 && child.attrs[SLOT_35] > 0) {
                items.addElement(child);
                flags.addElement(new Integer(child.attrs[SLOT_35]));
                states.addElement(new Integer(2));
            }
        }
    }
}
