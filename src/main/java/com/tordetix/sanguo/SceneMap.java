/*
 * Holds one loaded map and does its per-frame work. update rebuilds depth-sorted draw and target
 * lists from the player, props, layer tiles, sprites and dead sprites in view. render then draws
 * tiles through a wrapping offscreen cache (or directly), effects, the sorted list, queued
 * messages and the minimap. Loading also builds a half-tile block grid that walkability, sweep
 * distances and the path search read. render and the target queries use the lists from the most
 * recent update, while the camera, sprite bank, palette and effect registry are static and shared
 * by every instance.
 */
package com.tordetix.sanguo;

import java.util.Vector;

import com.tordetix.cache2.DebugLog;
import com.tordetix.cache2.IndexedCache;
import com.tordetix.net.DataReader;
import com.tordetix.engine.BubbleSprite;
import com.tordetix.engine.MapData;
import com.tordetix.engine.ObjectMarker;
import com.tordetix.engine.WeightedPicker;
import com.tordetix.graphics.AnimateSet;
import com.tordetix.graphics.Sprite;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.ConfigDef;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneMap {
	/**
	 * The map being shown; every layer, tile row and prop array read below comes from it.
	 */
	public MapData mapData;
	private Sprite tileSet = null;
	/**
	 * Format-0 tile tables indexed by the unsigned tile byte: row 0 gives the tile image index,
	 * row 1 a flag byte whose bit 0 marks a blocked tile, bits 1 to 5 a minimap colour index and
	 * bits 6 to 7 the draw transform.
	 */
	private byte[][] tileAttr = null;
	/**
	 * Format-1 tile sets, chosen by the set field of a packed cell.
	 */
	private WeightedPicker[] tileSets = null;
	/**
	 * Format-1 flag bytes per set and tile index, read the same way as tileAttr row 1 for blocking
	 * and minimap colour.
	 */
	private byte[][] tileInfo = null;
	/**
	 * Format-1 rows, one int per column holding up to three stacked tiles; dropped by unload and
	 * rebuilt by resume.
	 */
	private int[][] packedRows = null;
	/**
	 * True while packedRows and the minimap are released; packed tile drawing and the minimap skip
	 * their work until resume clears it.
	 */
	private boolean unloaded = true;
	/**
	 * One bit per half-tile cell, bit col & 7 of byte col >> 3 in each row; a set bit means
	 * blocked. Walkability, sweeps and path search all read it.
	 */
	private byte[][] blockMask = null;
	private int[] minimapPixels = null;
	/**
	 * Minimap size including a 2-pixel border on each side; the pixel buffer covers only the inner
	 * area, 4 less in each dimension.
	 */
	private int minimapWidth;
	private int minimapHeight;
	/**
	 * Slot 0 is the tick at which the minimap blink colour next advances, slot 1 the current index
	 * into each sprite's minimapColors.
	 */
	private int[] animTiming = null;
	/**
	 * Makes the shared spriteBank load only when the first map is built.
	 */
	public static boolean firstMapLoad = true;
	public static AnimateSet spriteBank = null;
	/**
	 * Per layer tile id, pairs of ints per box: the first packs signed x and y offsets in its high
	 * and low 16 bits, the second the width and height.
	 */
	private int[][] hitBoxes = null;
	public int tileWidth;
	public int tileHeight;
	private int mapCols;
	private int mapRows;
	/**
	 * Half the tile size; the block grid and path coordinates use this cell size.
	 */
	public int cellWidth;
	public int cellHeight;
	/**
	 * Block grid size in cells, twice the map's tile columns and rows.
	 */
	private int gridCols;
	private int gridRows;
	private boolean cacheEnabled = true;
	/**
	 * Wrapping tile cache: map tile (col, row) is drawn at slot (col % cacheCols, row %
	 * cacheRows), so scrolling only redraws the strip that comes into view.
	 */
	private Image offscreenImage = null;
	/**
	 * When set, the next drawTiles clears and redraws the whole cache window.
	 */
	public boolean dirty = true;
	private Graphics offscreenGraphics;
	/**
	 * Tile range currently held in the cache, inclusive at both ends.
	 */
	private int cacheStartCol;
	private int cacheStartRow;
	private int cacheCols;
	private int cacheRows;
	private int cacheWidth;
	private int cacheHeight;
	private int cacheEndCol;
	private int cacheEndRow;
	/**
	 * Screen position at which the cached tiles are placed.
	 */
	public int drawOffsetX;
	public int drawOffsetY;
	/**
	 * Entries of four shorts: kind, index, sort y, sort x. Kinds: 1 player, 2, 3 and 4 back, mid
	 * and front layer tiles, 5 sprites of type 3 or 5, 6 sprites of type 1, 11 sprites of type 6,
	 * 9 props, 10 dead sprites.
	 */
	private short[] drawList = null;
	private int drawListLength = 0;
	/**
	 * Entries of four shorts: kind, index, biased distance to the player, 0; sorted so the lowest
	 * biased distance comes first. autoSelectList has the same layout with the auto biases.
	 */
	private short[] selectList = null;
	private short[] autoSelectList = null;
	private int selectLength = 0;
	private int autoSelectLength = 0;
	/**
	 * Queued overlays drawn once by the next render and then cleared; topMessages are drawn after
	 * them.
	 */
	private Vector messages = new Vector();
	private Vector topMessages = new Vector();
	/**
	 * Padded screen rectangles of what has been painted so far this frame, used to repaint static
	 * layer tiles over sprites.
	 */
	private Vector blockedRects = new Vector();
	/**
	 * Minimap colours, indexed by a 5-bit value from tile flags.
	 */
	private static int[] colorTable;
	/**
	 * Minimap settings: 0 alpha bits OR'd into each pixel (0 means no pixel map), 1 ticks per
	 * blink step, 2 blink step count, 3 dot size, 4 and 5 border colours, 6, 8 and 10 size ranges
	 * packed as low << 16 | high with zoom percents in 7, 9 and 11, 12 right edge x, 13 top y, 14
	 * and 15 bar size, 16 onward bar colours.
	 */
	public static int[] uiStyle;
	public static boolean showMinimap = false;
	public static final byte MODE_ZERO = 0;
	private static final byte MODE_ONE = 1;
	private static final byte MODE_TWO = 2;
	private static final byte MODE_THREE = 3;
	private static final byte MODE_FOUR = 4;
	private static final byte MODE_FIVE = 5;
	private static final byte MODE_SIX = 6;
	private static final byte MODE_SEVEN = 7;
	private static final byte MODE_EIGHT = 8;
	private static final byte MODE_NINE = 9;
	private static final byte MODE_TEN = 10;
	private static final byte MODE_ELEVEN = 11;
	private static final byte MODE_TWELVE = 12;
	private static final byte MODE_THIRTEEN = 13;
	private static final byte MODE_FOURTEEN = 14;
	private static final byte MODE_FIFTEEN = 15;
	public static final byte PHASE_ZERO = 0;
	public static final byte PHASE_ONE = 1;
	public static final byte PHASE_TWO = 2;
	public static final byte PHASE_THREE = 3;
	/**
	 * Offset from index 16 of uiStyle that picks the bar colour under the minimap.
	 */
	public static int styleIndex = 1;
	private static final byte STAGE_ZERO = 0;
	private static final byte STAGE_ONE = 1;
	private static final byte STAGE_ALT_ONE = 1;
	/**
	 * Top-left of the view in world pixels, set by clampCamera; negative when the map is smaller
	 * than the view.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int viewHeight;
	public static int viewWidth;
	/**
	 * When false, multi-frame layer tiles are treated as static: they go into the cache and their
	 * frames do not advance.
	 */
	public static boolean animateSprites = true;
	/**
	 * Shell sort gap sequence; shellSort starts from index 7 or later.
	 */
	public static int[] sortGaps = new int[]{1, 4, 10, 23, 57, 132, 301, 701,
			1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711,
			2330349};
	/**
	 * Effects keyed by ids from idGenerator; static, so entries stay across maps until removed or
	 * cleared.
	 */
	public static final IndexedCache effects = new IndexedCache();
	private GameUtil idGenerator = new GameUtil();
	private int lastViewX = 0;
	private int lastViewY = 0;
	/**
	 * Forces drawLayerCaches to recollect edge tiles on its next call even if the view has not
	 * moved.
	 */
	private static boolean cacheDirty = false;
	/**
	 * Edge tiles of the back, mid and front layers, each stored as tile id, frame, screen x and
	 * screen y.
	 */
	private static final Vector layerCache0 = new Vector();
	private static final Vector layerCache1 = new Vector();
	private static final Vector layerCache2 = new Vector();
	public static Sprite sharedSpriteSheet = null;
	// Neighbour steps for path finding: dx, dy, step cost
	private static final byte[][] NEIGHBOR_OFFSETS = new byte[][]{{-1,
			MODE_ZERO, MODE_TWO}, {1, MODE_ZERO, MODE_TWO},
			{MODE_ZERO, -1, MODE_TWO}, {MODE_ZERO, 1, MODE_TWO},
			{-1, -1, MODE_THREE}, {1, -1, MODE_THREE}, {-1, 1, MODE_THREE},
			{1, 1, MODE_THREE}};

/**
 * Loads tiles, minimap, list buffers, props, block grid and tile cache, then copies the view size
 * that clampCamera and render use.
 */
public SceneMap(MapData mapData) {
		this.mapData = mapData;
		loadMapData();
		viewWidth = GameMain.viewWidth;
		viewHeight = GameMain.viewHeight;
	}

	/**
	 * Stores the effect under a fresh id and returns it; pass that id to removeEffect.
	 */
	public int addEffect(AnimateSet animSet, Sprite sprite, int x, int y,
			int extentX, int extentY, int flags) {
		int effectId = idGenerator.nextId();
		EffectEntry entry = new EffectEntry(animSet, sprite, x, y, extentX,
				extentY, flags);
		effects.put(new Integer(effectId), entry);
		return effectId;
	}

	public void removeEffect(int effectId) {
		effects.remove(new Integer(effectId));
	}

	public void clearEffects() {
		effects.clear();
	}

	/**
	 * Returns the first acceptable entry within autoSelectDistance; because update sorts the list
	 * by biased distance, that is the nearest one. useSelect switches to the select list and its
	 * biases. Entries must pass validateTarget, and MapObject.shouldSkip too unless ignoreFilter
	 * is on.
	 */
	public GameSprite findNearestTarget(boolean useSelect) {
		short[] list = autoSelectList;
		int count = autoSelectLength;
		if (useSelect) {
			list = selectList;
			count = selectLength;
		}
		if (list == null) {
			return null;
		}
		boolean allowAny = MapObject.ignoreFilter();
		// Entries are four shorts wide; slot 2 holds the biased distance.
		for (int i = MODE_ZERO; i < count; i += MODE_FOUR) {
			short kind = list[i];
			short index = list[i + 1];
			if (list[i + 2] <= GameMain.autoSelectDistance) {
				GameSprite candidate = validateTarget(getEntity(kind, index));
				if (candidate != null) {
					if (allowAny) {
						return candidate;
					}
					if (!MapObject.shouldSkip(candidate)) {
						return candidate;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Like findNearestTarget on the auto list, but limited to kind 5 entries (sprites of type 3 or
	 * 5) that are not locked; player state is refreshed first.
	 */
	public GameSprite findAutoTarget() {
		GameWorld.player.refreshState();
		short[] list = autoSelectList;
		int count = autoSelectLength;
		if (list == null) {
			return null;
		}
		boolean allowAny = MapObject.ignoreFilter();
		for (int i = MODE_ZERO; i < count; i += MODE_FOUR) {
			short kind = list[i];
			short index = list[i + 1];
			if (kind == MODE_FIVE
					&& list[i + 2] <= GameMain.autoSelectDistance) {
				GameSprite candidate = getEntity(kind, index);
				if (candidate == null || !candidate.locked) {
					GameSprite valid = validateTarget(candidate);
					if (valid != null) {
						if (allowAny) {
							return valid;
						}
						if (!MapObject.shouldSkip(valid)) {
							return valid;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Cycles through the auto list: finds the current target's entry, takes the next acceptable
	 * entry after it, then wraps to the list start and stops before the current one. Example:
	 * current at offset 8 scans 12, 16, and so on, then 0 and 4. When current is null or absent,
	 * startIndex stays -4, so the scan starts at 0 and the wrap pass is empty.
	 */
	public GameSprite findNextTarget(GameSprite current) {
		if (autoSelectList == null) {
			return null;
		}
		GameSprite result = null;
		int startIndex = -4;
		boolean allowAny = MapObject.ignoreFilter();
		if (current != null) {
			int i = MODE_ZERO;
			while (i < autoSelectLength) {
				GameSprite item = validateTarget(getEntity(
						autoSelectList[i], autoSelectList[i + 1]));
				if (item == current) {
					startIndex = i;
					break;
				} else {
					i += MODE_FOUR;
				}
			}
		} else {
			startIndex = -4;
		}
		int next = startIndex + 4;
		while (next < autoSelectLength) {
			GameSprite item = validateTarget(getEntity(
					autoSelectList[next], autoSelectList[next + 1]));
			if (item != null) {
				if (allowAny) {
					result = item;
					break;
				}
				if (!MapObject.shouldSkip(item)) {
					result = item;
					break;
				}
			}
			next += MODE_FOUR;
		}
		if (result == null) {
			int i = MODE_ZERO;
			while (i < startIndex) {
				GameSprite item = validateTarget(getEntity(
						autoSelectList[i], autoSelectList[i + 1]));
				if (item != null) {
					if (allowAny) {
						return item;
					}
					if (!MapObject.shouldSkip(item)) {
						return item;
					}
				}
				i += MODE_FOUR;
			}
		}
		return result;
	}

	/**
	 * Returns the first kind 5 entry in range whose sprite is locked and not idle; the index is
	 * bounds-checked against the sprite vector and no other filters apply.
	 */
	public GameSprite findCurrentTarget() {
		GameWorld.player.refreshState();
		short[] list = autoSelectList;
		int count = autoSelectLength;
		if (list == null) {
			return null;
		}
		GameSprite found = null;
		int i = MODE_ZERO;
		while (i < count) {
			short kind = list[i];
			short index = list[i + 1];
			if (kind == MODE_FIVE
					&& list[i + 2] <= GameMain.autoSelectDistance
					&& (kind == MODE_FIVE && index < GameWorld.sprites.size())) {
				found = (GameSprite) GameWorld.sprites.elementAt(index);
				if (found != null && !found.idle && found.locked) {
					return found;
				}
			}
			i += MODE_FOUR;
		}
		return null;
	}

	/**
	 * Resolves a list entry: kinds 5 and 6 index GameWorld.sprites, kind 9 GameWorld.effects;
	 * other kinds, including 11, give null, as does an index past the vector end.
	 */
	private GameSprite getEntity(int kind, int index) {
		GameSprite result = null;
		try {
			switch (kind) {
				case MODE_FIVE :
				case MODE_SIX :
					result = (GameSprite) GameWorld.sprites.elementAt(index);
					break;
				case MODE_NINE :
					result = (GameSprite) GameWorld.effects.elementAt(index);
					break;
				default :
					break;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Returns the target if it may be chosen, else null. It must be non-null and movable; type 1
	 * and 3 sprites are dropped when both idle and locked, type 6 always. A type 5 structure is
	 * dropped for configId -2, kept for -1, and otherwise needs a ConfigDef whose kind is neither
	 * 0 nor 2.
	 */
	public GameSprite validateTarget(GameSprite target) {
		GameSprite result = target;
		if (result == null || !result.movable) {
			result = null;
		} else {
			switch (result.getSpriteType()) {
				case MODE_ONE :
				case MODE_THREE :
					if (result.idle && result.locked) {
						result = null;
					}
					break;
				case MODE_FIVE :
					int type = ((Structure) result).configId;
					switch (type) {
						case -2 :
							result = null;
							break;
						case -1 :
							break;
						default :
							ConfigDef def = ConfigDef.find(type, false);
							if (def == null
									|| def.kind == MODE_TWO || def.kind == MODE_ZERO) {
								result = null;
							}
							break;
					}
					break;
				case MODE_SIX :
					result = null;
					break;
				default :
					break;
			}
		}
		return result;
	}

	/**
	 * Runs after buildDrawLists, walking the sorted select list. Only the nearest valid sprite
	 * within netplayerShowNameDistance gets its label turned on, and later ones have theirs turned
	 * off. Props show labels inside autoSelectDistance and get command 10140 once each time the
	 * player's box starts touching their enlarged box.
	 */
	private void updateNearbyObjects() {
		int[] playerBox = new int[MODE_FOUR];
		int[] propBox = new int[MODE_FOUR];
		int[] spriteBox = new int[MODE_FOUR];
		int[] playerBounds = GameWorld.player.body.getBoundsCopy(playerBox, false);
		int nameShown = 0;
		for (int i = MODE_ZERO; i < selectLength; i += MODE_FOUR) {
			short kind = selectList[i];
			short index = selectList[i + 1];
			switch (kind) {
				case MODE_FIVE :
				case MODE_SIX :
					GameSprite sprite = (GameSprite) GameWorld.sprites
							.elementAt(index);
					if (sprite != null && GameWorld.active
							&& validateTarget(sprite) != null) {
						spriteBox = sprite.body.getBoundsCopy(spriteBox, false);
						spriteBox[MODE_THREE] *= MODE_TWO;
						// nameShown latches after the first sprite in range; continue skips the
						// label clearing below for that sprite.
						if (nameShown == 0
								&& selectList[i + MODE_TWO] <= GameMain.netplayerShowNameDistance) {
							if (sprite != GameWorld.player.playerSprite) {
								sprite.body.setLabelsEnabled(true);
							}
							nameShown = 1;
							continue;
						}
						if (sprite != GameWorld.player.playerSprite) {
							sprite.body.setLabelsEnabled(false);
						}
					}
					break;
				case MODE_NINE :
					Prop prop = (Prop) GameWorld.effects.elementAt(index);
					if (prop != null) {
						propBox = prop.body.getBoundsCopy(propBox, false);
						// Grows the prop box 8 pixels left and right and 12 at the bottom before
						// the overlap test.
						propBox[MODE_ZERO] -= MODE_EIGHT;
						propBox[MODE_TWO] += 16;
						propBox[MODE_THREE] += MODE_TWELVE;
						if (selectList[i + MODE_TWO] <= GameMain.autoSelectDistance) {
							prop.body.setLabelsEnabled(true);
						} else {
							prop.body.setLabelsEnabled(false);
						}
						if (GameUtil.rectsOverlap(playerBounds[MODE_ZERO],
								playerBounds[MODE_ONE], playerBounds[MODE_TWO],
								playerBounds[MODE_THREE], propBox[MODE_ZERO],
								propBox[MODE_ONE], propBox[MODE_TWO],
								propBox[MODE_THREE])) {
							// touching makes the command fire once per contact; it resets when the
							// boxes separate.
							if (!prop.touching) {
								prop.sendCommand(10140, null);
								prop.touching = true;
							}
						} else {
							prop.touching = false;
						}
					}
					break;
				// Kind 11 sprites always show their labels.
				case MODE_ELEVEN :
					GameSprite sprite2 = (GameSprite) GameWorld.sprites
							.elementAt(index);
					sprite2.body.setLabelsEnabled(true);
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Returns the smallest edgeGap from the moving box to any blocked grid cell in the strip it
	 * sweeps, or maxDistance if none is closer. mode picks which side the strip lies on, built
	 * from the box (x, y, w, h) and the target corner (tx, ty); cell bounds are clamped to the
	 * grid.
	 */
	public int rayCastDistance(int x, int y, int w, int h, int mode,
			int extra, int tx, int ty, int maxDistance) {
		int best = maxDistance;
		int minX = MODE_ZERO;
		int maxX = MODE_ZERO;
		int minY = MODE_ZERO;
		int maxY = MODE_ZERO;
		switch (mode) {
			case MODE_ZERO : {
				minX = x;
				maxX = x + w;
				minY = ty + h;
				maxY = y + h;
				break;
			}
			case MODE_ONE : {
				minX = tx + w;
				maxX = x + w;
				minY = y;
				maxY = y + h;
				break;
			}
			case MODE_TWO : {
				minX = x;
				maxX = tx;
				minY = y;
				maxY = y + h;
				break;
			}
			case MODE_THREE : {
				minX = x;
				maxX = x + w;
				minY = y;
				maxY = ty;
				break;
			}
			default :
				break;
		}
		// Pixel bounds become cell indices by integer division, e.g. minX 37 with cellWidth 8
		// gives column 4.
		int colMin = minX / cellWidth;
		int rowMin = minY / cellHeight;
		int colMax = maxX / cellWidth;
		int rowMax = maxY / cellHeight;
		if (colMin < MODE_ZERO) {
			colMin = MODE_ZERO;
		}
		if (rowMin < MODE_ZERO) {
			rowMin = MODE_ZERO;
		}
		if (colMax >= gridCols) {
			colMax = gridCols - 1;
		}
		if (rowMax >= gridRows) {
			rowMax = gridRows - 1;
		}
		int row = rowMin;
		while (row <= rowMax) {
			int col = colMin;
			while (col <= colMax) {
				int before = best;
				int cellX = col * cellWidth;
				int cellY = row * cellHeight;
				if ((blockMask[row][col >> 3] >> (col & 7) & 1) == MODE_ONE) {
					best = GameUtil.edgeGap(cellX, cellY, cellWidth,
							cellHeight, tx, ty, w, h, mode);
				}
				// best only ever decreases: each blocked cell may lower it, never raise it.
				best = Math.min(best, before);
				col++;
			}
			row++;
		}
		return best;
	}

	/**
	 * Tests one half-tile cell: the pixel is turned into a tile, and doubling the tile gives the
	 * top-left of its 2x2 cells. Example: tileWidth 16 and x 40 give tile 2, cell 4, byte 0 bit 4.
	 * Points outside the grid count as not walkable.
	 */
	public boolean isWalkable(int x, int y) {
		int col = toColumn(x);
		int row = toRow(y);
		int colIndex = col << 1;
		int localCol = colIndex & 7;
		int byteCol = colIndex >> 3;
		int localRow = row << 1;
		if (byteCol < MODE_ZERO || byteCol >= blockMask[MODE_ZERO].length
				|| localRow < MODE_ZERO || localRow >= blockMask.length) {
			return false;
		}
		return (blockMask[localRow][byteCol] >> localCol & 1) == 0;
	}

	/**
	 * Like rayCastDistance but against real boxes: hit boxes of back and mid layer tiles and
	 * bodies of blocking structures, taken from the current drawList, so only what the last update
	 * found in view is checked. A box counts only if it overlaps (x, y, w, h).
	 */
	public int sweepHitDistance(int x, int y, int w, int h, int mode,
			int extra, int tx, int ty, int maxDistance) {
		int best = maxDistance;
		int[] box = new int[MODE_FOUR];
		int i = MODE_ZERO;
		while (i < drawListLength) {
			int before = best;
			short index = drawList[i + MODE_ONE];
			switch (drawList[i]) {
				case MODE_TWO :
				case MODE_THREE : {
					short[][] layer;
					if (drawList[i] == MODE_TWO) {
						layer = mapData.backLayer;
					} else {
						layer = mapData.midLayer;
					}
					short tileIndex = layer[MODE_ZERO][index];
					int count = hitBoxes[tileIndex].length >> 1;
					int j = MODE_ZERO;
					while (j < count) {
						int prior = best;
						// The short cast keeps the sign of the 16-bit offset before the tile
						// position is added.
						box[MODE_ZERO] = (short) (hitBoxes[tileIndex][j << 1] >> 16)
								+ layer[MODE_ONE][index];
						box[MODE_ONE] = (short) (hitBoxes[tileIndex][j << 1] & 65535)
								+ layer[MODE_TWO][index];
						box[MODE_TWO] = hitBoxes[tileIndex][(j << 1) + 1] >> 16;
						box[MODE_THREE] = hitBoxes[tileIndex][(j << 1) + 1] & 65535;
						if (GameUtil.rectsOverlap(box[MODE_ZERO], box[MODE_ONE],
								box[MODE_TWO], box[MODE_THREE], x, y, w, h)) {
							best = GameUtil.edgeGap(box[MODE_ZERO],
									box[MODE_ONE], box[MODE_TWO],
									box[MODE_THREE], tx, ty, w, h, mode);
						}
						best = Math.min(best, prior);
						j++;
					}
					break;
				}
				case MODE_FIVE : {
					Structure structure = (Structure) GameWorld.sprites
							.elementAt(index);
					if (structure.blocking) {
						box = structure.body.getBoundsCopy(box, true);
						if (GameUtil.rectsOverlap(box[MODE_ZERO],
								box[MODE_ONE], box[MODE_TWO], box[MODE_THREE],
								x, y, w, h)) {
							best = GameUtil.edgeGap(box[MODE_ZERO],
									box[MODE_ONE], box[MODE_TWO],
									box[MODE_THREE], tx, ty, w, h, mode);
						}
						best = Math.min(best, before);
					}
					break;
				}
				default :
					break;
			}
			i += MODE_FOUR;
		}
		return best;
	}

	/**
	 * Must run before any SceneMap is built, since buildMinimap and drawMinimap read both arrays.
	 */
	public static void loadPalette(DataReader reader) {
		colorTable = reader.readIntArray();
		uiStyle = reader.readIntArray();
	}

	/**
	 * Draws the frame, the tile pixel map, a bar below it, then sprite and prop markers scaled
	 * from world to minimap pixels. Example: world width 640, inner width 60, sprite at x 320
	 * gives dot x 30. Attacking sprites on this map without an icon get a blinking dot; any sprite
	 * on this map with an icon draws that stored sprite frame instead.
	 */
	public void drawMinimap(Graphics graphics, int x, int y) {
		if (unloaded) {
			return;
		}
		int dotSize = uiStyle[MODE_THREE];
		graphics.setColor(uiStyle[4]);
		graphics.drawRect(x, y, minimapWidth - 1, minimapHeight - 1);
		graphics.setColor(uiStyle[5]);
		graphics.drawRect(x + 1, y + 1, minimapWidth - MODE_THREE,
				minimapHeight - MODE_THREE);
		x += MODE_TWO;
		y += MODE_TWO;
		int innerW = minimapWidth - 4;
		int innerH = minimapHeight - 4;
		int worldW = mapCols * tileWidth;
		int worldH = mapRows * tileHeight;
		int half = dotSize / MODE_TWO;
		// -16777216 draws the pixels without alpha processing, any other non-zero style draws them
		// with it, and 0 draws no pixel map.
		if (uiStyle[MODE_ZERO] == -16777216) {
			graphics.drawRGB(minimapPixels, MODE_ZERO, innerW, x, y, innerW,
					innerH, false);
		} else if (uiStyle[MODE_ZERO] != MODE_ZERO) {
			graphics.drawRGB(minimapPixels, MODE_ZERO, innerW, x, y, innerW,
					innerH, true);
		}
		graphics.setColor(uiStyle[styleIndex + 16]);
		graphics.fillRect(x - MODE_ONE, y + innerH + 2,
				uiStyle[MODE_FOURTEEN] == MODE_ZERO ? minimapWidth - 2
						: uiStyle[MODE_FOURTEEN], uiStyle[MODE_FIFTEEN]);
		int size = GameWorld.sprites.size();
		for (int idx = MODE_ZERO; idx < size; idx++) {
			GameSprite sprite = (GameSprite) GameWorld.sprites.elementAt(idx);
			int dotX = sprite.body.getPosX() * innerW / worldW;
			int dotY = sprite.body.getPosY() * innerH / worldH;
			if (sprite.attacking
					&& sprite.body.getMapId() == mapData.mapId
					&& sprite.minimapIcon == null) {
				graphics.setColor(sprite.minimapColors[animTiming[MODE_ONE]]);
				graphics.fillRect(dotX + x - half, dotY + y - half, dotSize,
						dotSize);
			}
			if (sprite.body.getMapId() == mapData.mapId && sprite.minimapIcon != null) {
				Sprite pet = (Sprite) GameUtil
						.getStoredObject((String) sprite.minimapIcon[MODE_ZERO]);
				pet.drawWithAnchor(graphics, ((Integer) sprite.minimapIcon[1])
						.intValue(), dotX + x - half, dotY + y - half, MODE_ZERO,
						MODE_THREE);
			}
		}
		size = GameWorld.effects.size();
		for (int idx = MODE_ZERO; idx < size; idx++) {
			GameSprite prop = (GameSprite) GameWorld.effects.elementAt(idx);
			if (prop.attacking) {
				int dotX = prop.body.getPosX() * innerW / worldW;
				int dotY = prop.body.getPosY() * innerH / worldH;
				graphics.setColor(prop.minimapColors[animTiming[MODE_ONE]]);
				graphics.fillRect(dotX + x - half, dotY + y - half, dotSize,
						dotSize);
			}
		}
	}

	/**
	 * Call once per frame before render: it rebuilds the lists that render and the target queries
	 * read, updates labels, and advances the minimap blink every uiStyle[1] ticks, wrapping at
	 * uiStyle[2].
	 */
	public void update(int viewX, int viewY) {
		buildDrawLists(viewX, viewY);
		updateNearbyObjects();
		if (showMinimap && !unloaded) {
			if (GameMain.tick >= animTiming[MODE_ZERO]) {
				animTiming[MODE_ZERO] = GameMain.tick
						+ uiStyle[MODE_ONE];
				animTiming[MODE_ONE]++;
				if (animTiming[MODE_ONE] >= uiStyle[MODE_TWO]) {
					animTiming[MODE_ONE] = MODE_ZERO;
				}
			}
		}
	}

	/**
	 * Centres the camera on the player and clamps it to the map. When the map is narrower than the
	 * view, maxX is negative and the camera settles at half of it, which centres the map:
	 * pixelWidth 200 with viewWidth 240 gives maxX -40 and cameraX -20.
	 */
	public static void clampCamera() {
		if (GameWorld.player == null) {
			return;
		}
		cameraX = (short) (GameWorld.player.body.getPosX() - (viewWidth >> 1));
		cameraY = (short) (GameWorld.player.body.getPosY() - (viewHeight >> 1));
		if (cameraX < MODE_ZERO) {
			cameraX = MODE_ZERO;
		}
		if (cameraY < MODE_ZERO) {
			cameraY = MODE_ZERO;
		}
		// The & 65535 and short cast keep the difference as a signed 16-bit value.
		short maxX = (short) (GameWorld.gameView.mapData.pixelWidth - viewWidth & 65535);
		short maxY = (short) (GameWorld.gameView.mapData.pixelHeight - viewHeight & 65535);
		if (cameraX > maxX) {
			cameraX = maxX;
		}
		if (cameraY > maxY) {
			cameraY = maxY;
		}
		if (maxX < MODE_ZERO) {
			cameraX = (short) (maxX / MODE_TWO);
		}
		if (maxY < MODE_ZERO) {
			cameraY = (short) (maxY / MODE_TWO);
		}
	}

	/**
	 * Draws one frame at view origin (x, y): tiles, effects, the sorted sprites and layer tiles,
	 * queued messages, then the minimap with its right edge at uiStyle[12]. When the map is
	 * smaller than the view, the clip shrinks to the map and starts at -x, so it lines up with a
	 * negative camera.
	 */
	public void render(Graphics graphics, int x, int y) {
		int clipX = MODE_ZERO;
		int clipY = MODE_ZERO;
		int clipW = viewWidth;
		int clipH = viewHeight;
		if (clipW > mapData.pixelWidth) {
			clipX = -x;
			clipW = mapData.pixelWidth;
		}
		if (clipH > mapData.pixelHeight) {
			clipY = -y;
			clipH = mapData.pixelHeight;
		}
		graphics.setClip(clipX, clipY, clipW, clipH);
		drawTiles(graphics, x, y);
		drawEffects(graphics, x, y);
		drawSprites(graphics, x, y);
		flushMessages(graphics);
		if (showMinimap) {
			drawMinimap(graphics, uiStyle[12] - minimapWidth,
					uiStyle[13]);
		}
		graphics.setClip(MODE_ZERO, MODE_ZERO, GameMain.viewWidth,
				GameMain.viewHeight);
	}

	/**
	 * Queues text for the next render only; top puts it in the queue drawn last.
	 */
	public void addTextMessage(String content, int x, int y, int color,
			int width, int align, boolean boxed, boolean top) {
		DrawEntry entry = new DrawEntry(this);
		entry.type = DrawEntry.TYPE_TEXT;
		entry.content = content;
		entry.x = x;
		entry.y = y;
		entry.color = color;
		entry.width = width;
		entry.align = align;
		entry.boxed = boxed;
		if (top) {
			topMessages.addElement(entry);
		} else {
			messages.addElement(entry);
		}
	}

	public void addSpriteMessage(Sprite content, int color, int x, int y,
			int align, boolean top) {
		DrawEntry entry = new DrawEntry(this);
		entry.type = DrawEntry.TYPE_ANIMATION;
		entry.content = content;
		entry.x = x;
		entry.y = y;
		entry.color = color;
		entry.align = align;
		if (top) {
			topMessages.addElement(entry);
		} else {
			messages.addElement(entry);
		}
	}

	public void addObjectMessage(ObjectMarker content, int x, int y,
			boolean top) {
		DrawEntry entry = new DrawEntry(this);
		entry.type = DrawEntry.TYPE_BAR;
		entry.content = content;
		entry.x = x;
		entry.y = y;
		if (top) topMessages.addElement(entry); else messages.addElement(entry);
	}

	public void addMarkerMessage(BubbleSprite content, int x, int y,
			boolean top) {
		DrawEntry entry = new DrawEntry(this);
		entry.type = DrawEntry.TYPE_IMAGE;
		entry.content = content;
		entry.x = x;
		entry.y = y;
		if (top) {
			topMessages.addElement(entry);
		} else {
			messages.addElement(entry);
		}
	}

	/**
	 * flushMessages casts every queued element to DrawEntry, so anything queued here must be
	 * drawable that way.
	 */
	public void addDialogMessage(String[] lines, int x, int y, boolean top) {
		ResourceView view = new ResourceView(this, lines, x, y);
		if (top) {
			topMessages.addElement(view);
		} else {
			messages.addElement(view);
		}
	}

	/**
	 * Normal messages are drawn first and top ones after, so top messages cover the rest; both
	 * queues are emptied.
	 */
	private void flushMessages(Graphics graphics) {
		int i = MODE_ZERO;
		int size = messages.size();
		while (i < size) {
			((DrawEntry) messages.elementAt(i)).draw(graphics);
			i++;
		}
		messages.removeAllElements();
		i = MODE_ZERO;
		size = topMessages.size();
		while (i < size) {
			((DrawEntry) topMessages.elementAt(i)).draw(graphics);
			i++;
		}
		topMessages.removeAllElements();
	}

	/**
	 * An exception from any effect ends effect drawing for this frame without being reported.
	 */
	private void drawEffects(Graphics graphics, int x, int y) {
		try {
			int i = MODE_ZERO;
			int count = effects.size();
			while (i < count) {
				EffectEntry entry = (EffectEntry) effects.valueAt(i);
				entry.draw(graphics, x, y);
				i++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts a world rect to screen space, pads it by 8 on every side, grows any stored rect
	 * that overlaps it to cover it, and also stores a copy. Example: rect (100, 50, 20, 30) in
	 * view (40, 10) becomes (52, 32, 36, 46). The caller's array is changed in place.
	 */
	private void addBlockedRect(int[] rect, int x, int y) {
		rect[MODE_ZERO] -= x + MODE_EIGHT;
		rect[MODE_ONE] -= y + MODE_EIGHT;
		rect[MODE_TWO] += 16;
		rect[MODE_THREE] += 16;
		int i = MODE_ZERO;
		int size = blockedRects.size();
		while (i < size) {
			int[] other = (int[]) blockedRects.elementAt(i);
			if (GameUtil.rectsOverlap(other[MODE_ZERO], other[MODE_ONE],
					other[MODE_TWO], other[MODE_THREE], rect[MODE_ZERO],
					rect[MODE_ONE], rect[MODE_TWO], rect[MODE_THREE])) {
				GameUtil.unionRect(other, rect);
			}
			i++;
		}
		int[] copy = new int[MODE_FOUR];
		System.arraycopy(rect, MODE_ZERO, copy, MODE_ZERO, MODE_FOUR);
		blockedRects.addElement(copy);
	}

	/**
	 * Shifts rect into screen space in place and returns the stored rects it overlaps, or null
	 * when there are none.
	 */
	private Vector collectBlockedRects(int[] rect, int x, int y) {
		Vector result = new Vector();
		rect[MODE_ZERO] -= x;
		rect[MODE_ONE] -= y;
		int i = MODE_ZERO;
		int size = blockedRects.size();
		while (i < size) {
			int[] other = (int[]) blockedRects.elementAt(i);
			if (GameUtil.rectsOverlap(rect[MODE_ZERO], rect[MODE_ONE],
					rect[MODE_TWO], rect[MODE_THREE], other[MODE_ZERO],
					other[MODE_ONE], other[MODE_TWO], other[MODE_THREE])) {
				result.addElement(other);
			}
			i++;
		}
		return result.size() == 0 ? null : result;
	}

	/**
	 * Paints the drawList in sorted order, back to front, and each sprite or animated tile painted
	 * adds a blocked rect. Static tiles are already in the tile cache, so back layer ones are
	 * skipped and mid or front ones are repainted only inside the rects of things painted before
	 * them, which puts the tile over those sprites.
	 */
	private void drawSprites(Graphics graphics, int x, int y) {
		short[][] layer = null;
		if (drawList == null) {
			return;
		}
		blockedRects.removeAllElements();
		int[] box = new int[MODE_FOUR];
		int i = MODE_ZERO;
		while (i < drawListLength) {
			short kind = drawList[i];
			short index = drawList[i + MODE_ONE];
			switch (kind) {
				case MODE_ONE : {
					int[] animateBox = GameWorld.player.body.getRect();
					DebugLog.logEvery(
							"drawrole",
							120,
							"DRAW role at view=" + x + "," + y + " pos="
									+ GameWorld.player.body.getPosX() + ","
									+ GameWorld.player.body.getPosY() + " screen="
									+ (GameWorld.player.body.getPosX() - x) + ","
									+ (GameWorld.player.body.getPosY() - y)
									+ " animateBox="
									+ (animateBox == null ? "null" : (animateBox[0]
											+ "," + animateBox[MODE_ONE] + ","
											+ animateBox[MODE_TWO] + "," + animateBox[MODE_THREE])));
					GameWorld.player.paint(graphics, x, y);
					addBlockedRect(GameWorld.player.body.getRect(), x, y);
					break;
				}
				case MODE_TWO :
				case MODE_THREE :
				case MODE_FOUR : {
					switch (kind) {
						case MODE_TWO :
							layer = mapData.backLayer;
							break;
						case MODE_THREE :
							layer = mapData.midLayer;
							break;
						case MODE_FOUR :
							layer = mapData.frontLayer;
							break;
						default :
							break;
					}
					short tileIndex = layer[MODE_ZERO][index];
					box = spriteBank.fillBounds(box, tileIndex);
					box[MODE_ZERO] += layer[MODE_ONE][index];
					box[MODE_ONE] += layer[MODE_TWO][index];
					// A tile counts as static here when animation is off, or when it has one frame
					// and the cache is on.
					if (!animateSprites
							|| (spriteBank.getFrameWidth(tileIndex) <= MODE_ONE && cacheEnabled)) {
						// Static tiles live in the cache; only redraw them over sprites that overlap
						if (kind == MODE_TWO) {
							break;
						}
						Vector hits = collectBlockedRects(box, x, y);
						if (hits == null) {
							break;
						}
						int last = hits.size() - 1;
						int j = MODE_ZERO;
						while (j <= last) {
							int[] clip = (int[]) hits.elementAt(j);
							graphics.setClip(clip[MODE_ZERO], clip[MODE_ONE],
									clip[MODE_TWO], clip[MODE_THREE]);
							if (j == last) {
								drawLayerSprite(graphics, x, y, layer, index,
										false);
							} else {
								drawLayerSprite(graphics, x, y, layer, index,
										!animateSprites);
							}
							j++;
						}
						// Restores the full-view clip that the loop above changed.
						graphics.setClip(MODE_ZERO, MODE_ZERO,
								GameMain.viewWidth, GameMain.viewHeight);
					} else {
						// Animated tiles are not in the cache, so they are drawn whole and
						// advanced every frame.
						addBlockedRect(box, x, y);
						drawLayerSprite(graphics, x, y, layer, index, true);
					}
					break;
				}
				case MODE_FIVE :
				case MODE_SIX :
				case MODE_ELEVEN : {
					GameSprite sprite = (GameSprite) GameWorld.sprites
							.elementAt(index);
					sprite.paint(graphics, x, y);
					addBlockedRect(sprite.body.getRect(), x, y);
					break;
				}
				case MODE_NINE : {
					Prop prop = (Prop) GameWorld.effects.elementAt(index);
					prop.paint(graphics, x, y);
					addBlockedRect(prop.body.getRect(), x, y);
					break;
				}
				case MODE_TEN : {
					// An index past the end of the dead sprite vector is skipped.
					if (index < GameWorld.deadSprites.size()) {
						GameSprite sprite = (GameSprite) GameWorld.deadSprites
								.elementAt(index);
						sprite.paint(graphics, x, y);
						addBlockedRect(sprite.body.getRect(), x, y);
					}
					break;
				}
				default :
					break;
			}
			i += MODE_FOUR;
		}
	}

	/**
	 * Rebuilds drawList, selectList and autoSelectList for the view at (viewX, viewY), then sorts
	 * all three: player first, then props, layer tiles, type 1, 3, 5 and 6 sprites on this map and
	 * zone, and dead sprites that overlap the view. The buffers are the fixed arrays from
	 * loadMapData.
	 */
	private void buildDrawLists(int viewX, int viewY) {
		int drawIdx = MODE_ZERO;
		int selectIdx = MODE_ZERO;
		int autoIdx = MODE_ZERO;
		int visibleCount = MODE_ZERO;
		int playerX = GameWorld.player.body.getPosX();
		int playerY = GameWorld.player.body.getPosY();
		int viewWidth = GameMain.viewWidth;
		int viewHeight = GameMain.viewHeight;
		// The player is always listed, even when off view.
		drawList[drawIdx++] = MODE_ONE;
		drawList[drawIdx++] = MODE_ZERO;
		drawList[drawIdx++] = (short) GameWorld.player.body.getPosY();
		drawList[drawIdx++] = (short) GameWorld.player.body.getPosX();
		int idx = MODE_ZERO;
		while (idx < GameWorld.effects.size()) {
			Prop prop = (Prop) GameWorld.effects.elementAt(idx);
			int[] propBox = prop.body.getRect();
			if (GameUtil.rectsOverlap(propBox[MODE_ZERO], propBox[MODE_ONE],
					propBox[MODE_TWO], propBox[MODE_THREE], viewX, viewY,
					viewWidth, viewHeight)) {
				visibleCount++;
				drawList[drawIdx++] = MODE_NINE;
				drawList[drawIdx++] = (short) idx;
				drawList[drawIdx++] = (short) prop.body.getPosY();
				drawList[drawIdx++] = (short) prop.body.getPosX();
				short sx = drawList[drawIdx - MODE_ONE];
				short sy = drawList[drawIdx - MODE_TWO];
				// Props and sprites within forceSelectDistance of the player also go into both
				// select lists.
				if (GameUtil.distance(sx, sy, playerX, playerY) <= GameMain.forceSelectDistance) {
					selectList[selectIdx++] = MODE_NINE;
					selectList[selectIdx++] = (short) idx;
					selectList[selectIdx++] = (short) GameUtil.distance(sx, sy,
							playerX, playerY);
					selectList[selectIdx++] = MODE_ZERO;
					autoSelectList[autoIdx++] = MODE_NINE;
					autoSelectList[autoIdx++] = (short) idx;
					autoSelectList[autoIdx++] = (short) GameUtil.distance(sx,
							sy, playerX, playerY);
					autoSelectList[autoIdx++] = MODE_ZERO;
				}
			}
			idx++;
		}
		short[][] layer = null;
		int layerType = MODE_THREE;
		int layerOffset = MODE_ZERO;
		int layerIdx = MODE_ZERO;
		while (layerIdx < 3) {
			switch (layerIdx) {
				case MODE_ZERO :
					layer = mapData.backLayer;
					layerType = MODE_TWO;
					// Layer offsets shift the y sort key so every back tile sorts before, and
					// every front tile after, everything else; mid tiles sort among sprites by
					// their own y. Example: pixelHeight 480, a back tile at y 100 gets key -860
					// and a front tile at y 100 gets 580. Keys are cast to short.
					layerOffset = -mapData.pixelHeight * MODE_TWO;
					break;
				case MODE_ONE :
					layer = mapData.midLayer;
					layerType = MODE_THREE;
					layerOffset = MODE_ZERO;
					break;
				case MODE_TWO :
					layer = mapData.frontLayer;
					layerType = MODE_FOUR;
					layerOffset = mapData.pixelHeight;
					break;
				default :
					break;
			}
			int[] tileBox = new int[MODE_FOUR];
			int t = MODE_ZERO;
			while (t < layer[MODE_ZERO].length) {
				short tileIndex = layer[MODE_ZERO][t];
				tileBox = spriteBank.fillBounds(tileBox, tileIndex);
				tileBox[MODE_ZERO] += layer[MODE_ONE][t];
				tileBox[MODE_ONE] += layer[MODE_TWO][t];
				if (GameUtil.rectsOverlap(tileBox[MODE_ZERO], tileBox[MODE_ONE],
						tileBox[MODE_TWO], tileBox[MODE_THREE], viewX, viewY,
						viewWidth, viewHeight)) {
					visibleCount++;
					drawList[drawIdx++] = (short) layerType;
					drawList[drawIdx++] = (short) t;
					drawList[drawIdx++] = (short) (layer[MODE_TWO][t] + layerOffset);
					drawList[drawIdx++] = layer[MODE_ONE][t];
				}
				t++;
			}
			layerIdx++;
		}
		int spriteCount = MODE_ZERO;
		int[] spriteBox = new int[MODE_FOUR];
		idx = MODE_ZERO;
		while (idx < GameWorld.sprites.size()) {
			GameSprite sprite = (GameSprite) GameWorld.sprites.elementAt(idx);
			byte type = sprite.getSpriteType();
			switch (type) {
				case MODE_ONE :
				case MODE_THREE :
				case MODE_FIVE :
				case MODE_SIX :
					spriteBox = sprite.body.getBoundsCopy(spriteBox, false);
					if (GameUtil.rectsOverlap(spriteBox[MODE_ZERO],
							spriteBox[MODE_ONE], spriteBox[MODE_TWO],
							spriteBox[MODE_THREE], viewX, viewY, viewWidth,
							viewHeight)
							&& sprite.body.getMapId() == mapData.mapId) {
						if (sprite.body.getZone() == GameWorld.player.body.getZone()) {
							if (type == MODE_ONE) {
								// At most netplayerShowMaxCount type 1 sprites are listed; later
								// ones are marked hidden and left out.
								if (spriteCount >= GameMain.netplayerShowMaxCount) {
									((Npc) sprite).hidden = true;
									break;
								}
								((Npc) sprite).hidden = false;
								spriteCount++;
								drawList[drawIdx++] = MODE_SIX;
							} else if (type == MODE_SIX) {
								drawList[drawIdx++] = MODE_ELEVEN;
							} else {
								drawList[drawIdx++] = MODE_FIVE;
							}
							visibleCount++;
							drawList[drawIdx++] = (short) idx;
							drawList[drawIdx++] = (short) sprite.body.getPosY();
							drawList[drawIdx++] = (short) sprite.body.getPosX();
							short sx = drawList[drawIdx - MODE_ONE];
							short sy = drawList[drawIdx - MODE_TWO];
							if (GameUtil.distance(sx, sy, playerX, playerY) <= GameMain.forceSelectDistance) {
								if (type == MODE_ONE) {
									selectList[selectIdx++] = MODE_SIX;
									autoSelectList[autoIdx++] = MODE_SIX;
								} else if (type == MODE_SIX) {
									selectList[selectIdx++] = MODE_ELEVEN;
									autoSelectList[autoIdx++] = MODE_ELEVEN;
								} else {
									selectList[selectIdx++] = MODE_FIVE;
									autoSelectList[autoIdx++] = MODE_FIVE;
								}
								selectList[selectIdx++] = (short) idx;
								autoSelectList[autoIdx++] = (short) idx;
								int dist = GameUtil.distance(sx, sy, playerX,
										playerY);
								// The stored distance is lowered by a bias picked from the sprite
								// type, its locked state and whether its base group is in
								// resourceCache, so a lower value sorts first: a distance of 80
								// with a bias of 30 sorts as 50.
								if (type == MODE_THREE
										|| type == MODE_FIVE) {
									if (sprite.locked) {
										selectList[selectIdx++] = (short) (dist - MapObject.selectBiasNpcLocked);
										autoSelectList[autoIdx++] = (short) (dist - MapObject.autoBiasNpcLocked);
									} else {
										selectList[selectIdx++] = (short) (dist - MapObject.selectBiasNpc);
										autoSelectList[autoIdx++] = (short) (dist - MapObject.autoBiasNpc);
									}
								} else if (sprite.locked) {
									selectList[selectIdx++] = (short) (dist - MapObject.selectBiasPlayerLocked);
									autoSelectList[autoIdx++] = (short) (dist - MapObject.autoBiasPlayerLocked);
								} else if (GameWorld.resourceCache
										.get(new Integer(sprite
												.getBaseGroup())) == null) {
									selectList[selectIdx++] = (short) (dist - MapObject.selectBiasPlayer);
									autoSelectList[autoIdx++] = (short) (dist - MapObject.autoBiasPlayer);
								} else {
									selectList[selectIdx++] = (short) (dist - MapObject.selectBiasKnown);
									autoSelectList[autoIdx++] = (short) (dist - MapObject.autoBiasKnown);
								}
								selectList[selectIdx++] = MODE_ZERO;
								autoSelectList[autoIdx++] = MODE_ZERO;
							}
						}
					}
					break;
				default :
					break;
			}
			idx++;
		}
		idx = MODE_ZERO;
		while (idx < GameWorld.deadSprites.size()) {
			GameSprite sprite = (GameSprite) GameWorld.deadSprites
					.elementAt(idx);
			spriteBox = sprite.body.getBoundsCopy(spriteBox, false);
			if (GameUtil.rectsOverlap(spriteBox[MODE_ZERO], spriteBox[MODE_ONE],
					spriteBox[MODE_TWO], spriteBox[MODE_THREE], viewX, viewY,
					viewWidth, viewHeight)) {
				drawList[drawIdx++] = MODE_TEN;
				drawList[drawIdx++] = (short) idx;
				drawList[drawIdx++] = (short) sprite.body.getPosY();
				drawList[drawIdx++] = (short) sprite.body.getPosX();
			}
			idx++;
		}
		if (visibleCount == -1) {
			drawListLength = MODE_ZERO;
			selectLength = MODE_ZERO;
		} else {
			drawListLength = drawIdx;
			// Counts passed to shellSort are in entries of four shorts.
			shellSort(drawList, drawListLength >> 2);
			selectLength = selectIdx;
			shellSort(selectList, selectLength >> 2);
			autoSelectLength = autoIdx;
			shellSort(autoSelectList, autoSelectLength >> 2);
		}
	}

	// Sorts entries of four shorts by slot 2, then by slot 3
	private void shellSort(short[] data, int count) {
		// Runs insertion passes with shrinking gaps from sortGaps. The first gap index is 7, or
		// the largest up to 16 whose gap is at most n / 9, and passes whose gap is not below n do
		// nothing. Example: n 20 starts at 701, and only gaps 10, 4 and 1 move entries. Entries
		// move as whole four-short blocks, and equal keys need not keep their order.
		short[] tmp = new short[MODE_FOUR];
		int n = count;
		int gapIdx;
		for (gapIdx = 7; gapIdx < 17
				&& sortGaps[gapIdx] <= (n / 9); gapIdx++) {
		}
		while (gapIdx >= MODE_ZERO) {
			int gap = sortGaps[gapIdx];
			int i = gap;
			while (i < n) {
				System.arraycopy(data, i << 2, tmp, MODE_ZERO, MODE_FOUR);
				int j;
				for (j = i - gap; j >= MODE_ZERO; j -= gap) {
					// Compares slot 2 and breaks a tie on slot 3, so order is by y, then x.
					int compare = data[(j << 2) + MODE_TWO] - tmp[MODE_TWO];
					if (compare == 0) {
						compare = data[(j << 2) + MODE_THREE]
								- tmp[MODE_THREE];
					}
					if (compare <= 0) {
						break;
					}
					System.arraycopy(data, j << 2, data, j + gap << 2,
							MODE_FOUR);
				}
				System.arraycopy(tmp, MODE_ZERO, data, j + gap << 2, MODE_FOUR);
				i++;
			}
			gapIdx--;
		}
	}

	/**
	 * Draws one layer tile at its map position minus the view origin. When animate is set, the
	 * frame kept in layer row 3 advances on even ticks and wraps at the tile's frame count, so
	 * animation state lives in the map data.
	 */
	private void drawLayerSprite(Graphics graphics, int x, int y,
			short[][] layer, int index, boolean animate) {
		short tile = layer[MODE_ZERO][index];
		int dx = layer[MODE_ONE][index] - x;
		int dy = layer[MODE_TWO][index] - y;
		int frame = layer[MODE_THREE][index];
		spriteBank.drawSegmentAt(graphics, tile, frame, dx, dy);
		if (animate) {
			if ((GameMain.tick & MODE_ONE) == 0) {
				frame++;
			}
			if (frame >= spriteBank.getFrameWidth(tile)) {
				frame = MODE_ZERO;
			}
			layer[MODE_THREE][index] = (short) frame;
		}
	}

	/**
	 * Releases packed rows, minimap pixels and blink timing; the block grid, layers and tile cache
	 * stay, so collision and path search keep working. Packed tile drawing and the minimap are
	 * skipped until resume.
	 */
	public void unload() {
		if (!unloaded) {
			unloaded = true;
			packedRows = null;
			minimapPixels = null;
			animTiming = null;
			System.gc();
		}
	}

/**
 * Rebuilds packed rows for format 1 and the minimap, then marks the cache dirty so tiles skipped
 * while unloaded are drawn.
 */
public void resume() {
		if (unloaded) {
			System.gc();
			switch (mapData.format) {
				case MODE_ONE :
					loadPackedRows();
					break;
				default :
					break;
			}
			buildMinimap();
			unloaded = false;
			dirty = true;
		}
	}

	private void loadPackedRows() {
		packedRows = mapData.unpackRows(tileSets);
	}

	/**
	 * Order matters: tile size and tables come first, then the minimap needs mapCols and mapRows,
	 * the buffers need layer sizes, and the block grid needs cell size, packed rows and hit boxes.
	 * Props are recreated into GameWorld.effects, dropping the previous map's. Any exception is
	 * printed, leaving the map partly loaded.
	 */
	private void loadMapData() {
		try {
			switch (mapData.format) {
				case MODE_ZERO : {
					tileWidth = mapData.tileSource.tileWidth;
					tileHeight = mapData.tileSource.tileHeight;
					tileSet = mapData.tileSource.getTileSprite();
					tileAttr = mapData.tileSource.getTileAttributes();
					break;
				}
				case MODE_ONE : {
					tileWidth = mapData.tileSource.packedTileWidth;
					tileHeight = mapData.tileSource.packedTileHeight;
					tileSets = mapData.tileSource.getTileSets();
					tileInfo = mapData.tileSource.getTileInfo();
					loadPackedRows();
					break;
				}
				default :
					break;
			}
			unloaded = false;
			// spriteBank is static and comes from the first map's tile source; later maps reuse
			// it.
			if (firstMapLoad) {
				spriteBank = null;
				System.gc();
				spriteBank = mapData.tileSource.getAnimateSet();
				firstMapLoad = false;
			}
			hitBoxes = mapData.tileSource.getHitBoxes();
			mapCols = mapData.tiles[MODE_ZERO].length;
			mapRows = mapData.tiles.length;
			buildMinimap();
			// Room for one entry per prop and per layer tile, plus 100 more for the player,
			// sprites and dead sprites. These lengths only size the arrays; buildDrawLists sets
			// the real lengths.
			drawListLength = MODE_FOUR
					* (mapData.propIds.length
							+ mapData.backLayer[MODE_ZERO].length
							+ mapData.midLayer[MODE_ZERO].length
							+ mapData.frontLayer[MODE_ZERO].length + 100);
			drawList = new short[drawListLength];
			selectLength = MODE_FOUR * (mapData.propIds.length + 100);
			selectList = new short[selectLength];
			autoSelectLength = selectLength;
			autoSelectList = new short[autoSelectLength];
			GameWorld.effects.removeAllElements();
			int i = MODE_ZERO;
			while (i < mapData.propIds.length) {
				Prop prop = Prop.create(mapData.propTypes[i],
						mapData.propX[i], mapData.propY[i], i);
				GameWorld.effects.addElement(prop);
				i++;
			}
			cellWidth = tileWidth >> 1;
			cellHeight = tileHeight >> 1;
			gridCols = mapCols << 1;
			gridRows = mapRows << 1;
			buildBlockGrid();
			createOffscreenCache();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sizes the cache to the view plus one tile, and one more when the view is not a whole number
	 * of tiles, so a view that straddles tile edges still fits. Example: view 176 with tile 24
	 * gives 7 + 1 + 1 = 9 columns, 216 pixels.
	 */
	public void createOffscreenCache() {
		if (cacheEnabled) {
			cacheCols = GameMain.viewWidth / tileWidth + MODE_ONE;
			cacheRows = GameMain.viewHeight / tileHeight + MODE_ONE;
			if (GameMain.viewWidth % tileWidth != 0) {
				cacheCols++;
			}
			if (GameMain.viewHeight % tileHeight != 0) {
				cacheRows++;
			}
			cacheWidth = cacheCols * tileWidth;
			cacheHeight = cacheRows * tileHeight;
			offscreenImage = null;
			offscreenImage = Image.createImage(cacheWidth, cacheHeight);
			offscreenGraphics = offscreenImage.getGraphics();
			dirty = true;
		}
	}

	// Marks blocked half-tile cells from tile attributes and layer hit boxes
	private void buildBlockGrid() {
		// Each row has one bit per cell plus a spare byte.
		blockMask = new byte[gridRows][(gridCols >> 3) + MODE_ONE];
		int row = MODE_ZERO;
		while (row < mapRows) {
			int[] packed = null;
			if (mapData.format == MODE_ONE) {
				packed = packedRows[row];
			}
			int col = MODE_ZERO;
			while (col < mapCols) {
				int tileCol = col << 1;
				int tileRow = row << 1;
				int flag;
				if (mapData.format == MODE_ONE) {
					int info = packed[col];
					int type;
					int index;
					// A packed cell has three fields, in bits 0 to 10, 11 to 21 and 22 to 31, each
					// holding a tile set, a transform and an index plus one (0 means empty). The
					// lowest non-empty field is the topmost tile, and its flags decide blocking.
					if ((info & 2047) != 0) {
						type = info >> MODE_SEVEN & 15;
						index = (info & 31) - MODE_ONE;
					} else if ((info & 4192256) != 0) {
						type = info >> 18 & 15;
						index = (info >> 11 & 31) - MODE_ONE;
					} else {
						type = info >> 29 & 7;
						index = (info >> 22 & 31) - MODE_ONE;
					}
					flag = (tileInfo[type][index] & MODE_ONE) == MODE_ONE ? MODE_ONE
							: 0;
				} else {
					flag = (tileAttr[MODE_ONE][mapData.tiles[row][col] & 255] & MODE_ONE) == MODE_ONE
							? MODE_ONE
							: 0;
				}
				// A blocked tile sets all four of its half-tile cells.
				if (flag != MODE_ZERO) {
					int size = MODE_TWO;
					int dy = MODE_ZERO;
					while (dy < size) {
						int dx = MODE_ZERO;
						while (dx < size) {
							int bitPos = tileCol + dx;
							int bitIdx = bitPos & 7;
							int byteIdx = bitPos >> 3;
							int rr = tileRow + dy;
							blockMask[rr][byteIdx] &= ~(MODE_ONE << bitIdx);
							blockMask[rr][byteIdx] |= MODE_ONE << bitIdx;
							dx++;
						}
						dy++;
					}
				}
				col++;
			}
			row++;
		}
		// Second pass: hit boxes of back and mid layer tiles also mark every cell they touch,
		// edges included. Example: x 40 and width 20 with cellWidth 8 mark columns 5 to 7. Bounds
		// are clamped into the grid.
		int[] rect = new int[MODE_FOUR];
		int layer = MODE_ZERO;
		while (layer < MODE_TWO) {
			short[][] layerData;
			if (layer == MODE_ZERO) {
				layerData = mapData.backLayer;
			} else {
				layerData = mapData.midLayer;
			}
			int idx = MODE_ZERO;
			while (idx < layerData[MODE_ZERO].length) {
				short tile = layerData[MODE_ZERO][idx];
				int boxCount = hitBoxes[tile].length >> 1;
				int maxCol = gridCols - 1;
				int maxRow = gridRows - 1;
				int k = MODE_ZERO;
				while (k < boxCount) {
					rect[MODE_ZERO] = (short) (hitBoxes[tile][k << 1] >> 16)
							+ layerData[MODE_ONE][idx];
					rect[MODE_ONE] = (short) (hitBoxes[tile][k << 1] & 65535)
							+ layerData[MODE_TWO][idx];
					rect[MODE_TWO] = hitBoxes[tile][(k << 1) + MODE_ONE] >> 16;
					rect[MODE_THREE] = hitBoxes[tile][(k << 1) + MODE_ONE] & 65535;
					int x0 = rect[MODE_ZERO] / cellWidth;
					int y0 = rect[MODE_ONE] / cellHeight;
					int x1 = (rect[MODE_ZERO] + rect[MODE_TWO]) / cellWidth;
					int y1 = (rect[MODE_ONE] + rect[MODE_THREE]) / cellHeight;
					int loCol = Math.max(0, x0);
					int loRow = Math.max(0, y0);
					int hiCol = Math.max(0, x1);
					int hiRow = Math.max(0, y1);
					int clampLoCol = Math.min(maxCol, loCol);
					int clampLoRow = Math.min(maxRow, loRow);
					int clampHiCol = Math.min(maxCol, hiCol);
					int clampHiRow = Math.min(maxRow, hiRow);
					int cellRow = clampLoRow;
					while (cellRow <= clampHiRow) {
						int col = clampLoCol;
						while (col <= clampHiCol) {
							int bit = col & 7;
							int byteIdx = col >> 3;
							if ((blockMask[cellRow][byteIdx] >> bit & MODE_ONE) != MODE_ONE) {
								blockMask[cellRow][byteIdx] &= ~(MODE_ONE << bit);
								blockMask[cellRow][byteIdx] |= MODE_ONE << bit;
							}
							col++;
						}
						cellRow++;
					}
					k++;
				}
				idx++;
			}
			layer++;
		}
	}

	/**
	 * Picks the zoom percent from the map's larger pixel dimension: uiStyle[7] by default, or
	 * uiStyle[9] or uiStyle[11] when the size falls in the range in uiStyle[8] or uiStyle[10],
	 * with the later match winning.
	 */
	private int computeZoom() {
		int zoom = uiStyle[MODE_SEVEN];
		int size = mapData.pixelWidth > mapData.pixelHeight
				? mapData.pixelWidth
				: mapData.pixelHeight;
		if (size >= uiStyle[MODE_SIX] >> 16
				&& size < (uiStyle[MODE_SIX] & 65535)) {
			zoom = uiStyle[MODE_SEVEN];
		}
		if (size >= uiStyle[MODE_EIGHT] >> 16
				&& size < (uiStyle[MODE_EIGHT] & 65535)) {
			zoom = uiStyle[MODE_NINE];
		}
		if (size >= uiStyle[MODE_TEN] >> 16
				&& size < (uiStyle[MODE_TEN] & 65535)) {
			zoom = uiStyle[MODE_ELEVEN];
		}
		return zoom;
	}

	public int[] getMinimapSize() {
		int[] size = new int[MODE_TWO];
		size[MODE_ZERO] = minimapWidth;
		size[MODE_ONE] = minimapHeight;
		return size;
	}

	/**
	 * The view origin that render is called with.
	 */
	public int[] getViewOrigin() {
		return new int[]{GameWorld.viewX, GameWorld.viewY};
	}

	/**
	 * Makes one minimap pixel per zoom step: width is mapCols * zoom / 100, and each pixel samples
	 * the tile at px * 100 / zoom. Example: 120 columns at zoom 50 give 60 pixels, and pixel 7
	 * samples column 14. Each colour is uiStyle[0] OR'd with colorTable at bits 1 to 5 of the top
	 * tile's flags.
	 */
	public void buildMinimap() {
		int zoom = computeZoom();
		int style = uiStyle[MODE_ZERO];
		minimapWidth = mapCols * zoom / 100;
		minimapHeight = mapRows * zoom / 100;
		animTiming = new int[MODE_TWO];
		if (style != MODE_ZERO) {
			minimapPixels = new int[minimapWidth * minimapHeight];
			int py = MODE_ZERO;
			while (py < minimapHeight) {
				int row = Math.min(py * 100 / zoom, mapRows
						- MODE_ONE);
				int[] packed = null;
				if (mapData.format == MODE_ONE
						&& packedRows[row] instanceof int[]) {
					packed = packedRows[row];
				}
				int px = MODE_ZERO;
				while (px < minimapWidth) {
					int col = Math.min(px * 100 / zoom, mapCols
							- MODE_ONE);
					byte tileByte;
					if (mapData.format == MODE_ONE) {
						int info = packed[col];
						int type;
						int index;
						if ((info & 2047) != 0) {
							type = info >> MODE_SEVEN & 15;
							index = (info & 31) - MODE_ONE;
						} else if ((info & 4192256) != 0) {
							type = info >> 18 & 15;
							index = (info >> 11 & 31) - MODE_ONE;
						} else {
							type = info >> 29 & 7;
							index = (info >> 22 & 31) - MODE_ONE;
						}
						tileByte = tileInfo[type][index];
					} else {
						tileByte = tileAttr[MODE_ONE][mapData.tiles[row][col] & 255];
					}
					minimapPixels[py * minimapWidth + px] = style
							| colorTable[tileByte >> MODE_ONE & 31];
					px++;
				}
				py++;
			}
		}
		// Adds the border; drawMinimap subtracts these 4 again to find the pixel area.
		minimapWidth += MODE_FOUR;
		minimapHeight += MODE_FOUR;
		animTiming = new int[MODE_FOUR];
	}

	/**
	 * With the cache, works out the tile window for (x, y), redraws only what changed, then copies
	 * the cache out with wrap-around; without it, draws tiles straight to the screen.
	 */
	private void drawTiles(Graphics graphics, int x, int y) {
		if (cacheEnabled && offscreenImage != null) {
			int startCol = x / tileWidth;
			int endCol = startCol + cacheCols - MODE_ONE;
			int startRow = y / tileHeight;
			int endRow = startRow + cacheRows - MODE_ONE;
			if (dirty) {
				dirty = false;
				offscreenGraphics.setColor(MODE_ZERO);
				offscreenGraphics.fillRect(MODE_ZERO, MODE_ZERO, cacheWidth,
						cacheHeight);
				redrawCacheRegion(startCol, startRow, endCol, endRow);
				cacheStartCol = startCol;
				cacheEndCol = endCol;
				cacheStartRow = startRow;
				cacheEndRow = endRow;
			}
			// On a horizontal scroll only the columns newly in view are redrawn, over the old row
			// range; the vertical step then handles new rows over the updated columns. Example:
			// with cache columns 0 to 15, startCol 1 redraws column 16 into slot 0. A jump wider
			// than the cache is clamped to the new window.
			if (cacheStartCol != startCol) {
				int from;
				int to;
				if (startCol < cacheStartCol) {
					from = startCol;
					to = cacheStartCol - MODE_ONE;
					if (to > endCol) {
						to = endCol;
					}
				} else {
					from = cacheEndCol + MODE_ONE;
					to = endCol;
					if (from < startCol) {
						from = startCol;
					}
				}
				redrawCacheRegion(from, cacheStartRow, to, cacheEndRow);
				cacheStartCol = startCol;
				cacheEndCol = endCol;
			}
			if (cacheStartRow != startRow) {
				int from;
				int to;
				if (startRow < cacheStartRow) {
					from = startRow;
					to = cacheStartRow - MODE_ONE;
					if (to > endRow) {
						to = endRow;
					}
				} else {
					from = cacheEndRow + MODE_ONE;
					to = endRow;
					if (from < startRow) {
						from = startRow;
					}
				}
				redrawCacheRegion(cacheStartCol, from, cacheEndCol, to);
				cacheStartRow = startRow;
				cacheEndRow = endRow;
			}
			// The cache image wraps around; draw it in up to four pieces
			int srcX = x % cacheWidth;
			// srcX is where the view's left edge lies in the cache; srcX2 not above srcX means the
			// view wraps past the cache's right edge. Example: cacheWidth 256, view 240, x 100
			// give srcX 100 and srcX2 84, so cache columns 100 to 255 fill the first 156 screen
			// pixels and 0 to 83 the rest.
			int srcX2 = (x + GameMain.viewWidth)
					% cacheWidth;
			int srcY = y % cacheHeight;
			int srcY2 = (y + GameMain.viewHeight)
					% cacheHeight;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			if (srcX2 > srcX) {
				if (srcY2 > srcY) {
					graphics.drawImage(offscreenImage, -srcX + drawOffsetX,
							-srcY + drawOffsetY, MODE_ZERO);
				} else {
					graphics.clipRect(drawOffsetX, drawOffsetY,
							GameMain.viewWidth, cacheHeight - srcY);
					graphics.drawImage(offscreenImage, -srcX + drawOffsetX,
							-srcY + drawOffsetY, MODE_ZERO);
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.clipRect(drawOffsetX, cacheHeight - srcY
							+ drawOffsetY, GameMain.viewWidth, srcY2);
					graphics.drawImage(offscreenImage, -srcX + drawOffsetX,
							cacheHeight - srcY + drawOffsetY, MODE_ZERO);
				}
			} else if (srcY2 > srcY) {
				graphics.clipRect(drawOffsetX, drawOffsetY, cacheWidth - srcX,
						GameMain.viewHeight);
				graphics.drawImage(offscreenImage, -srcX + drawOffsetX,
						-srcY + drawOffsetY, MODE_ZERO);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				graphics.clipRect(cacheWidth - srcX + drawOffsetX, drawOffsetY,
						srcX2, GameMain.viewHeight);
				graphics.drawImage(offscreenImage, cacheWidth - srcX
						+ drawOffsetX, -srcY + drawOffsetY, MODE_ZERO);
			} else {
				graphics.clipRect(drawOffsetX, drawOffsetY, cacheWidth - srcX,
						cacheHeight - srcY);
				graphics.drawImage(offscreenImage, -srcX + drawOffsetX,
						-srcY + drawOffsetY, MODE_ZERO);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				graphics.clipRect(cacheWidth - srcX + drawOffsetX, drawOffsetY,
						srcX2, cacheHeight - srcY);
				graphics.drawImage(offscreenImage, cacheWidth - srcX
						+ drawOffsetX, -srcY + drawOffsetY, MODE_ZERO);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				graphics.clipRect(drawOffsetX, cacheHeight - srcY
						+ drawOffsetY, cacheWidth - srcX, srcY2);
				graphics.drawImage(offscreenImage, -srcX + drawOffsetX,
						cacheHeight - srcY + drawOffsetY, MODE_ZERO);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				graphics.clipRect(cacheWidth - srcX + drawOffsetX, cacheHeight
						- srcY + drawOffsetY, srcX2, srcY2);
				graphics.drawImage(offscreenImage, cacheWidth - srcX
						+ drawOffsetX, cacheHeight - srcY + drawOffsetY,
						MODE_ZERO);
			}
			// When the view is bigger than the map, edge tiles are drawn again straight to screen
			// with the full-view clip.
			if (GameMain.viewWidth > mapData.pixelWidth
					|| GameMain.viewHeight > mapData.pixelHeight) {
				graphics.setClip(MODE_ZERO, MODE_ZERO,
						GameMain.viewWidth, GameMain.viewHeight);
				drawLayerCaches(graphics, x, y);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		} else {
			drawTilesDirect(graphics, x, y);
		}
	}

	/**
	 * Collects the layer tiles whose box reaches or crosses any map edge, with frame 0 and a
	 * screen position for view (x, y).
	 */
	private void collectVisibleLayer(short[][] layer, Vector out,
			int x, int y) {
		out.removeAllElements();
		int originX = MODE_ZERO;
		int originY = MODE_ZERO;
		int mapWidth = mapData.pixelWidth;
		int mapHeight = mapData.pixelHeight;
		int offsetX = -x;
		int offsetY = -y;
		int[] box = new int[MODE_FOUR];
		int idx = MODE_ZERO;
		while (idx < layer[MODE_ZERO].length) {
			short tile = layer[MODE_ZERO][idx];
			box = spriteBank.fillBounds(box, tile);
			box[MODE_ZERO] += layer[MODE_ONE][idx];
			box[MODE_ONE] += layer[MODE_TWO][idx];
			if (box[MODE_ZERO] <= originX
					|| box[MODE_ZERO] + box[MODE_TWO] >= originX + mapWidth
					|| box[MODE_ONE] <= originY
					|| box[MODE_ONE] + box[MODE_THREE] >= originY + mapHeight) {
				out.addElement(new int[]{tile, MODE_ZERO,
						layer[MODE_ONE][idx] + offsetX + originX,
						layer[MODE_TWO][idx] + offsetY + originY});
			}
			idx++;
		}
	}

	/**
	 * Recollects edge tiles only when cacheDirty is set or the view has moved; otherwise the
	 * stored lists are reused.
	 */
	private void drawLayerCaches(Graphics graphics, int viewX, int viewY) {
		if (cacheDirty) {
			cacheDirty = false;
			collectVisibleLayer(mapData.backLayer, layerCache0, viewX, viewY);
			collectVisibleLayer(mapData.midLayer, layerCache1, viewX, viewY);
			collectVisibleLayer(mapData.frontLayer, layerCache2, viewX, viewY);
		} else if (lastViewX != viewX || lastViewY != viewY) {
			lastViewX = viewX;
			lastViewY = viewY;
			collectVisibleLayer(mapData.backLayer, layerCache0, viewX, viewY);
			collectVisibleLayer(mapData.midLayer, layerCache1, viewX, viewY);
			collectVisibleLayer(mapData.frontLayer, layerCache2, viewX, viewY);
		}
		int idx = MODE_ZERO;
		while (idx < layerCache0.size()) {
			int[] box = (int[]) layerCache0.elementAt(idx);
			spriteBank.drawSegmentAt(graphics, box[MODE_ZERO], box[MODE_ONE],
					box[MODE_TWO], box[MODE_THREE]);
			idx++;
		}
		idx = MODE_ZERO;
		while (idx < layerCache1.size()) {
			int[] box = (int[]) layerCache1.elementAt(idx);
			spriteBank.drawSegmentAt(graphics, box[MODE_ZERO], box[MODE_ONE],
					box[MODE_TWO], box[MODE_THREE]);
			idx++;
		}
		idx = MODE_ZERO;
		while (idx < layerCache2.size()) {
			int[] box = (int[]) layerCache2.elementAt(idx);
			spriteBank.drawSegmentAt(graphics, box[MODE_ZERO], box[MODE_ONE],
					box[MODE_TWO], box[MODE_THREE]);
			idx++;
		}
	}

	// Entries: cache x, y, w, h, then map x, y, w, h; adjacent tiles extend an entry
	private void addLayerRect(Vector rects, int x, int y, int tx, int ty) {
		int size = rects.size();
		int found = MODE_ZERO;
		int idx = MODE_ZERO;
		while (idx < size) {
			int[] box = (int[]) rects.elementAt(idx);
			// A cell already inside a stored rect is not added again.
			if (GameUtil.rectsOverlap(box[MODE_ZERO], box[MODE_ONE],
					box[MODE_TWO], box[MODE_THREE], x, y, tileWidth, tileHeight)) {
				found = MODE_ONE;
				break;
			}
			idx++;
		}
		if (found != MODE_ZERO) {
			return;
		}
		int merged = MODE_ZERO;
		idx = MODE_ZERO;
		while (idx < size) {
			int[] box = (int[]) rects.elementAt(idx);
			// Extends a rect to the right when it ends exactly at x and starts at or above y, or
			// down when it ends at y and starts at or left of x; the first match wins. Slots 6 and
			// 7 keep the map-space size in step.
			if (box[MODE_ZERO] + box[MODE_TWO] == x && box[MODE_ONE] <= y) {
				box[MODE_TWO] += tileWidth;
				box[6] += tileWidth;
				merged = MODE_ONE;
			} else if (box[MODE_ONE] + box[MODE_THREE] == y
					&& box[MODE_ZERO] <= x) {
				box[MODE_THREE] += tileHeight;
				box[MODE_SEVEN] += tileHeight;
				merged = MODE_ONE;
			}
			if (merged != MODE_ZERO) {
				break;
			}
			idx++;
		}
		if (merged == MODE_ZERO) {
			rects.addElement(new int[]{x, y, tileWidth, tileHeight, tx
					* tileWidth, ty * tileHeight, tileWidth, tileHeight});
		}
	}

	/**
	 * Draws base tiles for the inclusive range into their wrapped cache slots and gathers the
	 * slots into rects. It then draws the static tiles of all three layers over each rect, shifted
	 * from map to cache position. Rows and columns outside the map are skipped.
	 */
	private void redrawCacheRegion(int startCol, int startRow,
			int endCol, int endRow) {
		Vector rects = new Vector();
		int row = startRow;
		while (row <= endRow) {
			if (row >= MODE_ZERO && row < mapRows) {
				Object layerData;
				if (mapData.format == MODE_ZERO) {
					layerData = mapData.tiles[row];
				} else {
					if (unloaded) {
						row++;
						continue;
					}
					layerData = packedRows[row];
				}
				int destY = row % cacheRows * tileHeight;
				int col = startCol;
				while (col <= endCol) {
					if (col >= MODE_ZERO && col < mapCols) {
						int destX = col % cacheCols * tileWidth;
						drawTileCell(offscreenGraphics, destX, destY, col,
								row, layerData);
						addLayerRect(rects, destX, destY, col, row);
					}
					col++;
				}
			}
			row++;
		}
		int[] box = new int[MODE_FOUR];
		int idx = MODE_ZERO;
		while (idx < rects.size()) {
			int[] r = (int[]) rects.elementAt(idx);
			// The last two arguments move map coordinates into the cache, e.g. cache x 0 for map x
			// 256 gives -256.
			drawLayerClipped(offscreenGraphics, mapData.backLayer, r[MODE_FOUR],
					r[MODE_FIVE], r[MODE_SIX], r[MODE_SEVEN],
					r[MODE_ZERO] - r[MODE_FOUR], r[MODE_ONE]
							- r[MODE_FIVE], box);
			drawLayerClipped(offscreenGraphics, mapData.midLayer, r[MODE_FOUR],
					r[MODE_FIVE], r[MODE_SIX], r[MODE_SEVEN],
					r[MODE_ZERO] - r[MODE_FOUR], r[MODE_ONE]
							- r[MODE_FIVE], box);
			drawLayerClipped(offscreenGraphics, mapData.frontLayer, r[MODE_FOUR],
					r[MODE_FIVE], r[MODE_SIX], r[MODE_SEVEN],
					r[MODE_ZERO] - r[MODE_FOUR], r[MODE_ONE]
							- r[MODE_FIVE], box);
			idx++;
		}
	}

	/**
	 * Inside the clip (x + dx, y + dy, w, h), draws at frame 0 every layer tile whose box overlaps
	 * map rect (x, y, w, h). Multi-frame tiles are left out while animation is on, since
	 * drawSprites draws those each frame. The clip is reset afterwards.
	 */
	private void drawLayerClipped(Graphics graphics, short[][] layer,
			int x, int y, int w, int h, int dx, int dy, int[] box) {
		graphics.setClip(x + dx, y + dy, w, h);
		int idx = MODE_ZERO;
		while (idx < layer[MODE_ZERO].length) {
			short tile = layer[MODE_ZERO][idx];
			if (spriteBank.getFrameWidth(tile) > MODE_ONE
					&& animateSprites) {
				idx++;
				continue;
			}
			box = spriteBank.fillBounds(box, tile);
			box[MODE_ZERO] += layer[MODE_ONE][idx];
			box[MODE_ONE] += layer[MODE_TWO][idx];
			if (GameUtil.rectsOverlap(box[MODE_ZERO],
					box[MODE_ONE], box[MODE_TWO], box[MODE_THREE], x, y, w, h)) {
				spriteBank.drawSegmentAt(graphics, tile, MODE_ZERO,
						layer[MODE_ONE][idx] + dx,
						layer[MODE_TWO][idx] + dy);
			}
			idx++;
		}
		if (cacheEnabled) {
			graphics.setClip(MODE_ZERO, MODE_ZERO, cacheWidth, cacheHeight);
		} else {
			graphics.setClip(MODE_ZERO, MODE_ZERO,
					GameMain.viewWidth, GameMain.viewHeight);
		}
	}

	/**
	 * Format 0 draws one tile from the attribute tables. Format 1 draws the packed fields from
	 * bits 22 to 31 down to bits 0 to 10, each only if the field before it is present.
	 */
	private void drawTileCell(Graphics graphics, int x, int y,
			int col, int row, Object data) {
		switch (mapData.format) {
			case MODE_ZERO : {
				byte[] bytes = (byte[]) data;
				int tile = tileAttr[MODE_ZERO][bytes[col] & 255] & 255;
				int flip = tileAttr[MODE_ONE][bytes[col] & 255] >> 6
						& MODE_THREE;
				tileSet.drawTransformed(graphics, tile, x, y, flip);
				break;
			}
			case MODE_ONE : {
				if (unloaded) {
					return;
				}
				// A packed cell holds up to three stacked tiles (set, index, transform)
				int info = ((int[]) data)[col];
				if ((info & -4194304) != 0) {
					tileSets[info >> 29 & 7].drawTransformed(graphics, (info >> 22 & 31)
							- MODE_ONE, x, y, info >> 27 & MODE_THREE);
					if ((info & 4192256) != 0) {
						tileSets[info >> 18 & 15].drawTransformed(graphics,
								(info >> 11 & 31) - MODE_ONE, x, y,
								info >> 16 & MODE_THREE);
						if ((info & 2047) != 0) {
							tileSets[info >> MODE_SEVEN & 15].drawTransformed(graphics,
									(info & 31) - MODE_ONE, x, y,
									info >> 5 & MODE_THREE);
						}
					}
				}
				break;
			}
			default :
				break;
		}
	}

	/**
	 * Without the cache, draws every tile the view touches, plus one more on the far edge,
	 * straight to the screen.
	 */
	private void drawTilesDirect(Graphics graphics, int x, int y) {
		int startCol = toColumn(x);
		int startRow = toRow(y);
		if (startCol < MODE_ZERO) {
			startCol = MODE_ZERO;
		}
		if (startRow < MODE_ZERO) {
			startRow = MODE_ZERO;
		}
		int endCol = Math.min(mapCols, toColumn(x
				+ GameMain.viewWidth) + MODE_ONE);
		int endRow = Math.min(mapRows, toRow(y + GameMain.viewHeight)
				+ MODE_ONE);
		int row = startRow;
		while (row < endRow) {
			if (row >= MODE_ZERO && row < mapRows) {
				Object layerData;
				if (mapData.format == MODE_ZERO) {
					layerData = mapData.tiles[row];
				} else {
					if (unloaded) {
						row++;
						continue;
					}
					layerData = packedRows[row];
				}
				int col = startCol;
				while (col < endCol) {
					if (col >= MODE_ZERO && col < mapCols) {
						drawTileCell(graphics, col * tileWidth - x,
								row * tileHeight - y, col, row,
								layerData);
					}
					col++;
				}
			}
			row++;
		}
	}

	/**
	 * Turns a pixel into a tile by integer division; negative pixels round toward zero.
	 */
	private int toColumn(int x) {
		return x / tileWidth;
	}

	private int toRow(int y) {
		return y / tileHeight;
	}

	// Search over the half-tile grid; steps heading toward the target go to the front of the queue
	public short[][] findPath(int sx, int sy, int ex, int ey,
			int simplifyMode) {
		// Coordinates are grid cells. Returns null when any point lies outside the grid, start
		// equals end, the end is blocked, or no path exists. Otherwise the path runs from the cell
		// after the start to the end and is passed through simplifyPath.
		if (sx >= MODE_ZERO && sx < gridCols && sy >= MODE_ZERO
				&& sy < gridRows && ex >= MODE_ZERO && ex < gridCols
				&& ey >= MODE_ZERO && ey < gridRows) {
			if (sx == ex && sy == ey) {
				return null;
			}
			if ((blockMask[ey][ex >> 3] >> (ex & 7) & MODE_ONE) != MODE_ZERO) {
				return null;
			}
			// 0 means unvisited, -1 blocked, and any other value is 1 plus the path cost; straight
			// steps add 2 and diagonal steps 3.
			short[][] cost = new short[gridRows][gridCols];
			// Circular queue of (gridRows + gridCols) * 16 slots; a cell is packed as x << 8 | y,
			// so each coordinate keeps 8 bits.
			int queueSize = gridRows + gridCols << 4;
			short[] queue = new short[queueSize];
			int head = MODE_ZERO;
			int tail = MODE_ONE;
			cost[sy][sx] = MODE_ONE;
			queue[MODE_ZERO] = (short) (sx << 8 | sy);
			int found = MODE_ZERO;
			while (head != tail) {
				int cx = queue[head] >> 8 & 255;
				int cy = queue[head] & 255;
				short cd = cost[cy][cx];
				if (++head >= queueSize) {
					head = MODE_ZERO;
				}
				if (cx == ex && cy == ey) {
					found = MODE_ONE;
					break;
				}
				int dir = MODE_ZERO;
				while (dir < 8) {
					byte[] off = NEIGHBOR_OFFSETS[dir];
					int nx = cx + off[MODE_ZERO];
					int ny = cy + off[MODE_ONE];
					byte step = off[MODE_TWO];
					if (nx >= MODE_ZERO && nx < gridCols && ny >= MODE_ZERO
							&& ny < gridRows) {
						short known = cost[ny][nx];
						// A cell is updated only if it is unvisited or the new cost is lower; -1
						// is below any new cost, so blocked cells stay closed.
						if (known != MODE_ZERO && known <= cd + step) {
							dir++;
							continue;
						}
						if (known == MODE_ZERO
								&& (blockMask[ny][nx >> 3] >> (nx & 7) & MODE_ONE) != MODE_ZERO) {
							cost[ny][nx] = -1;
						} else {
							cost[ny][nx] = (short) (cd + step);
							// Steps that do not move away from the target on either axis go to the
							// front of the queue, so the search heads toward the target first.
							if ((ny - cy) * (ey - cy) >= MODE_ZERO
									&& (nx - cx) * (ex - cx) >= MODE_ZERO) {
								if (--head < MODE_ZERO) {
									head = queueSize - MODE_ONE;
								}
								queue[head] = (short) (nx << 8 | ny);
							} else {
								queue[tail] = (short) (nx << 8 | ny);
								if (++tail >= queueSize) {
									tail = MODE_ZERO;
								}
							}
						}
					}
					dir++;
				}
			}
			if (found != MODE_ZERO) {
				// Walks back from the end through neighbours whose cost is exactly the current
				// cost minus that step's cost. The array is sized by the cost, which exceeds the
				// step count, and is trimmed afterwards. Example: one straight step gives end cost
				// 3; the end goes in slot 2, the start is then reached, and the trimmed path holds
				// one cell.
				int len = cost[ey][ex];
				short[][] path = new short[len][MODE_TWO];
				int idx = len - MODE_ONE;
				while (ex != sx || ey != sy) {
					path[idx][MODE_ZERO] = (short) ex;
					path[idx][MODE_ONE] = (short) ey;
					idx--;
					int dir = MODE_ZERO;
					while (dir < 8) {
						byte[] off = NEIGHBOR_OFFSETS[dir];
						int nx = ex + off[MODE_ZERO];
						int ny = ey + off[MODE_ONE];
						byte step = off[MODE_TWO];
						if (nx >= MODE_ZERO && nx < gridCols
								&& ny >= MODE_ZERO
								&& ny < gridRows
								&& cost[ny][nx] == len - step) {
							ex = nx;
							ey = ny;
							len -= step;
							break;
						}
						dir++;
					}
				}
				short[][] trimmed = new short[path.length - idx - MODE_ONE][MODE_TWO];
				System.arraycopy(path, idx + MODE_ONE, trimmed, MODE_ZERO,
						trimmed.length);
				return simplifyPath(trimmed, simplifyMode);
			}
			return null;
		}
		return null;
	}

	/**
	 * First keeps the first point of each straight run plus the last point, then drops the points
	 * between a kept point and the one two ahead for as long as hasLineOfSight joins them.
	 * Example: (0,0), (1,0), (2,0), (3,1) keeps (0,0), (2,0) and (3,1), then drops (2,0) if (0,0)
	 * can see (3,1).
	 */
	private short[][] simplifyPath(short[][] path, int mode) {
		if (path == null) {
			return null;
		}
		Vector kept = new Vector();
		int prevDx = MODE_ZERO;
		int prevDy = MODE_ZERO;
		int idx = MODE_ZERO;
		while (idx < path.length - MODE_ONE) {
			int stepX = path[idx][MODE_ZERO] - path[idx + MODE_ONE][MODE_ZERO];
			int stepY = path[idx][MODE_ONE] - path[idx + MODE_ONE][MODE_ONE];
			if (stepX != prevDx || stepY != prevDy) {
				prevDx = stepX;
				prevDy = stepY;
				kept.addElement(path[idx]);
			}
			idx++;
		}
		kept.addElement(path[path.length - MODE_ONE]);
		int i = MODE_ZERO;
		while (i < kept.size() - MODE_TWO) {
			// j stays at i + 2 on every round; each removal moves the next point into that slot.
			for (int j = i + MODE_TWO; j < kept.size(); j--, j++) {
				short[] from = (short[]) kept.elementAt(i);
				short[] to = (short[]) kept.elementAt(j);
				if (!hasLineOfSight(from[MODE_ZERO], from[MODE_ONE],
						to[MODE_ZERO], to[MODE_ONE], mode)) {
					break;
				}
				kept.removeElementAt(i + MODE_ONE);
			}
			i++;
		}
		short[][] result = new short[kept.size()][];
		kept.copyInto(result);
		return result;
	}

	/**
	 * Mode 0 samples in pixels between cell centres, every 2 pixels along the longer axis; other
	 * modes step one cell at a time in grid space. The far end is not tested. Example in a
	 * non-zero mode from (0,0) to (4,2): columns 0 to 3 are checked at rows 0, 0, 1 and 1.
	 */
	private boolean hasLineOfSight(int x0, int y0, int x1, int y1,
			int mode) {
		if (mode == MODE_ZERO) {
			int fx = x0 * cellWidth + cellWidth / MODE_TWO;
			int fy = y0 * cellHeight + cellHeight / MODE_TWO;
			int tx = x1 * cellWidth + cellWidth / MODE_TWO;
			int ty = y1 * cellHeight + cellHeight / MODE_TWO;
			int dy = ty - fy;
			int dx = tx - fx;
			// The longer axis is the divisor, so a zero divisor can only happen when both deltas
			// are zero, and then the loop body never runs.
			if (Math.abs(dx) > Math.abs(dy)) {
				int min = Math.min(fx, tx);
				int max = Math.max(fx, tx);
				int scanX = min;
				while (scanX < max) {
					int py = dy * (scanX - fx) / dx + fy;
					if ((blockMask[py / cellHeight][scanX / cellWidth >> 3] >> (scanX
							/ cellWidth & 7) & MODE_ONE) != MODE_ZERO) {
						return false;
					}
					scanX += MODE_TWO;
				}
			} else {
				int min = Math.min(fy, ty);
				int max = Math.max(fy, ty);
				int scanY = min;
				while (scanY < max) {
					int px = dx * (scanY - fy) / dy + fx;
					if ((blockMask[scanY / cellHeight][px / cellWidth >> 3] >> (px
							/ cellWidth & 7) & MODE_ONE) != MODE_ZERO) {
						return false;
					}
					scanY += MODE_TWO;
				}
			}
			return true;
		}
		int dy = y1 - y0;
		int dx = x1 - x0;
		if (Math.abs(dx) > Math.abs(dy)) {
			int min = Math.min(x0, x1);
			int max = Math.max(x0, x1);
			int scanCol = min;
			while (scanCol < max) {
				int row = dy * (scanCol - x0) / dx + y0;
				if ((blockMask[row][scanCol >> 3] >> (scanCol & 7) & MODE_ONE) != MODE_ZERO) {
					return false;
				}
				scanCol++;
			}
		} else {
			int min = Math.min(y0, y1);
			int max = Math.max(y0, y1);
			int scanRow = min;
			while (scanRow < max) {
				int col = dx * (scanRow - y0) / dy + x0;
				if ((blockMask[scanRow][col >> 3] >> (col & 7) & MODE_ONE) != MODE_ZERO) {
					return false;
				}
				scanRow++;
			}
		}
		return true;
	}
}
