/*
 * Rectangle given by two corner points, with edge and fill colors, arc sizes and a fill mode.
 */
package com.ixberel.wpcommon;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;

public class RectShape implements Serializable {
	public static final long serialVersionUID = 5910525338622713872L;
	public static final int NONE = 0;
	public static final int BACKGROUND = 1;
	public static final int FOREGROUND = 2;
	public Point start;
	public Point end;
	public Color edgeColor = Color.black;
	public Color fillColor = Color.white;
	public int arcWidth = 10;
	public int arcHeight = 10;
	public int fillMode = NONE;

	public RectShape() {
	}
	/**
	 * These getters work whatever order the corners are in: start (30,10) and end (10,40) give x
	 * 10, y 10, width 20 and height 30. Both points must be set first.
	 */
	public int getX(){
		return Math.min(end.x, start.x);
	}
	public int getY(){
		return Math.min(end.y, start.y);
	}
	public int getWidth(){
		return Math.abs(end.x-start.x);
	}
	public int getHeight(){
		return Math.abs(end.y-start.y);
	}
}
