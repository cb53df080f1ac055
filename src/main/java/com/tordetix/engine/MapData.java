package com.tordetix.engine;

/**
 * One map of a map file, as read by MapLoader: size, tiles, the three layers of sprite-bank
 * entries and the props.
 */
public class MapData {

    /** File id << 4 | the map's position in the file. */
    public int mapId;

    /** "name|tags"; the text before '|' is the shown name. */
    public String name;

    /** Columns times tile width, rows times tile height. */
    public int pixelWidth;
    public int pixelHeight;

    /** The loader this map came from; nulled once the view is built. */
    public MapLoader tileSource;

    /** 0 byte tiles, 1 packed cells. */
    public int format;

    /** Tile bytes [row][col]; all zero for format 1, where they still give the map size. */
    public byte[][] tiles;

    /** Sprite-bank entries as {frame, x, y, time}[n]; the view keeps the animation time in [3]. */
    public short[][] backLayer;
    public short[][] midLayer;
    public short[][] frontLayer;

    public int[] propIds;
    public int[] propTypes;
    public int[] propX;
    public int[] propY;

    /** Packed cells [row][col] of a format 1 map. */
    int[][] cells;

    /**
     * The file stores the packed cells themselves, so the tile sets are not needed.
     */
    public int[][] unpackRows(WeightedPicker[] sets) {
        return cells;
    }
}
