/*
 * Serializable segment between two points with a color and pen size, which default to black and 1.
 */
package com.ixberel.wpcommon;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;

public class Line implements Serializable {
	public static final long serialVersionUID = 2367058744039705981L;
	public Point start;
	public Point end;
	public Color color = Color.black;
	public int penSize = 1;

	public Line() {
	}
}
