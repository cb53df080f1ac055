package com.tordetix.engine;

import com.tordetix.graphics.AnimateSet;
import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a map file: the tile graphics shared by its maps (format 0: one tile sprite with a frame
 * and attribute byte per tile value; format 1: weighted tile sets with an attribute byte per
 * frame), the layer-sprite bank and its hit boxes, then up to 16 maps.
 */
public class MapLoader {

    /** The file id; map ids in the file are fileId << 4 | index. */
    public int mapId;

    /** Tile size of a format 0 file. */
    public int tileWidth;
    public int tileHeight;

    /** Tile size of a format 1 file. */
    public int packedTileWidth;
    public int packedTileHeight;

    private int format;
    private String tileSpriteName;
    /** [0][b] sprite frame, [1][b] attribute byte, for tile value b. */
    private byte[][] tileAttributes;
    private String[] tileSetNames;
    /** [set][frame] attribute byte. */
    private byte[][] tileInfo;
    private String bankName;
    /** Per bank frame: pairs x << 16 | y & 0xFFFF, w << 16 | h. */
    private int[][] hitBoxes;
    private MapData[] maps;

    public MapLoader(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        mapId = in.readUnsignedShort();
        format = in.readUnsignedByte();
        int width;
        int height;
        if (format == 0) {
            tileWidth = in.readUnsignedShort();
            tileHeight = in.readUnsignedShort();
            tileSpriteName = GameUtil.readUtfShort(in);
            int n = in.readUnsignedShort();
            tileAttributes = new byte[2][n];
            in.readFully(tileAttributes[0]);
            in.readFully(tileAttributes[1]);
            width = tileWidth;
            height = tileHeight;
        } else {
            packedTileWidth = in.readUnsignedShort();
            packedTileHeight = in.readUnsignedShort();
            int sets = in.readUnsignedByte();
            tileSetNames = new String[sets];
            tileInfo = new byte[sets][];
            for (int i = 0; i < sets; i++) {
                tileSetNames[i] = GameUtil.readUtfShort(in);
                tileInfo[i] = new byte[in.readUnsignedShort()];
                in.readFully(tileInfo[i]);
            }
            width = packedTileWidth;
            height = packedTileHeight;
        }
        bankName = GameUtil.readUtfShort(in);
        hitBoxes = new int[in.readUnsignedShort()][];
        for (int i = 0; i < hitBoxes.length; i++) {
            hitBoxes[i] = new int[in.readUnsignedByte() * 2];
            for (int j = 0; j < hitBoxes[i].length; j++)
                hitBoxes[i][j] = in.readInt();
        }
        maps = new MapData[in.readUnsignedByte()];
        for (int i = 0; i < maps.length; i++)
            maps[i] = readMap(in, width, height);
    }

    private MapData readMap(DataInputStream in, int width, int height) throws IOException {
        MapData map = new MapData();
        map.mapId = in.readInt();
        map.name = GameUtil.readUtfShort(in);
        map.format = format;
        int cols = in.readUnsignedShort();
        int rows = in.readUnsignedShort();
        map.tiles = new byte[rows][cols];
        if (format == 0) {
            for (int r = 0; r < rows; r++)
                in.readFully(map.tiles[r]);
        } else {
            map.cells = new int[rows][cols];
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    map.cells[r][c] = in.readInt();
        }
        map.pixelWidth = cols * width;
        map.pixelHeight = rows * height;
        map.backLayer = readLayer(in);
        map.midLayer = readLayer(in);
        map.frontLayer = readLayer(in);
        int n = in.readUnsignedShort();
        map.propIds = new int[n];
        map.propTypes = new int[n];
        map.propX = new int[n];
        map.propY = new int[n];
        for (int i = 0; i < n; i++) {
            map.propIds[i] = in.readInt();
            map.propTypes[i] = in.readInt();
            map.propX[i] = in.readInt();
            map.propY[i] = in.readInt();
        }
        return map;
    }

    /** u16 n, then n entries of frame, x, y; the time row starts at 0. */
    private short[][] readLayer(DataInputStream in) throws IOException {
        short[][] layer = new short[4][in.readUnsignedShort()];
        for (int i = 0; i < layer[0].length; i++) {
            layer[0][i] = in.readShort();
            layer[1][i] = in.readShort();
            layer[2][i] = in.readShort();
        }
        return layer;
    }

    /** The map at this position in the file, tied back to this loader for its tile graphics. */
    public MapData getMap(int index) {
        MapData map = maps[index];
        map.tileSource = this;
        return map;
    }

    public Sprite getTileSprite() {
        return new Sprite(tileSpriteName);
    }

    public byte[][] getTileAttributes() {
        return tileAttributes;
    }

    public WeightedPicker[] getTileSets() throws IOException {
        WeightedPicker[] sets = new WeightedPicker[tileSetNames.length];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new WeightedPicker(GameMain.resourceManager.readBytes(tileSetNames[i]));
            sets[i].buildIndex();
        }
        return sets;
    }

    public byte[][] getTileInfo() {
        return tileInfo;
    }

    /** The layer-sprite bank, with every image slot filled from the resource of that name. */
    public AnimateSet getAnimateSet() {
        AnimateSet bank = new AnimateSet(null, GameMain.resourceManager.readBytes(bankName));
        String[] names = bank.getUnloadedNames();
        for (int i = 0; i < names.length; i++)
            bank.assignSpriteByName(names[i], new Sprite(names[i]));
        return bank;
    }

    public int[][] getHitBoxes() {
        return hitBoxes;
    }
}
