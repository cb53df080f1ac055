package com.tordetix.ui;

import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

import javax.microedition.lcdui.Font;

/**
 * Base class for containers and widgets
 */
public class Widget {
	/**
	 * Slot indices into attrs, the int array that is shared with the script VM.
	 */
	public static final int SLOT_0 = 0,
		SLOT_1 = 1, SLOT_2 = 2, SLOT_3 = 3,
		SLOT_4 = 4, SLOT_5 = 5, SLOT_6 = 6,
		SLOT_7 = 7, SLOT_8 = 8, SLOT_9 = 9,
		SLOT_10 = 10, SLOT_11 = 11, SLOT_12 = 12,
		SLOT_13 = 13, SLOT_14 = 14, SLOT_15 = 15,
		SLOT_16 = 16, SLOT_17 = 17, SLOT_18 = 18,
		SLOT_19 = 19, SLOT_20 = 20, SLOT_21 = 21,
		SLOT_22 = 22, SLOT_23 = 23, SLOT_24 = 24,
		SLOT_25 = 25, SLOT_26 = 26, SLOT_27 = 27,
		SLOT_28 = 28, SLOT_29 = 29, SLOT_30 = 30,
		SLOT_31 = 31, SLOT_32 = 32, SLOT_33 = 33,
		SLOT_34 = 34, SLOT_35 = 35;

	/**
	 * Owned by the caller. The constructor writes slots 1, 13, 15, 29 and 33 into this array in
	 * place.
	 */
	public int[] attrs;

	/**
	 * Passed as the state argument to the slot 23 focus callback.
	 */
	public static final int FOCUS_STATE_ON = 0;
	public static final int FOCUS_STATE_OFF = 1;
	public static final int FOCUS_STATE_TRAILING = 2;

	/**
	 * Index order of the four-element arrays that getBounds fills.
	 */
	public static final int BOUND_X = 0;
	public static final int BOUND_Y = 1;
	public static final int BOUND_WIDTH = 2;
	public static final int BOUND_HEIGHT = 3;

	/**
	 * The parent container of this widget.
	 */
	public ClippedWidget parent;
	/**
	 * The widget's text label.
	 */
	public String label;
	/**
	 * if set, setBounds() notifies the script callback in slot 26.
	 */
	public boolean eventsEnabled = true;
	boolean hidden;
	/**
	 * Set by the owning layer when this widget becomes or stops being its current item.
	 */
	boolean focused;
	boolean needsLayout = true;
	private boolean pressed;
	int prevX,
	prevY;
	int[] bounds;
	int logicalWidth,
	logicalHeight;
	public boolean enabled = true;
	private static final GameUtil idSource = new GameUtil();
	public Environment manager;
	public int zIndex;
	/**
	 * the font with which text will be rendered.
	 */
	public Font font = Fonts.defaultFont;
	/**
	 * Scratch array that each child's getBounds call fills and overwrites.
	 */
	public int[] parentBounds = new int[4];

