/*
 * Draws a border from an int array and a sprite frame through drawSpriteCorners, both over the box
 * given by the widget position and attrs[5] and attrs[6]. setFrames stores both and records twice
 * the frame size as the content size in attrs[14] and attrs[16]; update only reads these fields.
 */
package com.tordetix.ui;

import com.tordetix.graphics.Sprite;
import com.tordetix.sanguo.GameMain;
import com.tordetix.util.Fonts;
import com.tordetix.util.GameUtil;
import com.tordetix.vm.Environment;

public class ImageStrip extends ClippedWidget implements Updatable {
    int[] frames;
    Sprite image;
    int frameIndex;

    public ImageStrip(Environment pEnvironment, int pX, int[] pAttributes, String pValue) {
        super(pEnvironment, pX, pAttributes, pValue);
    }

    public Widget copyWith(Environment env) {
        ImageStrip copy = new ImageStrip(env, 0, copyAttrs(), label);
        copyStateTo(copy);
        copy.image = image;
        copy.frameIndex = frameIndex;
        if (frames != null) {
            copy.frames = new int[frames.length];
            System.arraycopy(frames, 0, copy.frames, 0, copy.frames.length);
        }
        return copy;
    }

    public void setFrames(int[] pFrames, String pImageId, int pImageIndex) {
        frames = pFrames;
        // A null image id keeps the previous sprite and index while still replacing the border
        // array.
        if (pImageId != null) {
            image = (Sprite) GameUtil.getStoredObject(pImageId);
            frameIndex = pImageIndex;
            // Example: a 16×12 frame records a content size of 32×24.
            attrs[14] = image.getFrameWidth(pImageIndex) * 2;
            attrs[16] = image.getFrameHeight(pImageIndex) * 2;
        }
    }

    /**
     * The clip is set to the parent or the full view before drawing and reset to the full view
     * afterwards.
     */
    public void update() {
        if (hasModalParent()) {
            getBounds(parentBounds);
            Fonts.screen.setClip(parentBounds[0], parentBounds[1], parentBounds[2], parentBounds[3]);
        } else {
            Fonts.screen.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
        }
        if (frames != null) {
            GameUtil.drawFrameBorder(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], frames);
        }
        if (image != null) {
            GameUtil.drawSpriteCorners(Fonts.screen, attrs[31] + attrs[7], attrs[32] + attrs[8], attrs[5], attrs[6], image, frameIndex);
        }
        Fonts.screen.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
    }
}
