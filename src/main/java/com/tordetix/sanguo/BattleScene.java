/*
 * Keeps a layered list of drawable items for the game panel and turns script calls into items,
 * bubbles, hot areas and timed effects. Each add method builds an Item, gives it a new id and puts
 * it in both itemsById and items; tick() re-sorts the list by layer when needed, and drawScene()
 * hands each item to drawItem(), whose switch on kind both renders and animates it. Title and info
 * items wait in two locked queues until updateTopBubbles() shows them one at a time. The player
 * and enemy text rows sit one above the other, and several kinds and the relative hot areas shift
 * upward by the heights of rows that hold text. init() must run before anything that calls
 * sendCommand, and the rows must exist before text is added or titles are drawn.
 */
package com.tordetix.sanguo;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.tordetix.cache2.IndexedCache;
import com.tordetix.cache2.TimerRegistry;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;
import com.tordetix.graphics.Sprite;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.view.PanelView;

/**
 * Scene manager of the game panel -- draws the layered items, the player and
 * enemy text rows, the top and bottom bubbles and the status line, keeps the
 * clickable hot areas, picks sprites and instantiates item sequences.
 */
public class BattleScene implements PanelView {

	/**
	 * Free-form name/value store used only through getAttribute, setAttribute and removeAttribute.
	 */
	private Hashtable attributes = new Hashtable();

	/** Message channel to the scripted logic, created in init(). */
	private ScriptVm messenger;

	/**
	 * tick() acts only in LOADING and RUNNING, and drawScene() draws items only in RUNNING. Every
	 * other state, this one included, just re-sorts on tick and draws the two rows.
	 */
	public static final byte IDLE = 0;

	/** State in which every tick sends command 15010 to the script. */
	public static final byte LOADING = 1;

	/**
	 * No branch in tick() or drawScene() tests this value, so it behaves like IDLE.
	 */
	public static final byte READY = 2;

	/** Running state. */
	public static final byte RUNNING = 3;

	/**
	 * No branch in tick() or drawScene() tests this value, so item animation, bubbles and the
	 * status text stop while it is set.
	 */
	public static final byte PAUSED = 4;

	/**
	 * No branch in tick() or drawScene() tests this value either.
	 */
	public static final byte CLOSED = 5;

	/** Current state machine state. */
	public byte state;

	/** Sprites loaded through {@link #addSprite(Sprite)}. */
	private Sprite[] sprites;

	/** Animation sequences, keyed by sequence id. */
	private Hashtable sequences;

	/** Items keyed by id for direct lookup. */
	private Hashtable itemsById;

	/** All drawn items, sorted by layer. */
	private Vector items;

	/** Pending items for the top bubble slot. */
	private Vector topQueue;
	/** The bubble currently being drawn in the top slot, or null. */
	private Item topBubble;
	/**
	 * Pending info rows for the bottom slot. queueBottomItem() and updateTopBubbles() both touch
	 * it only while holding its own monitor.
	 */
	private Vector bottomQueue;
	/**
	 * The info row currently shown in the bottom slot. updateTopBubbles() clears it once its state
	 * counter passes 30, without sliding it out.
	 */
	private Item bottomBubble;

	/** Clickable hot areas, queried by {@link #pickSprite}. */
	private Vector hotAreas;

	/** Player and enemy text rows. */
	public Item playerLabel, enemyLabel;

	/** Status line label. */
	private Item statusBar;

	/**
	 * KIND_LABEL items are always drawn at (MARGIN_X, MARGIN_Y), whatever their x and y fields
	 * say.
	 */
	private static final int MARGIN_X = 6;
	private static final int MARGIN_Y = 58;

	/** Monotonic tick counter incremented by {@link #tick()}. */
	private int frameTick;

	/** True when a new item was added and the items vector needs re-sorting. */
	private boolean needsSort;

	/** Maps effect key -> timer handle value from {@link TimerRegistry}. */
	private Hashtable effectIds;

	/**
	 * Counts item ids.
	 */
	private GameUtil idGenerator = new GameUtil();

	/**
	 * Counts animation-sequence ids.
	 */
	private GameUtil sequenceIdGenerator = new GameUtil();

	/**
	 * The kind picks the branch in drawItem() that renders the item and advances its animation. A
	 * kind with no case there is skipped.
	 */
	public static final byte KIND_HERO = 0;
	public static final byte KIND_HERO_CENTERED = 1;
	public static final byte KIND_FRAME = 2;
	public static final byte KIND_RECT_OUTLINE = 3;
	public static final byte KIND_RECT_FILL = 4;
	public static final byte KIND_LINE = 5;
	public static final byte KIND_BAR = 6;
	public static final byte KIND_TEXT = 7;
	public static final byte KIND_PING_PONG = 8;
	public static final byte KIND_FRAME_CYCLE = 9;
	public static final byte KIND_SLIDE = 10;
	public static final byte KIND_ANCHORED = 11;
	public static final byte KIND_PLAYER_ROW = 12;
	public static final byte KIND_ENEMY_ROW = 13;
	public static final byte KIND_NUMBER = 14;
	public static final byte KIND_TITLE = 15;
	public static final byte KIND_INFO_ROW = 16;
	public static final byte KIND_LABEL = 17;
	public static final byte KIND_TEXT_BLOCK = 18;
	public static final byte KIND_ICON = 19;
	/** Frame item shifted up by the heights of the non-empty rows. */
	public static final byte KIND_FRAME_ALIGNED = 20;

	/**
	 * These aliases share the values of existing kinds, so an item made with one draws exactly
	 * like the item made with the base kind.
	 */
	public static final byte KIND_TEXT_SHADOW = KIND_TEXT;
	public static final byte KIND_RECT_FILL_ALT = KIND_RECT_FILL;
	public static final byte KIND_FRAME_ALT = KIND_FRAME;
	public static final byte KIND_FRAME_ALIGNED_ALT = KIND_FRAME_ALIGNED;

	/**
	 * Anchor values handed to sprite drawing. ANCHOR_LEFT is the one the title and info-row
	 * branches of drawItem() use.
	 */
	public static final byte ANCHOR_START = 0;
	public static final byte ANCHOR_CENTER = 1;

	public static final byte ANCHOR_LEFT = 0;

	public static final byte ANCHOR_MIDDLE = 1;

	public static final byte ANCHOR_TOP = 0;

	public static final byte ANCHOR_BOTTOM = 1;

	public static final byte ANCHOR_END = 2;

	/**
	 * Fill scale for bar items: frame holds the fill in ten-thousandths, and BAR_FULL means the
	 * whole width.
	 */
	private static final int BAR_FULL = 10000;

	/**
	 * Pixels per tick that the top bubble moves right once its hold time is over.
	 */
	private int scrollSpeed;

	/**
	 * Ids of the current rows. pickTarget, pickSprite and several drawItem branches look the rows
	 * up by these ids to work out how far to shift items upward.
	 */
	private int enemyRowId;
	private int playerRowId;

	/** Initial vertical position of the enemy row. */
	private int enemyRowY;

	private static GameUtil sharedIds = new GameUtil();

	/** Threshold for resolving overlapping sprites on click. */
	public static int selectFreshhold = 20;


	/**
	 * Scratch state shared by every pickSprite call. Both are cleared at the start of each sprite
	 * search, and insertSorted fills them with candidates and their squared distances.
	 */
	private static final Vector pickCandidates = new Vector();
	private static final Hashtable pickDistances = new Hashtable();

	/**
	 * statusBar is created here but never passed to addItem. It is drawn only by the explicit call
	 * in drawScene(), so sorting and clearItems() leave it alone.
	 */
	public BattleScene() {
		sequences = new Hashtable();
		sprites = new Sprite[0];
		itemsById = new Hashtable();
		items = new Vector();
		topQueue = new Vector();
		bottomQueue = new Vector();
		effectIds = new Hashtable();
		hotAreas = new Vector();
		needsSort = true;
		statusBar = new Item(idGenerator.nextId(), KIND_LABEL);
		scrollSpeed = 3;
	}

	/**
	 * Creates the "game_panel" environment and keeps its VM. sendCommand uses that VM, so this
	 * must run before a LOADING tick or any effect removal.
	 */
	public void init() {
		Environment.create("game_panel", (byte) 0, true);
		messenger = Environment.find("game_panel").getVm();
	}

	/**
	 * Sends a command to the script's {@code GameCommand} export, passing this
	 * scene and the argument as registered object handles.
	 */
	public synchronized void sendCommand(int command, Object arg) {
		// Locks the VM as well as this scene, so the two registrations and the export call run as
		// one unit against any other code that synchronizes on the same VM.
		synchronized (messenger) {
			int op = messenger.registerObject(this);
			int sp = messenger.registerObject(arg);
			// The export receives three ints, in this order: the handle of this scene, the command
			// number and the handle of the argument.
			messenger.callExport("GameCommand", new int[] { op, command, sp });
		}
	}

	/**
	 * The value is narrowed to a byte. Any number that is not one of the state constants leaves
	 * tick() and drawScene() doing only their default work.
	 */
	public void setState(int newState) {
		state = (byte) newState;
	}

	/**
	 * Adds a sprite and returns its index.
	 */
	public int addSprite(Sprite sprite) {
		// The array grows by one slot per call, and existing entries never move, so an index
		// returned earlier keeps pointing at the same sprite.
		Sprite[] grown = new Sprite[sprites.length + 1];
		System.arraycopy(sprites, 0, grown, 0, sprites.length);
		grown[sprites.length] = sprite;
		sprites = grown;
		return sprites.length - 1;
	}

	public void removeSprite(int spriteIdx) {
		// The slot is nulled rather than removed, so the indices of the sprites after it keep
		// their meaning.
		sprites[spriteIdx] = null;
	}

	/**
	 * index holds the key that drawItem looks up in GameWorld.effectsById. The card is drawn at
	 * (0, 0), so no position is stored.
	 */
	public int addHeroItem(int layer, int heroAppId) {
		Item item = new Item(idGenerator.nextId(), KIND_HERO);
		item.layer = layer;
		item.index = heroAppId;
		addItem(item);
		return item.id;
	}

	/**
	 * The card is drawn centred in this rectangle. For example, x 10, width 40, y 20 and height 60
	 * centre it at (30, 50).
	 */
	public int addHeroItemCentered(
			int layer, int heroAppId, int x, int y, int width, int height) {
		Item item = new Item(idGenerator.nextId(), KIND_HERO_CENTERED);
		item.layer = layer;
		item.index = heroAppId;
		item.x = (short) x;
		item.y = (short) y;
		item.width = (short) width;
		item.height = (short) height;
		addItem(item);
		return item.id;
	}

