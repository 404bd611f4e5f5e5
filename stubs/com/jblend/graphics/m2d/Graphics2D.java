// Stand-in for JBlend's Graphics2D (the phone maker's API, served by no registry): called members only.
package com.jblend.graphics.m2d;

public interface Graphics2D {
    void setRenderContext(RenderContext2D context);

    void drawSprite2D(Sprite2D sprite);
}
