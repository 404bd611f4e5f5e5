// Stand-in for JBlend's Sprite2D (the phone maker's API): a part of a SpriteImage placed by its centre, mirrorable.
package com.jblend.graphics.m2d;

public class Sprite2D {
    private final SpriteImage image;
    private final int x, y, width, height;
    private int centreX, centreY;
    private boolean reversedH, reversedV;

    public Sprite2D(SpriteImage image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        centreX = x;
        centreY = y;
    }

    public void setRevers(boolean horizontal, boolean vertical) {
        reversedH = horizontal;
        reversedV = vertical;
    }

    void draw(javax.microedition.lcdui.Graphics g) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++)
            for (int i = 0; i < width; i++)
                argb[j * width + i] = image.pixels[(y + (reversedV ? height - 1 - j : j)) * image.width
                        + x + (reversedH ? width - 1 - i : i)];
        g.drawImage(javax.microedition.lcdui.Image.createRGBImage(argb, width, height, false),
                centreX - width / 2, centreY - height / 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }
}
