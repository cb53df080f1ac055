/*
 * Decodes a binary animation table and draws it with Sprites. The constructor reads two packed-int
 * tables and then a list of sprite resource names. Parts are lists of sprite pieces, each with a
 * sprite index, frame, transform and offset. Frames are timelines of segments, each placing one
 * part for a span of ticks. Sprites come from the caller or later, one at a time, through
 * assignSpriteByName; only when every slot is filled does loaded turn true and the per-frame
 * bounds cache get allocated.
 */
package com.tordetix.graphics;

import com.tordetix.util.GameUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimateSet {
   // vai tro: canh bao slot anh thay the vuot mang, chi in duy nhat 1 lan (tranh spam log)
   private static boolean slotWarned = false;
   /**
    * Values 0 and 1 select the two bit layouts in the decoders; 2 or 3 make every part entry be
    * skipped.
    */
   private byte format;
   private Sprite[] sprites;
   /**
    * Part i uses the slice that starts at partStart[i] and holds partCount[i] entries, so start 2
    * with count 3 means partData[2..4].
    */
   private int[] partData;
   private short[] partStart;
   private byte[] partCount;
   /**
    * Each int holds the part id in bits 24..31, a signed 10-bit x offset in bits 14..23, a signed
    * 10-bit y offset in bits 4..13 and a tick span in bits 0..3; frameStart and frameSize slice it
    * per frame.
    */
   private int[] frameParts;
   private short[] frameStart;
   private byte[] frameSize;
   private String[] names;
   private boolean loaded;
   /**
    * Holds one lazily filled [x, y, w, h] box per frame; buildCache creates it only when loaded is
    * true, so computeBounds needs that state.
    */
   private int[][] boundsCache = null;
   // vai tro: ten anim, in ra trong canh bao slot
   public String animName = "";

   /**
    * A non-null spriteList makes readHeader mark the set loaded at once; with null, an empty slot
    * array sized by the name list waits for assignSpriteByName. Any read failure is printed and
    * swallowed, leaving later fields unset.
    */
   public AnimateSet(Sprite[] spriteList, byte[] data) {
      this.sprites = spriteList;

      try {
         // vai tro: 2 bit cao cua byte 0 chon dinh dang part - 0 hoac 1
         this.format = (byte)(data[0] >> 6 & 3);
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
         this.readHeader(dis);
         if (this.loaded) {
            this.buildCache();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns, in name order, the names whose sprite slot is still null, ready to be loaded and
    * passed back through assignSpriteByName.
    */
   public String[] getUnloadedNames() {
      Vector tmp = new Vector();

      for (int i = 0; i < this.names.length; i++) {
         if (this.sprites[i] == null) {
            tmp.addElement(this.names[i]);
         }
      }

      String[] list = new String[tmp.size()];
      tmp.copyInto(list);
      return list;
   }

   public Sprite getSprite(int index) {
      return this.sprites[index];
   }

   public String[] getNames() {
      return this.names;
   }

   /**
    * Fills only the first null slot with a matching name, so a name listed twice needs two calls.
    * Once no slot is null the set turns loaded and the bounds cache is re-created, which drops any
    * boxes cached earlier.
    */
   public void assignSpriteByName(String name, Sprite sprite) {
      for (int i = 0; i < this.names.length; i++) {
         if (this.names[i].equals(name) && this.sprites[i] == null) {
            this.sprites[i] = sprite;
            break;
         }
      }

      boolean allSet = true;

      for (int i = 0; i < this.sprites.length; i++) {
         if (this.sprites[i] == null) {
            allSet = false;
            break;
         }
      }

      if (allSet) {
         this.loaded = true;
         this.buildCache();
      }

   }

   public boolean isLoaded() {
      return this.loaded;
   }

   private void buildCache() {
      this.boundsCache = new int[this.getFrameCount()][];
   }

   /**
    * Reads in a fixed order: the part table, then the frame table (an unsigned one-byte count, so
    * at most 255 frames), then the names.
    */
   private void readHeader(DataInputStream stream) throws IOException {
      this.partStart = new short[stream.readShort() & 16383];
      this.partCount = new byte[this.partStart.length];
      this.partData = this.readParts(stream, this.partStart, this.partCount);
      this.frameStart = new short[stream.readByte() & 255];
      this.frameSize = new byte[this.frameStart.length];
      this.frameParts = this.readParts(stream, this.frameStart, this.frameSize);
      this.names = this.readNames(stream, true);
      if (this.sprites == null) {
         this.sprites = new Sprite[this.names.length];
      } else {
         this.loaded = true;
      }

   }

   // vai tro: doc danh sach ten anh; so luong la 1 byte hoac 2 byte
   private String[] readNames(DataInputStream stream, boolean byteCount) throws IOException {
      // The mask reads the count as unsigned, so 0xFF gives 255 rather than -1.
      int count = byteCount ? stream.readByte() & 255 : stream.readShort() & 65535;
      String[] r = new String[count];

      for (int i = 0; i < count; i++) {
         r[i] = GameUtil.readUtfLong(stream);
      }

      return r;
   }

   /**
    * Each entry is a one-byte size followed by that many ints, and the offsets are cumulative:
    * sizes 2, 3, 1 give starts 0, 2, 5 and a flat array of 6. The counts are stored as bytes, so
    * readers apply & 255.
    */
   private int[] readParts(DataInputStream stream, short[] starts, byte[] counts) throws IOException {
      int count = starts.length;
      int[][] tmp = new int[count][];
      int total = 0;

      for (int i = 0; i < count; i++) {
         int size = stream.readByte() & 255;
         starts[i] = (short)total;
         counts[i] = (byte)size;
         tmp[i] = new int[size];

         for (int j = 0; j < size; j++) {
            tmp[i][j] = stream.readInt();
         }

         total += size;
      }

      // vai tro: gop thanh 1 mang duy nhat
      int[] flat = new int[total];
      int pos = 0;

      for (int i = 0; i < count; i++) {
         System.arraycopy(tmp[i], 0, flat, pos, tmp[i].length);
         pos += tmp[i].length;
      }

      return flat;
   }

   public void drawFrame(Graphics gfx, int part, int x, int y) {
      int idx = this.partStart[part];
      int cnt = this.partCount[part] & 255;

      for (int i = idx; i < idx + cnt; i++) {
         int p = this.partData[i];
         /* vai tro: 2 bo giai ma
          * format 0: sid 3b(29..31) frm 8b(21..28) mod 3b(18..20) dx 9b(9..17) dy 9b(0..8), dx/dy co dau
          * format 1: sid 5b(27..31) frm 8b(19..26) mod 3b(16..18) dx 8b(8..15)  dy 8b(0..7), dx/dy co dau */
         int spi;
         int frm;
         int mod;
         int px;
         int py;
         if (this.format == 0) {
            spi = p >> 29 & 7;
            frm = p >> 21 & 255;
            mod = p >> 18 & 7;
            px = p >> 9 & 511;
            // This sign-extends the 9-bit field: 300 becomes 300 - 512 = -212. Format 0 offsets
            // therefore run -256..255 and format 1 offsets -128..127.
            if (px > 255) {
               px -= 512;
            }

            py = p & 511;
            if (py > 255) {
               py -= 512;
            }
         } else if (this.format == 1) {
            spi = p >> 27 & 31;
            frm = p >> 19 & 255;
            mod = p >> 16 & 7;
            px = p >> 8 & 255;
            if (px > 127) {
               px -= 256;
            }

            py = p & 255;
            if (py > 127) {
               py -= 256;
            }
         } else {
            continue;
         }

         this.sprites[spi].drawTransformed(gfx, frm, x + px, y + py, mod);
      }

   }

   /**
    * Draws the one segment of the frame whose tick window holds time, with windows accumulated in
    * col. Spans 3 and 2 cover ticks 0-2 and 3-4, so time 4 draws the second segment. A time past
    * the total span draws nothing, and a zero-span segment is never chosen.
    */
   public void drawSegmentAt(Graphics gfx, int frame, int time, int x, int y) {
      int idx = this.frameStart[frame];
      int cnt = this.frameSize[frame] & 255;
      int col = 0;

      for (int i = idx; i < idx + cnt; i++) {
         int v = this.frameParts[i];
         int w = v & 15;
         if (time >= col && time < col + w) {
            int rid = v >> 24 & 255;
            int rx = v >> 14 & 1023;
            if (rx > 511) {
               rx -= 1024;
            }

            int ry = v >> 4 & 1023;
            if (ry > 511) {
               ry -= 1024;
            }

            this.drawFrame(gfx, rid, x + rx, y + ry);
            break;
         }

         col += w;
      }

   }

   // vai tro: ve 1 part, moi khoi co the thay bang anh khac.
   // frameOverrides[spriteId][frm]: 16 bit cao = slot trong imgOverrides (<0 = anh goc), 16 bit thap = do lech frame (<0 = bo qua);
   // frameOverrides[spriteId] == null = dung anh goc
   public void drawFrameWithOverrides(Graphics gfx, int part, int x, int y, int[][] frameOverrides, Sprite[] imgOverrides) {
      int idx = this.partStart[part];
      int cnt = this.partCount[part] & 255;

      for (int i = idx; i < idx + cnt; i++) {
         int p = this.partData[i];
         /* vai tro: 2 bo giai ma
          * format 0: sid 3b(29..31) frm 8b(21..28) mod 3b(18..20) dx 9b(9..17) dy 9b(0..8), dx/dy co dau
          * format 1: sid 5b(27..31) frm 8b(19..26) mod 3b(16..18) dx 8b(8..15)  dy 8b(0..7), dx/dy co dau */
         int spi;
         int frm;
         int mod;
         int px;
         int py;
         if (this.format == 0) {
            spi = p >> 29 & 7;
            frm = p >> 21 & 255;
            mod = p >> 18 & 7;
            px = p >> 9 & 511;
            if (px > 255) {
               px -= 512;
            }

            py = p & 511;
            if (py > 255) {
               py -= 512;
            }
         } else if (this.format == 1) {
            spi = p >> 27 & 31;
            frm = p >> 19 & 255;
            mod = p >> 16 & 7;
            px = p >> 8 & 255;
            if (px > 127) {
               px -= 256;
            }

            py = p & 255;
            if (py > 127) {
               py -= 256;
            }
         } else {
            continue;
         }

         // Any non-null row is indexed by the decoded frame number, so it must reach every frame
         // that this sprite's pieces use.
         if (frameOverrides[spi] == null) {
            this.sprites[spi].drawTransformed(gfx, frm, x + px, y + py, mod);
         } else {
            // slot vuot mang imgOverrides -> dung Sprite goc, canh bao 1 lan
            Sprite spr = this.sprites[spi];
            short imgIdx = (short)(frameOverrides[spi][frm] >> 16);
            short srcFrm = (short)(frameOverrides[spi][frm] & '\uffff');
            // Stored value 0x00010002 means slot 1 and frame frm + 2. A negative slot still
            // applies the offset, but to the original sprite.
            if (srcFrm >= 0) {
               int useFrm = frm + srcFrm;
               if (imgIdx >= 0) {
                  if (imgOverrides != null && imgIdx < imgOverrides.length) {
                     spr = imgOverrides[imgIdx];
                  } else if (!slotWarned) {
                     slotWarned = true;
                     System.err.println(
                        "[PipAnimateSet] slot anh thay the " + imgIdx + " vuot mang " + (imgOverrides == null ? 0 : imgOverrides.length)
                           + " (animate " + this.animName
                           + ") - dung anh goc, xem lai script/resource"
                     );
                  }
               }

               spr.drawTransformed(gfx, useFrm, x + px, y + py, mod);
            }
         }
      }

   }

   // vai tro: ve 1 segment khi override (giong drawSegmentAt nhung truyen override xuong)
   public void drawSegmentWithOverrides(Graphics gfx, int frame, int time, int x, int y, int[][] frameOverrides, Sprite[] imgOverrides) {
      int idx = this.frameStart[frame];
      int cnt = this.frameSize[frame] & 255;
      int col = 0;

      for (int i = idx; i < idx + cnt; i++) {
         int v = this.frameParts[i];
         int w = v & 15;
         if (time >= col && time < col + w) {
            int rid = v >> 24 & 255;
            int rx = v >> 14 & 1023;
            if (rx > 511) {
               rx -= 1024;
            }

            int ry = v >> 4 & 1023;
            if (ry > 511) {
               ry -= 1024;
            }

            this.drawFrameWithOverrides(gfx, rid, x + rx, y + ry, frameOverrides, imgOverrides);
            break;
         }

         col += w;
      }

   }

   /**
    * Sums the low 4 bits of the frame's segments; for spans 3 and 2 this gives 5, the first time
    * at which drawSegmentAt draws nothing.
    */
   public int getFrameWidth(int frame) {
      int idx = this.frameStart[frame];
      int cnt = this.frameSize[frame] & 255;
      int w = 0;

      for (int i = idx; i < idx + cnt; i++) {
         w += this.frameParts[i] & 15;
      }

      return w;
   }

   public int getFrameCount() {
      return this.frameStart.length;
   }

   /**
    * Copies the cached box into out, so a caller can change out without touching the cache; out
    * needs room for 4 ints.
    */
   public int[] fillBounds(int[] out, int frame) {
      System.arraycopy(this.computeBounds(frame), 0, out, 0, 4);
      return out;
   }

   /**
    * Shifts each segment's part box by the segment offset and passes it, together with the frame
    * box, to GameUtil.unionRect. The result is stored, so later calls return the same array.
    */
   public int[] computeBounds(int frame) {
      if (this.boundsCache[frame] != null) {
         return this.boundsCache[frame];
      } else {
         this.boundsCache[frame] = new int[4];
         int idx = this.frameStart[frame];
         int cnt = this.frameSize[frame] & 255;

         for (int i = idx; i < idx + cnt; i++) {
            int v = this.frameParts[i];
            int pid = v >> 24 & 255;
            int[] r = this.computePartBounds(pid);
            int dx = v >> 14 & 1023;
            if (dx > 511) {
               dx -= 1024;
            }

            int dy = v >> 4 & 1023;
            if (dy > 511) {
               dy -= 1024;
            }

            r[0] += dx;
            r[1] += dy;
            GameUtil.unionRect(this.boundsCache[frame], r);
         }

         return this.boundsCache[frame];
      }
   }

   /**
    * Builds an [x, y, w, h] box around every piece of a part from each sprite frame's width and
    * height; a zero in bb[2] marks the box as still empty.
    */
   private int[] computePartBounds(int part) {
      int idx = this.partStart[part];
      int cnt = this.partCount[part] & 255;
      int[] bb = new int[4];

      for (int i = idx; i < idx + cnt; i++) {
         int p = this.partData[i];
         /* vai tro: 2 bo giai ma
          * format 0: sid 3b(29..31) frm 8b(21..28) mod 3b(18..20) dx 9b(9..17) dy 9b(0..8), dx/dy co dau
          * format 1: sid 5b(27..31) frm 8b(19..26) mod 3b(16..18) dx 8b(8..15)  dy 8b(0..7), dx/dy co dau */
         int spi;
         int frm;
         int mod;
         int px;
         int py;
         if (this.format == 0) {
            spi = p >> 29 & 7;
            frm = p >> 21 & 255;
            mod = p >> 18 & 7;
            px = p >> 9 & 511;
            if (px > 255) {
               px -= 512;
            }

            py = p & 511;
            if (py > 255) {
               py -= 512;
            }
         } else if (this.format == 1) {
            spi = p >> 27 & 31;
            frm = p >> 19 & 255;
            mod = p >> 16 & 7;
            px = p >> 8 & 255;
            if (px > 127) {
               px -= 256;
            }

            py = p & 255;
            if (py > 127) {
               py -= 256;
            }
         } else {
            continue;
         }

         // 20 is the MIDP TOP | LEFT anchor, the same one Sprite.drawTransformed draws with, so px
         // and py are taken as the piece's top-left corner.
         int anchor = 20;
         int w = this.sprites[spi].getFrameWidth(frm);
         int h = this.sprites[spi].getFrameHeight(frm);
         if (mod < 4) {
            if ((anchor & 1) > 0) {
               px -= w / 2;
            } else if ((anchor & 8) > 0) {
               px -= w;
            }

            if ((anchor & 2) > 0) {
               py -= h / 2;
            } else if ((anchor & 32) > 0) {
               py -= h;
            }
         } else {
            if ((anchor & 1) > 0) {
               px -= h / 2;
            } else if ((anchor & 8) > 0) {
               px -= h;
            }

            if ((anchor & 2) > 0) {
               py -= w / 2;
            } else if ((anchor & 32) > 0) {
               py -= w;
            }
         }
         // MIDP transforms 4..7 rotate by 90 or 270 degrees, so the drawn piece is h wide and w
         // tall.
         if (mod >= 4) { int t = w; w = h; h = t; }

         if (bb[2] == 0) {
            bb[0] = px;
            bb[1] = py;
            bb[2] = w;
            bb[3] = h;
         } else {
            // The old origin is kept to compute the old right and bottom edges: merging box
            // (0,0,10,10) with a piece at (-5,2) sized 8x20 gives (-5,0,15,22).
            int px0 = bb[0];
            int py0 = bb[1];
            bb[0] = bb[0] < px ? bb[0] : px;
            bb[1] = bb[1] < py ? bb[1] : py;
            bb[2] = (px0 + bb[2] > px + w ? px0 + bb[2] : px + w) - bb[0];
            bb[3] = (py0 + bb[3] > py + h ? py0 + bb[3] : py + h) - bb[1];
         }
      }

      return bb;
   }

   public int getSpriteFrameCount(int index) {
      return this.sprites[index].getFrameCount();
   }

   public void setSprite(int index, Sprite sprite) {
      this.sprites[index] = sprite;
   }

   public int getSpriteCount() {
      return this.sprites.length;
   }

}