	int[] copyAttrs() {
		int[] copy = new int[attrs.length];
		System.arraycopy(attrs, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Copies the flags, sizes and a fresh copy of bounds. It does not copy attrs, font, manager or
	 * parentBounds.
	 */
	void copyStateTo(Widget target) {
		target.needsLayout = needsLayout;
		target.parent = parent;
		target.label = label;
		target.hidden = hidden;
		target.pressed = pressed;
		target.focused = focused;
		target.eventsEnabled = eventsEnabled;
		target.logicalWidth = logicalWidth;
		target.logicalHeight = logicalHeight;
		target.enabled = enabled;
		target.zIndex = zIndex;

		if (bounds != null) {
			target.bounds = new int[bounds.length];
			System.arraycopy(bounds, 0, target.bounds, 0, target.bounds.length);
		}

		target.prevX = prevX;
		target.prevY = prevY;
	}

	/**
	 * The constructor gives the copy a new id in slot 29 and a new handle in slot 33, so only the
	 * other slots match the source.
	 */
	public Widget copyWith(Environment manager) {
		Widget copy = new Widget(manager, SLOT_0, copyAttrs(), "");
		copyStateTo(copy);
		return copy;
	}

	/**
	 * Returns the copies' attrs arrays, not the widgets. Each copy is still registered with
	 * manager.
	 */
	public static Object[] copyMany(Environment manager, Widget widget, int count) {
		Object[] os = new Object[count];

		for (int i = 0; i < count; i++) {
			os[i] = widget.copyWith(manager).attrs;
		}

		return os;
	}

	/**
	 * <p>Creates the widget, registers it with the manager and
	 * obtains a script handle for its attributes.
	 */
	public Widget(Environment manager, int index, int[] attrs, String label) {
		this.attrs = attrs;
		this.label = label;
		this.manager = manager;

		// a zero maximum means unlimited
		if (attrs[SLOT_13] == 0) {
			attrs[SLOT_13] = Integer.MAX_VALUE;
		}

		if (attrs[SLOT_15] == 0) {
			attrs[SLOT_15] = Integer.MAX_VALUE;
		}

		attrs[SLOT_29] = idSource.nextId();

		// The widget is registered before its handle in slot 33 exists.
		this.manager.addWidget(this);
		// Slot 1 starts equal to slot 0.
		attrs[SLOT_1] = attrs[SLOT_0];
		synchronized (this.manager.vm) {
			attrs[SLOT_33] = this.manager.vm.cloneHandle(this.manager.vm.restoreFrame(attrs));
		}
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Enabling and pressing mark the layer dirty; setVisible does not.
		this.enabled = enabled;
		markDirty();
	}

	public void setVisible(boolean visible) {
		this.hidden = !visible;
	}

	public void setLogicalSize(int logicalWidth, int logicalHeight) {
		this.logicalWidth = logicalWidth;
		this.logicalHeight = logicalHeight;
	}

	public int getLogicalWidth() {
		return logicalWidth;
	}

	public int getLogicalHeight() {
		return logicalHeight;
	}

	/**
	 * Shifts the relative and absolute positions by the same delta. The slots 7 and 8 of
	 * descendants stay unchanged.
	 */
	public void move(int dx, int dy) {
		attrs[SLOT_3] += dx;
		attrs[SLOT_4] += dy;
		attrs[SLOT_7] += dx;
		attrs[SLOT_8] += dy;
	}

	/**
	 * <p>Get the container layer to which this item belongs.
	 */
	public Layer getLayer() {
		if (parent instanceof Layer) {
			return (Layer) parent;
		}
		return parent != null ? parent.getLayer() : null;
	}

	/**
	 * Replaces bounds with a new 8-element array, which copyStateTo deep-copies.
	 */
	public void setClip(int clip0, int clip1, int clip2, int clip3, int clip4, int clip5, int clip6, int clip7) {
		bounds = new int[8];
		bounds[0] = clip0;
		bounds[1] = clip1;
		bounds[2] = clip2;
		bounds[3] = clip3;
		bounds[4] = clip4;
		bounds[5] = clip5;
		bounds[6] = clip6;
		bounds[7] = clip7;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	public void setNeedsLayout(boolean needsLayout) {
		this.needsLayout = needsLayout;
	}

	/**
	 * <p>Moves the widget and sets its size, clamping the width to the
	 * view width, then notifies the script callback if one is set.
	 */
	public void setBounds(int x, int y, int width, int height) {
		// The position is set before clamping, and the clamp compares the relative x with
		// GameMain.viewWidth. With viewWidth 240, x 200 and width 100, the stored width is 40. An
		// x at or past viewWidth gives a zero or negative width. The callback receives the clamped
		// width.
		setPosition(x, y);
		if (x + width > GameMain.viewWidth) {
			width = GameMain.viewWidth - x;
		}

		attrs[SLOT_5] = width;
		attrs[SLOT_6] = height;

		if (this.eventsEnabled && attrs[SLOT_26] != 0) {
			synchronized (this.manager.vm) {
				this.manager.vm.callFuncReentrant(attrs[SLOT_26], new int[] { attrs[SLOT_33], x, y, width, height });
			}
		}
	}

	/**
	 * Slots 3 and 4 must be written first, because getAbsoluteX and getAbsoluteY read them.
	 */
	public void setPosition(int x, int y) {
		attrs[SLOT_3] = x;
		attrs[SLOT_4] = y;
		attrs[SLOT_7] = getAbsoluteX();
		attrs[SLOT_8] = getAbsoluteY();
	}

	public void setSize(int width, int height) {
		attrs[SLOT_5] = width;
		attrs[SLOT_6] = height;
	}

	public void setMargin(int marginX, int marginY) {
		attrs[SLOT_14] = marginX;
		// marginY is stored in slot 16.
		attrs[SLOT_16] = marginY;
	}

	public void setPadding(int padLeft, int padTop, int padRight, int padBottom) {
		// The slots are not in parameter order: right goes to 9, left to 10, bottom to 11 and top
		// to 12.
		attrs[10] = padLeft;
		attrs[9] = padRight;
		attrs[11] = padBottom;
		attrs[12] = padTop;
	}

	/**
	 * <p>Returns the x of this widget plus the x of all its ancestors.
	 */
	public int getAbsoluteX() {
		// For example, x 5 under parents at 10 and 20 gives 35. Unlike slot 7, this sum always
		// uses the ancestors' current x.
		int sum = attrs[SLOT_3];

		for (Widget ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			sum += ancestor.attrs[SLOT_3];
		}

		return sum;
	}

	/**
	 * <p>Returns the y of this widget plus the y of all its ancestors.
	 */
	public int getAbsoluteY() {
		int sum = attrs[SLOT_4];

		for (Widget ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			sum += ancestor.attrs[SLOT_4];
		}

		return sum;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
		markDirty();
	}

	/**
	 * <p>Marks the layer owning this widget (or this widget itself,
	 * if it is a layer) as dirty.
	 */
	public void markDirty() {
		// If there is no owning layer, the call does nothing.
		if (this instanceof Layer) {
			((Layer) this).dirty = true;
		} else {
			Layer layer = getLayer();

			if (layer != null) {
				layer.dirty = true;
			}
		}
	}

	public boolean isPressed() {
		return pressed;
	}

	public int getX() {
		return attrs[SLOT_3];
	}

	public int getY() {
		return attrs[SLOT_4];
	}

	public int getWidth() {
		return attrs[SLOT_5];
	}

	public int getMarginX() {
		return attrs[SLOT_14];
	}

	public int getMaxWidth() {
		return attrs[SLOT_13];
	}

	/**
	 * Releases the script handle of this widget.
	 */
	public void remove() {
		// The handle is released only while it still resolves to an object.
		synchronized (this.manager.vm) {
			if (this.manager.vm.handleToObject(attrs[SLOT_33]) != null) {
				this.manager.vm.releaseHandle(attrs[SLOT_33]);
			}
		}
	}

	public boolean hasModalParent() {
		// Only ancestors are checked, not the widget's own blocking flag.
		for (ClippedWidget ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
			if (ancestor.blocking) {
				return true;
			}
		}

		return false;
	}

	public void getBounds(int[] bounds) {
		// Recurses up to the root. Each ancestor's rect passes through its own parentBounds, then
		// GameUtil.intersectRect combines it with this widget's rect into bounds.
		if (parent != null) {
			parent.getBounds(parent.parentBounds);
			GameUtil.intersectRect(attrs[SLOT_7] + attrs[SLOT_31], attrs[SLOT_8] + attrs[SLOT_32], attrs[SLOT_5], attrs[SLOT_6], parent.parentBounds[0], parent.parentBounds[1], parent.parentBounds[2], parent.parentBounds[3], bounds);
		} else {
			// At the root, the rect is the absolute position plus the offsets in slots 31 and 32.
			bounds[0] = attrs[SLOT_7] + attrs[SLOT_31];
			bounds[1] = attrs[SLOT_8] + attrs[SLOT_32];
			bounds[2] = attrs[SLOT_5];
			bounds[3] = attrs[SLOT_6];
		}
	}
}
