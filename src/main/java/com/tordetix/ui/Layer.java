/*
 * A clipped, optionally modal container that tracks one current item and runs script exports for
 * events 1 to 4. fireEvent picks each event's export name and animation id, gathers target widgets
 * and flags into parallel vectors, and storeTargets copies them into arrays kept at index event -
 * 1. Focus changes from setCurrentItem reach each widget's SLOT_23 script function. Every VM call
 * holds the VM's monitor.
 */
package com.tordetix.ui;

import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

import java.util.Vector;

public class Layer extends ClippedWidget {
	public boolean modal;
	/**
	 * <p>Script export called for event 1
	 */
	public String enterEvent;
	/**
	 * <p>Script export called for event 3
	 */
	public String updateEvent;
	/**
	 * <p>Script export called for event 4
	 */
	public String exitEvent;
	/**
	 * <p>Script export called for event 2
	 */
	public String paintEvent;
	/**
	 * Entry n of each row describes one target: the widget, its attrs array and its flag;
	 * targetStates holds the per-target states for event 4.
	 */
	Object[][] targetItems = new Object[4][],
	targetAttrs = new Object[4][];
	int[][] targetFlags = new int[4][];
	int[] targetStates;
	public Widget currentItem;

	public static Widget pendingItem;
	public static Widget lastPressed;
	/**
	 * Starts true so the first event 4 builds its targets.
	 */
	boolean dirty = true;
	public static boolean suspended;

	public boolean paused;
	public boolean updatePending;
	/**
	 * When set, the next event 4 flushes instead of calling exitEvent. Nothing sets it.
	 */
	boolean flushRequested;
	/**
	 * Stays empty, so the event exports receive only the layer handle.
	 */
	Vector pendingTargets = new Vector();

	public Layer(Environment manager, int index, int[] attrs, boolean modal, String label) {
		super(manager, index, attrs, label);
		this.modal = modal;
	}

	public boolean isModal() {
		return modal;
	}

	/**
	 * Clears the flush request; there is nothing else to flush without a script.
	 */
	void flush() {
		flushRequested = false;
	}

