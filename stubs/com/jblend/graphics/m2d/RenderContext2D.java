// Stand-in for JBlend's RenderContext2D (the phone maker's API): holds no state, as nothing here sets any.
package com.jblend.graphics.m2d;

public class RenderContext2D {
}
