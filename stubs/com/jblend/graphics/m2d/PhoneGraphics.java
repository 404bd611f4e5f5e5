// Stand-in for the phone's own Graphics: MicroEmulator's display graphics that is JBlend's Graphics2D too.
package com.jblend.graphics.m2d;

import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class PhoneGraphics extends J2SEDisplayGraphics implements Graphics2D {
    public PhoneGraphics(java.awt.Graphics2D g, MutableImage image) {
        super(g, image);
    }

    public void setRenderContext(RenderContext2D context) {
    }

    public void drawSprite2D(Sprite2D sprite) {
        sprite.draw(this);
    }
}