	public void invalidate() {
		dirty = true;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Null is ignored. The parent hears of the change only if a previous item existed, and the old
	 * item loses focus before the new one gains it.
	 */
	public void setCurrentItem(Widget widget) {
		if (widget != null) {
			Widget previous = currentItem;
			currentItem = widget;

			if (previous != null && currentItem != null && currentItem.parent != null) {
				currentItem.parent.onCurrentChanged(previous, widget);
			}

			if (previous != null) {
				setFocusState(previous, false);
			}

			setFocusState(currentItem, true);
		}
	}

	public void move(int dx, int dy) {
		attrs[SLOT_7] += dx;
		attrs[SLOT_8] += dy;
		// The += and setPosition store the same y, so each coordinate moves once. setPosition then
		// recomputes SLOT_7 and SLOT_8 from the ancestors, replacing the increments above.
		setPosition(attrs[SLOT_3] + dx, attrs[SLOT_4] += dy);
	}

	private void setFocusState(Widget widget, boolean focus) {
		widget.focused = focus;

		// The SLOT_23 function receives the handle, 0 for focused or 1 for unfocused, and four
		// zeros.
		int state = focus ? 0 : 1;

		if (widget.attrs[SLOT_23] != 0) {
			synchronized (this.manager.vm) {
				this.manager.vm.callFuncReentrant(widget.attrs[SLOT_23], new int[] { widget.attrs[SLOT_33], state, 0, 0, 0, 0 });
			}
		}
	}

	/**
	 * <p>Fires one of the events 1 to 4; their target lists are stored at event - 1.
	 */
	public void fireEvent(int event, boolean checkPending) {
		Vector items = new Vector();
		Vector flags = new Vector();
		Vector states = new Vector();
		String callName = null;
		int animId = 0, index = event - 1;

		switch (event) {
		case 2:
			callName = paintEvent;
			animId = attrs[SLOT_21];
			break;

		case 3:
			// Because && binds first, the event is dropped whenever the layer is disabled, or when
			// checkPending is set without a pending update.
			if (checkPending && !updatePending || !enabled) {
				return;
			}

			callName = updateEvent;
			animId = attrs[SLOT_19];
			collectChildTargets(currentItem, items, flags);
			storeTargets(event, items, flags, states, index);
			break;

		case 1:
			callName = enterEvent;
			animId = attrs[SLOT_18];
			break;

		case 4:
			if (!enabled) {
				return;
			}

			if (flushRequested) {
				flush();
			} else {
				callName = exitEvent;
				animId = attrs[SLOT_20];
			}
			break;
		}

		// Event 4 keeps its old targets until dirty is raised again. Events 1 and 2 rebuild every
		// time, and event 3 already stored its own in the switch.
		if (event == 4 && dirty) {
			collectTargets(event, animId, items, flags, states);
			storeTargets(event, items, flags, states, index);
			dirty = false;
		} else if (event == 1 || event == 2) {
			collectTargets(event, animId, items, flags, states);
			storeTargets(event, items, flags, states, index);
		}

		// The name is null when the export name is unset or event 4 took the flush path.
		if (callName != null) {
			ScriptVm vm = this.manager.vm;

			if (pendingTargets.size() == 0) {
				synchronized (vm) {
					vm.callExport(callName, new int[] { attrs[SLOT_33] });
				}
			} else if (targetItems[index] != null && targetItems[index].length > 0) {
				// Event 4 also passes targetStates, and both forms end with the target count.
				if (event == 4) {
					synchronized (vm) {
						vm.callExport(callName, new int[] {
							attrs[SLOT_33],
							vm.registerObject(targetItems[index]),
							vm.registerObject(targetAttrs[index]),
							vm.restoreFrame(targetFlags[index]),
							vm.restoreFrame(targetStates),
							targetItems[index].length,
						});
					}
				} else {
					synchronized (vm) {
						vm.callExport(callName, new int[] {
							attrs[SLOT_33],
							vm.registerObject(targetItems[index]),
							vm.registerObject(targetAttrs[index]),
							vm.restoreFrame(targetFlags[index]),
							targetItems[index].length,
						});
					}
				}
			}
		}
	}

	private void collectTargets(int event, int animId, Vector items, Vector flags, Vector states) {
		// For event 4 the three vectors stay aligned, so each item added here also gets a state: 0
		// for the leading and own entries, 2 for the trailing SLOT_35 entry.
		if (event == 4 && attrs[SLOT_34] > 0) {
			items.addElement(this);
			flags.addElement(new Integer(attrs[SLOT_34]));
			states.addElement(new Integer(0));
		}

		if (animId != 0 && enabled) {
			items.addElement(this);
			flags.addElement(new Integer(animId));

			if (event == 4) {
				states.addElement(new Integer(0));
			}
		}

		collectChildItems(event, items, flags, states);

		if (event == 4 && attrs[SLOT_35] > 0) {
			items.addElement(this);
			flags.addElement(new Integer(attrs[SLOT_35]));
			states.addElement(new Integer(2));
		}
	}

	/**
	 * flags must hold at least as many Integers as items, and for event 4 states must as well.
	 * targetStates is one array shared by every event 4 store.
	 */
	public void storeTargets(int event, Vector items, Vector flags, Vector states, int index) {
		int size = items.size();
		targetItems[index] = new Object[size];
		targetAttrs[index] = new Object[size];
		targetFlags[index] = new int[size];

		ScriptVm vm = this.manager.getVm();

		if (event == 4) {
			targetStates = new int[size];
		}

		synchronized (vm) {
			for (int n = 0; n < size; n++) {
				Widget widget = (Widget) items.elementAt(n);
				targetItems[index][n] = widget;
				targetAttrs[index][n] = widget.attrs;
				targetFlags[index][n] = ((Integer) flags.elementAt(n)).intValue();

				if (event == 4) {
					targetStates[n] = ((Integer) states.elementAt(n)).intValue();
				}
			}
		}
	}

	/**
	 * Walks from the widget to the root, adding those with a positive SLOT_19, nearest first; e.g.
	 * item 5, panel 0, layer 7 give items [item, layer] and flags [5, 7].
	 */
	private void collectChildTargets(Widget widget, Vector items, Vector flags) {
		if (widget != null) {
			if (widget.attrs[SLOT_19] > 0) {
				items.addElement(widget);
				flags.addElement(new Integer(widget.attrs[SLOT_19]));
			}

			if (widget.parent != null) {
				collectChildTargets(widget.parent, items, flags);
			}
		}
	}

	public Environment getManager() {
		return manager;
	}

	/**
	 * <p>Determine if the supplied item is the current item
	 * or one of the current item's ancestors.
	 *
	 * @return True if the widget is the current item or one of its
	 * ancestors, otherwise false.
	 */
	public boolean isInCurrentPath(Widget widget) {
		boolean found = false;

		if (currentItem != null) {
			if (widget == currentItem) {
				found = true;
			} else {
				for (ClippedWidget ancestor = currentItem.parent; ancestor != null; ancestor = ancestor.parent) {
					if (ancestor == widget) {
						found = true;
						break;
					}
				}
			}
		}

		return found;
	}
}