	/**
	 * Coordinates are cut to short. At draw time the frame is skipped unless the sprite index and
	 * frame number are below the sprite count and frame count.
	 */
	public int addFrameItem(
			int layer, int spriteIdx, int frameIdx, int x, int y, int anchorHoriz, int anchorVert) {
		Item item = new Item(idGenerator.nextId(), KIND_FRAME);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorX = (byte) anchorHoriz;
		item.anchorY = (byte) anchorVert;
		addItem(item);
		return item.id;
	}

	/**
	 * Creates a {@link #KIND_FRAME_ALIGNED} item and returns its id.
	 */
	public int addAlignedFrameItem(
			int layer, int spriteIdx, int frameIdx, int x, int y, int anchorHoriz, int anchorVert) {
		// Stored exactly like addFrameItem's items. Only the drawing differs, lifting y by the
		// heights of the non-empty rows.
		Item item = new Item(idGenerator.nextId(), KIND_FRAME_ALIGNED);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorX = (byte) anchorHoriz;
		item.anchorY = (byte) anchorVert;
		addItem(item);
		return item.id;
	}

	/**
	 * Returns the bounds {x, y, w, h} of the frame item with the given id,
	 * shifted up by the heights of the non-empty player and enemy rows; all
	 * -1 if the item or its frame is not available.
	 */
	public int[] pickTarget(int itemId) {
		// Sizes come from the sprite frame, not from the item, so this works only for items whose
		// index and frame name a loaded sprite frame.
		Item item = (Item) itemsById.get(new Integer(itemId));
		int[] positions = { -1, -1, -1, -1 };
		if (item != null && (item.index < sprites.length)) {
			if (item.frame < sprites[item.index].getFrameCount()) {
				positions[0] = item.x;
				positions[1] = item.y;
				positions[2] = sprites[item.index].getFrameWidth(item.frame);
				positions[3] = sprites[item.index].getFrameHeight(item.frame);
				Item playerRow =
					(Item) itemsById.get(new Integer(playerRowId));
				Item enemyRow =
					(Item) itemsById.get(new Integer(enemyRowId));
				// Example: y 200, a player row 20 high with text and an enemy row 30 high with
				// text give 150. An empty row adds no shift.
				if (playerRow != null && ((Vector) playerRow.content).size() > 0)
					positions[1] -= playerRow.height;
				if (enemyRow != null && ((Vector) enemyRow.content).size() > 0)
					positions[1] -= enemyRow.height;
			}
		}
		return positions;
	}

	/**
	 * Hit-tests a point against a rectangle.
	 */
	public boolean hitTestRect(int px, int py, int[] rect) {
		// rect is laid out {x, y, width, height}, matching the array returned by pickTarget.
		return GameUtil.pointInRect(rect[0], rect[1], rect[2], rect[3], px, py);
	}

	/**
	 * Changes an item's sprite and frame and moves it by the given offset.
	 */
	public void moveItem(int itemId, int spriteIdx, int frameIdx, int dx, int dy) {
		// Sprite and frame are replaced outright while the position moves by an offset. An unknown
		// id is ignored.
		Item item = (Item) itemsById.get(new Integer(itemId));
		if (item != null) {
			item.index = spriteIdx;
			item.frame = frameIdx;
			item.x += dx;
			item.y += dy;
		}
	}

	/**
	 * Adds a bar-fill item and returns its item id.
	 */
	public int addBarItem(
			int layer, int spriteIdx, int x, int y, int width, int height) {
		// The item starts completely full (frame = BAR_FULL). drawItem passes index to setColor,
		// so index acts as the fill colour.
		Item item = new Item(idGenerator.nextId(), KIND_BAR);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = BAR_FULL;
		item.x = (short) x;
		item.y = (short) y;
		item.width = (short) width;
		item.height = (short) height;
		addItem(item);
		return item.id;
	}

	/**
	 * Adds a rectangle-outline item and returns its id.
	 */
	public int addRectOutlineItem(
			int layer, int colour, int x, int y, int width, int height) {
		Item item = new Item(idGenerator.nextId(), KIND_RECT_OUTLINE);
		item.layer = layer;
		item.index = colour;
		item.x = (short) x;
		item.y = (short) y;
		item.width = (short) width;
		item.height = (short) height;
		addItem(item);
		return item.id;
	}

	/**
	 * Adds a filled-rectangle item and returns its id.
	 */
	public int addRectFillItem(
			int layer, int colour, int x, int y, int width, int height) {
		Item item = new Item(idGenerator.nextId(), KIND_RECT_FILL);
		item.layer = layer;
		item.index = colour;
		item.x = (short) x;
		item.y = (short) y;
		item.width = (short) width;
		item.height = (short) height;
		addItem(item);
		return item.id;
	}

	public int addLineItem(
			int layer, int colour, int x, int y, int tailX, int tailY) {
		// The tail is stored as an offset from the start. For example, x 10 with tailX 50 stores
		// width 40, and drawing adds it back to reach 50.
		Item item = new Item(idGenerator.nextId(), KIND_LINE);
		item.layer = layer;
		item.index = colour;
		item.x = (short) x;
		item.y = (short) y;
		item.width = (short) (tailX - x);
		item.height = (short) (tailY - y);
		addItem(item);
		return item.id;
	}

	/**
	 * Sets the fill of a bar item to value / max.
	 */
	public void setBarValue(int itemId, int value, int max) {
		Item item = (Item) itemsById.get(new Integer(itemId));
		// Calls with max of zero or less, or with value above max, leave the previous fill
		// unchanged.
		if (item != null && max > 0 && value <= max) {
			// frame stores the fill in ten-thousandths, so BAR_FULL (10000) is full. Example:
			// value 3 of max 4 gives 7500, and an 80 px bar draws 60 px. The multiply is done in
			// long so large values cannot overflow int.
			item.frame = (int) (value * 10000L / max);
		}
	}

	/**
	 * The number is kept as its decimal string, which drawItem renders through
	 * GameUtil.drawSpriteTextIndexed with this sprite and frame.
	 */
	public int addTextItem(
			int layer, int spriteIdx, int frameIdx, int x, int y, int anchorHoriz, int anchorVert, int digits) {
		Item item = new Item(idGenerator.nextId(), KIND_TEXT);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorX = (byte) anchorHoriz;
		item.anchorY = (byte) anchorVert;
		item.content = String.valueOf(digits);
		addItem(item);
		return item.id;
	}

	/**
	 * Only the stored string changes; position and sprite stay as they are. An unknown id is
	 * ignored.
	 */
	public void setTextValue(int itemId, int digits) {
		Item item = (Item) itemsById.get(new Integer(itemId));
		if (item != null) item.content = String.valueOf(digits);
	}

	/**
	 * The item oscillates along one axis between its start and start + total, moving step-reduced
	 * amounts from inside drawItem. So its speed depends on how often it is drawn, not on tick().
	 */
	public int addPingPongItem(
			int layer,
			int spriteIdx,
			int frameIdx,
			int x,
			int y,
			int anchorHoriz,
			int anchorVert,
			int axis,
			int total,
			int step) {
		Item item = new Item(idGenerator.nextId(), KIND_PING_PONG);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorX = (byte) anchorHoriz;
		item.anchorY = (byte) anchorVert;
		// total and step are both divided by their gcd to give the pixels per move and the ticks
		// between moves. Example: total 12 and step 8 have gcd 4, so it moves 3 px every 2 ticks.
		int g = GameUtil.gcd(total, step);
		// Layout: [0] axis (0 = x, otherwise y), [1] signed pixels per move, [2] ticks between
		// moves, [3] signed span, [4] the coordinate where it turns next, [5] the tick of the next
		// move.
		int[] parameters = new int[6];
		parameters[0] = axis;
		parameters[1] = (total / g);
		parameters[2] = (step / g);
		parameters[3] = total;
		if (parameters[0] == 0)
			parameters[4] = item.x + parameters[3];
		else
			parameters[4] = item.y + parameters[3];
		// The next-move tick is the current tick, so the first draw already moves the item.
		parameters[5] = frameTick;
		item.content = parameters;
		addItem(item);
		return item.id;
	}

	/**
	 * The frame field is reused as the number of ticks each entry stays on screen. content holds
	 * the frame numbers shown in turn, and state is the position in that list.
	 */
	public int addFrameCycleItem(
			int layer,
			int spriteIdx,
			int x,
			int y,
			int anchorHoriz,
			int anchorVert,
			int timerKey,
			int[] frames) {
		Item item = new Item(idGenerator.nextId(), KIND_FRAME_CYCLE);
		item.layer = layer;
		item.index = spriteIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorX = (byte) anchorHoriz;
		item.anchorY = (byte) anchorVert;
		item.frame = timerKey;
		// The frame list is copied, so later changes to the caller's array do not affect the
		// cycle.
		int[] cloned = new int[frames.length];
		System.arraycopy(frames, 0, cloned, 0, frames.length);
		item.content = cloned;
		item.visible = true;
		item.lastTick = frameTick;
		addItem(item);
		return item.id;
	}

	/**
	 * Adds a slide item whose drawn frames alternate over time.
	 */
	public int addSlideItem(
			int footSprite,
			int x,
			int y,
			int animIdx,
			int animFrames,
			int dotSprite,
			int dotAnim,
			int dotOffset) {
		// content layout: [0] sprite and [1] frame for the middle phase (-1 turns on the alternate
		// drawing), [2] dot sprite, [3] dot base frame, [4] dot frame offset. index selects the
		// drawing mode and is re-stamped by setSlideMode.
		Item item = new Item(idGenerator.nextId(), KIND_SLIDE);
		item.index = footSprite;
		item.x = (short) x;
		item.y = (short) y;
		int[] content = new int[5];
		content[0] = animIdx;
		content[1] = animFrames;
		content[2] = dotSprite;
		content[3] = dotAnim;
		content[4] = dotOffset;
		item.content = content;
		item.lastTick = frameTick;
		// The anchor is fixed at 24; the parameters do not set it.
		item.anchorY = 24;
		addItem(item);
		return item.id;
	}

