/*
 * Static helpers for the game client: integer geometry and trigonometry, text and sprite drawing
 * on MIDP Graphics, a tagged rich-text wrapper, image scaling and tinting, a gzip/DEFLATE decoder,
 * RecordStore persistence, and readers and writers for the unit packets exchanged with the server.
 * Text flows from wrapText into drawRichLines and drawRichSegment, and drawRichText with a null
 * Graphics only measures. Sprites named in {#key,frame} tags are looked up in the static
 * storedValues table, so they must be stored with putStoredObject before wrapping. gunzip keeps
 * its bit-reader position in static fields and is synchronized around them. Packet handlers read
 * DataReader fields strictly in wire order, create or remove Npc and Structure sprites in
 * GameWorld, and use requestUnitInfo, which replays a cached packet from pendingByKey before
 * asking the server.
 */
package com.tordetix.util;

import com.tordetix.engine.Engine;
import com.tordetix.graphics.Sprite;
import com.tordetix.graphics.SpriteSheet;
import com.tordetix.net.DataReader;
import com.tordetix.sanguo.GameMain;
import com.tordetix.sanguo.GameSprite;
import com.tordetix.sanguo.GameWorld;
import com.tordetix.sanguo.Npc;
import com.tordetix.sanguo.SanguoMIDlet;
import com.tordetix.sanguo.Structure;
import com.tordetix.vm.Environment;
import com.tordetix.vm.ScriptVm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameUtil {
    /**
     * Unit kind codes. Packet handlers take them from the low 7 bits of a type byte or the low 3
     * bits of an update mark. In this class kind 1 is handled as an Npc, kinds 3, 5 and 6 as a
     * Structure, and kinds 0, 2 and 4 are read and then ignored.
     */
    public static final int KIND_0 = 0x00;
    public static final int KIND_1 = 0x01;
    public static final int KIND_2 = 0x02;
    public static final int KIND_3 = 0x03;
    public static final int KIND_4 = 0x04;
    public static final int KIND_5 = 0x05;
    public static final int KIND_6 = 0x06;
    public static final int KIND_7 = 0x07;
    /**
     * Anchor values. ANCHOR_32 | ANCHOR_1 is what drawFlyText passes to Graphics.drawString, where
     * MIDP defines 32 as BOTTOM and 1 as HCENTER.
     */
    public static final int ANCHOR_32 = 32;
    public static long currentTimeMillis() { return System.currentTimeMillis(); }
    public static final int ANCHOR_1 = 1;
    public static final int ANCHOR_4 = 4;

    public static final int ANCHOR_8 = 8;
    public static final int ANCHOR_16 = 16;
    public static final int ANCHOR_2 = 2;

    public static final int SIZE_20 = 20;
    public static final int ANCHOR_3 = 3;

    public static final int SIZE_17 = 17;

    public static final int SIZE_24 = 24;

    public static final int SIZE_36 = 36;
    public static final int SIZE_40 = 40;
    public static final int SIZE_33 = 33;
    public static final int SIZE_6 = 6;

    public static final int SIZE_10 = 10;
    public static final byte SIDE_NONE = (byte) 0;
    public static final byte SIDE_A  = (byte) 1;
    public static final byte SIDE_B = (byte) 2;
    /**
     * Shared generator seeded once with the class-load time, so each run yields a different
     * sequence; randomRange draws from it.
     */
    public static Random RANDOM = new Random(GameUtil.currentTimeMillis());
    /**
     * One cached row of identical ARGB pixels for fillColorRect. Every call shares it, and it is
     * rebuilt whenever the requested width or color differs from the cached one.
     */
    private static int[] fillRow;
    public static final int CELL_13 = 13;
    public static final int CELL_14 = 14;
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_1 = 1;
    public static final int ROTATE_2 = 2;
    public static final int ROTATE_3 = 3;


    public static final int ROTATE_4 = 4;
    /**
     * Base frame colors. drawStyledFrame uses entry 0 as the fill and entries 1 to 4 for the four
     * nested outlines, and styles 2 and 3 copy this array before changing the colors, so it is
     * never altered.
     */
    public static final int[] PALETTE = {0xf9d597, 0xc07425,
            0xe2a45c, 0xe3b366, 0xe8c590};
    /**
     * Bits of the gzip header flag byte. gunzip tests EXTRA, NAME, COMMENT and HCRC to skip the
     * optional header fields that follow the fixed ten bytes.
     */
    private static final int FLAG_TEXT = 1;

    private static final int FLAG_HCRC = 2;
    private static final int FLAG_EXTRA = 4;
    private static final int FLAG_NAME = 8;
    private static final int FLAG_COMMENT = 16;
    private static final int BTYPE_STORED = 0;
    private static final int BTYPE_FIXED = 1;
    private static final int BTYPE_DYNAMIC = 2;
    private static final int BTYPE_RESERVED = 3;
    /**
     * Code-length symbols from 16 up are run codes: 16 repeats the previous length, and 17 and 18
     * write runs of zeros (see readCodeLengths).
     */
    private static final int CODE_REPEAT_PREV = 16;
    /**
     * A highest symbol index, not a count. The fixed literal/length alphabet has 288 symbols (0 to
     * 287) and the fixed distance alphabet has 32 (0 to 31). The length arrays are therefore one
     * larger, and buildHuffman receives these values as the last symbol to place.
     */
    private static final int FIXED_LIT_CODES = 287;
    private static final int FIXED_DIST_CODES = 31;

    /**
     * Highest code-length symbol (0 to 18), passed to buildHuffman as the last index of the
     * 19-entry clen array.
     */
    private static final int CODE_LENGTH_CODES = 18;
    private static final int END_OF_BLOCK = 256;
    /**
     * Extra bits per length symbol, indexed by the symbol minus 257. Only indexes 0 to 28 are ever
     * read, because gunzip rejects 29 and above before the lookup.
     */
    private static final int[] LENGTH_EXTRA_BITS = {0, 0, 0, 0, 0, 0, 0,
            0,
            1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5,
            5, 5, 5,
            0, 99, 99};
    /**
     * Base match length per length symbol minus 257, with the extra bits added on top. Example:
     * symbol 266 gives index 9, base 13 and one extra bit, so a length of 13 or 14.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9,
            10, 11,
            13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99,
            115,
            131, 163, 195, 227, 258, 0, 0};
    /**
     * Extra bits per distance symbol. Together with DIST_BASE it covers symbols 0 to 29, and
     * gunzip rejects a decoded distance symbol of 30 or 31.
     */
    private static final int[] DIST_EXTRA_BITS = {0, 0, 0, 0, 1,
            1, 2,
            2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10,
            11,
            11, 12, 12, 13, 13};
    /**
     * Base distance per distance symbol. Example: symbol 4 gives base 5 plus one extra bit, so a
     * distance of 5 or 6 bytes back.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9,
            13, 17,
            25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025,
            1537,
            2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    /**
     * Order in which a dynamic block lists the 3-bit lengths of the code-length alphabet. At least
     * four are always sent, so symbols 16, 17, 18 and 0 always get an entry.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18,
            0,
            8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    /**
     * Bit-reader state shared by gunzip, readBits, decodeSymbol and readCodeLengths. inPos is the
     * next byte to load, bitBuffer is the last byte loaded, and bitCount is the index of the next
     * unread bit in it; 0 means a fresh byte must be loaded.
     */
    private static int inPos;
    private static int bitBuffer;
    private static int bitCount;

    /**
     * Per-instance counter for nextId, stored as a single entry under idKey; the table itself is
     * also the lock, and the constructor seeds it with 0.
     */
    private Hashtable idCounters = new Hashtable();
    private Integer idKey = new Integer(0);
    /** 黑色 */
    public static final int COLOR_NONE = 0x000000;
    /** 灰色 */
    public static final int COLOR_GRAY = 0x808080;
    /** 浅灰色 */
    public static final int COLOR_LIGHT_GRAY = 0xc0c0c0;
    /** 白色 */
    public static final int COLOR_WHITE = 0xffffff;
    /** 红色 */
    public static final int COLOR_RED = 0xff0000;
    /** 黄色 */
    public static final int COLOR_YELLOW = 0xffff00;
    /** 绿色 */
    public static final int COLOR_GREEN = 0x00ff00;
    /** 青色 */
    public static final int COLOR_CYAN = 0x00ffff;
    public static final int COLOR_SLATE = 0x6fbbf9;
    /** 品红 */
    public static final int COLOR_MAGENTA = 0xff00ff;
    /** 浅黄色 */
    public static final int COLOR_IVORY = 0xffff80;
    /** 薄荷绿 */
    public static final int COLOR_MINT = 0xff80;
    /** 浅青色 */
    public static final int COLOR_SKY = 0x80ffff;
    /** 淡蓝色 */
    public static final int COLOR_PALE_BLUE = 0x8080ff;
    /** 玫红色 */
    public static final int COLOR_ROSE = 0xff0080;
    /** 橙色 */
    public static final int COLOR_ORANGE = 0xff8040;
    /** 深棕色 */
    public static final int COLOR_DARK_BROWN = 0x3d2000;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_9 = 9;
    public static final byte TYPE_10 = 10;
    public static final byte TYPE_11 = 11;
    public static final int GRID_W = 16;
    public static final int GRID_H = 16;
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int NO_HANDLE = -2;
    public static final int BIT_1 = 1;
    public static final int BIT_2 = 2;
    public static final int BIT_4 = 4;
    public static final int BIT_8 = 8;
    public static final int BIT_16 = 16;
    public static final int BIT_32 = 32;
    public static final int BIT_64 = 64;
    public static final int BIT_128 = 128;
    public static final int BIT_256= 256;

    public static final byte CODE_NEG2 = -2;
    public static final byte CODE_NEG1 = -1;
    public static final byte CODE_NEG100 = -100;
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;
    public static final byte CODE_3 = 3;
    public static final byte CODE_2 = 2;
    public static final byte CODE_4 = 4;
    public static final byte CODE_5 = 5;
    public static final byte CODE_6 = 6;
    public static final byte CODE_99 = 99;
    public static final byte CODE_100 = 100;
    public static final int INDEX_NONE = -1;
    public static final int INDEX_0 = 0x00;
    public static final int INDEX_1 = 0x01;
    public static final int INDEX_2 = 0x02;
    public static final int INDEX_3 = 0x03;
    public static final int KIND_A0 = 0x00;
    public static final int KIND_A1 = 0x01;
    public static final int KIND_A2 = 0x02;
    public static final int KIND_A3 = 0x03;
    public static final byte ROLE_0 = 0x00;
    public static final byte ROLE_1 = 0x01;
    public static final byte ROLE_2 = 0x02;
    public static final byte SIDE_0 = 0x00;
    public static final byte SIDE_1 = 0x01;
    public static final byte LAYER_0 = 0x00;
    public static final byte LAYER_1 = 0x01;
    public static final byte LAYER_2 = 0x02;
    public static final byte FACING_0 = 0x00;
    public static final byte FACING_1 = 0x01;
    public static final byte SLOT_NONE= -1;
    public static final Engine NO_ENGINE = null;
    public static final byte STATE_NONE = -1;
    public static final byte PHASE_0 = 0x00;
    public static final byte PHASE_1 = 0x01;
    public static final byte PHASE_2 = 0x02;
    public static final int STEP_0 = 0x00;

    public static final int STEP_1 = 0x01;
    public static final int STEP_2 = 0x02;
    public static final int ACTION_0 = 0x00;
    public static final int ACTION_1 = 0x01;
    public static final int ACTION_2 = 0x02;

    public static final int CMD_0 = 0x00;
    public static final int CMD_1 = 0x01;
    public static final int CMD_2 = 0x02;
    public static final int CMD_3 = 0x03;
    public static final int CMD_4 = 0x04;
    public static final String FILE_MALE = "male.ctn";
    public static final String FILE_HORSE = "horse.ctn";
    public static final String FILE_EFFECT = "effect.ctn";
    public static final String FILE_MAGIC = "magic.ctn";
    public static final int STATE_0 = 0x00;
    public static final int STATE_1 = 0x01;
    public static final int STATE_2 = 0x02;
    public static final int STATE_3 = 0x03;
    public static final int STATE_4 = 0x04;
    public static final int STATE_5 = 0x05;
    public static final int STATE_6 = 0x06;
    public static final int FLAG_0 = 0x00;
    public static final int FLAG_1 = 0x01;
    public static final int ANIM_0 = 0;
    public static final int ANIM_1 = 1;
    public static final int ANIM_2 = 2;

    public static final int ANIM_3 = 3;
    public static final int ANIM_4 = 4;
    public static final int ANIM_5 = 5;
    public static final int ANIM_6 = 6;
    /**
     * Paired step tables read by dirDeltaX and dirDeltaY at index step * 2 + dir, so steps 0 to 3
     * with dir 0 or 1 cover all eight entries.
     */
    public static final int[] DIR_DY8 = {0, -1, -1, 0, 1, 0, 0, 1};
    public static final int[] DIR_DX8 = {0, 1, 1, 0, -1, 0, 0, -1};
    public static final int[] DIR_ALT_X = {1, -1, -1, -1, 1, 1, -1, 1};
    public static final int[] DIR_ALT_Y = {-1, -1, -1, 1, 1, -1, 1, 1};
    public static final int ROW_HEIGHT = 20;
    public static final int COL_WIDTH = 20;
    public static final int[] FRAME_OFFSETS = {0, 0, 20, 0, 40,
            0, 0, 20, 20, 20, 40, 20, 0, 40, 20, 40, 40, 40,
            60, 0,
            60, 20, 60, 40, 0, 60, 20, 60, 40, 60, 60, 60, 80,
            0, 80, 20,
            80, 40, 80, 60, 0, 80, 20, 80, 40, 80, 60, 80, 80,
            80};

    /** 方向步进表（16 元素），由 dirStep 查表 */
    public static final int[] DIR_STEP_TABLE = {0, 1, 0, -1,
            1, 0,
            -1, 0, -1, 0, 1, 0, 0, -1, 0, 1};
    /** 正弦查表，按度索引，定点数 10000 基数，范围 [0, 90 度] */
    public static final int[] SIN_TABLE = {0, 175, 349, 523,
            698,
            872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250,
            2419,
            2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907,
            4067,
            4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446,
            5592,
            5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820,
            6947,
            7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986,
            8090,
            8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910,
            8988,
            9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563,
            9613,
            9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925,
            9945,
            9962, 9976, 9986, 9994, 9998, 10000,};
    /** 按键存储值的 Hashtable */
    private static Hashtable storedValues = new Hashtable();
    /**
     * Characters that wrapByChar keeps from opening a line; both ASCII and full-width forms are
     * listed.
     */
    private static final String PUNCTUATION = ",.?:\"!;，。？：“”！；";
    /**
     * Message codes. The ones used in this class are passed to the DataReader constructor to build
     * outgoing packets, such as CMD_105 in sendCoords and CMD_196 in requestUnitInfo.
     */
    public static final short CMD_101 = 101;
    public static final short CMD_102 = 102;
    public static final short CMD_103 = 103;
    public static final short CMD_104 = 104;
    public static final short CMD_105 = 105;
    public static final short CMD_106 = 106;
    public static final short CMD_107 = 107;
    public static final short CMD_108 = 108;
    public static final short CMD_109 = 109;
    public static final short CMD_110 = 110;
    public static final short CMD_111 = 111;
    public static final short CMD_113 = 113;
    public static final short CMD_114 = 114;
    public static final short CMD_115 = 115;
    public static final short CMD_116 = 116;
    public static final short CMD_117 = 117;
    public static final short CMD_120 = 120;
    public static final short CMD_121 = 121;
    public static final short CMD_122 = 122;
    public static final short CMD_123 = 123;
    public static final short CMD_124 = 124;
    public static final short CMD_125 = 125;
    public static final short CMD_126 = 126;
    public static final short CMD_127 = 127;
    public static final short CMD_128 = 128;
    public static final short CMD_129 = 129;
    public static final short CMD_130 = 130;
    public static final short CMD_131 = 131;
    public static final short CMD_132 = 132;
    public static final short CMD_133 = 133;
    public static final short CMD_134 = 134;
    public static final short CMD_135 = 135;
    public static final short CMD_136 = 136;
    public static final short CMD_137 = 137;
    public static final short CMD_138 = 138;
    public static final short CMD_139 = 139;
    public static final short CMD_142 = 142;
    public static final short CMD_143 = 143;
    public static final short CMD_144 = 144;
    public static final short CMD_145 = 145;
    public static final short CMD_146 = 146;
    public static final short CMD_147 = 147;
    public static final short CMD_148 = 148;
    public static final short CMD_149 = 149;
    public static final short CMD_150 = 150;
    public static final short CMD_151 = 151;
    public static final short CMD_152 = 152;
    public static final short CMD_153 = 153;
    public static final short CMD_154 = 154;
    public static final short CMD_155 = 155;
    public static final short CMD_156 = 156;
    public static final short CMD_157 = 157;
    public static final short CMD_158 = 158;

    public static final short CMD_159 = 159;

    public static final short CMD_160 = 160;
    public static final short CMD_161 = 161;

    public static final short CMD_162 = 162;
    public static final short CMD_163 = 163;

    public static final short CMD_164 = 164;

    public static final short CMD_165 = 165;
    public static final short CMD_172 = 172;
    public static final short CMD_173 = 173;
    public static final short CMD_174 = 174;
    public static final short CMD_186 = 186;
    public static final short CMD_187 = 187;
    public static final short CMD_188 = 188;
    public static final short CMD_189 = 189;
    public static final short CMD_190 = 190;
    public static final short CMD_191 = 191;
    public static final short CMD_192 = 192;
    public static final short CMD_193 = 193;
    public static final short CMD_194 = 194;
    public static final short CMD_195 = 195;
    public static final short CMD_196 = 196;
    public static final short CMD_197 = 197;
    public static final short CMD_198 = 198;
    public static final short CMD_199 = 199;
    public static final short CMD_200 = 200;

    public static final short CMD_236 = 236;
    public static final short CMD_237 = 237;
    public static final short CMD_238 = 238;
    public static final short CMD_239 = 239;
    public static final short CMD_235 = 235;
    public static final short CMD_297 = 297;
    public static final short CMD_336 = 336;
    public static final short CMD_348 = 348;
    public static final short CMD_2381 = 2381;
    public static final short CMD_2382 = 2382;

    /**
     * Packets held under a pack(kind, id) key. requestUnitInfo rewinds and requeues a match
     * instead of asking the server, and removeUnitsByKind swaps in a filtered copy of the table.
     */
    public static Hashtable pendingByKey  = new Hashtable();


    /** 将 int 装箱为 Integer。 */
    public static Integer boxInt(int v) { return new Integer(v); }

    /** 将两个 int 值 (a, b) 打包为单个 Long 键，a 占高 32 位。 */
    public static Long pack(int a, int b) {
        // The (long) cast happens before the shift, so a stays in the upper 32 bits; for example,
        // pack(3, 7) is 0x0000000300000007. highInt recovers a only when b is non-negative,
        // because a negative b is sign-extended across the upper half before the OR.
        return new Long(((long) a << 32) | b);
    }

    /** 从 pack 打包的 Long 键中提取高 32 位 int。 */
    public static int highInt(Long key) { long l = key; return (int) (l >> 32); }

    /** 从 pack 打包的 Long 键中提取低 32 位 int。 */
    public static int lowInt(Long key) { long l = key; return (int) l; }

    /**
     * 根据方向、步数和长度计算 X 轴增量。
     * 公式：DX8[2*步数 + 方向] * 长度
     */
    public static int dirDeltaX(byte dir, int step, int length) {
        // dir selects one of two columns and step selects the pair; for example, dirDeltaX(0, 1,
        // 5) reads DIR_DX8[2] = 1 and returns 5. A step above 3, or a dir other than 0 or 1,
        // indexes outside the eight entries.
        return DIR_DX8[(step << 1) + dir] * length;
    }

    /**
     * 根据方向、步数和长度计算 Y 轴增量。
     * 公式：DY8[2*步数 + 方向] * 长度
     */
    public static int dirDeltaY(byte dir, int step, int length) {
        // Same indexing as dirDeltaX, on the vertical table; for example, dirDeltaY(0, 2, 4) reads
        // DIR_DY8[4] = 1 and returns 4.
        return DIR_DY8[(step << 1) + dir] * length;
    }

    /**
     * 查方向步进表。
     * 公式：DIR_STEP_TABLE[4*index + 2*(sub&1) + cat]
     *
     * @param cat   方向类别 (0 或 1)
     * @param index 主索引
     * @param sub   子索引 (sub & 1 确定列)
     */
    public static int dirStep(byte cat, int index, int sub) {
        // index picks a group of four, bit 0 of sub picks a pair within it, and cat picks the
        // entry. Example: dirStep(0, 1, 0) reads entry 4, which is 1, while cat 1, index 2, sub 3
        // reads entry 11, which is 0. index must lie in 0 to 3.
        return DIR_STEP_TABLE[(index << 2) + ((sub & 1) << 1) + cat];
    }

    /**
     * 根据从 (prevX, prevY) 到 (currX, currY) 的位移计算主方向与斜向分组，
     * 写入 results[0] 和 results[1]；无位移时写入默认值。
     */
    public static void directionTo(int defaultX, int defaultY, int prevX, int prevY, int currX, int currY, int[] results) {
        // 计算位置差
        int dx = currX - prevX;
        int dy = currY - prevY;

        // The defaults are written before the zero-movement check, so the caller always gets both
        // slots filled, even when the early return is taken.
        results[0] = defaultX;
        results[1] = defaultY;

        // 如果没有移动 (dx=0, dy=0)
        if (dx == 0 && dy == 0) {
            return;
        }

        // A tie between |dx| and |dy| counts as horizontal. Example: moving from (0, 0) to (5, -2)
        // gives dx 5 and dy -2, so results[0] becomes 1, and because dy is negative results[1]
        // becomes 0.
        if ((Math.abs(dx) - Math.abs(dy)) >= 0) {
            // 水平移动为主
            if (dx >= 0) {
                results[0] = 1;
                if (dy >= 0) {
                    results[1] = 2;
                } else {
                    results[1] = 0;
                }
            } else {
                results[0] = 2;
                if (dy >= 0) {
                    results[1] = 3;
                } else {
                    results[1] = 1;
                }
            }
        } else {
            // 垂直移动为主
            if (dy >= 0) {
                results[0] = 0;
                if (dx >= 0) {
                    results[1] = 2;
                } else {
                    results[1] = 3;
                }
            } else {
                results[0] = 3;
                if (dx >= 0) {
                    results[1] = 0;
                } else {
                    results[1] = 1;
                }
            }
        }
    }

    /**
     * Maps the sign of n to 0, 1 or 2 for negative, zero and positive, which makes the result
     * usable as an array index.
     */
    private static int signPlusOne(int n) {
        int s = n > 0 ? 1 : (n == 0 ? 0 : -1);
        return s + 1;
    }

    /**
     * The result lies in [min, max), with max exclusive; for example, randomRange(3, 7) returns 3
     * plus a value from 0 to 3. An empty or inverted range returns min without touching RANDOM.
     */
    public static int randomRange(int min, int max) {
        if(max<=min)
            return min;
        return min+Math.abs(RANDOM.nextInt())%(max-min);
    }

    /**
     * Grows a in place to cover b. Both arrays are {x, y, width, height}, and a width of 0 marks
     * an empty rectangle. Example: a = {0, 0, 10, 10} and b = {5, 5, 10, 2} give right edge
     * max(10, 15) = 15 and bottom max(10, 7) = 10, so a becomes {0, 0, 15, 10}.
     */
    public static void unionRect(int[] a, int[] b) {
        // An empty b leaves a unchanged, and an empty a simply takes b's four values.
        if (b[2] == 0) return;
        if (a[2] == 0) {
            a[0] = b[0]; a[1] = b[1]; a[2] = b[2]; a[3] = b[3];
        } else {
            int ox = a[0], oy = a[1], oe = a[0] + a[2], od = a[1] + a[3];
            a[0] = ox < b[0] ? ox : b[0];
            a[1] = oy < b[1] ? oy : b[1];
            int r = oe > b[0] + b[2] ? oe : b[0] + b[2];
            int bt = od > b[1] + b[3] ? od : b[1] + b[3];
            a[2] = r - a[0];
            a[3] = bt - a[1];
        }
    }

    /**
     * 根据指定分隔符拆分字符串为字符串数组。
     * 等同于 String.split(String.valueOf(delim)) 但在 J2ME/CLDC 上无需正则表达式。
     */
    public static String[] splitString(String s, char delim) {
        // Adjacent or trailing delimiters yield empty strings: "a,,b" gives ["a", "", "b"], "a,"
        // gives ["a", ""], and a string without the delimiter comes back as a one-element array.
        int start = 0;
        Vector v = new Vector();
        while (true) {
            int idx = s.indexOf(delim, start);
            if (idx == -1) break;
            v.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        v.addElement(s.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public static String[] splitLines(String s) {
        return splitString(s, '\n');
    }

    /**
     * Returns 0 for a null or empty array. With parseTags, widths count markup the way
     * drawRichText renders it; otherwise the raw characters are measured in the default font.
     */
    public static int maxStringWidth(String[] lines, boolean parseTags) {
        int max = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // drawRichText(null,...) measures the line and returns its width without painting.
                int w = parseTags
                        ? GameUtil.drawRichText(null, lines[i], 0, 0, 0, 0, true, 0)
                        : Fonts.defaultFont.stringWidth(lines[i]);
                if (max < w) {

                    max = w;
                }
            }
        }
        return max;
    }

    /**
     * The top byte of color is the alpha. An alpha of 0 draws nothing, 0xff draws a plain opaque
     * fillRect, and any other value goes through drawRGB with alpha processing.
     */
    public static void fillColorRect(Graphics g, int color, int x, int y, int w, int h) {
        int alpha = color & 0xff000000;
        if (alpha == 0) return;
        if (alpha == 0xff000000) {
            g.setColor(color & 0xffffff);
            g.fillRect(x, y, w, h);
        } else {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            boolean needNew = false;
            // The row is reused while width and color match, so a run of translucent fills of the
            // same size allocates it once.
            if (fillRow == null) {
                needNew = true;
            } else if(w != fillRow.length || color != fillRow[0]) {
                needNew = true;
            }
            if (needNew) {
                fillRow = new int[w];
                for (int i = 0; i < w; i++) {
                    fillRow[i] = color;
                }
            }
            // A scan length of 0 makes drawRGB read the same w pixels for each of the h rows, so
            // one row of data fills the whole rectangle.
            g.drawRGB(fillRow, 0, 0, x, y, w, h, true);
        }
    }

    /**
     * The fill color is drawn last, so it always lies on top of the stroke copies. Null or empty
     * text draws nothing and returns before any color is set.
     */
    public static void drawString3D(Graphics g, String s, int x, int y, int fgColor, int strokeColor, int anchor) {
        if (s == null || s.length() == 0) {
            return;
        }

        // A negative stroke color turns the outline off entirely, whatever the draw level.
        if (strokeColor < 0) {
            g.setColor(fgColor);
            drawFontString(g, s, x, y, anchor);
            return;
        }

        // Level 0 strokes all eight neighbours one pixel away, level 1 only the four orthogonal
        // ones, and level 2 a single copy down and to the right as a drop shadow. Any other level
        // draws no stroke. Each copy costs a drawString, so level 0 draws the text nine times.
        switch (GameMain.draw3DStringLevel) {
            case 0:
                g.setColor(strokeColor);
                drawFontString(g, s, x + 1, y - 1, anchor);
                drawFontString(g, s, x - 1, y + 1, anchor);
                drawFontString(g, s, x - 1, y - 1, anchor);
                drawFontString(g, s, x + 1, y + 1, anchor);
                drawFontString(g, s, x, y - 1, anchor);
                drawFontString(g, s, x, y + 1, anchor);
                drawFontString(g, s, x - 1, y, anchor);
                drawFontString(g, s, x + 1, y, anchor);
                break;
            case 1:
                g.setColor(strokeColor);

                drawFontString(g, s, x, y - 1, anchor);
                drawFontString(g, s, x, y + 1, anchor);
                drawFontString(g, s, x - 1, y, anchor);
                drawFontString(g, s, x + 1, y, anchor);
                break;
            case 2:
                g.setColor(strokeColor);
                drawFontString(g, s, x + 1, y + 1, anchor);
                break;
            default:
                break;
        }
        g.setColor(fgColor);
        drawFontString(g, s, x, y, anchor);
    }

    public static void drawOutlineText(Graphics g, String s, int x, int y, int fgColor, int strokeColor, int anchor) {
        if (strokeColor < 0) {
            g.setColor(fgColor);
            drawFontString(g, s, x, y, anchor);
            return;
        }

        // Here the ring is centred on (x + 1, y + 1), and the text lands there for levels 0, 1 and
        // any other value. With level 2 or a negative strokeColor it is drawn at (x, y).
        switch (GameMain.draw3DStringLevel) {
            // Level 0 stamps the eight positions around (x + 1, y + 1) inside the 3 by 3 block
            // from (x, y) to (x + 2, y + 2). The whole label therefore sits one pixel right and
            // down compared with drawString3D.
            case 0:
                g.setColor(strokeColor);
                drawFontString(g, s, x + 2, y, anchor);
                drawFontString(g, s, x, y + 2, anchor);
                drawFontString(g, s, x, y, anchor);
                drawFontString(g, s, x + 2, y + 2, anchor);
                drawFontString(g, s, x + 1, y, anchor);
                drawFontString(g, s, x + 1, y + 2, anchor);
                drawFontString(g, s, x, y + 1, anchor);
                drawFontString(g, s, x + 2, y + 1, anchor);
                break;
            case 1:
                g.setColor(strokeColor);

                drawFontString(g, s, x + 1, y, anchor);
                drawFontString(g, s, x + 1, y + 2, anchor);
                drawFontString(g, s, x, y + 1, anchor);
                drawFontString(g, s, x + 2, y + 1, anchor);
                break;
            case 2:
                g.setColor(strokeColor);
                drawFontString(g, s, x + 1, y + 1, anchor);
                g.setColor(fgColor);
                drawFontString(g, s, x, y, anchor);
                return;
            default:
                break;
        }
        g.setColor(fgColor);
        drawFontString(g, s, x + 1, y + 1, anchor);
    }

    public static int stringWidthDefault(String s) {
        return stringWidthWithShadow(s, Fonts.defaultFont);
    }

    /**
     * Adds the pixels the outline takes up beyond the plain glyphs: 2 for levels 0 and 1 (one on
     * each side), 1 for the level 2 shadow, and 0 otherwise. Example: a string 30 pixels wide
     * measures 32 at level 0.
     */
    public static int stringWidthWithShadow(String s, Font font) {
        int w = font.stringWidth(s);
        switch (GameMain.draw3DStringLevel) {
            case 1:
            case 0:
                w += 2;
                break;
            case 2:
                w++;
                break;
            default:
                break;
        }
        return w;
    }

    public static int defaultFontHeight() {
        return fontHeightWithShadow(Fonts.defaultFont);
    }

    /**
     * Applies the same padding as stringWidthWithShadow to the font height, so vertical layout
     * matches the drawn outline.
     */
    public static int fontHeightWithShadow(Font font) {
        int h = font.getHeight();
        switch (GameMain.draw3DStringLevel) {
            case 1:
            case 0:
                h += 2;
                break;
            case 2:
                h++;
                break;
            default:
                break;
        }
        return h;
    }

    /**
     * Every outline and shadow copy goes through here, so Fonts.textOffsetY lifts all of them by
     * the same amount and they stay aligned with the main text.
     */
    public static void drawFontString(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, y - Fonts.textOffsetY, anchor);
    }

    /** 用图像字符精灵绘制数字文本。 */
    public static int drawSpriteText(Graphics g, Sprite img, String text, int x, int y, int anchor) {
        return drawSpriteTextIndexed(g, img, 0, text, x, y, 0, anchor);
    }

    /**
     * 按锚点用精灵帧绘制数字及 + - / ( ) 符号，返回绘制总宽度；g 为 null 时只计算宽度。
     */
    public static int drawSpriteTextIndexed(Graphics g, Sprite img, int imgIndex, String text, int x, int y, int spacing, int anchorFlag) {
        // A null sprite draws nothing and measures as 0.
        if (img == null) {
            return 0;
        }

        // Every character is taken to be as wide as the frame at imgIndex, so the glyph frames in
        // the sprite must share one size.
        int charWidth = img.getFrameWidth(imgIndex);
        int charHeight = img.getFrameHeight(imgIndex);
        int nLen = text.length();
        // Anchoring uses the width without spacing, while the returned width adds the spacing
        // after each character.
        int totalWidth = nLen * charWidth;

        // These bits follow the MIDP Graphics constants: 1 is HCENTER, 8 RIGHT, 2 VCENTER and 32
        // BOTTOM. With neither horizontal bit set, x is the left edge; with neither vertical bit
        // set, y is the top.
        if ((anchorFlag & 1) > 0) {
            x -= totalWidth / 2;
        } else if ((anchorFlag & 8) > 0) {
            x -= totalWidth;
        }

        if ((anchorFlag & 2) > 0) {
            y -= charHeight / 2;
        } else if ((anchorFlag & 0x20) > 0) {
            y -= charHeight;
        }

        int drawnWidth = 0;
        for (int i = 0; i < nLen; i++) {
            char c = text.charAt(i);
            int frameIndex = -1;

            // Frame order within the sprite: digits 0 to 9 at imgIndex + 0 to + 9, then '+' at 10,
            // '-' at 11, '/' at 12, '(' at 13 and ')' at 14. toDigitArray uses the same 10 and 11
            // for the sign.
            if (c >= '0' && c <= '9') {

                frameIndex = c - '0';
            } else if (c == '+') {
                frameIndex = 10;
            } else if (c == '-') {
                frameIndex = 11;
            } else if (c == '/') {
                frameIndex = 12;
            } else if (c == '(') {
                frameIndex = 13;
            } else if (c == ')') {
                frameIndex = 14;
            }

            if (g != null) {
                img.draw(g, imgIndex + frameIndex, x, y);
            }

            // Example: "12" with 7-pixel frames, spacing 1 and anchor 1 starts 7 pixels left of x
            // and returns 16.
            x += charWidth + spacing;
            drawnWidth += charWidth + spacing;
        }
        return drawnWidth;
    }

    /** 绘制上升飞字文本 */
    public static void drawFlyText(Graphics g, int x, int y, String text, int color, int riseHeight, int timeRatio, int maxTime, boolean withShadow) {
        int textX = x;
        // timeRatio is a percentage of riseHeight. With riseHeight 30 and timeRatio 50 the text
        // sits 15 pixels above y; at 100 it reaches the full height.
        int textY = y - riseHeight * timeRatio / 100;

        if (withShadow) {
            // A stroke color of 0 gives a black outline, in the style set by
            // GameMain.draw3DStringLevel.
            drawString3D(g, text, textX, textY, color, 0, ANCHOR_32 | ANCHOR_1); // BOTTOM | HCENTER = 32+1
        } else {
            g.setColor(color);
            g.drawString(text, textX, textY, ANCHOR_32 | ANCHOR_1);
        }
    }

    /** 绘制上升飞字数字 */
    public static void drawFlyNumbers(Graphics g, int x, int y, int[] digits, int scale, int riseHeight, int timeRatio, int maxTime) {
        int textX = x;
        int textY = y;

        // Each scale value selects a block of flyNumberBlockCount frames after flyNumberIndex, and
        // the digit values from toDigitArray are offsets into that block.
        int firstFrame = GameMain.flyNumberIndex + scale * GameMain.flyNumberBlockCount;
        int cw = GameMain.numberImage.getFrameWidth(firstFrame);

        // The text is centred using the first frame's width for every digit, but x advances by
        // each frame's own width, so frames of unequal width shift the centring.
        int totalWidth = digits.length * cw;
        int offsetX = textX - totalWidth / 2;
        int offsetY = textY - riseHeight * timeRatio / 100;

        for (int j = 0; j < digits.length; ++j) {
            int frame = digits[j] + firstFrame;
            GameMain.numberImage.draw(g, frame, offsetX, offsetY);
            offsetX += GameMain.numberImage.getFrameWidth(frame);
        }
    }

    /** 将整数转换为数字索引的 int 数组（ASCII 转换） */
    public static int[] toDigitArray(int value) {
        // The first entry is always a sign frame, 11 for negative and 10 otherwise, followed by
        // one entry per decimal digit. Examples: -25 becomes {11, 2, 5}, and 7 becomes {10, 7}.
        Vector v = new Vector();
        if (value < 0) {
            v.addElement(new Integer(11)); // '-'
            value = -value;
        } else {

            v.addElement(new Integer(10)); // '+'
        }
        String s = "" + value;
        for (int j = 0; j < s.length(); ++j) {
            v.addElement(new Integer(s.charAt(j) - '0'));
        }
        int[] arr = new int[v.size()];
        for (int j = 0; j < arr.length; ++j) {
            arr[j] = ((Integer) v.elementAt(j)).intValue();
        }
        return arr;
    }

    /** 计算两个矩形在特定方向上的间隙（0=上，1=左，2=右，3=下），重叠时为 0 */
    public static int edgeGap(int ox, int oy, int ow, int oh, int tx, int ty, int tw, int th, int direction) {
        // The gap is positive when the rectangles are apart on that side and 0 when they touch or
        // overlap there. Example: o at y 50 and t with ty 10 and th 30 in direction 0 give 50 - 40
        // = 10. A direction outside 0 to 3 returns 0.
        int gap = 0;

        switch (direction) {
            case 0: // 上方
                gap = (oy - (ty + th));
                break;
            case 1: // 左方
                gap = (ox - (tx + tw));
                break;
            case 2: // 右方
                gap = (tx - (ox + ow));
                break;
            case 3: // 下方
                gap = (ty - (oy + oh));
                break;
        }
        if (gap < 0) {
            gap = 0;
        }
        return gap;
    }

    /**
     * Edges are exclusive, so rectangles that only touch, such as (0, 0, 10, 10) and (10, 0, 5,
     * 5), do not overlap.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 + w1 <= x2) ||
                (x1 >= x2 + w2) ||
                (y1 + h1 <= y2) ||
                (y1 >= y2 + h2)) {
            return false;
        }
        return true;
    }

    /**
     * Writes {x, y, w, h} of the intersection to dst. The right and bottom edges are summed in
     * long, so large coordinates plus sizes cannot wrap. Example: (0, 0, 10, 10) with (5, 8, 10,
     * 10) gives {5, 8, 5, 2}.
     */
    public static void intersectRect(int ax, int ay,int aw, int ah, int bx, int by,int bw, int bh, int[] dst) {
        int outX = ax;
        int outY = ay;
        long outW = aw;
        long outH = ah;
        outW += ax;
        outH += ay;
        long bRight = bw;
        long bBottom = bh;
        bRight += bx;
        bBottom += by;
        if (outX < bx) {
            outX = bx;
        }
        if (outY < by) {
            outY = by;
        }
        if (outW > bRight) {
            outW = bRight;
        }
        if (outH > bBottom) {
            outH = bBottom;
        }
        outW -= outX;
        outH -= outY;
        // Disjoint rectangles give a zero or negative width or height; for instance, (0, 0, 5, 5)
        // with (10, 0, 5, 5) yields x 10 and width -5. The clamp only keeps that negative value
        // within int range before the cast.
        if (outW < -2147483648L) {
            outW = -2147483648L;
        }
        if (outH < -2147483648L) {
            outH = -2147483648L;
        }
        dst[0] = outX;
        dst[1] = outY;
        dst[2] = (int) (outW);
        dst[3] = (int) (outH);
    }

    /**
     * Inclusive test: t is contained when its edges lie on or inside o's, so a rectangle contains
     * itself.
     */
    public static boolean rectContains(int ox, int oy, int ow, int oh, int tx, int ty, int tw, int th) {
        if (ox <= tx && ox + ow >= tx + tw && oy <= ty && oy + oh >= ty + th) {
            return true;
        }
        return false;
    }

    /**
     * Edges are inclusive on all four sides, so the point (x + w, y + h) counts as inside.
     */
    public static boolean pointInRect(int x, int y, int w, int h, int px, int py) {
        if (x <= px && x + w >= px && y <= py && y + h >= py) {
            return true;
        }
        return false;
    }

    /** 计算两点之间距离 */
    public static int distance(int x1, int y1, int x2, int y2) {
        // The squares are summed in int before isqrt, and the result is the floor of the true
        // distance. Example: (0, 0) to (3, 5) gives sqrt(34), returned as 5.
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (int) isqrt(dx * dx + dy * dy);
    }

    /** Squared distance between two points, summed in int like {@link #distance}. */
    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /** 逐位法整数平方根 */
    public static long isqrt(long val) {
        // Digit-by-digit square root that returns the floor. b walks down the powers of four while
        // g collects the root. Example for 10: nothing fits until b = 4, when val becomes 6 and g
        // becomes 4. At b = 1, temp 5 fits, val becomes 1 and g = 2 + 1 = 3, which is the result.
        long temp, g = 0, b = 0x4000000000000000L;
        do {
            if (val >= (temp = g + b)) {
                val -= temp;
                g = (g >> 1) + b;
            } else {
                g = g >> 1;
            }
        } while ((b = (b >> 2)) > 0);
        return g;
    }

    /** 输出调试日志。 */
    public static void logLine(String line) { System.out.println(line); }

    /**
     * Angles are folded into [0, 360) and then onto the 0 to 90 table by symmetry. Examples: 120
     * reads SIN_TABLE[60] = 8660, and -30 becomes 330 and returns -SIN_TABLE[30] = -5000.
     */
    public static int sinDeg(int angle) {
        if (angle < 0) {
            angle += (-angle / 360 + 1) * 360;
        }
        int deg = angle % 360, ret = 0;
        if (0 <= deg && deg <= 90) {
            ret = SIN_TABLE[deg];
        } else if (90 < deg && deg <= 180) {
            ret = SIN_TABLE[180 - deg];
        } else if (180 < deg && deg <= 270) {
            ret = -SIN_TABLE[deg - 180];
        } else if (270 < deg && deg < 360) {
            ret = -SIN_TABLE[360 - deg];
        }
        return ret;
    }

    /**
     * Uses cos(a) = sin(90 - a), so cosDeg(0) reads sin 90 = 10000 and cosDeg(180) reads sin(-90)
     * = -10000.
     */
    public static int cosDeg(int angle) {
        return sinDeg(90 - angle);
    }

    /** 计算两个整数的 GCD */
    public static int gcd(int a, int b) {
        // Euclid's algorithm, after putting the larger value first; a zero argument returns the
        // other one. Example gcd(12, 18): swapped to (18, 12), remainders 6 then 0, result 6.
        if (a == 0) {
            return b;
        } else if (b == 0) {
            return a;
        } else {
            if (a < b) {
                int temp = a;
                a = b;
                b = temp;
            }
            int r;
            while (b != 0) {
                r = a % b;
                a = b;
                b = r;
            }
            return a;
        }
    }

    /**
     * Looks first in the folder named after the UI model, then at the resource root. A null model,
     * or exactly AndroidLarge, skips the folder step. Any exception leaves the result null, and an
     * opened stream is always closed.
     */
    public static byte[] readResourceBytes(String path) {
        InputStream is = null;
        byte[] data = null;
        try {
            String model = GameMain.getUIModel();
            if (model != null && !"AndroidLarge".equals(model)) {
                is = SanguoMIDlet.instance.getClass().getResourceAsStream("/" + model + "/" + path);
            }

            if (is == null) {
                is = SanguoMIDlet.instance.getClass().getResourceAsStream("/" + path);
            }
            data = Fonts.readAll(is);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                }
            }
        }
        return data;
    }

    /** 多层矩形边框（colors[0] 填充，其余颜色从外到内描边） */
    public static void drawFrameBorder(Graphics g, int x, int y, int w, int h, int[] colors) {
        int ww = colors.length;
        g.setColor(colors[0]);
        // Graphics.drawRect covers w + 1 by h + 1 pixels, so the first outline (x, y, w - 1, h -
        // 1) covers w by h pixels around the fill. Each later color moves one pixel in on every
        // side.
        g.fillRect(x, y, w - 1, h - 1);
        int m0 = x - 1;
        int n0 = y - 1;
        int m1 = w + 1;
        int n1 = h + 1;

        // Example with three colors and w = 10: the fill covers (x, y, 9, 9), the first outline is
        // drawRect(x, y, 9, 9), covering 10 pixels across, and the second is (x + 1, y + 1, 7, 7).
        for (int i = 1; i < ww; ++i) {
            m0++;
            n0++;
            m1 -= 2;
            n1 -= 2;

            g.setColor(colors[i]);
            g.drawRect(m0, n0, m1, n1);
        }
    }

    /** 在面板四角绘制装饰角框 */
    public static void drawSpriteCorners(Graphics g, int x, int y, int w, int h, Sprite img, int frame) {
        // On the right and bottom the frame's own size is subtracted, so each copy sits flush
        // inside the panel corner. A different transform is passed for each of the four corners.
        int iw = img.getFrameWidth(frame);
        int ih = img.getFrameHeight(frame);
        img.drawTransformed(g, frame, x, y, FACING_0);
        img.drawTransformed(g, frame, x + w - iw, y, 2);
        img.drawTransformed(g, frame, x, y + h - ih, 1);
        img.drawTransformed(g, frame, x + w - iw, y + h - ih, 3);
    }

    /** 在面板上方绘制工具提示（带尖角） */
    public static void drawTooltip(Graphics g, int x, int y, String[] lines, Sprite img) {
        if (lines == null) {
            return;
        }

        // Frame CELL_14 supplies the corner pieces and CELL_13 the pointer. The pointer frame's
        // width also sets how far the box floats above (x, y).
        int cornerW = img.getFrameWidth(CELL_14);
        int cornerH = img.getFrameHeight(CELL_14);
        int pointW = img.getFrameWidth(CELL_13);
        int numLines = lines.length;
        int maxLineW = 0;
        for (int i = 0; i < numLines; i++) {
            int lineW = drawRichText(null, lines[i], 0, 0, 0, 0, true, 0);
            if (maxLineW < lineW) {
                maxLineW = lineW;
            }
        }

        // The width is two corner widths plus the widest measured line plus 2. The height is one
        // font line per text line, but never less than two corner heights. Example: 6-pixel
        // corners and a widest line of 80 give a box 94 wide.
        int totalWidth = (cornerW << 1) + maxLineW + 2;
        int totalHeight = Fonts.defaultFont.getHeight() * numLines;
        if (totalHeight < (cornerH << 1)) {
            totalHeight = (cornerH << 1);
        }
        // The box is centred on x and then shifted left by one corner width, and its bottom sits
        // pointW pixels above y.
        int infoRectX0 = x - cornerW - (totalWidth >> 1);
        int infoRectY0 = y - pointW - totalHeight;
        int infoRectX1 = infoRectX0 + totalWidth;
        int infoRectY1 = infoRectY0 + totalHeight;

        // The translucent fill is laid in three strips: a full-width middle band, and top and
        // bottom bands inset by a corner width. This leaves the corner squares for the corner
        // sprites.
        fillColorRect(g, 0xAAFAFFE5, infoRectX0, infoRectY0 + cornerH, totalWidth, totalHeight - (cornerH << 1));
        fillColorRect(g, 0xAAFAFFE5, infoRectX0 + cornerW, infoRectY0, totalWidth - (cornerW << 1), cornerH);
        fillColorRect(g, 0xAAFAFFE5, infoRectX0 + cornerW, infoRectY0 + totalHeight - cornerH, totalWidth - (cornerW << 1), cornerH);

        g.setColor(0x4F0900);
        g.drawLine(infoRectX0 + cornerW, infoRectY0, infoRectX1 - cornerW, infoRectY0);
        g.drawLine(infoRectX0 + cornerW, infoRectY1, infoRectX1 - cornerW, infoRectY1);
        g.drawLine(infoRectX0, infoRectY0 + cornerH, infoRectX0, infoRectY1 - cornerH);
        g.drawLine(infoRectX1, infoRectY0 + cornerH, infoRectX1, infoRectY1 - cornerH);

        img.drawWithAnchor(g, CELL_13, x, y - pointW, 3, 24);
        drawSpriteCorners(g, infoRectX0, infoRectY0, totalWidth, totalHeight, img, CELL_14);

        g.setColor(0);
        for (int i = 0; i < numLines; ++i) {
            if (lines[i] != null) {
                // Lines containing {x} are parsed with the stroke flag on. Every line is drawn
                // with anchor 20, which in MIDP is TOP | LEFT.
                drawRichText(g, lines[i], infoRectX0 + cornerW, infoRectY0 + Fonts.defaultFont.getHeight() * i, 0, 0, lines[i].indexOf("{x}") != -1, 20);
            }
        }
    }

    /** 水平平铺绘制精灵 */
    public static void drawSpriteRow(Graphics g, int x, int y, int w, Sprite img, int frame, int transform) {
        // Tiles the frame left to right across w pixels, clipped to the strip, then restores the
        // caller's clip.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int iw = img.getFrameWidth(frame);
        int ih = img.getFrameHeight(frame);
        // Transforms 4 to 7 are treated as turning the frame sideways, so its width and height
        // swap before tiling.
        if (transform == 4 || transform == 7 || transform == 6 || transform == 5) {
            int temp = ih;
            ih = iw;
            iw = temp;
        }

        // The count rounds up so a partial last tile is drawn and then cut by the clip. Example: w
        // = 50 with 16-pixel tiles draws four tiles, the last showing 2 pixels. The frame width
        // must be non-zero.
        int count = w / iw;
        if ((w % iw) > 0) {
            count++;
        }
        g.clipRect(x, y, w, ih);
        int ox = x;
        for (int i = 0; i < count; i++) {
            img.drawTransformed(g, frame, ox, y, transform);
            ox += iw;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** 垂直平铺绘制精灵 */
    public static void drawSpriteColumn(Graphics g, int x, int y, int h, Sprite img, int frame, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int iw = img.getFrameWidth(frame);
        int ih = img.getFrameHeight(frame);
        if (transform == 4 || transform == 7 || transform == 6 || transform == 5) {
            int temp = ih;
            ih = iw;
            iw = temp;
        }

        // Rounds up like drawSpriteRow, using the height in place of the width; the frame height
        // must be non-zero.
        int count = h / ih;
        if ((h % ih) > 0) {
            count++;
        }
        g.clipRect(x, y, iw, h);
        for (int i = 0, oy = y; i < count; i++) {
            img.drawTransformed(g, frame, x, oy, transform);
            oy += ih;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** 网格布局绘制精灵 */
    public static void drawSpriteGrid(Graphics g, int x, int y, int w, int h, Sprite img, int frame, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int iw = img.getFrameWidth(frame);
        int ih = img.getFrameHeight(frame);
        // Both counts round up, and the clip trims the last row and column. Unlike the row and
        // column versions, no width/height swap is made for sideways transforms.
        int colCount = w / iw;
        if (w % iw > 0) {
            colCount++;
        }
        int rowCount = h / ih;
        if (h % ih > 0) {
            rowCount++;
        }
        g.clipRect(x, y, w, h);
        for (int i = 0, oy = y; i < rowCount; i++, oy += ih) {
            for (int j = 0, ox0 = x; j < colCount; j++, ox0 += iw) {
                img.drawTransformed(g, frame, ox0, oy, transform);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawDefaultFrame(Graphics g, int x, int y, int w, int h) {
        drawStyledFrame(g, x, y, w, h, 0, 0);
    }

    /** 绘制样式边框（五种变体：基准/灰色/提亮/变暗/绿色） */
    public static void drawStyledFrame(Graphics g, int x, int y, int w, int h, int style, int angle) {
        // Style 0 uses PALETTE as is and ignores angle, while styles 1 to 4 work on arrays of
        // their own. Only styles 0 to 4 are defined; any other leaves colors null, and the first
        // setColor throws a NullPointerException.
        int[] colors = null;
        switch (style) {
            case 0: // 基准
                colors = PALETTE;
                break;
            case 1: // 灰色
                colors = new int[]{0xcccccc, 0x737373, 0xa0a0a0, 0xa9a9a9, 0xbfbfbf};
                // The grey style is adjusted only for a non-zero angle, while styles 2 to 4 always
                // call brighten or darken.
                if (angle != 0) {
                    for (int i = 0; i < colors.length; i++) {
                        colors[i] = SpriteSheet.brighten(colors[i], angle);
                    }
                }

                break;
            case 2: // 提亮
                colors = new int[PALETTE.length];
                System.arraycopy(PALETTE, 0, colors, 0, PALETTE.length);
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = SpriteSheet.brighten(colors[i], angle);
                }
                break;
            case 3: // 变暗
                colors = new int[PALETTE.length];
                System.arraycopy(PALETTE, 0, colors, 0, PALETTE.length);
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = SpriteSheet.darken(colors[i], angle);
                }

                break;
            case 4: // 绿色
                colors = new int[]{0x97F9A0, 0x24BF34, 0x5DE36A, 0x66E373, 0x90E899};
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = SpriteSheet.brighten(colors[i], angle);
                }
                break;
        }
        // Fills the full rectangle, then draws four outlines, each one pixel further in. Because
        // drawRect covers w + 1 by h + 1, the outer ring extends one pixel past the fill on the
        // right and bottom.
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[1]);
        g.drawRect(x, y, w, h);
        g.setColor(colors[2]);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(colors[3]);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(colors[4]);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
    }

    /** 从文本中提取第一个 &lt;i&gt; 标记内容 */
    public static String extractTagText(String text) {
        // The first <i> and the first </i> are searched separately. Example: "HP <i>12</i>"
        // returns "12", and text missing either tag returns null.
        int start = text.indexOf("<i>");
        int end = text.indexOf("</i>");
        if (start != -1 && end != -1) {
            return text.substring(start + 3, end);
        }
        return null;
    }

    public static int drawRichText(Graphics g, String line, int x, int y, int fgColor, int strokeColor, boolean withStroke, int anchor) {
        // A width of 100000 keeps wrapText from breaking the line, so only explicit newlines split
        // it. With g null nothing is painted, and for x = 0 the return value is the line's width.
        Vector v = wrapText(line, 100000, Fonts.defaultFont, true);
        return drawRichLines(g, v, x, y, fgColor, strokeColor, withStroke, anchor);
    }

    public static int drawRichTextFont(Graphics g, String line, int x, int y, int fgColor,
                                       int strokeColor, boolean withStroke, int anchor, Font f) {
        Vector v = wrapText(line, 100000, f, true);
        return drawRichLines(g, v, x, y, fgColor, strokeColor, withStroke, anchor);
    }

    public static int drawRichLines(Graphics g, Vector v, int x, int y, int fgColor, int strokeColor,
                                    boolean withStroke, int anchor) {
        return drawRichLinesFont(g, v, x, y, fgColor, strokeColor, withStroke, anchor, Fonts.defaultFont);
    }

    public static int drawRichLinesFont(Graphics g, Vector v, int x, int y, int fgColor, int strokeColor,
                                        boolean withStroke, int anchor, Font fnt) {
        // Segments are placed one after another from x, all at the same y. Their position comes
        // from the running x, not from item[0] or item[3].
        int num = v.size();

        for (int i = 0; i < num; i++) {
            Object[] item = (Object[]) v.elementAt(i);
            int color = fgColor;

            if (item[1] != null) {
                int imageId = ((Integer) item[1]).intValue();
                // A color of -1 marks an image segment. The frame in item[4] of the sprite in
                // item[2] is drawn at y plus half the font height. If present, a second sprite in
                // item[5], frame item[7], is drawn item[6] pixels further right. Only the first
                // sprite's frame width advances x.
                if (imageId == -1) {
                    if (g != null) {
                        ((Sprite) item[2]).drawWithAnchor(g, ((Integer) item[4]).intValue(), x, y + fnt.getHeight() / 2, 0, 6);
                        if (item.length > 6) {
                            ((Sprite) item[5]).drawWithAnchor(g, ((Integer) item[7]).intValue(), x + ((Integer) item[6]).intValue(), y + fnt.getHeight() / 2, 0, 6);
                        }
                    }

                    x += ((Sprite) item[2]).getFrameWidth(((Integer) item[4]).intValue());
                    continue;
                }
                color = imageId;
            }

            String segment = (String) item[2];
            boolean strokeFlag;
            // item[5] overrides the caller's stroke choice: 1, from a {x} tag, forces the stroke
            // off, and 2, from {d}, forces it on.
            if (item[5] != null && ((Integer) item[5]).intValue() == 1) {
                strokeFlag = false;
            } else if (item[5] != null && ((Integer) item[5]).intValue() == 2) {
                strokeFlag = true;
            } else {
                strokeFlag = withStroke;
            }

            // Each segment returns the x where the next one starts, so the final value is the
            // right edge of the line.
            x = drawRichSegment(g, segment, x, y, anchor, color, strokeColor, strokeFlag, true, fnt);
        }
        return x;
    }

    public static int drawRichSegment(Graphics g, String segment, int x, int y, int anchor,
                                      int color, int strokeColor, boolean strokeFlag, boolean useSprite, Font fnt) {
        // Any exception while drawing is swallowed, and the position before the failing segment is
        // returned, so one bad segment does not stop the rest of the line.
        int pendingX = x;
        try {
            if (segment == null || segment.length() == 0) {
                return pendingX;
            }

            // A segment holding <i>digits</i> is drawn with the number sprite frames, vertically
            // centred on y + Fonts.lineHeight / 2. It advances by the sprite width plus 2, the
            // same padding wrapText reserves. Any other segment is drawn as text.
            String tagNumber = extractTagText(segment);
            if (tagNumber == null) {
                if (g != null) {
                    if (strokeFlag) {
                        drawString3D(g, segment, x, y, color, strokeColor, anchor);
                    } else {
                        g.setColor(color);
                        g.drawString(segment, x, y, anchor);
                    }
                }
                // Plain text advances by the font width alone, without the extra outline pixels
                // that stringWidthWithShadow adds.
                pendingX += fnt.stringWidth(segment);
            } else if (tagNumber != null && tagNumber.length() != 0) {
                int s = drawSpriteTextIndexed(g, GameMain.numberImage, GameMain.numberImageIndex, tagNumber, pendingX, y + Fonts.lineHeight / 2, 0, 6);
                pendingX += s + 2;
            }
        } catch (Exception e) {
        }
        return pendingX;
    }

    /** 文本超出最大宽度时截断并加省略号 */
    public static String ellipsize(String text, int maxWidth) {
        // Text that fits comes back unchanged. Otherwise the last character is dropped until the
        // shortened text plus ".." fits, and ".." is appended once. Example: if "ABCDEF" is too
        // wide but "ABCD.." fits, the result is "ABCD..".
        int w = Fonts.defaultFont.stringWidth(text);
        boolean appended = false;
        while (w > maxWidth) {
            text = text.substring(0, text.length() - 1);
            w = Fonts.defaultFont.stringWidth(text + "..");
            appended = true;
        }
        if (appended) {
            text = text + "..";
        }
        return text;
    }

    /** 绘制带阴影的文本 */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int color) {
        g.setFont(Fonts.defaultFont);
        g.setColor(0x000000);
        // Draws a black copy one pixel down and right, then the colored text on top; anchor 20 is
        // TOP | LEFT in MIDP.
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /** 绘制文本并切换高亮颜色 */
    public static void drawHighlightText(Graphics g, String text, int x, int y, boolean selected) {
        int color = selected ? 0xFFFF00 : 0xffffff;
        drawShadowedText(g, text, x, y, color);
    }

    /** 绘制带阴影和指定颜色的文本 */
    public static void drawShadowTextColor(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setFont(Fonts.defaultFont);
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 绘制带阴影的文本并选择性黄色高亮 */
    public static void drawShadowTextFlag(Graphics g, String text, int x, int y, int anchor, boolean selected) {
        g.setFont(Fonts.defaultFont);
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(selected ? 0xFFFF00 : 0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /** drawHighlightText 的别名 */
    public static void drawHighlightTextB(Graphics g, String text, int x, int y, boolean selected) {
        drawHighlightText(g, text, x, y, selected);
    }

    /**
     * Wraps past the end to 0, so nextIndex(4, 5) returns 0.
     */
    public static int nextIndex(int current, int total) {
        int next = current + 1;
        if (next >= total) {
            next = 0;
        }
        return next;
    }

    public static int previousIndex(int current, int total) {
        int prev = current - 1;
        if (prev < 0) {
            // Stepping back from 0 gives total - 1 narrowed through a byte cast; for example,
            // previousIndex(0, 5) returns 4.
            prev = (byte) (total - 1);
        }
        return prev;
    }

    /** 按百分比缩放图像 */
    public static Image scaleImagePercent(Image src, int scale) {
        // Applies an integer percentage to both sides: a 200 by 100 image at 50 becomes 100 by 50.
        return scaleImage(src, src.getWidth() * scale / 100, src.getHeight() * scale / 100);
    }

    /** 使用最近邻算法缩放图像 */
    public static Image scaleImage(Image src, int newWidth, int newHeight) {
        // Nearest-neighbour resampling. heightMap and widthMap give the source index for each
        // output row or column, built with an error accumulator that steps through the larger of
        // the two sizes. Output rows whose map entry repeats the previous one are copied from the
        // row above instead of being sampled again.
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);

        int[] heightMap = new int[newHeight];
        int[] widthMap = new int[newWidth];
        int eSrc = 0, iTo = 0, jError = 0, cError = 0;
        int maxHeight = (h > newHeight ? h : newHeight);

        for (int i = 0; i <= maxHeight; ++i) {
            heightMap[iTo] = (short) eSrc;

            jError += h;
            cError += newHeight;
            if (jError > maxHeight) {
                jError -= maxHeight;
                eSrc++;
            }
            if (cError > maxHeight) {
                cError -= maxHeight;
                iTo++;
            }
        }

        eSrc = 0;
        iTo = 0;
        jError = 0;
        cError = 0;
        int maxWidth = (w > newWidth ? w : newWidth);
        // Example: 4 source columns scaled to 2 produce widthMap {1, 3}, so the output columns
        // sample source columns 1 and 3.
        for (int i = 0; i <= maxWidth; ++i) {
            widthMap[iTo] = (short) eSrc;
            jError += w;
            cError += newWidth;
            if (jError > maxWidth) {
                jError -= maxWidth;
                eSrc++;
            }
            if (cError > maxWidth) {
                cError -= maxWidth;
                iTo++;
            }
        }
        int[] newRGB = new int[newWidth * newHeight];
        int ip = 0, op = 0;
        int prevh = -1;
        for (int y = 0; y < newHeight; ++y) {
            if (prevh == heightMap[y]) {
                System.arraycopy(newRGB, op - newWidth, newRGB, op, newWidth);
            } else {
                int q = 0;
                for (int i = 0; i < newWidth; ++i) {
                    newRGB[op + q] = rgb[ip + widthMap[i]];
                    q++;
                }
                ip += (heightMap[y] - prevh) * w;
            }
            prevh = heightMap[y];
            op += newWidth;
        }

        // The result is an immutable image with alpha processing on, so transparency in src
        // carries over.
        return Image.createRGBImage(newRGB, newWidth, newHeight, true);
    }

    /** 解压 GZIP（DEFLATE）数据 */
    public static synchronized byte[] gunzip(byte[] data) {
        // The three bit-reader fields are static, so they are reset here, and the method is
        // synchronized so two decodes cannot share them.
        bitCount = 0;
        bitBuffer = 0;

        inPos = 0;
        // readBits returns bytes least significant first, so the magic bytes 0x1f, 0x8b read as
        // 0x8b1f. The next byte must be 8, the DEFLATE method. Any other input throws IOException.
        if (readBits(data, 16) != 0x8b1f || readBits(data, 8) != 8) {
            // 不声明 throws 也向调用方抛出 IOException
            throw sneakyThrow(new IOException("Invalid GZIP format"));
        }

        int flg = readBits(data, 8);
        // Skips the fixed header fields after the flag byte: four bytes of modification time, then
        // the extra-flags and OS bytes.
        inPos += 6;
        if ((flg & FLAG_EXTRA) != 0) {
            int xlen = readBits(data, 16);
            inPos += xlen;

        }
        if ((flg & FLAG_NAME) != 0) {
            // The name and comment fields are zero-terminated, and inPos ends just past each
            // terminator.
            while (data[inPos++] != 0) {
            }
        }
        if ((flg & FLAG_COMMENT) != 0) {
            while (data[inPos++] != 0) {
            }
        }
        if ((flg & FLAG_HCRC) != 0) {
            inPos += 2;
        }
        // Remembers where the compressed stream starts, so the trailer can be read first and
        // decoding can come back here.
        int compStart = inPos;
        // 末尾 4 字节为解压后长度
        inPos = data.length - 4;
        // The last four bytes hold the uncompressed size, little-endian, read as two 16-bit
        // halves. It sizes the output array exactly. A value with the top bit set reads as
        // negative and is rejected.
        int size = readBits(data, 16) | (readBits(data, 16) << 16);
        // DEFLATE 最大压缩比约为 1032:1
        if (size < 0 || size > (long) data.length * 1032) {
            throw sneakyThrow(new IOException("Invalid GZIP size"));
        }
        // Every later bounds check compares against this array's length, so output beyond the
        // declared size throws instead of growing the array.
        byte[] output = new byte[size];
        int outPos = 0;
        inPos = compStart;

        int distBase, value = 0, lengthCode = 0, distCode = 0;
        int bfinal, btype;

        do {
            bfinal = readBits(data, 1);
            btype = readBits(data, 2);
            int num;

            if (btype == 0) {
                // A stored block starts on a byte boundary: clearing bitCount drops the rest of
                // the current byte. LEN is then read, and its one's complement NLEN is read and
                // discarded.
                bitCount = 0;
                num = readBits(data, 16);
                readBits(data, 16);
                // Rejects a stored length that would overrun either the output array or the
                // remaining input.
                if (num > output.length - outPos || num > data.length - inPos) {
                    throw sneakyThrow(new IOException("Invalid GZIP data"));
                }
                System.arraycopy(data, inPos, output, outPos, num);

                inPos += num;
                outPos += num;
            } else {
                int[] literalTree;
                int[] distTree;
                if (btype == 2) {
                    // Dynamic block header: 257 to 288 literal/length codes, 1 to 32 distance
                    // codes and 4 to 19 code-length codes.
                    int hlit = readBits(data, 5) + 257;
                    int hdist = readBits(data, 5) + 1;
                    int hclen = readBits(data, 4) + 4;
                    byte[] clen = new byte[19];
                    for (int i = 0; i < hclen; i++) {
                        // Lengths arrive in CODE_LENGTH_ORDER. Codes that are not sent stay 0 and
                        // get no entry in the tree.
                        clen[CODE_LENGTH_ORDER[i]] = (byte)readBits(data, 3);
                    }

                    int[] codeLengthTree = buildHuffman(clen, CODE_LENGTH_CODES);
                    // Each tree receives its highest symbol index, hlit - 1 or hdist - 1, which
                    // matches the array length from readCodeLengths.
                    literalTree = buildHuffman(readCodeLengths(data, codeLengthTree, hlit), hlit - 1);
                    distTree = buildHuffman(readCodeLengths(data, codeLengthTree, hdist), hdist - 1);
                } else {
                    // Fixed block: literals 0 to 143 use 8 bits, 144 to 255 use 9, 256 to 279 use
                    // 7 and 280 to 287 use 8, and all 32 distance codes use 5. Both trees are
                    // rebuilt for every fixed block.
                    byte[] codeLengths = new byte[FIXED_LIT_CODES + 1];
                    for (int i = 0; i < 144; ++i) codeLengths[i] = 8;
                    for (int i = 144; i < 256; ++i) codeLengths[i] = 9;
                    for (int i = 256; i < 280; ++i) codeLengths[i] = 7;
                    for (int i = 280; i < 288; ++i) codeLengths[i] = 8;
                    literalTree = buildHuffman(codeLengths, FIXED_LIT_CODES);

                    byte[] distLengths = new byte[FIXED_DIST_CODES + 1];
                    for (int i = 0; i < distLengths.length; ++i) distLengths[i] = 5;
                    distTree = buildHuffman(distLengths, FIXED_DIST_CODES);
                }

                // Symbols below 256 are literal bytes, 256 ends the block, and 257 and above start
                // a back-reference made of a length and a distance.
                while ((lengthCode = decodeSymbol(data, literalTree)) != END_OF_BLOCK) {
                    if (lengthCode > END_OF_BLOCK) {
                        // Converts the symbol to an index into the length tables; for example,
                        // symbol 265 gives index 8, base 11 plus one extra bit.
                        lengthCode -= END_OF_BLOCK + 1;
                        if (lengthCode >= 29) {
                            throw sneakyThrow(new IOException("Invalid GZIP data"));
                        }
                        value = LENGTH_BASE[lengthCode];
                        if ((num = LENGTH_EXTRA_BITS[lengthCode]) > 0) {
                            value += readBits(data, num);
                        }
                        distCode = decodeSymbol(data, distTree);
                        if (distCode >= DIST_BASE.length) {
                            throw sneakyThrow(new IOException("Invalid GZIP data"));
                        }
                        distBase = DIST_BASE[distCode];
                        if ((num = DIST_EXTRA_BITS[distCode]) > 0) {
                            distBase += readBits(data, num);
                        }
                        // A distance reaching before the start of the output, or a length running
                        // past its end, throws.
                        if (distBase > outPos || value > output.length - outPos) {
                            throw sneakyThrow(new IOException("Invalid GZIP data"));
                        }
                        // When the distance is shorter than the length, the source overlaps the
                        // bytes being written, so the copy proceeds in doubling chunks that never
                        // overlap. Example: distance 1 and length 5 copy 1 byte, then 2, then the
                        // last 2, repeating the single source byte five times.
                        int srcPos = outPos - distBase;

                        // 重叠复制：每次复制的块长度翻倍
                        while (distBase < value) {
                            System.arraycopy(output, srcPos, output, outPos, distBase);
                            outPos += distBase;
                            value -= distBase;
                            distBase <<= 1;
                        }

                        System.arraycopy(output, srcPos, output, outPos, value);
                        outPos += value;
                    } else {
                        if (outPos >= output.length) {
                            throw sneakyThrow(new IOException("Invalid GZIP data"));
                        }
                        // A literal is written directly, with a bounds check, because a corrupt
                        // stream could emit more bytes than the trailer declared.
                        output[outPos++] = (byte)lengthCode;
                    }
                }
            }
        } while (bfinal == 0);

        return output;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at call sites, so a checked
        // IOException is thrown without a throws clause. The RuntimeException return type only
        // lets callers write throw sneakyThrow(...), so the compiler sees that branch end.
        throw (T) thrown;
    }

    private static int readBits(byte[] data, int n) {
        // Reads n bits, least significant first. Example with bitCount 5 and n 6: the top 3 bits
        // of bitBuffer form the low bits, and a new byte shifted left by 3 supplies the rest.
        // bitCount becomes (5 + 6) & 7 = 3, and the low 6 bits are returned.
        int v = (bitCount == 0 ? (bitBuffer = data[inPos++] & 0xff) : (bitBuffer >> bitCount));
        for (int i = 8 - bitCount; i < n; i += 8) {
            bitBuffer = data[inPos++] & 0xff;
            v |= bitBuffer << i;
        }
        // + binds tighter than &, so this is (bitCount + n) mod 8. A result of 0 means the buffer
        // is used up, and the next call loads a fresh byte.
        bitCount = bitCount + n & 0x7;
        return v & ((1 << n) - 1);
    }

    private static int decodeSymbol(byte[] data, int[] tree) {
        // Walks the tree from node 0, one input bit per step. A 0 bit follows the child index in
        // the high 16 bits and a 1 bit the one in the low 16 bits. Leaves have the sign bit set,
        // which ends the loop, and their low 16 bits are the symbol.
        int v = tree[0];
        while (v >= 0) {
            if (bitCount == 0) {
                bitBuffer = data[inPos++] & 0xff;
            }
            v = (bitBuffer & (1 << bitCount)) == 0 ? tree[v >> 16] : tree[v & 0xffff];
            bitCount = (bitCount + 1) & 0x7;
        }
        return v & 0xffff;
    }

    /**
     * Expands run-length-coded code lengths into n entries. Symbol 16 repeats the previous length
     * 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros. Example: 16 with extra
     * bits 2 writes the last length five times.
     */
    private static byte[] readCodeLengths(byte[] data, int[] tree, int n) {
        byte[] lengths = new byte[n];
        int i = 0, v = 0, last = 0, sz;
        while (i < n) {
            v = decodeSymbol(data, tree);
            if (v >= CODE_REPEAT_PREV) {
                if (v == CODE_REPEAT_PREV) {
                    sz = 3 + readBits(data, 2);
                    v = last;
                } else {
                    if (v == 17) {
                        sz = 3 + readBits(data, 3);
                    } else {
                        sz = 11 + readBits(data, 7);
                    }

                    v = 0;
                }
                while (sz-- > 0) {
                    lengths[i++] = (byte)v;
                }
            } else {
                lengths[i++] = (byte)v;
            }
            // After a zero run, last becomes 0, so a following 16 repeats zero rather than the
            // length before the run.
            last = v;
        }
        return lengths;
    }

    /** 构建 Huffman 解码树：节点高 16 位为 0 分支，低 16 位为 1 分支，叶子置最高位 */
    private static int[] buildHuffman(byte[] bitLengths, int maxLength) {
        int len, code, nCode;
        // Builds a canonical Huffman tree. count holds how many symbols use each length, with
        // length 0 excluded, and nextCode holds the first code of each length. Example with
        // lengths {2, 1, 3, 3}: symbol 1 gets code 0, symbol 0 gets 10, and symbols 2 and 3 get
        // 110 and 111.
        int[] count = new int[17];
        for (nCode = 0; nCode < bitLengths.length; nCode++) {
            count[bitLengths[nCode]]++;
        }
        code = 0;
        count[0] = 0;
        int[] nextCode = new int[17];
        for (len = 1; len <= 16; len++) {
            nextCode[len] = code = (code + count[len - 1]) << 1;
        }
        // maxLength is the highest symbol index placed, and the array has room for every leaf and
        // internal node that maxLength + 1 symbols need. Slot 0 is the root, so a child index of 0
        // means no child yet.
        int[] root = new int[(maxLength << 1) + 16];
        int avail = 1;
        for (int value = 0; value <= maxLength; value++) {
            if ((len = bitLengths[value]) != 0) {
                code = nextCode[len]++;
                int cur = 0;
                // Code bits are followed from the most significant one, the order in which
                // decodeSymbol reads them from the stream. Missing internal nodes are taken from
                // avail.
                for (int i = len - 1; i >= 0; i--) {
                    if ((code & (1 << i)) == 0) {
                        int prev = root[cur];
                        int next = prev >> 16;
                        if (next == 0) {
                            root[cur] |= avail << 16;
                            cur = avail++;
                        } else {
                            cur = next;
                        }
                    } else {
                        int prev = root[cur];
                        int next = prev & 0xffff;
                        if (next == 0) {
                            root[cur] |= avail;
                            cur = avail++;
                        } else {
                            cur = next;
                        }
                    }
                }
                // The leaf replaces the last node reached and carries the symbol with the sign bit
                // set.
                root[cur] = (int) (0x80000000 | value);
            }
        }
        return root;
    }

    /**
     * Seeds the counter with 0, so the first nextId call returns 1.
     */
    public GameUtil() { idCounters.put(idKey, idKey); }

    /** 返回本实例从 1 开始递增的 ID。 */
    public int nextId() {
        // Read, increment and store happen under the table's lock, so two threads never receive
        // the same id.
        synchronized(idCounters) {
            int total = ((Integer)idCounters.get(idKey)).intValue();
            total++;
            idCounters.put(idKey, new Integer(total));
            return total;
        }
    }

    /** 存储 Integer 值 */
    public static void putStoredInt(String key, int value) { storedValues.put(key, new Integer(value)); }

    /** 存储对象值 */
    public static void putStoredObject(String key, Object value) { storedValues.put(key, value); }

    /** 移除存储的变量 */
    public static void removeStored(String key) { storedValues.remove(key); }

    /** 清空所有存储的变量 */
    public static void clearStored() { storedValues.clear(); }

    /** 获取存储的 int 值，不存在时为 0 */
    public static int getStoredInt(String key) {
        // Missing keys read as 0; a key holding an object that is not an Integer throws
        // ClassCastException.
        return storedValues.containsKey(key) ? ((Integer)storedValues.get(key)).intValue() : 0;
    }

    public static String getStoredString(String key) {
        // Missing keys read as the empty string.
        return storedValues.containsKey(key) ? ((String)storedValues.get(key)) : "";
    }

    /** 获取存储的对象 */
    public static Object getStoredObject(String key) { return storedValues.get(key); }

    /** 将新记录添加到记录存储 */
    public static int addRecord(String storeName, byte[] data) {
        // Each record-store helper opens the store, creating it when absent, performs one
        // operation and closes the store in finally. Failures are swallowed and reported through
        // the return value, here -1 instead of a record id.
        RecordStore rs = null;
        int result = -1;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            result = rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return result;
    }

    /** 设置记录存储中的记录 */
    public static boolean setRecord(String storeName, int recordId, byte[] data) {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            rs.setRecord(recordId, data, 0, data.length);
            ok = true;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return ok;
    }

    /** 从记录存储中获取记录 */
    public static byte[] getRecord(String storeName, int recordId) {
        RecordStore rs = null;
        byte[] record = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            record = rs.getRecord(recordId);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return record;
    }

    /** 从记录存储中删除记录 */
    public static boolean deleteRecord(String storeName, int recordId) {
        RecordStore rs = null;
        boolean ok = false;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            rs.deleteRecord(recordId);
            ok = true;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception exception2) {
            }
        }
        return ok;
    }

    /** 通过首字节前缀添加/替换记录 */
    public static boolean putTaggedRecord(String storeName, byte[] data, byte type) {
        // Records in a tagged store begin with a one-byte type tag. The first record with the tag
        // is replaced, or a new one is added when none matches, so repeated calls keep one record
        // per tag.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            int existingId = -1;

            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                byte[] rec = rs.getRecord(id);
                if (rec.length > 0 && rec[0] == type) {
                    existingId = id;
                    break;
                }
            }
            re.destroy();

            // The stored record is the tag followed by data, one byte longer than data.
            byte[] record = new byte[data.length + 1];
            System.arraycopy(data, 0, record, 1, data.length);
            record[0] = type;

            if (existingId == -1) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(existingId, record, 0, record.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    /** 通过首字节前缀获取记录 */
    public static byte[] getTaggedRecord(String storeName, byte type) {
        RecordStore rs = null;
        byte[] result = null;
        try {
            // Opens without creating, so a missing store makes openRecordStore throw and the
            // method returns null; it also returns null when no record carries the tag.
            rs = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] rec = re.nextRecord();
                if (rec.length > 0 && rec[0] == type) {
                    result = rec;
                    break;
                }
            }
            re.destroy();

            if (result != null) {
                // The tag byte is stripped, returning only the bytes that putTaggedRecord was
                // given.
                byte[] output = new byte[result.length - 1];
                System.arraycopy(result, 1, output, 0, result.length - 1);
                result = output;
            }
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /** 通过首字节前缀删除记录 */
    public static boolean deleteTaggedRecord(String storeName, byte type) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            int recordId = -1;

            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                byte[] rec = rs.getRecord(id);
                if (rec.length > 0 && rec[0] == type) {
                    recordId = id;
                    break;
                }
            }
            re.destroy();
            // Only the first record with the tag is deleted, and the method returns true whether
            // or not one was found.
            if (recordId != -1) {
                rs.deleteRecord(recordId);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Errors, such as a store that does not exist or is still open, are ignored.
     */
    public static void deleteRecordStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e2) {
        }
    }

    /**
     * 按行宽对带标签的文本进行换行。
     * 每段为 Object[]：{行号, 颜色或 -1(图片), 文本或精灵, x 偏移, 竖线标记, 描边标记[, 第二精灵, 偏移, 帧]}。
     */
    public static Vector wrapText(String line, int width, Font f, boolean bDrawImage) {
        // Scans the string once, building text in s with its width in strw, while offset_x is
        // where s starts on line line_n. Tags emit s as a finished segment before emitting their
        // own. The color in fc, the stroke flags and the marker flag carry over to the text that
        // follows.
        Vector<Object> result = new Vector<Object>();
        int len = line.length();
        Integer fc = null;
        boolean strokeOn = false, strokeOff = false;
        int line_n = 0, offset_x = 0, strw = 0;
        String s = "";
        Object[] table = null;
        char cur;
        boolean hasTooltip = false;

        for (int i = 0; i < len; i++) {
            cur = line.charAt(i);

            // {#精灵键,帧} 或 {#精灵键,帧,精灵键,帧} 图片标签
            if (cur == '{' && i + 1 < len && line.charAt(i + 1) == '#') {
                int substr = -1;
                substr = line.indexOf('}', i + 2);
                if (substr != -1) {
                    String tag = line.substring(i + 2, substr);
                    String[] tagArr = splitString(tag, ',');
                    if (tagArr.length >= 2) {
                        // Text collected before the image tag is emitted first, so it keeps its
                        // own offset.
                        if (strw > 0) {
                            table = new Object[6];
                            table[0] = new Integer(line_n);
                            table[1] = fc;
                            table[2] = s;
                            table[3] = new Integer(offset_x);
                            if (hasTooltip) table[4] = new Integer(1);
                            offset_x += strw;
                            s = "";
                            result.addElement(table);
                        }

                        // Two parts name one sprite and frame. Four parts add a second sprite and
                        // frame drawn over the first, centred by half the difference in width.
                        if (tagArr.length == 2) table = new Object[6];
                        else if (tagArr.length == 4) table = new Object[8];
                        table[0] = new Integer(line_n);
                        table[1] = new Integer(-1);

                        boolean bCatchEx = false;
                        try {
                            table[2] = tagArr[0];
                            table[3] = new Integer(offset_x);
                            table[4] = new Integer(Integer.parseInt(tagArr[1]));
                            // The sprite is looked up by name in the stored-values table, so it
                            // must have been stored with putStoredObject. A missing name leaves
                            // null, and the tag falls through to be read as ordinary text.
                            table[2] = getStoredObject((String)table[2]);

                            if (tagArr.length == 4 && Integer.parseInt(tagArr[3]) >= 0) {
                                table[5] = tagArr[2];
                                table[7] = new Integer(Integer.parseInt(tagArr[3]));
                                table[5] = getStoredObject((String)table[5]);
                                int w1 = ((Sprite)table[2]).getFrameWidth(((Integer)table[4]).intValue()) ;
                                int w2 = ((Sprite)table[5]).getFrameWidth(((Integer)table[7]).intValue());
                                if (w1 > w2) {
                                    table[6] = new Integer((w1 - w2) / 2);
                                } else {
                                    table[6] = new Integer((w2 - w1) / 2);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            bCatchEx = true;
                        }

                        // On success the tag moves to a new line when its frame would pass the
                        // width, and i jumps to the closing brace so those characters are not read
                        // again.
                        if (!bCatchEx && table[2] != null) {
                            int w = ((Sprite)table[2]).getFrameWidth(((Integer)table[4]).intValue());

                            if (offset_x + w > width) {
                                offset_x = 0;
                                line_n++;
                            }

                            // When images are not wanted, the raw tag text is kept in the segment,
                            // so wrapLinesMarked can write it back into the wrapped string.
                            if (!bDrawImage) {
                                table[2] = line.substring(i, substr + 1);
                            }

                            table[0] = new Integer(line_n);
                            table[3] = new Integer(offset_x);
                            offset_x += w;

                            result.addElement(table);

                            i = substr;
                            strw = 0;
                            continue;
                        }
                    }
                }
            }

            // <i>数字</i> 数字图片标签
            if (cur == '<' && i + 2 < len && line.charAt(i + 1) == 'i' && line.charAt(i + 2) == '>') {
                int substr = line.indexOf('<', i + 3);
                int endtag = line.indexOf("</i>", i + 3);

                // The tag is recognised only when the next '<' after <i> starts </i> and the
                // content parses as an int. Example: <i>120</i> becomes one segment holding the
                // whole tag.
                if (substr != -1 && substr == endtag) {
                    String tag = "";
                    int j = 0;
                    while (line.charAt(i + 3 + j) != '<') {
                        tag += line.charAt(i + 3 + j);
                        j++;
                    }

                    boolean bCatchEx = false;
                    try {
                        Integer.parseInt(tag);
                    } catch (Exception e) {
                        bCatchEx = true;
                    }

                    if (!bCatchEx) {
                        if (strw > 0) {
                            table = new Object[6];
                            table[0] = new Integer(line_n);
                            table[1] = fc;
                            table[2] = s;
                            table[3] = new Integer(offset_x);
                            if (hasTooltip) table[4] = new Integer(1);
                            offset_x += strw;

                            s = "";

                            result.addElement(table);
                        }

                        // The width is measured with the number sprites plus 2, the same amount
                        // drawRichSegment advances, so wrapping matches drawing.
                        int w = drawSpriteTextIndexed(null, GameMain.numberImage, GameMain.numberImageIndex, tag, 0, 0, 0, 20) + 2;
                        table = new Object[6];
                        table[1] = null;
                        table[2] = line.substring(i, endtag + 4);

                        if (offset_x + w > width) {
                            offset_x = 0;
                            line_n++;
                        }

                        table[0] = new Integer(line_n);
                        table[3] = new Integer(offset_x);
                        offset_x += w;

                        result.addElement(table);

                        // endtag + 3 is the '>' of </i>, and the loop increment moves past it.
                        i = endtag + 3;
                        strw = 0;
                        continue;
                    }
                }
            }

            // 解析 <c颜色> 标签，其后可跟 {x} 或 {d}
            if (cur == '<' && i + 1 < len && line.charAt(i + 1) == 'c') {
                // Skips '<c' and collects the hex digits up to '>', so the tag must be closed.
                i += 2;
                String hexColor = "";
                while (line.charAt(i) != '>') {
                    hexColor += line.charAt(i);
                    i++;
                }

                // Text collected so far is emitted in the previous color before the new one takes
                // effect.
                if (strw > 0) {
                    table = new Object[6];
                    table[0] = new Integer(line_n);
                    table[1] = fc;
                    table[2] = s;
                    table[3] = new Integer(offset_x);
                    if (hasTooltip) {
                        table[4] = new Integer(1);
                        hasTooltip = false;
                    }
                    offset_x += strw;

                    result.addElement(table);
                }

                // A {x} right after the color tag marks the span as stroke-off, and {d} as
                // stroke-on. The flag reaches the segment through item[5] when the span is closed.
                if ("{x}".equals(line.substring(i + 1, i + 4))) {
                    strokeOff = true;
                    strokeOn = false;
                    i += 3;
                } else if ("{d}".equals(line.substring(i + 1, i + 4))) {
                    i += 3;
                    strokeOn = true;
                    strokeOff = false;
                } else {
                    strokeOff = false;
                    strokeOn = false;
                }
                // Example: <cff0000>{d}Hi</c> sets fc to 0xff0000 and turns the stroke on, and
                // "Hi" is emitted at the closing tag with item[5] = 2.
                fc = new Integer(Integer.parseInt(hexColor, 16));

                s = "";
                strw = 0;
                continue;
            }

            if (cur == '<' && i + 1 < len && line.charAt(i + 1) == '/') {
                // Skips a three-character closing tag such as </c>, with the loop increment
                // passing its '>'. It then emits the colored span with its stroke flag and returns
                // to no color.
                i += 3;

                if (strw > 0) {
                    table = new Object[6];
                    table[0] = new Integer(line_n);
                    table[1] = fc;
                    table[2] = s;
                    table[3] = new Integer(offset_x);
                    if (hasTooltip) {
                        table[4] = new Integer(1);
                        hasTooltip = false;
                    }
                    if (strokeOff) table[5] = new Integer(1);
                    else if (strokeOn) table[5] = new Integer(2);

                    offset_x += strw;
                    s = "";
                    strw = 0;

                    result.addElement(table);
                }

                fc = null;
                continue;
            } else if (cur == '|') {
                // '|' is never added to the text; it only sets hasTooltip, which puts 1 into
                // item[4] of text segments emitted after it.
                hasTooltip = true;
            }

            if (cur == '\r') continue;

            if (cur == '\n') {
                // A newline always emits a segment, even an empty one, so blank lines keep their
                // own line number.
                result.addElement(new Object[] {new Integer(line_n), fc, s, new Integer(offset_x), null, null});

                offset_x = 0;
                s = "";
                strw = 0;
                line_n++;
                continue;
            }

            int len_ch = f.charWidth(cur);
            // Breaking is per character, not per word. Example: width 100, offset_x 0, strw 95 and
            // a character 8 wide give 103, so the 95 pixels are emitted and the character starts
            // line_n + 1 on its own.
            if (offset_x + strw + len_ch > width) {
                table = new Object[6];
                table[0] = new Integer(line_n);
                table[1] = fc;
                table[2] = s;
                table[3] = new Integer(offset_x);
                if (hasTooltip) {
                    table[4] = new Integer(1);
                    hasTooltip = false;
                }

                offset_x = 0;
                s = (new StringBuffer()).append("").append(cur).toString();
                strw = len_ch;
                result.addElement(table);
                line_n++;
            } else if (cur != '\n' && cur != '|') {
                s += cur;
                strw += len_ch;
            }

            // The last character flushes what remains. A tag that ends the string has already
            // flushed its text, so nothing is lost there.
            if (cur == '\n' || i == line.length() - 1) {
                table = new Object[6];
                table[0] = new Integer(line_n);
                table[1] = fc;
                table[2] = s;
                table[3] = new Integer(offset_x);
                if (hasTooltip) {
                    table[4] = new Integer(1);
                    hasTooltip = false;
                }

                offset_x = 0;
                s = "";
                strw = 0;
                result.addElement(table);
                line_n++;
            }
        }
        return result;
    }

    public static String[] wrapLines(String input, int maxWidth, Font fontToUse) {
        return wrapLinesMarked(input, maxWidth, fontToUse, false);
    }

    public static String[] wrapLinesMarked(String input, int maxWidth, Font fontToUse, boolean isHorizontal) {
        Vector vTokens = new Vector();
        // wrapText is called without images, so image segments carry their raw {#...} text and
        // every segment can be turned back into markup.
        Vector lines = wrapText(input, maxWidth, fontToUse, false);
        Vector<String> brokenLines = new Vector<String>();
        int lineCount = lines.size();
        int linePrev = 0;
        String currentLine = "";

        for (int i = 0; i < lineCount; i++) {
            Object[] segment = (Object[]) lines.elementAt(i);
            int lineNo = ((Integer) segment[0]).intValue();
            Object objFont = segment[1];
            String tagText = "";

            if (objFont == null) {
                tagText = (String) segment[2];
            } else {
                int f = ((Integer) segment[1]).intValue();

                if (f != -1) {
                    if (segment[5] != null) {
                        // A colored span is wrapped again in <c...>, with {d} when item[5] is 2
                        // and {x} for any other value. Integer.toHexString drops leading zeros,
                        // which parse back to the same value: 0x00ff00 becomes <cff00>.
                        tagText += "<c" + Integer.toHexString(f) + ">" + (((Integer) segment[5]).intValue() == 2 ? "{d}" : "{x}") + segment[2] + "</c>";
                    } else {
                        tagText += "<c" + Integer.toHexString(f) + ">" + segment[2] + "</c>";
                    }
                } else {
                    // Image segments (color -1) and <i> number segments already hold their raw tag
                    // text, so they are copied unchanged.
                    tagText = (String) segment[2];
                }
            }

            if (lineNo != linePrev) {
                brokenLines.addElement(currentLine);
                currentLine = tagText;

                linePrev = lineNo;
            } else {
                currentLine = currentLine + tagText;
            }
        }

        // The last line is added when it is non-empty, and empty input still returns one empty
        // string.
        if (currentLine.length() > 0 || brokenLines.size() == 0) {
            brokenLines.addElement(currentLine);
        }

        String[] aResults = new String[brokenLines.size()];
        brokenLines.copyInto(aResults);
        return aResults;
    }

    /** 按宽度逐字符换行，行首遇到标点时连同前一字符移到下一行 */
    public static String[] wrapByChar(String text, int maxWidth, Font f) {
        Vector<String> v = new Vector<String>();
        int start = 0, pixellen = 0, end = text.length();
        char c;
        for (int i = 0; i < end; ++i) {
            c = text.charAt(i);
            if (c == '\n') {
                // A \r before \n is dropped from the line, so "ab\r\ncd" gives "ab" and "cd".
                if (i > 0 && text.charAt(i - 1) == '\r') {
                    v.addElement(text.substring(start, i - 1));
                } else {
                    v.addElement(text.substring(start, i));
                }
                start = i + 1;
                pixellen = 0;
            } else {
                int l = f.charWidth(c);
                // The first character of a line is always accepted, so a character wider than
                // maxWidth gets a line of its own rather than producing an empty line.
                if ((pixellen != 0) && (pixellen + l > maxWidth)) {
                    // A mark from PUNCTUATION may not open a line, so i steps back one and the
                    // character before it moves down with it, unless that would leave the line
                    // empty. The mark itself is measured again on the next pass.
                    if (PUNCTUATION.indexOf(c) >= 0 && i - 1 > start) {
                        --i;
                        l = f.charWidth(text.charAt(i));
                    }
                    v.addElement(text.substring(start, i));
                    start = i;
                    pixellen = l;
                    continue;
                } else {
                    pixellen += l;
                }
            }
        }

        // Remaining text is added only when it has width, so a trailing newline does not add an
        // empty final line.
        if (pixellen > 0)
            v.addElement(text.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);

        return result;
    }

    /**
     * Concatenates with no separator; every element must be a String.
     */
    public static String joinStrings(Vector strings) {
        StringBuffer buf = new StringBuffer();
        int nSize = strings.size();
        for (int i = 0; i < nSize; i++)
            buf.append((String) strings.elementAt(i));
        return buf.toString();
    }

    /** 使用换行符将字符串向量连接为单个字符串 */
    public static String joinLines(Vector v) {
        StringBuffer buf = new StringBuffer();
        int n = v.size();
        for (int i = 0; i < n; i++) {
            String s = (String) v.elementAt(i);
            // Null and empty entries are skipped, but the separator test uses the index. For
            // example, {"a", "b", ""} gives "a\nb\n", with a trailing newline.
            if (s != null && !s.equals("")) {
                buf.append(s);
                if (i < n - 1) {
                    buf.append("\n");
                }
            }
        }
        return buf.toString();
    }

    /** 按大端序读取两个字节 */
    public static short readShort(byte[] ab, int offset) {
        // Big-endian: bytes 0x12, 0x34 give 0x1234, and 0xff, 0xfe give -2 after the short cast.
        int b0 = (ab[offset] & 0xFF) << 8;
        int b1 = (ab[offset + 1] & 0xFF);
        return (short)(b0 | b1);
    }

    /**
     * Writes the high byte first, the inverse of readShort.
     */
    public static void writeShort(byte[] ab, int offset, short value) {
        ab[offset] = (byte) ((value >> 8) & 0xFF);
        ab[offset + 1] = (byte)(value & 0xFF);
    }

    /** 按大端序读取四个字节 */
    public static int readInt(byte[] ab, int offset) {
        // Big-endian: bytes 0x00, 0x00, 0x01, 0x02 give 258.
        int b0 = (ab[offset] & 0xFF) << 24;
        int b1 = (ab[offset + 1] & 0xFF) << 16;
        int b2 = (ab[offset + 2] & 0xFF) << 8;
        int b3 = (ab[offset + 3] & 0xFF);
        return b0 | b1 | b2 | b3;
    }

    public static void writeInt(byte[] ab, int offset, int value) {
        ab[offset] = (byte)((value >> 24) & 0xFF);
        ab[offset + 1] = (byte)((value >> 16) & 0xFF);
        ab[offset + 2] = (byte)((value >> 8) & 0xFF);
        ab[offset + 3] = (byte)(value & 0xFF);
    }

    /**
     * 读取 UTF-16 字符串，长度前缀占 1 字节，最高位置位时占 2 字节。
     */
    public static String readUtfShort(DataInputStream dataInputStream) throws IOException {
        // readByte is signed, but the & 0x80 test and the & 0x7f mask work on its sign-extended
        // value. Example: bytes 0x81, 0x02 give (1 << 8) + 2 = 258 characters. Lengths 0 to 127
        // take one byte, and lengths up to 32767 take two.
        int strlen = dataInputStream.readByte();
        if ((strlen & 0x80) != 0) {
            strlen = ((strlen & 0x7F) << 8) + (dataInputStream.readByte() & 0xFF);
        }

        char[] buf = new char[strlen];
        // Each character is two big-endian bytes read with readChar, not UTF-8.
        for (int i = 0; i < strlen; i++) buf[i] = dataInputStream.readChar();
        return new String(buf);
    }

    /**
     * 读取以无符号短整型字节长度开头的 UTF-8 编码字符串。
     */
    public static final String readUtfLong(DataInputStream in) throws IOException {
        // Decodes the length-prefixed modified UTF-8 form written by DataOutputStream.writeUTF.
        // chararr is sized by the byte count because a character never takes fewer than one byte.
        int utflen = in.readUnsignedShort();
        byte[] bytearr = new byte[utflen];
        char[] chararr = new char[utflen];

        int c, char2, char3;
        int count = 0;
        int chararr_count = 0;

        in.readFully(bytearr, count, utflen);

        // Fast path for the leading ASCII run; the first byte above 127 drops into the general
        // loop.
        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;
            if (c > 127) break;
            count++;
            chararr[chararr_count++] = (char) c;
        }

        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;
            if (c < 128) {
                count++;
                chararr[chararr_count++] = (char) c;
                continue;
            }
            // Lead bytes below 0xE0 take one continuation byte, and those below 0xF0 take two.
            // Each continuation byte must match 10xxxxxx. Modified UTF-8 has no lead byte of 0xF0
            // or above, so one is malformed.
            if (c < 224) {
                count += 2;
                if (count > utflen)
                    throw new UTFDataFormatException(
                            "malformed input: partial character at end");
                char2 = (int) bytearr[count - 1];
                if ((char2 & 0xC0) != 0x80)
                    throw new UTFDataFormatException(
                            "malformed input around byte " + count);
                // Example: bytes 0xc3, 0xa9 combine as (0x03 << 6) | 0x29 = 0xe9.
                chararr[chararr_count++] = (char) (((c & 0x1F) << 6) |
                        (char2 & 0x3F));
                continue;
            }
            if (c < 240) {
                count += 3;
                if (count > utflen)
                    throw new UTFDataFormatException(
                            "malformed input: partial character at end");
                char2 = (int) bytearr[count - 2];
                char3 = (int) bytearr[count - 1];
                if (((char2 & 0xC0) == 0x80) && ((char3 & 0xC0) == 0x80)) {
                    chararr[chararr_count++] = (char) (((c & 0x0F) << 12) |
                            ((char2 & 0x3F) << 6) |
                            ((char3 & 0x3F) << 0));
                    continue;
                }
                throw new UTFDataFormatException(
                        "malformed input around byte " + (count - 1));
            }
            throw new UTFDataFormatException(
                    "malformed input around byte " + count);
        }

        return new String(chararr, 0, chararr_count);
    }

    /**
     * Rebuilds the table instead of removing entries while enumerating it. Entries whose key has a
     * high half equal to kind are dropped.
     */
    public static void removeUnitsByKind(int kind) {
        Hashtable tmp = new Hashtable();
        Enumeration keys = pendingByKey.keys();
        while (keys.hasMoreElements()) {
            Long k = (Long) keys.nextElement();
            if (highInt(k) != kind) tmp.put(k, pendingByKey.get(k));
        }
        pendingByKey = tmp;
    }

    /**
     * Sends CMD_348 carrying the unit id.
     */
    public static void requestUnitName(int unitId) {
        DataReader data = new DataReader(CMD_348);
        try {
            data.writeInt(unitId);
            Fonts.send(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches any model that starts with AndroidLarge, whereas readResourceBytes skips the model
     * folder only for the exact name AndroidLarge.
     */
    public static boolean isLargeUi() {
        String model = GameMain.getUIModel();
        return model != null && model.startsWith("AndroidLarge");
    }

    /**
     * Payload, in order: player id (int), x and y (short), kind (byte) and value (short). Values
     * outside the short or byte range are truncated by the casts.
     */
    public static void sendCoords(int kind, int x, int y, int value) {
        DataReader data = new DataReader(CMD_105);
        try {
            data.writeInt(Fonts.getPlayerId());
            data.writeShort((short)x);
            data.writeShort((short)y);
            data.writeByte((byte)kind);
            data.writeShort((short)value);
            Fonts.send(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 处理单个单元出现/移除数据包；最高位表示移除 */
    public static void handlePacketGroup(DataReader data) {
        // In the type byte, bit 7 flags removal and the low 7 bits give the kind; key and id ints
        // follow. Only kinds 3, 5 and 6 carry an extra unsigned short, and only when not removed,
        // so the fields must be read in exactly this order.
        int type = data.readUnsignedByte();
        boolean removed = (type & 0x80) == 128;
        type &= 0x7f;
        int key = data.readInt();
        int id = data.readInt();
        switch(type) {
            case KIND_0:
                break;
            case KIND_1:
                applyEntity(type, key, id, removed, -1);
                break;
            case KIND_2:
            case KIND_4:
                break;
            case KIND_3:
            case KIND_5:
            case KIND_6:
                if (removed) {
                    applyEntity(type, key, id, removed, -1);
                } else {
                    int dir = data.readUnsignedShort();
                    applyEntity(type, key, id, removed, dir);
                }
                break;
        }
        // The packet is marked handled whatever its kind, including kinds that are read and
        // ignored.
        data.handled = true;
    }

    /** 从批量数据包中应用多个单元数据 */
    public static void handlePacketBatch(DataReader data) {
        // A count byte, followed by that many records laid out as in handlePacketGroup. Each
        // record's optional short must be consumed before the next record is read.
        int count = data.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int type = data.readUnsignedByte();
            boolean removed = (type & 0x80) == 128;
            type &= 0x7f;
            int key = data.readInt();
            int id = data.readInt();
            switch(type) {
                case KIND_0:
                    break;
                case KIND_1:
                    applyEntity(type, key, id, removed, -1);
                    break;
                case KIND_2:
                case KIND_4:
                    break;
                case KIND_3:
                case KIND_5:
                case KIND_6:
                    if (removed) {
                        applyEntity(type, key, id, removed, -1);
                    } else {
                        int dir = data.readUnsignedShort();
                        applyEntity(type, key, id, removed, dir);
                    }
            }
        }
        data.handled = true;
    }

    /** 应用单个单元数据到游戏单元 */
    private static void applyEntity(int type, int key, int id, boolean removed, int dir) {
        // Kinds 0, 2 and 4 do nothing; kind 1 manages Npc objects, and kinds 3, 5 and 6 manage
        // Structure objects.
        switch(type) {
            case KIND_0:
            case KIND_2:
            case KIND_4:
                break;
            case KIND_1: {
                // id is the object id; key is passed to Npc.create as given.
                Npc obj = GameWorld.getObjectById(id);
                if(removed) {
                    if(obj != null) {
                        // On removal, a non-player is taken out of the world only when
                        // GameWorld.resourceCache has no entry for its base group. A player
                        // instead gets command 14040 with that group.
                        obj.animationDone = true;
                        if(!obj.isPlayer) {
                            if(GameWorld.resourceCache.get(new Integer(obj.getBaseGroup())) == null) {
                                GameWorld.removeSprite(obj, false, false);
                            }
                        } else {
                            GameWorld.instance.sendCommand(14040, new Integer(obj.getBaseGroup()));
                        }
                    }
                } else {
                    if(obj == null) {
                        // A new unit is added to the world and its details are requested at once;
                        // requestUnitInfo may replay a cached packet instead of contacting the
                        // server.
                        obj = Npc.create(key, id);
                        GameWorld.addSprite(obj);
                        requestUnitInfo(id);
                    }
                    if (obj.isPlayer) {
                        GameWorld.instance.sendCommand(14041, new Integer(obj.getBaseGroup()));
                    }
                    // x = -1000 parks the unit off the map. handleUnitUpdate treats any x below
                    // -500 as unplaced and takes the next server position directly.
                    obj.body.setPosition(-1000, obj.body.getPosY());
                    obj.animationDone = false;
                }
                break;
            }
            case KIND_3:
            case KIND_5:
            case KIND_6: {
                Structure structure = GameWorld.getItemById(id);
                if(removed) {
                    GameWorld.removeSprite(structure, true, false);
                } else {
                    if(structure == null) {
                        // A structure is created only when none exists for the id; an existing one
                        // is left as it is. Kind 6 also receives command 10010 with its base
                        // group.
                        Structure newStructure = Structure.create((byte)type, key, id, dir);
                        GameWorld.addSprite(newStructure);
                        requestUnitInfo(id);
                        if (type == KIND_6) {
                            newStructure.sendCommand(10010, new Integer(newStructure.getBaseGroup()));
                        }
                    }
                }
                break;
            }
        }
    }

    /** 解析单位更新包：按标志位依次读取位置、路线、数值与两组姿态 */
    public static void handleUnitUpdate(DataReader data) {
        // Rewound first so the packet is parsed from its start, even when it was read before, as
        // when requestUnitInfo replays it.
        data.rewind();
        // Bits 7 to 3 of the mark are section flags, and bits 0 to 2 are the kind. Example: 0xd1
        // sets the position, route and first pose sections for kind 1.
        int mark = data.readUnsignedByte();
        boolean updatePos = (mark >> 7 & 1) == 1;
        boolean updateRoute = (mark >> 6 & 1) == 1;
        boolean updateNum = (mark >> 5 & 1) == 1;
        boolean updatePoseForth = (mark >> 4 & 1) == 1;
        boolean updatePoseFifth = (mark >> 3 & 1) == 1;
        int unitId = data.readInt();
        int type = mark & 7;
        int x = 0, y = 0, speed = 0, time = 0, x2 = 0;
        short posForth = 0;
        int y2 = -1;
        GameSprite g = null;
        switch(type) {
            case KIND_1:
                g = GameWorld.getObjectById(unitId);
                if(g != null) {
                    ((Npc) g).lastUpdateTime = currentTimeMillis();
                } else {
                    // Only kind 1 is created on demand here; for kinds 3, 5 and 6 an unknown id
                    // leaves g null.
                    g = Npc.create(unitId, unitId);
                    GameWorld.addSprite(g);
                    requestUnitInfo(unitId);
                }
                break;
            case KIND_3:
            case KIND_5:
            case KIND_6:
                g = GameWorld.getItemById(unitId);
                break;
        }
        boolean mapChanged = false;
        if(updatePos) {
            int mapId = data.readUnsignedShort();
            int zone = -1;
            // The top bit of the map id says a zone int follows, and it is masked off before use.
            // Units other than kind 1 take the player's zone instead.
            if(mapId >> 15 == 1) {
                zone = data.readInt();
                mapId &= 0x7fff;
            }
            if(g != null) {
                if(g.body.getMapId() != mapId) mapChanged = true;
                g.body.setMapId(mapId);
                if(type == KIND_1) g.body.setZone(zone);
                else g.body.setZone(GameWorld.player.body.getZone());
            }
            x = data.readUnsignedShort();
            y = data.readUnsignedShort();
            // On a large UI every coordinate read from the server is doubled; the same doubling is
            // applied to x2 and in handleUnitMove.
            if (isLargeUi()) {
                x <<= 1;
                y <<= 1;
            }
            // The position is applied directly only for a parked unit (x below -500) or after a
            // map change; otherwise the movement code below decides.
            if(g != null && (g.body.getPosX() < -500 || mapChanged)) {
                g.body.setPosition(x, y);
            }
        }
        if(updateRoute) {
            speed = data.readUnsignedByte();
            time = data.readInt();
            // Route section: a speed byte, a time int, an x2 byte and, for kinds 3, 5 and 6 only,
            // a y2 int. For other kinds y2 stays -1.
            x2 = data.readUnsignedByte();
            if (isLargeUi()) x2 <<= 1;
            switch(type) {
                case KIND_0:
                case KIND_1:
                case KIND_2:
                case KIND_4:
                    break;
                case KIND_3:
                case KIND_5:
                case KIND_6:
                    y2 = data.readInt();
                    break;
            }
        }
        if(g != null && updateNum) {
            // The two bytes read go to atk and def, while curHp and maxHp are both fixed at 200.
            // When there is no sprite, this section and the later ones are not read.
            g.curHp = 200;
            g.atk = data.readUnsignedByte();
            g.maxHp = 200;
            g.def = data.readUnsignedByte();
            if(type == KIND_1 && GameWorld.player.isFinished()) {
                Environment e = Environment.find("game_panel");
                ScriptVm vm = e.getVm();
                synchronized(vm) {
                    // Script calls lock the VM first. Objects are passed as handles from
                    // registerObject, alongside plain ints.
                    vm.callExport("RefreshTeamPanel", new int[]{vm.registerObject(data), vm.registerObject(g), unitId, g.curHp, g.atk, g.maxHp, g.def});
                }
            }
            if(g == GameWorld.player.target) {
                GameWorld.instance.sendCommand(14020, null);
            }
        }
        if(g != null && updatePoseForth) {
            posForth = data.readShort();
            // Bit 0 is masked off both values, so a change in bit 0 alone updates extraValue
            // without notifying the script.
            if((g.extraValue & 0xfffe) != (posForth & 0xfffe)) {
                Environment e = Environment.find(Environment.GAME_WORLD);
                ScriptVm vm = e.getVm();
                synchronized(vm) {
                    vm.callExport("UnitMoveForthChanged", new int[]{vm.registerObject(data), vm.registerObject(g), type, unitId, posForth, g.extraValue});
                }
            }
            g.extraValue = posForth;
        }
        if(g != null && updatePoseFifth) {
            int fifth = data.readUnsignedByte();
            Environment e = Environment.find(Environment.GAME_WORLD);
            ScriptVm vm = e.getVm();
            synchronized(vm) {
                vm.callExport("UnitMoveFifthChanged", new int[]{vm.registerObject(data), vm.registerObject(g), type, unitId, fifth});
            }
        }
        // Movement is applied only when the unit is idle (no path, no flags), the packet carried
        // position, route and first pose, and the unit shares the player's map and zone.
        if(g != null && !g.hasPath && g.flags.size() == 0 && updatePos && updateRoute && updatePoseForth
                && g.body.getMapId() == GameWorld.player.body.getMapId()
                && g.body.getZone() == GameWorld.player.body.getZone()) {
            if(g.body.getPosX() == x && g.body.getPosY() == y) {
                g.body.setPosition(x, y);
            } else {
                // Bit 0 of the pose value is passed as a flag, and the speed is doubled before
                // moveTo.
                g.moveTo(x, y, g.startX, g.startY, (posForth & 1) == 1, speed << 1, time, x2, y2);
            }
        }
        if(type == KIND_1 && g != null) {
            // named and dirty make the name request go out once per unit, because dirty is set as
            // soon as CMD_348 is sent.
            if(!g.named && !g.dirty) {
                requestUnitName(unitId);
                g.dirty = true;
            }
        }
        data.handled = true;
    }

    /** 优先重放缓存的单元数据包，否则向服务器请求单元信息 */
    public static void requestUnitInfo(int unitId) {
        // A cached packet is found by the sprite's own type and id. It is rewound, given the
        // requested unit id and queued for processing instead of asking the server.
        GameSprite g = GameWorld.findSpriteById(unitId);
        DataReader data = null;
        if(g != null) {
            data = (DataReader) pendingByKey.get(pack(g.getSpriteType(), g.getSpriteId()));
            if(data != null) {
                data.rewind();
                data.setUnitId(unitId);
                GameWorld.queuePacket(data);
                return;
            }
        }
        // Otherwise CMD_196 carrying the unit id goes to the server.
        data = new DataReader(CMD_196);
        try {
            data.writeInt(unitId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Fonts.send(data);
    }

    public static void sendPacket113() {
        DataReader data = new DataReader(CMD_113);
        Fonts.send(data);
    }

    public static void handleRemoveUnit(DataReader data) {
        int unitId = data.readInt();
        data.handled = true;
        GameWorld.removeObject(unitId);
    }

    /**
     * Only units of kind 1 are removed on death; other kinds are left in place.
     */
    public static void handleUnitDeath(DataReader data) {
        int unitId = data.readInt();
        GameSprite g = GameWorld.findSpriteById(unitId);
        if(g != null) {
            switch(g.getSpriteType()) {
                case KIND_1:
                    GameWorld.removeObject(unitId);
                    break;
            }
        }
    }

    /**
     * sending chooses CMD_107 and otherwise CMD_108. The payload is the player id, g and flag as
     * ints, then m as a byte.
     */
    public static void sendUnitFlag(int m, int g, int flag, boolean sending) {
        DataReader data = null;
        if(sending) {
            data = new DataReader(CMD_107);
        } else {
            data = new DataReader(CMD_108);
        }
        try {
            data.writeInt(Fonts.getPlayerId());
            data.writeInt(g);
            data.writeInt(flag);
            data.writeByte((byte)m);
            Fonts.send(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * receive chooses command 10061 and otherwise 10060. The array starts with 1, followed by the
     * three ints read and a trailing 0.
     */
    public static void handleUnitAction(DataReader data, boolean receive) {
        int unitId = data.readInt();
        int g = data.readInt();
        int slotIndex = data.readInt();
        GameSprite obj = GameWorld.findSpriteById(unitId);
        if(obj != null) {
            if(receive) {
                obj.sendCommand(10061, new int[]{1, unitId, g, slotIndex, 0});
            } else {
                obj.sendCommand(10060, new int[]{1, unitId, g, slotIndex, 0});
            }
        }
    }

    /**
     * All fields are read in wire order before the lookup, so the packet is fully consumed even
     * when the unit is unknown.
     */
    public static void handleUnitPlay(DataReader data) {
        int unitId = data.readInt();
        int g = data.readInt();
        int slotIndex = data.readInt();
        byte actionId = data.readByte();
        byte circletType = data.readByte();
        int inx = data.readInt();
        int x = data.readInt();
        GameSprite obj = GameWorld.findSpriteById(unitId);
        if(obj != null) {
            obj.sendCommand(10070, new int[]{1, unitId, g, slotIndex, actionId, circletType, inx, x});
        }
    }

    /**
     * Reads an effect id byte and three ints, then forwards them as command 10130 to the sprite
     * with that unit id.
     */
    public static void handleUnitEffect(DataReader data) {
        int effectId = data.readUnsignedByte();
        int unitId = data.readInt();
        int slotIndex = data.readInt();
        int inxEffect = data.readInt();
        GameSprite obj = GameWorld.findSpriteById(unitId);
        if(obj != null) {
            obj.sendCommand(10130, new int[]{1, effectId, unitId, slotIndex, inxEffect});
        }
    }

    public static void sendPacket116(int g) {
        DataReader data = new DataReader(CMD_116);
        try {
            data.writeInt(Fonts.getPlayerId());
            data.writeInt(g);
            Fonts.send(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The packet goes out before the script call. When the ui_gamemenu environment is absent, only
     * the packet is sent.
     */
    public static void sendLoadingFinish() {
        DataReader data = new DataReader(CMD_133);
        try {
            Fonts.send(data);
            Environment e = Environment.find("ui_gamemenu");
            if(e != null) {
                ScriptVm vm = e.getVm();
                synchronized(vm) {
                    vm.callExport("LoadingFinish", new int[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleSetPos(DataReader data) {
        data.handled = true;
        // Java evaluates arguments left to right, so the four ints reach setPendingMap in wire
        // order.
        GameWorld.setPendingMap(data.readInt(), data.readInt(), data.readInt(), data.readInt());
    }

    /**
     * Sends the current UI model and then the requested one, as two strings.
     */
    public static void sendUiModel(String model) {
        DataReader data = new DataReader(CMD_191);
        try {
            data.writeString(GameMain.getUIModel());
            data.writeString(model);
            Fonts.send(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the pack name, a length int and the remaining bytes, and passes all three to the
     * resource manager.
     */
    public static void storeResource(DataReader data) {
        String packName = data.readString();
        int length = data.readInt();
        byte chunk[] = data.readBytes();
        GameMain.resourceManager.save(packName, length, chunk);
    }

    public static void sendPacket162(int unitId, int srcs, int sniff) {
        DataReader data = new DataReader(CMD_162);
        try {
            data.writeInt(unitId);
            data.writeInt(srcs);
            data.writeInt(sniff);
            Fonts.send(data);
        } catch (Exception e) {

        }
    }

    /**
     * The three action values are narrowed to single bytes, and failures are silently dropped.
     */
    public static void sendPacket174(int unitId, int uniqueAction, int smahAction, int param) {
        DataReader data = new DataReader(CMD_174);
        try {
            data.writeInt(unitId);
            data.writeByte((byte)uniqueAction);
            data.writeByte((byte)smahAction);
            data.writeByte((byte)param);
            Fonts.send(data);
        } catch (Exception e) {

        }
    }

    public static void handleUnitMove(DataReader data) {
        // The first int selects the sprite that receives command 10150; unitId is passed along.
        int g = data.readInt();
        int unitId = data.readInt();
        int p6 = data.readShort();
        int patk = data.readShort();
        int dst = data.readUnsignedByte();
        // p6, patk and dst are doubled on a large UI, but pdef, read afterwards, is not.
        if (isLargeUi()) {
            p6 <<= 1;
            patk <<= 1;
            dst <<= 1;
        }
        short pdef = data.readShort();
        data.handled = true;
        GameSprite obj = GameWorld.findSpriteById(g);
        if(obj != null) {
            obj.sendCommand(10150, new int[]{1, g, unitId, pdef, p6, patk, dst});
        }
    }

    public static void drawTileMap(Sprite sprite, Vector tiles, Vector transforms, int width, int height, Graphics g, int x, int y) {
        int line = tiles.size();
        // tiles and transforms are parallel Vectors of byte[] rows, each as long as row 0, and the
        // latter holds each tile's transform. At least one row is required. Tile bytes are signed,
        // so frame numbers above 127 arrive negative.
        int column = ((byte[]) tiles.elementAt(0)).length;
        for (int i = 0; i < line; i++) {
            for (int j = 0; j < column; j++) {
                // Tile (i, j) is drawn at (x + j * width, y + i * height) with transform
                // transforms[i][j].
                sprite.drawWithAnchor(
                        g, ((byte[]) tiles.elementAt(i))[j],
                        x + j * width, y + i * height,
                        ((byte[]) transforms.elementAt(i))[j],
                        0);
            }
        }
    }

    public static void drawTileMapAt(Sprite sprite, Vector tiles, Vector transforms, int width, int height, Graphics g) {
        drawTileMap(sprite, tiles, transforms, width, height, g, 0, 0);
    }

    /** 以 (x, y) 为视口中心绘制瓦片地图可见部分，靠近地图边缘时视口贴边 */
    public static void drawTileMapCentered(Sprite sprite, Vector tiles, Vector transforms, int x, int y, int w, int h, int width, int height, Graphics g) {
        // Picks the viewport origin so that (x, y) is centred when possible. Near the left or top
        // edge it clamps to 0, and near the right or bottom to the scene size minus the viewport.
        // Example: scene 320 wide, w 100 and x 300 give 20 < 50, so the start is 300 - (100 - 20)
        // = 220.
        int line = tiles.size();
        int column = ((byte[]) tiles.elementAt(0)).length;
        int sceneWidth = column * width;
        int sceneHeight = line * height;

        int startPointX = (x < (w / 2)) ? 0 :
                ((sceneWidth - x) < (w / 2)) ?
                        x - (w - (sceneWidth - x)) :
                        x - w / 2;

        int startPointY = (y < (h / 2)) ? 0 :
                ((sceneHeight - y) < (h / 2)) ?
                        y - (h - (sceneHeight - y)) :
                        y - h / 2;

        // The viewport's offset within its first tile shifts painting left or up, and the tile
        // counts round up to cover w plus the offset. Example: a start of 220 with 32-pixel tiles
        // gives offset 28, so painting starts at -28 and (100 + 28) / 32 = 4 columns are drawn
        // from column 6.
        int mapOffSetX = startPointX % width;
        int mapOffSetY = startPointY % height;

        int startPaintX = 0 - mapOffSetX;
        int startPaintY = 0 - mapOffSetY;

        int lineNum = ((h + mapOffSetY) % height) > 0 ?
                (h + mapOffSetY) / height + 1 :
                (h + mapOffSetY) / height;

        int columnNum = ((w + mapOffSetX) % width) > 0 ?
                (w + mapOffSetX) / width + 1 :
                (w + mapOffSetX) / width;

        // Painting is relative to (0, 0) of g, so the caller translates or clips to place the
        // viewport.
        int startLineNum = startPointY / height;
        int startColumnNum = startPointX / width;
        for (int i = 0; i < lineNum; i++) {
            for (int j = 0; j < columnNum; j++) {
                sprite.drawWithAnchor(
                        g, ((byte[]) (tiles.elementAt(i + startLineNum)))[j + startColumnNum],
                        startPaintX + j * width, startPaintY + i * height,
                        ((byte[]) (transforms.elementAt(i + startLineNum)))[j + startColumnNum],
                        0);
            }
        }
    }

    /**
     * Tries a series of platform system properties in turn and takes the first non-blank value. It
     * returns that value trimmed, or an empty string when none is set.
     */
    public static String readImei() {
        String imei = System.getProperty("phone.imei");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.nokia.IMEI");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.nokia.mid.imei");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.sonyericsson.imei");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.siemens.imei");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.motorola.IMEI");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("phone.IMEI");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("com.samsung.imei");
        if (imei == null || "".equals(imei.trim())) imei = System.getProperty("IMEI");
        if (imei == null) imei = "";
        return imei.trim();
    }

    public static Image tintImage(Image image, int color) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] colors = new int[w * h];
        image.getRGB(colors, 0, w, 0, 0, w, h);
        for (int m = 0; m < colors.length; m++) {
            // Opaque white becomes fully transparent white, and transparent white is left alone.
            if (colors[m] == 0xffffffff) {
                colors[m] = 0xffffff;
            } else if (colors[m] != 0xffffff) {
                // Every other pixel has color added as a plain int, without per-channel clamping.
                // Example: 0xff102030 plus 0x10 gives 0xff102040, but a blue value of 0xf8 plus
                // 0x10 carries into green.
                colors[m] += color;
            }
        }
        return Image.createRGBImage(colors, w, h, true);
    }

    /**
     * Builds message 201 from a leading byte of 8, an int of -1, the text and an empty byte array.
     */
    public static void sendChat(String content) {
        DataReader data = new DataReader(201);
        try {
            data.writeByte((byte) 8);
            data.writeInt(-1);
            data.writeString(content);
            data.writeBytes(new byte[0]);
            Fonts.send(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
