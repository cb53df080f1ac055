/*
 * Holds sprite frames from one of two sources: a plain PNG cut into a grid, or a packed
 * SpriteSheet. A prebuilt sheet is copied into the frames table and dropped. A non-null packedData
 * is therefore what sends drawing and size queries to the sheet. Otherwise each frame is a packed
 * long that drawWithAnchor and the size getters decode.
 */
package com.tordetix.graphics;

import com.tordetix.sanguo.GameMain;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   public SpriteSheet packedData;
   /**
    * A frame picks one of these images through its 2-bit index, so at most four can be reached.
    */
   Image[] images;
   int frameCount;
   // moi frame: x 16b | y 16b | w 16b | h 16b; 2 bit cao cua x la chi so anh
   long[] frames;
   // vai tro: ten resource da load
   public String resourceName = "";

   /**
    * The frame size is the image size divided by the grid: a 96x64 image with 2 rows and 3 columns
    * gives 32x32 frames.
    */
   public Sprite(String fileName, int rowCount, int colCount) {
      byte[] buf = GameMain.resourceManager.readBytes(fileName);
      int len = buf.length;
      Image image = Image.createImage(buf, 0, len);
      int frameWidth = image.getWidth() / colCount;
      int frameHeight = image.getHeight() / rowCount;
      this.initFromImage(image, frameWidth, frameHeight, rowCount, colCount);
   }

   /**
    * The grid comes from integer division, so leftover pixels at the right or bottom edge get no
    * frame.
    */
   public Sprite(String fileName, int frameWidth, int frameHeight, int rowCount) {
      byte[] buf = GameMain.resourceManager.readBytes(fileName);
      int len = buf.length;
      Image image = Image.createImage(buf, 0, len);
      int rows = image.getHeight() / frameHeight;
      int cols = image.getWidth() / frameWidth;
      this.initFromImage(image, frameWidth, frameHeight, rows, cols);
   }

   private void initFromImage(Image image, int frameWidth, int frameHeight, int rowCount, int colCount) {
      this.images = new Image[]{image};
      this.frameCount = rowCount * colCount;
      this.frames = new long[this.frameCount];
      long fw = frameWidth;
      long fh = frameHeight;

      // Frames run row by row: with 3 columns, frame 4 is column 1, row 1, at (fw, fh).
      for (int i = 0; i < this.frameCount; i++) {
         long col = i % colCount;
         long row = i / colCount;
         long x = col * fw;
         long y = row * fh;
         this.frames[i] = x << 48 | y << 32 | fw << 16 | fh;
      }
   }

   private void initFromPacked(SpriteSheet sheet) {
      this.images = sheet.getImages();
      // Two ints per frame: the first packs x in its high 16 bits and y in its low 16 bits, and
      // the second packs w and h the same way.
      int[] cells = sheet.getFrameSizes();
      this.frameCount = cells.length >> 1;
      this.frames = new long[this.frameCount];

      for (int i = 0; i < this.frameCount; i++) {
         long x = cells[i << 1] >> 16 & 65535L;
         long y = cells[i << 1] & 65535L;
         long w = cells[(i << 1) + 1] >> 16 & 65535L;
         long h = cells[(i << 1) + 1] & 65535L;
         this.frames[i] = x << 48 | y << 32 | w << 16 | h;
      }
   }

   public Sprite(String name) {
      this.resourceName = name;
      byte[] buf = GameMain.resourceManager.readBytes(name);
      int len = buf.length;
      // PNG signature -> anh don; con lai la du lieu dong goi
      if (buf[0] == -119 && buf[1] == 80 && buf[2] == 78 && buf[3] == 71) {
         Image image = Image.createImage(buf, 0, len);
         int frameWidth = image.getWidth();
         int frameHeight = image.getHeight();
         this.initFromImage(image, frameWidth, frameHeight, 1, 1);
      } else {
         this.packedData = new SpriteSheet(new ByteArrayInputStream(buf));
         this.packedData.name = this.resourceName;
         // Clearing packedData after the copy sends every accessor down the frames path; a sheet
         // that is not prebuilt stays and handles drawing and sizes itself.
         if (this.packedData.isPrebuilt()) {
            this.initFromPacked(this.packedData);
            this.packedData = null;
         }
      }
   }

   public Sprite(byte[] data) {
      int len = data.length;
      if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
         Image image = Image.createImage(data, 0, len);
         int frameWidth = image.getWidth();
         int frameHeight = image.getHeight();
         this.initFromImage(image, frameWidth, frameHeight, 1, 1);
      } else {
         this.packedData = new SpriteSheet(new ByteArrayInputStream(data));
         if (this.packedData.isPrebuilt()) {
            this.initFromPacked(this.packedData);
            this.packedData = null;
         }
      }
   }

   public void draw(Graphics g, int frame, int x, int y) {
      this.drawWithAnchor(g, frame, x, y, 0, 20);
   }

   /**
    * Both wrappers pass anchor 20, MIDP's TOP | LEFT, so (x, y) is the frame's top-left corner.
    */
   public void drawTransformed(Graphics g, int frame, int x, int y, int transform) {
      this.drawWithAnchor(g, frame, x, y, transform, 20);
   }

   public void drawWithAnchor(Graphics g, int frame, int x, int y, int transform, int anchor) {
      int fx = x;
      int fy = y;
      if (this.packedData != null) {
         // drawTimes counts draws; on the frames path drawImageRegion increments it instead.
         GameMain.drawTimes++;
         this.packedData.drawAnchored(g, frame, x, y, transform, anchor);
      } else {
         long cell = this.frames[frame];
         // The top two bits of the x field select the image and the low 14 bits hold x, so x is
         // limited to 0..16383.
         int imgIdx = (int)(cell >> 48) >> 14 & 3;
         int cellX = (int)(cell >> 48) & 16383;
         int cellY = (short)(cell >> 32);
         int cellW = (short)(cell >> 16);
         int cellH = (short)cell;
         // For transforms 4..7, the 90 and 270 degree ones in MIDP, the drawn region is cellH wide
         // and cellW tall, so the horizontal shift uses cellH and the vertical one uses cellW.
         // HCENTER (1) or RIGHT (8) shift left, and VCENTER (2) or BOTTOM (32) shift up.
         if (transform < 4) {
            if ((anchor & 1) > 0) {
               fx -= cellW / 2;
            } else if ((anchor & 8) > 0) {
               fx -= cellW;
            }

            if ((anchor & 2) > 0) {
               fy -= cellH / 2;
            } else if ((anchor & 32) > 0) {
               fy -= cellH;
            }
         } else {
            if ((anchor & 1) > 0) {
               fx -= cellH / 2;
            } else if ((anchor & 8) > 0) {
               fx -= cellH;
            }

            if ((anchor & 2) > 0) {
               fy -= cellW / 2;
            } else if ((anchor & 32) > 0) {
               fy -= cellW;
            }
         }

         // fx and fy already include the anchor shift, so drawImageRegion draws from the top-left
         // corner.
         this.drawImageRegion(g, this.images[imgIdx], frame, cellX, cellY, cellW, cellH, transform, fx, fy);
      }
   }

   public int getFrameCount() {
      return this.packedData != null ? this.packedData.getFrameCount() : this.frameCount;
   }

   public int getSegmentCount() {
      return this.packedData != null ? this.packedData.getCellCount() : 0;
   }

   public int getFrameWidth(int frame) {
      return this.packedData != null ? this.packedData.getFrameWidth(frame) : (int)(this.frames[frame] >> 16 & 65535L);
   }

   public int getFrameHeight(int frame) {
      return this.packedData != null ? this.packedData.getFrameHeight(frame) : (int)(this.frames[frame] & 65535L);
   }

   public void drawImageRegion(Graphics gfx, Image img, int num, int x, int y, int w, int h, int rot, int sx, int sy) {
      GameMain.drawTimes++;
      gfx.drawRegion(img, x, y, w, h, rot, sx, sy, 20);
   }

}