	/**
	 * Re-stamps the index of every active slide item.
	 */
	public void setSlideMode(int mode) {
		// For slide items, index is the mode tested in drawItem: 0 runs the phased drawing and any
		// other value the blinking one. Items of every other kind are untouched.
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			Item item = (Item) items.elementAt(i);
			if (item.kind == KIND_SLIDE) {
				item.index = mode;
			}
		}
	}

	/**
	 * Adds a frame item positioned by its anchor, whose content drives a
	 * timed effect overlay.
	 */
	public int addAnchoredItem(
			int layer,
			int spriteIdx,
			int frameIdx,
			int x,
			int y,
			int anchor,
			int refX0,
			int refY0,
			int refX1,
			int refY1) {
		// The stored x and y are turned into the frame's top-left corner using anchor bits 1 and 8
		// for x and 2 and 0x20 for y. For example, a 30-wide frame with bit 1 set and x 100 is
		// stored at x 85. This needs the sprite and frame loaded now, because width and height are
		// read here.
		Item item = new Item(idGenerator.nextId(), KIND_ANCHORED);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorY = (byte) anchor;
		item.width = (short) (sprites[item.index].getFrameWidth(item.frame));
		item.height = (short) (sprites[item.index].getFrameHeight(item.frame));
		if ((item.anchorY & 1) > 0) {
			item.x -= (item.width / 2);
		} else if ((item.anchorY & 8) > 0) {
			item.x -= item.width;
		}
		if ((item.anchorY & 2) > 0) {
			item.y -= (item.height / 2);
		} else if ((item.anchorY & 0x20) > 0) {
			item.y -= item.height;
		}
		// updateItemAnimations and drawItem read these four values as [0] effect key, [1] phase (0
		// waiting, 1 filling, 2 blinking), [2] overlay height in pixels and [3] overlay colour.
		int[] parameters = new int[4];
		parameters[0] = refX0;
		parameters[1] = refY0;
		parameters[2] = refX1;
		parameters[3] = refY1;
		item.content = parameters;
		addItem(item);
		return item.id;
	}

	/**
	 * Starts (or refreshes) the timed effect identified by key.
	 */
	public void setEffect(int key, int state, int duration) {
		// Anchored items whose effect key equals key pick the timer up on their next running tick.
		setEffectValue(key, state, duration);
	}

	/**
	 * Adds a countdown number item bound to a timer.
	 */
	public int addNumberItem(
			int layer,
			int spriteIdx,
			int frameIdx,
			int x,
			int y,
			int anchorY,
			int timerKey,
			int terminalColor) {
		// content holds the TimerRegistry handle read by remainingSeconds. extra holds the
		// one-element array that is sent with command 15060 when the count reaches zero, at which
		// point the item removes itself.
		Item item = new Item(idGenerator.nextId(), KIND_NUMBER);
		item.layer = layer;
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorY = (byte) anchorY;
		item.content = new Integer(timerKey);
		int[] parameters = new int[1];
		parameters[0] = terminalColor;
		item.extra = parameters;
		addItem(item);
		return item.id;
	}

	public void addTitle(
			int spriteIdx,
			int frameIdx,
			int fontColor,
			String text,
			int layer) {
		// An icon sprite of -1 means that addTitleItem attaches no icon data.
		addTitleItem(spriteIdx, frameIdx, fontColor, text, layer, -1, -1, -1);
	}

	/**
	 * Queues a title item for the top bubble slot.
	 */
	public void addTitleItem(
			int spriteIdx,
			int frameIdx,
			int fontColor,
			String text,
			int layer,
			int iconSprite,
			int iconFrame,
			int iconValue) {
		// The item is never added to items. It waits in the top queue and is drawn only while it
		// is topBubble, with extra as its font colour and aux as the optional icon triple.
		Item item = new Item(idGenerator.nextId(), KIND_TITLE);
		item.index = spriteIdx;
		item.frame = frameIdx;
		item.extra = new Integer(fontColor);
		item.content = text;
		item.layer = layer;
		if (iconSprite != -1) {
			item.aux = new int[] { iconSprite, iconFrame, iconValue };
		}
		queueTopItem(item);
	}

	/**
	 * Queues an info item (sprite, value and icon) for the bottom bubble slot.
	 */
	public void addInfoRowItem(
			int spriteIdx,
			int frameIdx,
			int sumSprite,
			int sumFrame,
			int sumValue,
			int layer) {
		// content layout: [0] digit sprite, [1] digit frame, [2] value. The frame 10 past [1] is
		// drawn as an extra glyph before the digits. Like titles, the item is shown only while it
		// is the bottom bubble.
		Item item = new Item(idGenerator.nextId(), KIND_INFO_ROW);
		item.index = spriteIdx;
		item.frame = frameIdx;
		int[] values = new int[3];
		values[0] = sumSprite;
		values[1] = sumFrame;
		values[2] = sumValue;
		item.content = values;
		item.layer = layer;
		queueBottomItem(item);
	}

	/**
	 * Adds the scrolling player row.
	 */
	public int addPlayerRow(
			int x,
			int y,
			int width,
			int height,
			int layer,
			int bg,
			int cap,
			byte kind) {
		// content collects the lines and extra the matching Integer colours, kept in step by
		// index. drawItem fills the row background with index, which holds cap here and is
		// replaced by setPlayerRow. The id is remembered as playerRowId.
		playerLabel = new Item(idGenerator.nextId(), kind);
		playerLabel.layer = layer;
		playerLabel.x = (short) x;
		playerLabel.y = (short) y;
		playerLabel.width = (short) width;
		playerLabel.height = (short) height;
		playerLabel.state = bg;
		playerLabel.index = cap;
		playerLabel.content = new Vector();
		playerLabel.extra = new Vector();
		addItem(playerLabel);
		return playerRowId = playerLabel.id;
	}

	public int addPlayerRowText(
			int x,
			int y,
			int width,
			int height,
			int layer,
			int state,
			int timer) {
		// Same as addPlayerRow with the kind fixed to the scrolling player-row kind.
		return addPlayerRow(x, y, width, height, layer, state, timer,
			KIND_PLAYER_ROW);
	}

	public int addEnemyRow(
			int x,
			int y,
			int width,
			int height,
			int layer,
			int bg,
			int cap) {
		enemyLabel = new Item(idGenerator.nextId(), KIND_ENEMY_ROW);
		enemyLabel.layer = layer;
		enemyLabel.x = (short) x;
		enemyLabel.y = (short) y;
		enemyLabel.width = (short) width;
		enemyLabel.height = (short) height;
		enemyLabel.state = bg;
		enemyLabel.index = cap;
		enemyLabel.content = new Vector();
		enemyLabel.extra = new Vector();
		addItem(enemyLabel);

		// The starting y is saved so that getEnemyRowBottom keeps answering from it even after
		// alignEnemyBubble moves the row.
		enemyRowY = enemyLabel.y;

		return enemyRowId = enemyLabel.id;
	}

	/**
	 * Overwrites index, which drawItem uses as the row's background fill.
	 */
	public void setPlayerRow(int timer) {
		playerLabel.index = timer;
	}

	public void setEnemyRow(int timer) {
		enemyLabel.index = timer;
	}

	/**
	 * Appends a line of text to a row window if the current count is below
	 * max.
	 */
	public void addRowText(int rowId, String text, int color, int max) {
		// The line is added only while the player row's line count is below max, and an identical
		// line already in the row is skipped.
		if ((GameWorld.instance.getPlayerRowCount() < max)) {
			// The row is looked up by the given id and checked for an identical line before
			// anything is appended.
			Item row = (Item) itemsById.get(new Integer(rowId));
			Vector line = (Vector) row.content;
			int size = line.size();
			for (int i = 0; i < size; ++i) {
				if (text.equals(line.elementAt(i))) {
					return;
				}
			}
			// Player-row lines are stored as plain strings and wrapped on first draw. The scroll
			// clock is reset only when the row was empty, so a line already scrolling is not
			// restarted.
			if (row.kind == KIND_PLAYER_ROW) {
				if (((Vector) row.content).size() == 0) {
					row.lastTick = frameTick;
				}
				((Vector) row.content).addElement(text);
				((Vector) row.extra).addElement(new Integer(color));

			} else {
				// Enemy text is first broken to the enemy row's width. Each piece is then turned
				// into one rich-line vector with a width of 100000, so no further breaks happen,
				// and every piece gets the same colour.
				String[] cutted = GameUtil.wrapLines(
					text, enemyLabel.width, Fonts.defaultFont);
				Vector[] vs = new Vector[cutted.length];
				for (int i = 0; i < vs.length; i++) {
					vs[i] = GameUtil.wrapText(cutted[i], 100000,
						Fonts.defaultFont, true);
				}
				for (int i = 0; i < cutted.length; i++) {
					((Vector) enemyLabel.content).addElement(vs[i]);
					((Vector) enemyLabel.extra).addElement(new Integer(color));
				}
				enemyLabel.lastTick = frameTick;

			}
			// The player row sits directly on top of the enemy row while that row has text, and
			// otherwise shares its bottom edge. Example: enemy y 200 and height 30 with player
			// height 20 give 180, or 210 when the enemy row is empty.
			if (((Vector) enemyLabel.content).size() > 0) {
				playerLabel.y = (short) (enemyLabel.y - playerLabel.height);
			} else {
				playerLabel.y = (short) (enemyLabel.y + enemyLabel.height - playerLabel.height);
			}

		}
	}

	/**
	 * Appends a line of text to the enemy row specifically.
	 */
	public void addEnemyRowText(int rowId, String text, int color, int max) {
		// The row found under rowId replaces enemyLabel, so drawing and later calls use that item.
		// The player row is then placed directly above it.
		if ((GameWorld.instance.getEnemyRowCount() < max)) {
			enemyLabel = (Item) itemsById.get(new Integer(rowId));
			String[] cutted = GameUtil.wrapLines(
				text, enemyLabel.width, Fonts.defaultFont);
			Vector[] vs = new Vector[cutted.length];
			for (int i = 0; i < vs.length; i++) {
				vs[i] = GameUtil.wrapText(cutted[i], 100000,
					Fonts.defaultFont, true);
			}
			for (int i = 0; i < cutted.length; i++) {
				((Vector) enemyLabel.content).addElement(vs[i]);
				((Vector) enemyLabel.extra).addElement(new Integer(color));
			}
			enemyLabel.lastTick = frameTick;
            playerLabel.y = (short) (enemyLabel.y - playerLabel.height);
		}
	}

	/**
	 * Configures the status bar.
	 */
	public void setStatusBar(
			int x, int y, int footSprite, int footFrame, int anchor, int layer) {
		// drawItem ignores x and y for this kind and draws at the fixed margins. index becomes the
		// first colour and frame the second colour passed to drawString3D.
		statusBar.x = (short) x;
		statusBar.y = (short) y;
		statusBar.content = buildStatusText();
		statusBar.index = footSprite;
		statusBar.frame = footFrame;
		statusBar.anchorY = (byte) anchor;
		statusBar.layer = layer;
	}

	/**
	 * Adds a multi-line wrapped text block and returns its id.
	 */
	public int addTextBlock(
			String text,
			int x,
			int y,
			int offsetY,
			int anchor,
			int bg,
			int relativeToSide,
			int bgColor,
			int textColor,
			int layer,
			Font font) {
		// extra layout: [0] 1 for the filled-background style, [1] 1 to position above the rows,
		// [2] and [3] the two colours, [4] the extra upward offset. aux holds the font, and the
		// text is wrapped to the view width again on every draw.
		Item item = new Item(idGenerator.nextId(), KIND_TEXT_BLOCK);
		item.content = text;
		item.x = (short) x;
		item.y = (short) y;
		item.anchorY = (byte) anchor;
		int[] parameters = new int[5];
		parameters[0] = bg;
		parameters[1] = relativeToSide;
		parameters[2] = bgColor;
		parameters[3] = textColor;
		parameters[4] = offsetY;
		item.extra = parameters;
		item.layer = layer;
		item.aux = font;
		addItem(item);
		return item.id;
	}

	/**
	 * Same as the other {@code addTextBlock} overload but uses the default
	 * font.
	 */
	public int addTextBlock(
			String text,
			int x,
			int y,
			int offsetY,
			int anchor,
			int bg,
			int relativeToSide,
			int bgColor,
			int textColor,
			int layer) {
		return addTextBlock(text, x, y, offsetY, anchor,
			bg, relativeToSide, bgColor, textColor, layer,
			Fonts.defaultFont);
	}

	/**
	 * Stops an effect
	 */
	public void endEffect(int key) {
		// The script is told with command 15030 only when a timer was registered under key.
		dropEffect(key);
	}

	/**
	 * Adds a static icon item and returns its id.
	 */
	public int addIconItem(
			int layer, int colour, int x, int y, int width, int height) {
		// Drawn with GameUtil.fillColorRect using index as the colour, so it is a plain coloured
		// rectangle.
		Item item = new Item(idGenerator.nextId(), KIND_ICON);
		item.layer = layer;
		item.index = colour;
		item.x = (short) x;
		item.y = (short) y;
		item.width = (short) width;
		item.height = (short) height;
		addItem(item);
		return item.id;
	}

	/**
	 * Expects an id that exists. Unlike moveItem, there is no null check.
	 */
	public void setItemPosition(int itemId, short x, short y) {
		Item item = (Item) itemsById.get(new Integer(itemId));
		item.x = x;
		item.y = y;
	}

	/**
	 * Fills an int array with a constant value.
	 */
	public void fillArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	/**
	 * Registers a hot area, moving its top-left corner according to the
	 * anchor.
	 */
	public void addHotArea(
			int ownerId,
			int left,
			int top,
			int width,
			int height,
			boolean relative,
			int tag,
			int anchor) {
		// Anchors follow the MIDP Graphics bit values, and the stored x and y are the top-left
		// corner. Example: width 40, height 20, anchor 3 (HCENTER|VCENTER), left 100, top 50 give
		// (80, 40). Relative areas are also shifted by the row heights when picked.
		HotArea hotArea = new HotArea();
		hotArea.ownerId = ownerId;
		hotArea.relative = relative;
		hotArea.enabled = true;
		hotArea.tag = tag;
		// Anchors not listed, such as 0 or 20 (TOP|LEFT), leave the corner as given.
		switch (anchor) {
			case 1 :
				left -= width / 2;
				break;
			case 2 :
				top -= height / 2;
				break;
			case 3 :
				left -= width / 2;
				top -= height / 2;
				break;
			case 6 :
				top -= height / 2;
				break;
			case 8 :
				left -= width;
				break;
			case 10 :
				left -= width;
				top -= height / 2;
				break;
			case 17 :
				left -= width / 2;
				break;
			case 24 :
				left -= width;
				break;
			case 32 :
				top -= height;
				break;
			case 33 :
				left -= width / 2;
				top -= height;
				break;
			case 36 :
				top -= height;
				break;
			case 40 :
				left -= width;
				top -= height;
				break;
			default :
				break;
		}
		hotArea.x = left;
		hotArea.y = top;
		hotArea.width = width;
		hotArea.height = height;
		hotAreas.addElement(hotArea);
	}

	/**
	 * Removes every hot area belonging to the given owner.
	 */
	public void removeHotAreasFor(int ownerId) {
		// A new vector is built and then swapped in, so removal never shifts indices while the
		// loop is running.
		int size = hotAreas.size();
		Vector kept = new Vector();
		for (int i = 0; i < size; ++i) {
			HotArea hotArea = (HotArea) hotAreas.elementAt(i);
			if (hotArea.ownerId != ownerId) {
				kept.addElement(hotArea);
			}
		}
		hotAreas = kept;
	}

	/**
	 * Enables or disables every hot area belonging to the given owner.
	 */
	public void setHotAreaEnabled(int ownerId, boolean enabled) {
		int size = hotAreas.size();
		for (int i = 0; i < size; ++i) {
			HotArea hotArea = (HotArea) hotAreas.elementAt(i);
			if (hotArea.ownerId == ownerId) {
				hotArea.enabled = enabled;
			}
		}
	}

	/**
	 * Removes all hot areas.
	 */
	public void clearHotAreas() {
		hotAreas.removeAllElements();
	}

	/**
	 * Inserts a sprite into the list, kept sorted by distance to the given
	 * point, and records that distance.
	 */
	public static void insertSorted(
			Vector list, GameSprite sprite, int x, int y) {
		// Binary search on squared distance. A distance equal to existing entries goes after them,
		// so equals keep their arrival order. Example: distances [4, 9, 9, 25] with a new 9 end
		// with lower 2 and upper 3, so it is inserted at index 3.
		int v0 = GameUtil.distanceSquared(
			sprite.body.getPosX(), sprite.body.getPosY(), x, y);
		int lower = -1;
		int middle;
		int upper = list.size();
		int endIdx = upper;
		while (upper - lower > 1) {
			middle = (lower + upper) >> 1;
			GameSprite spriteNow = (GameSprite) list.elementAt(middle);
			int v1 = GameUtil.distanceSquared(
				spriteNow.body.getPosX(), spriteNow.body.getPosY(), x, y);
			if (v0 < v1) {
				upper = middle;
			} else {
				lower = middle;
			}
		}
		list.insertElementAt(sprite, upper);
		// The distance is kept so pickSprite can compare candidates without computing it again.
		pickDistances.put(sprite, new Integer(v0));
	}

	/**
	 * Picks a hot area or a sprite at a point on the screen.
	 *
	 * Returns an array of seven elements. For a hot area hit:
	 * {-1, owner id, x, y, width, height, tag}. For a sprite hit:
	 * {sprite id, 0, 0, 0, 0, 0, 0}. Otherwise {-1, -1, 0, 0, 0, 0, 0}.
	 */
	public static int[] pickSprite(int px, int py) {
		// Hot areas are checked before sprites, from the last added to the first, so a later area
		// wins where areas overlap.
		if (GameWorld.sceneManager != null) {
			BattleScene bs = GameWorld.sceneManager;
			for (int i = bs.hotAreas.size() - 1; i >= 0; --i) {
				HotArea hotArea = (HotArea) bs.hotAreas.elementAt(i);
				if (hotArea.enabled) {
					if (hotArea.relative) {
						int area_y = hotArea.y;

						Item playerRow =
							(Item) bs.itemsById.get(new Integer(bs.playerRowId));
						Item enemyRow =
							(Item) bs.itemsById.get(new Integer(bs.enemyRowId));
						if (playerRow != null && ((Vector) playerRow.content).size() > 0)
							area_y -= playerRow.height;
						if (enemyRow != null && ((Vector) enemyRow.content).size() > 0)
							area_y -= enemyRow.height;

						if (GameUtil.pointInRect(
							hotArea.x, area_y, hotArea.width, hotArea.height, px,
							py)) {
							return new int[] {
								-1,
								hotArea.ownerId,
								hotArea.x,
								area_y,
								hotArea.width,
								hotArea.height,
								hotArea.tag };
						}
					} else if (GameUtil.pointInRect(
						hotArea.x,
						hotArea.y,
						hotArea.width,
						hotArea.height,
						px,
						py)) {
						return new int[] {
							-1,
							hotArea.ownerId,
							hotArea.x,
							hotArea.y,
							hotArea.width,
							hotArea.height,
							hotArea.tag };
					}
				}
			}
		}

		// Set when no candidate sprite wins. It lets the point fall through to the test against
		// the player.
		boolean select = false;

		if (GameWorld.gameView != null) {
			// The threshold is read from stored settings on every pick, so changing the setting
			// takes effect on the next click.
			int v = GameUtil.getStoredInt("SELECT_SPRITE_FRESHHOLD");
			if (v != selectFreshhold) selectFreshhold = v;

			Vector list = GameWorld.sprites;
			int size = list.size();

			/** Converts the point in the screen to point in the map.*/
			int x = px + GameWorld.viewX;
			// Screen point plus view offset gives the map point that sprite bodies are compared
			// with.
			int y = py + GameWorld.viewY;

			pickCandidates.removeAllElements();
			pickDistances.clear();

			for (int i = 0; i < size; i++) {
				GameSprite moveable = (GameSprite) list.elementAt(i);
				if ((GameWorld.gameView.validateTarget(moveable)) != null) {
					int[] body = moveable.getBodyData();
					int hint = 0;
					// For matching type-3 sprites, the body box is extended upward by hint pixels
					// and grown by the same amount in height, so its bottom stays where it was.
					// For example, a line height of 16 gives 63 pixels.
					boolean tryHint =
						((moveable.getSpriteType()) == 3)
							&& (moveable.direction) == GameWorld.player.direction
							&& moveable.movable
							&& !moveable.locked
							&& (moveable.getUserData("AnimateKey_Hint")) != null;

					if (tryHint) {
						hint = 47 + Fonts.lineHeight;
					}
					if (GameUtil.pointInRect(
						body[0], body[1] - hint, body[2], body[3]
								+ hint, x, y)) {
						insertSorted(pickCandidates, moveable, x, y);
					}
				}
			}

			// Zero candidates fall back to the player, one candidate is returned at once, and
			// several are narrowed by distance and then by category.
			int candidatesSize = pickCandidates.size();
			if (candidatesSize > 1) {

				/** The top-1 candidate.*/
				GameSprite top1Candidate =
					(GameSprite) pickCandidates.elementAt(0);

				/** The distance from the top-1 candidate to the point.*/
				int v0 = ((Integer) pickDistances.get(top1Candidate)).intValue();

				/** Boundary of the top candidates group that the distance
				 *  from these candidates to the point within the given
				 *  threshold.*/
				int boundary = candidatesSize - 1;

				// boundary ends as the last index whose squared distance is within the threshold
				// of the nearest. Example: threshold 20 and distances 10, 25, 40 give boundary 1,
				// because 40 - 10 = 30 exceeds 20.
				for (int i = 1; i < candidatesSize; ++i) {
					GameSprite spriteToCompare =
						(GameSprite) pickCandidates.elementAt(i);
					int v1 =
						((Integer) pickDistances.get(spriteToCompare)).intValue();
					if (Math.abs(v1 - v0) > selectFreshhold) {
						boundary = i - 1;
						break;
					}
				}

				// Only the nearest candidate is close enough, so no category ranking is needed.
				if (boundary == 0) {
					return new int[] {
						top1Candidate.getBaseGroup(),
						0,
						0,
						0,
						0,
						0,
						0 };
				}

				/** If we find opponent, select it.*/

				int opponentComerIdx = -1;

				/** If we find the moveable NPC the player can click to talk
				 *  to, select it.*/
				int moveableNpcIdx = -1;

				/** If we find the immovable NPC, select it.*/
				int immoveableNpcIdx = -1;

				/** If we find the team mate, select it.*/
				int teamMateIdx = -1;
				// Records the first index in each category within the close group. The choice
				// below then prefers an opponent, then a movable NPC, then an immovable NPC, then
				// a team mate.
				for (int i = 0; i <= boundary; ++i) {
					GameSprite spriteToCompare =
						(GameSprite) pickCandidates.elementAt(i);

					// A type-1 sprite facing a different direction from the player counts as an
					// opponent. A type-1 sprite facing the same way counts as a team mate only
					// when it and the player are both finished and its base group appears in the
					// team cache.
					if ((spriteToCompare.getSpriteType()) == 1) {
						if ((GameWorld.player.direction) != (spriteToCompare.direction)) {
							if (opponentComerIdx == -1) {
								opponentComerIdx = i;
							}
						} else {
							if ((GameWorld.player.isFinished())
								&& (spriteToCompare.isFinished())) {
								int[] gameData =
									(int[]) GameWorld.instance.getAttribute("game_role_infor");
								IndexedCache teamCache =
									(IndexedCache) ScriptVm.objectTable.get(new Integer(gameData[59]));
								if (teamCache != null) {
									int teamCacheSize = teamCache.size();
									for (int j = 0; j < teamCacheSize; ++j) {
										int[] oneUser =
											(int[]) teamCache.valueAt(j);
										if (oneUser[0] == spriteToCompare.getBaseGroup()) {
											if (teamMateIdx == -1) {
												teamMateIdx = i;
											}
											// Stops scanning the team cache once this sprite's
											// entry is found.
											break;
										}
									}
								}
							}
						}
					} else if ((spriteToCompare.getSpriteType()) == 3) {
						int[] npcData =
							(int[]) spriteToCompare.getUserData("npc_data");
						// npc_data[1] equal to 1 marks a movable NPC, which counts only when
						// unlocked. Any other value counts only when the sprite is locked.
						if (npcData[1] == 1) {
							if (!spriteToCompare.locked) {
								if (moveableNpcIdx == -1) {
									moveableNpcIdx = i;
								}
							}
						} else if (spriteToCompare.locked) {
							if (immoveableNpcIdx == -1) {
								immoveableNpcIdx = i;
							}
						}
					}
				}

				GameSprite pickSelected = null;
				if (opponentComerIdx != -1) {
					/** Got opponent, select it.*/
					pickSelected =
						(GameSprite) pickCandidates.elementAt(opponentComerIdx);
				} else if (moveableNpcIdx != -1) {
					/** Got moveable NPC, select it.*/
					pickSelected =
						(GameSprite) pickCandidates.elementAt(moveableNpcIdx);
				} else if (immoveableNpcIdx != -1) {
					/** Got immoveable NPC, select it.*/
					pickSelected =
						(GameSprite) pickCandidates.elementAt(immoveableNpcIdx);
				} else if (teamMateIdx != -1) {
					/** Got team mate, select it.*/
					pickSelected =
						(GameSprite) pickCandidates.elementAt(teamMateIdx);
				} else {
					// Nothing in the close group fell into a category, so the player check below
					// decides.
					select = true;
				}
				if (pickSelected != null) {
					return new int[] {
						pickSelected.getBaseGroup(),
						0,
						0,
						0,
						0,
						0,
						0 };
				}
			} else if (candidatesSize == 1) {
				GameSprite pick = (GameSprite) pickCandidates.elementAt(0);
				return new int[] { pick.getBaseGroup(), 0, 0, 0, 0, 0, 0 };
			} else {
				select = true;
			}

			// The player body is tested against the same map point, so clicking on the player
			// selects it when nothing else wins.
			if (select && GameWorld.player != null) {
				int[] pb = GameWorld.player.getBodyData();

				if (GameUtil.pointInRect(
					pb[0], pb[1], pb[2], pb[3], x, y)) {
					return new int[] {
						GameWorld.player.getBaseGroup(),
						0,
						0,
						0,
						0,
						0,
						0 };
				}
			}
		}

		// Returned when no hot area, candidate or player was hit, or when there is no scene or
		// game view.
		return new int[] { -1, -1, 0, 0, 0, 0, 0 };
	}

	/**
	 * The map name up to its first '|' is followed by the player's tile coordinates. For example,
	 * "Town|extra" at tile (12, 7) gives "Town(12,7)". It returns an empty string when no map is
	 * loaded.
	 */
	public String buildStatusText() {
		if (GameWorld.currentMap == null) return "";
		String tr = GameWorld.currentMap.name;
		int sep = tr.indexOf('|');
		if (sep >= 0) {
			tr = tr.substring(0, sep);
		}
		int mx = 0;
		int my = 0;

		mx = MapObject.toTileIndex(GameWorld.player.body.getPosX());
		my = MapObject.toTileIndex(GameWorld.player.body.getPosY());

		StringBuffer sb = new StringBuffer(tr);
		sb.append("(");
		sb.append(mx);
		sb.append(",");
		sb.append(my);
		sb.append(")");
		return sb.toString();
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	/**
	 * Returns the {@link TimerRegistry} handle bound to the effect represented
	 * by the given effect key, or -1 if no such timer exists.
	 */
	private int findEffectId(int key) {
		// Reads the handle saved by setEffectValue.
		Integer id = (Integer) effectIds.get(new Integer(key));
		if (id == null) {
			return -1;
		} else {
			return id.intValue();
		}
	}

	/**
	 * Starts (or refreshes) the timed effect identified by key.
	 */
	private void setEffectValue(int key, int state, int duration) {
		// An existing key updates its timer in place rather than registering a second one, so each
		// key maps to at most one handle.
		Integer ikey = new Integer(key);
		if (effectIds.containsKey(ikey)) {
			int timer = ((Integer) effectIds.get(ikey)).intValue();
			TimerRegistry.update(timer, state, duration);
		} else {
			int v = TimerRegistry.registerWithStart(state, duration);
			effectIds.put(ikey, new Integer(v));
		}
	}

	/**
	 * Drops the timed effect identified by key.
	 */
	private void dropEffect(int key) {
		// The handle is removed from TimerRegistry and from the map before the script is told.
		// updateItemAnimations also calls this when an effect timer reports a negative percentage.
		Integer ikey = new Integer(key);
		if (effectIds.containsKey(ikey)) {
			int oldv = ((Integer) effectIds.get(ikey)).intValue();
			TimerRegistry.remove(oldv);
			effectIds.remove(ikey);
			sendCommand(
				15030, new int[] {key});
		}
	}

	/**
	 * Until the next tick sorts the list, the new item sits at the end of items and so draws last.
	 */
	private void addItem(Item item) {
		itemsById.put(new Integer(item.id), item);
		items.addElement(item);
		needsSort = true;
	}

	/**
	 * Enqueues an item to be shown in the top bubble slot, then pauses
	 * briefly.
	 */
	private void queueTopItem(Item item) {
		// The item is appended under the same lock that updateTopBubbles uses to take items off.
		// The 5 ms sleep follows every enqueue.
		synchronized (topQueue) {
			topQueue.addElement(item);
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Enqueues an item to be shown in the bottom bubble slot, then pauses
	 * briefly.
	 */
	private void queueBottomItem(Item item) {
		synchronized (bottomQueue) {
			bottomQueue.addElement(item);
		}
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Only the first item with the id is removed from the list.
	 */
	private void removeItem(int itemId) {
		itemsById.remove(new Integer(itemId));
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			Item currentItem = (Item) items.elementAt(i);
			if (currentItem.id == itemId) {
				items.removeElementAt(i);
				break;
			}
		}
		needsSort = true;
	}

	/**
	 * Only items and itemsById are emptied. Bubbles, queues, hot areas, sequences and effect
	 * timers stay. playerLabel and enemyLabel still refer to the old rows, and drawRowLabels keeps
	 * drawing them.
	 */
	public void clearItems() {
		items.removeAllElements();
		itemsById.clear();
	}

	public void deleteItem(int itemId) {
		removeItem(itemId);
	}

	/**
	 * Advances the scene state machine and processes the pending queues/items.
	 */
	public void tick() {
		// frameTick is the clock for all tick-based animation. Sorting happens before the state
		// work so that any items added since the last tick are in layer order.
		++frameTick;
		if (needsSort) {
			sortItems();
			needsSort = false;
		}

		switch (state) {
			case LOADING :
				// Repeats on every tick until setState moves the scene out of LOADING.
				sendCommand(15010, null);
				break;
			case RUNNING :
				// Effect phases are advanced first, then the bubbles are cycled, then the map and
				// coordinate text is rebuilt.
				updateItemAnimations();
				updateTopBubbles();
				refreshStatus();
				break;
			default :
				break;
		}
	}

	private void refreshStatus() {
		statusBar.content = buildStatusText();
	}

	/**
	 * Draws the scene: in the running state all items, the bubbles and the
	 * status bar, and always the two text rows.
	 */
	public void drawScene(Graphics g, int minLayer, int maxLayer) {
		// Only items whose layer is between minLayer and maxLayer inclusive are drawn. Rows added
		// through addItem are also in items, so in RUNNING they are drawn both by drawItems and by
		// drawRowLabels.
		switch (state) {
			case RUNNING :
				drawItems(g, 0, minLayer, maxLayer);
				if (topBubble != null) {
					drawItem(g, topBubble, minLayer, maxLayer);
				}
				if (bottomBubble != null) {
					drawItem(g, bottomBubble, minLayer, maxLayer);
				}
				if (statusBar != null) {
					drawItem(g, statusBar, minLayer, maxLayer);
				}
				break;
			default :
				break;
		}
		drawRowLabels(g, minLayer, maxLayer);
	}

	public void drawRowLabels(Graphics g, int minLayer, int maxLayer) {
		drawItem(g, playerLabel, minLayer, maxLayer);
		drawItem(g, enemyLabel, minLayer, maxLayer);
	}

	/**
	 * Moves the enemy row (and the player row stacked on its tail).
	 */
	public void alignEnemyBubble(int y) {
		// y is the wanted bottom edge of the enemy row. Example: y 240 and height 30 put the row
		// at 210, and the player row is restacked by the same rule addRowText uses.
		enemyLabel.y = (short) (y - enemyLabel.height);
		if (((Vector) enemyLabel.content).size() > 0) {
			playerLabel.y = (short) (enemyLabel.y - playerLabel.height);
		} else {
			playerLabel.y = (short) (enemyLabel.y + enemyLabel.height - playerLabel.height);
		}
	}

	/**
	 * Returns the bottom coordinate of the enemy row.
	 */
	public int getEnemyRowBottom() {
		// Computed from the y saved in addEnemyRow, not from the row's current position.
		if (enemyLabel == null)
			return enemyRowY;
		else
			return enemyRowY + enemyLabel.height;
	}

	/**
	 * Only anchored items are advanced here. Phase 0 waits for a timer under the item's key and
	 * moves to phase 1 once it reports a percentage of zero or more. Phase 1 shrinks the overlay
	 * as the timer runs. Phase 2 counts blink frames and then returns to phase 0.
	 */
	private void updateItemAnimations() {
		int size = items.size();
		for (int i = 0; i < size; ++i) {
			Item item = (Item) items.elementAt(i);
			switch (item.kind) {
				case KIND_ANCHORED :
					int[] parameters = (int[]) item.content;
					switch (parameters[1]) {
						case 0 :
							int tt = findEffectId(parameters[0]);
							if (tt != -1) {
								int percent = TimerRegistry.percentElapsed(tt);
								if (percent >= 0) {
									parameters[1] = 1;
								} else {
									/**
									 * Remove the timer.
									 */
									dropEffect(parameters[0]);
								}
							}
							break;
						case 1 :
							tt = findEffectId(parameters[0]);
							if (tt != -1) {
								int percent = TimerRegistry.percentElapsed(tt);
								if (percent >= 0) {
									// The overlay shrinks as time passes. Example: height 40 at
									// 25% elapsed gives 30 pixels.
									parameters[2] = (item.height * (100 - percent)) / 100;
								} else {
									item.state = 0;
									parameters[1] = 2;
									/**
									 * Remove the timer.
									 */
									dropEffect(parameters[0]);
								}
							} else {
								// The timer is gone, so the state counter restarts at 0 and the
								// item blinks.
								item.state = 0;
								parameters[1] = 2;
								/**
								 * Start to blink for a while.
								 */
							}
							break;
						case 2 :
							// The state counts 0 to 7 in this phase, which drawItem maps to
							// outline patterns, before the item goes back to waiting.
							if (item.state > 6) {
								parameters[1] = 0;
							}
							++item.state;
							break;
					}
					break;
				default :
					break;
			}
		}
	}

	/**
	 * A new title is taken only when none is shown. Its width is the icon frame plus the text, and
	 * it is right-aligned. After 30 ticks it slides right by scrollSpeed each tick. Example: view
	 * width 240 and w 100 give x 140, which at speed 3 takes about 34 ticks to leave the screen.
	 */
	private void updateTopBubbles() {
		if (topBubble == null) {
			synchronized (topQueue) {
				if (topQueue.size() > 0) {
					topBubble = (Item) topQueue.elementAt(0);
					topQueue.removeElementAt(0);
				}
			}
			if (topBubble != null) {
				int w =
					sprites[topBubble.index].getFrameWidth(topBubble.frame)
						+ Fonts.defaultFont.stringWidth((String) topBubble.content);
				topBubble.x = (short) (GameMain.viewWidth - w);
				topBubble.width = (short) w;
				// state starts at 0, and drawItem shows a white box for states 0 and 1 before
				// drawing the content.
				topBubble.height = (short) (Fonts.lineHeight + 2);
				topBubble.state = 0;
			}
		} else {
			++topBubble.state;
			if (topBubble.state > 30) {
				if (topBubble.x < GameMain.viewWidth) {
					topBubble.x += scrollSpeed;
				} else {
					topBubble = null;
				}
			}
		}
		if (bottomBubble == null) {
			synchronized (bottomQueue) {
				if (bottomQueue.size() > 0) {
					bottomBubble = (Item) bottomQueue.elementAt(0);
					bottomQueue.removeElementAt(0);
				}
			}
			if (bottomBubble != null) {
				int[] values = (int[]) bottomBubble.content;
				// Width is the digit glyph width times the number of digits, plus the glyph 10
				// frames on, plus the item's own frame. Example: digit width 6 and value 120 give
				// 18 for the digits alone.
				int w =
					(sprites[values[0]].getFrameWidth(values[1]))
						* String.valueOf(values[2]).length()
						+ sprites[values[0]].getFrameWidth(values[1] + 10)
						+ sprites[bottomBubble.index].getFrameWidth(bottomBubble.frame);
				bottomBubble.x = (short) (GameMain.viewWidth - w);
				bottomBubble.width = (short) w;
				bottomBubble.height = (short) (Fonts.lineHeight + 2);
				bottomBubble.state = 0;
			}
		} else {
			++bottomBubble.state;
			if (bottomBubble.state > 30) {
				bottomBubble = null;
			}
		}
	}

	/**
	 * The list is copied into an array first, because drawItem can remove items (as a finished
	 * countdown does) while the loop is running.
	 */
	public void drawItems(Graphics g, int e, int minLayer, int maxLayer) {
		if (items != null) {
			Object[] a = new Object[items.size()];
			items.copyInto(a);
			for (int i = 0; i < a.length; ++i) {
				Item item = (Item) a[i];
				drawItem(g, item, minLayer, maxLayer);
			}
		}
	}

	/**
	 * Layers outside [minLayer, maxLayer] and null items are skipped, which lets drawRowLabels
	 * pass rows that may not exist.
	 */
	private void drawItem(Graphics g, Item item, int minLayer, int maxLayer) {
		if ((item == null) || (item.layer > maxLayer) || (item.layer < minLayer)) {
			return;
		}

		switch (item.kind) {
			case KIND_HERO :
				// The card is found in GameWorld.effectsById under the id stored in index.
				HeroCard ha =
					(HeroCard) GameWorld.effectsById.get(new Integer(item.index));
				ha.draw(g, 0, 0);
				break;
			case KIND_HERO_CENTERED :
				ha =
					(HeroCard) GameWorld.effectsById.get(new Integer(item.index));
				ha.drawCentered(
					g,
					(item.x + (item.width >> 1)),
					(item.y + (item.height >> 1)));
				break;
			case KIND_FRAME :
				if (item.index < sprites.length) {
					if (item.frame < sprites[item.index].getFrameCount()) {
						sprites[item.index].drawWithAnchor(g, item.frame, item.x, item.y, item.anchorX, item.anchorY);
					}
				}
				break;
			case KIND_RECT_OUTLINE :
				g.setColor(item.index);
				g.drawRect(item.x, item.y, item.width, item.height);
				break;
			case KIND_RECT_FILL :
				g.setColor(item.index);
				g.fillRect(item.x, item.y, item.width, item.height);
				break;
			case KIND_LINE :
				g.setColor(item.index);
				g.drawLine(item.x, item.y, item.x + item.width, item.y
						+ item.height);
				break;
			case KIND_BAR :
				g.setColor(item.index);
				// Drawn width is width * frame / BAR_FULL. Example: width 80 with frame 2500 gives
				// 20 pixels.
				g.fillRect(
					item.x,
					item.y,
					(item.width * item.frame) / BAR_FULL,
					item.height);
				break;
			case KIND_TEXT :
				GameUtil.drawSpriteTextIndexed(g, sprites[item.index],
					item.frame, (String) item.content, item.x, item.y, item.anchorX, item.anchorY);
				break;
			case KIND_PING_PONG :
				sprites[item.index].drawWithAnchor(g, item.frame, item.x, item.y, item.anchorX, item.anchorY);
				int[] parameters = (int[]) item.content;
				// Moves once every [2] ticks. When the coordinate reaches or passes the turn point
				// it is clamped there, the direction flips and the turn point moves back by the
				// span. Example: x 100 and total 12 make it turn at 112, then at 100, then at 112
				// again.
				if (frameTick >= parameters[5]) {
					parameters[5] = (frameTick + parameters[2]);
					if (parameters[0] == 0) {
						item.x += (parameters[1]);
						if (((parameters[1]) > 0 && (item.x) >= (parameters[4])
							|| (parameters[1]) < 0 && (item.x) <= (parameters[4]))) {
							item.x = (short) (parameters[4]);
							parameters[1] = -(parameters[1]);
							parameters[4] = (parameters[4] - parameters[3]);
							parameters[3] = -(parameters[3]);
						}
					} else {
						item.y += (parameters[1]);
						if (((parameters[1]) > 0 && (item.y) >= (parameters[4])
							|| (parameters[1]) < 0 && (item.y) <= (parameters[4]))) {
							item.y = (short) parameters[4];
							parameters[1] = -(parameters[1]);
							parameters[4] = (parameters[4] - parameters[3]);
							parameters[3] = -(parameters[3]);
						}
					}
				}
				break;
			case KIND_FRAME_CYCLE :
				parameters = (int[]) item.content;
				// Steps once more than frame ticks have passed since the last step, wrapping to
				// the first entry. A negative entry skips drawing for that step.
				if (frameTick > item.lastTick + item.frame) {
					if (item.state < (parameters.length - 1)) {
						++item.state;
					} else {
						item.state = 0;
					}
					item.lastTick = frameTick;
				}
				if (item.visible) {
					if ((item.index >= 0 && parameters[item.state] >= 0)) {
						sprites[item.index].drawWithAnchor(g, parameters[item.state], item.x, item.y, item.anchorX, item.anchorY);
					}
				}
				break;
			case KIND_SLIDE :
				parameters = (int[]) item.content;
				// state advances once more than 7 ticks have passed and runs from 0 to 22 before
				// wrapping. In mode 0, states 0 to 6 draw the dot pair (always when [1] is -1),
				// states 7 to 13 draw the middle frame, and the rest draw nothing.
				if ((frameTick - item.lastTick) > 7) {
					item.lastTick = frameTick;
					if (item.state > 21) {
						item.state = 0;
					} else {
						++item.state;
					}
				}
				if (item.index == 0) {
					if (((item.state >= 0 && item.state <= 6) || parameters[1] == -1)) {
						int w =
							sprites[parameters[2]].getFrameWidth(parameters[3]
									+ parameters[4]);
						sprites[parameters[2]].drawWithAnchor(
							g,
							parameters[3] + 10,
							item.x - w,
							item.y + item.height,
							item.anchorX, item.anchorY);
						sprites[parameters[2]].drawWithAnchor(
							g,
							parameters[3] + parameters[4],
							item.x,
							item.y + item.height,
							item.anchorX, item.anchorY);
					} else if ((item.state >= 7 && item.state <= 13)) {
						sprites[parameters[0]].drawWithAnchor(g, parameters[1], item.x, item.y, item.anchorX, item.anchorY);
					}
				} else {
					// In the other modes the frame from [0] and [1] is drawn below the item when
					// [1] is not -1, and the dot, placed to its left, appears on even states only.
					int w = 0;
					if (parameters[1] != -1) {
						sprites[parameters[0]].drawWithAnchor(
							g,
							parameters[1],
							item.x,
							item.y + item.height,
							item.anchorX, item.anchorY);
						w = sprites[parameters[0]].getFrameWidth(parameters[1]);
					}
					if (item.state % 2 == 0) {
						sprites[parameters[2]].drawWithAnchor(
							g,
							parameters[3] + parameters[4],
							item.x - w,
							item.y + item.height + 1,
							item.anchorX, item.anchorY);
					}
				}
				break;
			case KIND_ANCHORED :
				// The frame is drawn at the stored top-left. Phase 1 fills the bottom [2] pixels
				// with colour [3]. Phase 2 draws white outlines that change every two state counts
				// and stop after state 5.
				sprites[item.index].drawWithAnchor(g, item.frame, item.x, item.y, item.anchorX, Graphics.TOP | Graphics.LEFT);
				int[] extra = (int[]) item.content;
				switch (extra[1]) {
					case 1 :
						GameUtil.fillColorRect(
							g, extra[3], item.x, item.y + item.height
									- extra[2], item.width, extra[2]);
						break;
					case 2 :
						if (item.state < 2) {
							g.setColor(0xFFFFFF);
							g.drawRect(item.x, item.y, item.width - 1, item.height - 1);
							g.drawRect(item.x + 1, item.y + 1, item.width - 3, item.height - 3);
						} else if (item.state < 4) {
							g.setColor(0xFFFFFF);
							g.drawRect(item.x - 1, item.y - 1, item.width + 1, item.height + 1);
							g.drawRect(item.x, item.y, item.width - 1, item.height - 1);
						} else if (item.state < 6) {
							g.setColor(0xFFFFFF);
							g.drawRect(item.x - 1, item.y - 1, item.width + 1, item.height + 1);
						}
						break;
					default :
						break;
				}
				break;
			case KIND_PLAYER_ROW :
				// Only the first line is shown. It is wrapped on first draw and the wrapped form
				// is stored back. It starts at the right edge and moves left 4 px per tick since
				// lastTick, vertically centred, inside a clip that is restored afterwards.
				Vector line1 = (Vector) item.content;
				Vector color1 = (Vector) item.extra;
				if (line1.size() > 0) {
					Object o;
					int oldx = g.getClipX();
					int oldy = g.getClipY();
					int oldw = g.getClipWidth();
					int oldh = g.getClipHeight();
					g.setClip(item.x, item.y, item.width, item.height);
					GameUtil.fillColorRect(
						g, item.index, item.x, item.y, item.width,
						item.height);
					o = line1.elementAt(0);
					Vector vector;
					if (o instanceof String) {
						vector =
							GameUtil.wrapText((String) o, 100000,
								Fonts.defaultFont, true);
						line1.setElementAt(vector, 0);
					} else
						vector = (Vector) o;
					int color = ((Integer) color1.elementAt(0)).intValue();
					int px = 0;
					g.setClip(item.x, item.y, item.width, item.height);
					px =
						GameUtil.drawRichLines(
							g,
							vector,
							item.x
									+ item.width
									- (frameTick - item.lastTick) * 4,
							item.y + (item.height >> 1)
									- (Fonts.defaultFont.getHeight() >> 1),
							color,
							0,
							false,
							Graphics.TOP | Graphics.LEFT);

					// Once the line has scrolled out, move on to the next one.
					if ((frameTick - item.lastTick) * 4 > (px + item.width - 20)) {
						// Example: width 200 and a drawn width px of 300 drop the line once 4
						// times the elapsed ticks exceeds 480, that is after more than 120 ticks.
						line1.removeElementAt(0);
						color1.removeElementAt(0);
						item.lastTick = frameTick;
					}
					g.setClip(oldx, oldy, oldw, oldh);
				}
				break;
			case KIND_ENEMY_ROW :
				// frame is reused as the phase. In phase 0 the first two lines stand still at one
				// quarter and three quarters of the height for 20 ticks. In phase 1 all lines move
				// up 2 px per tick until they have risen one font height, then the first line is
				// dropped and phase 0 starts again.
				line1 = (Vector) item.content;
				color1 = (Vector) item.extra;
				if (line1.size() > 0) {
					GameUtil.fillColorRect(
						g, item.index, item.x, item.y, item.width,
						item.height);
					int oldx = g.getClipX();
					int oldy = g.getClipY();
					int oldw = g.getClipWidth();
					int oldh = g.getClipHeight();
					g.setClip(item.x, item.y, item.width, item.height);
					Vector textToDraw = (Vector) line1.elementAt(0);
					int color = ((Integer) color1.elementAt(0)).intValue();
					int hlh = Fonts.defaultFont.getHeight() >> 1;
					if (item.frame == 0) {

						GameUtil.drawRichLines(
							g, textToDraw, item.x, item.y + (item.height >> 2)
									- hlh + 2, color, 0, false,
							Graphics.TOP | Graphics.LEFT);

						if (line1.size() > 1) {
							textToDraw = (Vector) line1.elementAt(1);
							color = ((Integer) color1.elementAt(1)).intValue();
							GameUtil.drawRichLines(
								g,
								textToDraw,
								item.x,
								item.y
										+ (item.height / 2)
										+ (item.height >> 2) - hlh + 2,
								color,
								0,
								false,
								Graphics.TOP | Graphics.LEFT);
						}
						if ((frameTick - item.lastTick) > 20) {
							item.frame = 1;
							item.lastTick = frameTick;
						}
					} else {
						GameUtil.drawRichLines(
							g,
							textToDraw,
							item.x,
							item.y
									- (frameTick - item.lastTick) * 2
									+ (item.height >> 2) - hlh + 2,
							color,
							0,
							false,
							Graphics.TOP | Graphics.LEFT);
						if (line1.size() > 1) {
							textToDraw = (Vector) line1.elementAt(1);
							color = ((Integer) color1.elementAt(1)).intValue();
							GameUtil.drawRichLines(
								g,
								textToDraw,
								item.x,
								item.y
										+ (item.height / 2)
										- (frameTick - item.lastTick) * 2
										+ (item.height >> 2) - hlh + 2,
								color,
								0,
								false,
								Graphics.TOP | Graphics.LEFT);
						}
						if (line1.size() > 2) {
							textToDraw = (Vector) line1.elementAt(2);
							color = ((Integer) color1.elementAt(2)).intValue();
							GameUtil.drawRichLines(
								g,
								textToDraw,
								item.x,
								item.y
										+ item.height
										- (frameTick - item.lastTick) * 2
										+ (item.height >> 2) - hlh + 2,
								color,
								0,
								false,
								Graphics.TOP | Graphics.LEFT);
						}

						if ((frameTick - item.lastTick) * 2 > Fonts.defaultFont.getHeight()) {
							item.frame = 0;
							line1.removeElementAt(0);
							color1.removeElementAt(0);
							// With the enemy row empty, the player row goes back to sharing the
							// enemy row's bottom edge.
							if (line1.size() == 0) {
								playerLabel.y =
									(short) (enemyLabel.y
											+ enemyLabel.height - playerLabel.height);
							}
						}
					}
					g.setClip(oldx, oldy, oldw, oldh);
				}
				break;
			case KIND_NUMBER :
				// Remaining seconds are clamped at zero and followed by a quote mark. At zero the
				// item removes itself and sends command 15060 with the stored extra array, so this
				// happens once.
				int terminalValue =
					TimerRegistry.remainingSeconds(((Integer) item.content).intValue());
				if (terminalValue < 0) {
					terminalValue = 0;
				}
				GameUtil.drawSpriteTextIndexed(g, sprites[item.index], item.frame,
					String.valueOf(terminalValue), item.x, item.y, item.anchorX, item.anchorY);

				int len =
					(String.valueOf(terminalValue).length() * sprites[item.index].getFrameWidth(item.frame));
				GameUtil.drawString3D(g, "\'", (item.x + len),
					 item.y, 0xFFFFFF, 0x000000, item.anchorY);

				if (terminalValue == 0) {
					removeItem(item.id);
					sendCommand(
						15060, item.extra);
				}
				break;
			case KIND_TITLE :
				// The title sits just above the player row when it has text, otherwise just above
				// the enemy row when that has text, and otherwise ends at the enemy row's bottom.
				// This branch expects the enemy row to exist.
				Item playerRow = (Item) itemsById.get(new Integer(playerRowId));
				Item enemyRow = (Item) itemsById.get(new Integer(enemyRowId));
				int y = 0;
				if (playerRow != null && ((Vector) playerRow.content).size() > 0)
					y = playerRow.y - item.height;
				else if (enemyRow != null && ((Vector) enemyRow.content).size() > 0)
					y = enemyRow.y - item.height;
				else
					y = enemyRow.y + enemyRow.height - item.height;
				if (item.state > 1) {
					int width = sprites[item.index].getFrameWidth(item.frame);
					sprites[item.index].drawWithAnchor(g, item.frame, item.x, y, ANCHOR_LEFT, 36);
					GameUtil.drawString3D(g, (String) item.content, item.x + width, y, ((Integer) item.extra).intValue(), 0x000000, 36);
					// The icon and value are drawn only when the script VM reports a version above
					// 3. The icon glyph is placed to the left of the value's digits.
					if (ScriptVm.getVersion() > 3) {
						if (item.aux != null) {
							int[] data = (int[]) item.aux;
							int x = item.x;
							y++;
							if (data[2] > 0)
								sprites[data[0]].drawWithAnchor(
									g,
									data[1] + 10,
									x
											+ width
											- (String.valueOf(data[2]).length()
													* sprites[data[0]].getFrameWidth(data[1]) + sprites[data[0]].getFrameWidth(data[1] + 10)),
									y,
									ANCHOR_LEFT,
									36);
							GameUtil.drawSpriteTextIndexed(g, sprites[data[0]], data[1],
								String.valueOf(data[2]),
								x + width, y, ANCHOR_LEFT, 40);
						}
					}
				} else {
					if (item.state >= 0) {
						g.setColor(0xFFFFFF);
						g.fillRect(
							item.x,
							y - item.height,
							item.width,
							item.height);
					}
				}
				break;
			case KIND_INFO_ROW :
				// Placed like titles but at the rows' top edge. The glyphs are read from
				// bottomBubble's content, which is this item whenever it is being drawn as the
				// bottom bubble.
				playerRow = (Item) itemsById.get(new Integer(playerRowId));
				enemyRow = (Item) itemsById.get(new Integer(enemyRowId));
				y = 0;
				if (playerRow != null && ((Vector) playerRow.content).size() > 0)
					y = playerRow.y;
				else if (enemyRow != null && ((Vector) enemyRow.content).size() > 0)
					y = enemyRow.y;
				else
					y = enemyRow.y + enemyRow.height;
				if (item.state > 1) {
					int[] values = (int[]) bottomBubble.content;
					int x = item.x;
					sprites[item.index].drawWithAnchor(g, item.frame, x, y, ANCHOR_LEFT, 36);
					x += (sprites[item.index].getFrameWidth(item.frame));
					if (values[2] >= 0) {
						sprites[values[0]].drawWithAnchor(
							g,
							values[1] + 10,
							x,
							y,
							ANCHOR_LEFT,
							36);
						x += (sprites[values[0]].getFrameWidth(values[1] + 10));
					}
					GameUtil.drawSpriteTextIndexed(g, sprites[values[0]], values[1],
						String.valueOf(values[2]),
						x, y, ANCHOR_LEFT, 36);
				} else {
					if (item.state >= 0) {
						g.setColor(0xFFFFFF);
						g.fillRect(
							item.x,
							y - item.height,
							item.width,
							item.height);
					}
				}
				break;
			case KIND_LABEL :
				String text;
				// The position always comes from the margin constants. index is the first colour
				// and frame the second colour.
				y = MARGIN_Y;
				g.setColor(item.index);
				if (item.content != null) {
					text = (String) item.content;
					GameUtil.drawString3D(g, text, MARGIN_X, y, item.index, item.frame, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case KIND_TEXT_BLOCK :
				// When [1] is 1 the block is lifted above the rows by the same rule as titles,
				// minus offset [4]. Otherwise the stored y is used as is.
				y = item.y;
				Font tf = null;
				parameters = (int[]) item.extra;
				if (parameters[1] == 1) {
					playerRow = (Item) itemsById.get(new Integer(playerRowId));
					enemyRow = (Item) itemsById.get(new Integer(enemyRowId));
					if (playerRow != null && ((Vector) playerRow.content).size() > 0)
						y = playerRow.y - item.height - parameters[4];
					else if (enemyRow != null && ((Vector) enemyRow.content).size() > 0)
						y = enemyRow.y - item.height - parameters[4];
					else
						y = enemyRow.y + enemyRow.height - item.height - parameters[4];
				}
				if (item.aux != null)
					tf = (Font) item.aux;
				else
					tf = Fonts.defaultFont;
				Vector vector =
					GameUtil.wrapText(
						(String) item.content,
						GameMain.viewWidth,
						tf,
						true);
				if (parameters[0] == 1) {
					GameUtil.drawRichLinesFont(
						g,
						vector,
						item.x,
						y,
						parameters[2],
						parameters[3],
						true,
						item.anchorY,
						tf);
				} else {
					GameUtil.drawRichLinesFont(
						g,
						vector,
						item.x,
						y,
						parameters[2],
						parameters[3],
						false,
						item.anchorY,
						tf);
				}
				tf = null;
				// The default font is put back only when the script VM version is 2 or more.
				if (ScriptVm.getVersion() >= 2)
					g.setFont(Fonts.defaultFont);
				break;
			case KIND_ICON :
				GameUtil.fillColorRect(
					g, item.index, item.x, item.y, item.width,
					item.height);
				break;
			case KIND_FRAME_ALIGNED :
				// Same bounds checks as KIND_FRAME. The y is lifted by the heights of the
				// non-empty rows, the same shift that pickTarget reports.
				if (item.index < sprites.length) {
					if (item.frame < sprites[item.index].getFrameCount()) {
						int py = item.y;
						Item pr =
							(Item) itemsById.get(new Integer(playerRowId));
						Item er =
							(Item) itemsById.get(new Integer(enemyRowId));
						if (pr != null && ((Vector) pr.content).size() > 0)
							py -= pr.height;
						if (er != null && ((Vector) er.content).size() > 0)
							py -= er.height;
						sprites[item.index].drawWithAnchor(
							g, item.frame, item.x, py, item.anchorX, item.anchorY);
					}
				}
				break;
			default :
				return;
		}
	}

	/**
	 * Shell-sorts the items by layer.
	 */
	private void sortItems() {
		// Gapped insertion sort by layer using SceneMap.sortGaps. The first gap tried is the first
		// entry from index 7 on that exceeds a ninth of the size, and gaps then go down to index
		// 0. Items on the same layer are not guaranteed to keep their order.
		int j;
		Item current;
		int start = 0;

		int size = items.size();
		Item[] coords = new Item[size];
		items.copyInto(coords);

		int k;
		for (k = 7; k < 17; k++) {
			if (SceneMap.sortGaps[k] > size / 9) {
				break;
			}
		}
		for (; k >= 0; k--) {
			int h = SceneMap.sortGaps[k];
			for (int i = h; i < size; i++) {
				current = coords[i];
				j = i - h;
				while ((j >= start) && (coords[j].layer > current.layer)) {
					coords[j + h] = coords[j];
					j -= h;
				}
				coords[j + h] = current;
			}
		}
		// The sorted array replaces the vector's contents in place, so other code holding items
		// keeps the same vector.
		items.removeAllElements();
		for (k = 0; k < size; ++k) {
			items.addElement(coords[k]);
		}
	}

	/**
	 * Creates a sequence instance and returns its id.
	 */
	public int newGroup() {
		// A sequence is a list of template items. spawnSequence creates real items from it and
		// applySequence re-applies it.
		Sequence sequence = new Sequence();
		sequence.id = sequenceIdGenerator.nextId();
		sequences.put(new Integer(sequence.id), sequence);
		return sequence.id;
	}

	/**
	 * Appends an item template to the given sequence. Negative values refer
	 * to entries of the arrays passed when the sequence is applied.
	 */
	public void appendSequenceItem(
			int groupId,
			byte kind,
			int layer,
			byte anchorHoriz,
			byte anchorVert,
			short x,
			short y,
			short width,
			short height,
			int index,
			int frame,
			Object content,
			Object extra,
			int state,
			int lastFrame) {
		// Templates get id -1 and never enter items. A negative anchor, size, index, frame or
		// state n means values[-1 - n], so -1 is values[0], and a negative Integer in content or
		// extra picks from objects the same way. x and y are always offsets.
		Sequence ss = (Sequence) sequences.get(new Integer(groupId));
		Item si = new Item(-1, kind);
		si.layer = layer;
		si.anchorX = anchorHoriz;
		si.anchorY = anchorVert;
		si.x = x;
		si.y = y;
		si.width = width;
		si.height = height;
		si.index = index;
		si.frame = frame;
		si.content = content;
		si.extra = extra;
		si.state = state;
		si.lastTick = lastFrame;
		Item[] ssis = new Item[ss.items.length + 1];
		System.arraycopy(ss.items, 0, ssis, 0, ss.items.length);
		ssis[ss.items.length] = si;
		ss.items = ssis;
	}

	/**
	 * Creates items from the given sequence and returns the id of the first.
	 */
	public int spawnSequence(
			int sequenceId,
			short offsetX,
			short offsetY,
			int[] values,
			Object[] objects) {
		// Each template gets one new item with a fresh id. applySequence and removeSequence later
		// find the items by assuming their ids are the returned id and the ones just after it, one
		// per template. An empty sequence returns -1.
		Sequence ss = (Sequence) sequences.get(new Integer(sequenceId));
		int itemCount = ss.items.length;
		int id = -1;
		for (int i = 0; i < itemCount; i++) {
			Item si = ss.items[i];
			Item referred = new Item(idGenerator.nextId(), si.kind);
			referred.sequenceId = ss.id;
			referred.template = si;
			applySequenceStep(
				referred, offsetX, offsetY, values, objects);
			addItem(referred);
			if (id == -1) {
				id = referred.id;
			}
		}
		return id;
	}

	/**
	 * Re-applies the given sequence to the items spawned from it, starting at
	 * itemId.
	 */
	public void applySequence(
			int sequenceId,
			int itemId,
			short offsetX,
			short offsetY,
			int[] values,
			Object[] objects) {
		Sequence ss = (Sequence) sequences.get(new Integer(sequenceId));
		// Items with ids in [itemId, itemId + template count) are updated in place with the new
		// offset and values. Their list position and their sorting are not changed even if the
		// layer changes.
		int left = itemId;
		int right = itemId + ss.items.length;
		int size = items.size();
		for (int i = 0; i < size; i++) {
			Item si = (Item) items.elementAt(i);
			if (si.id >= left && si.id < right) {
				applySequenceStep(
					si, offsetX, offsetY, values, objects);
			}
		}
	}

	/**
	 * Removes a sequence instance.
	 */
	public void removeSequence(int sequenceId, int itemId) {
		// The list is walked backwards so that removing an element does not skip the next one. The
		// template sequence itself stays registered.
		Sequence ss = (Sequence) sequences.get(new Integer(sequenceId));
		int left = itemId;
		int right = itemId + ss.items.length;
		for (int i = items.size() - 1; i >= 0; i--) {
			Item si = (Item) items.elementAt(i);
			if (si.id >= left && si.id < right) {
				itemsById.remove(new Integer(si.id));
				items.removeElementAt(i);
			}
		}
		needsSort = true;
	}

	private void applySequenceStep(
			Item item,
			short offsetX,
			short offsetY,
			int[] values,
			Object[] objects) {
		// Example: a template index of -2 takes values[1], while an index of 3 is copied as is.
		Item si = item.template;
		item.layer = si.layer;
		if (si.anchorX < 0) {
			item.anchorX = (byte) values[-1 - si.anchorX];
		} else {
			item.anchorX = si.anchorX;
		}
		if (si.anchorY < 0) {
			item.anchorY = (byte) values[-1 - si.anchorY];
		} else {
			item.anchorY = si.anchorY;
		}
		item.x = (short) (si.x + offsetX);
		item.y = (short) (si.y + offsetY);
		if (si.width < 0) {
			item.width = (short) values[-1 - si.width];
		} else {
			item.width = si.width;
		}
		if (si.height < 0) {
			item.height = (short) values[-1 - si.height];
		} else {
			item.height = si.height;
		}
		if (si.index < 0) {
			item.index = values[-1 - si.index];
		} else {
			item.index = si.index;
		}
		if (si.frame < 0) {
			item.frame = values[-1 - si.frame];
		} else {
			item.frame = si.frame;
		}
		if ((si.content != null && (si.content instanceof Integer))) {
			int value = ((Integer) si.content).intValue();
			if (value < 0) {
				item.content = objects[-1 - value];
			} else {
				item.content = si.content;
			}
		} else {
			item.content = si.content;
		}
		if ((si.extra != null && (si.extra instanceof Integer))) {
			int value = ((Integer) si.extra).intValue();
			if (value < 0) {
				item.extra = objects[-1 - value];
			} else {
				item.extra = si.extra;
			}
		} else {
			item.extra = si.extra;
		}
		if (si.state < 0) {
			item.state = values[-1 - si.state];
		} else {
			item.state = si.state;
		}
		// A template's lastTick is relative, so the item's clock starts that many ticks after the
		// moment it is applied.
		item.lastTick = si.lastTick + frameTick;
		item.visible = true;
	}

	/**
	 * Side 0 counts the enemy row's queued lines. Any other value counts the player row's.
	 */
	public int getRowCount(int side) {
		if (side == 0) //For an enemy.
			return ((Vector) enemyLabel.content).size();
		else
			return ((Vector) playerLabel.content).size();
	}

}
