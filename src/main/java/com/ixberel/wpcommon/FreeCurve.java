/*
 * A serializable Vector holding a drawn curve's contents, plus its color, style and pen size,
 * which default to black, PEN and 1.
 */
package com.ixberel.wpcommon;

import java.awt.Color;
import java.io.Serializable;
import java.util.Vector;

public class FreeCurve extends Vector implements Serializable {
	public static final long serialVersionUID = 5309692062190916638L;
	public static final int PEN = 1;
	public static final int RECT10 = 10;
	public static final int RECT20 = 20;
	public static final int DEFAULT = 0;
	public Color color = Color.black;
	public int style = PEN;
	public int penSize = 1;

	public FreeCurve() {
	}

}
