/*
 * Builds an AWT frame titled "test" whose window-closing event goes to an empty handler; main only
 * constructs the frame.
 */
package com.ixberel.test;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class FrameTest extends Frame {

	public FrameTest() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main (String args[])
	{
		new FrameTest ();
	}

	private void jbInit() throws Exception {
		this.setTitle("test");
		this.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}
		});
	}

	/**
	 * Does nothing, so closing the window neither hides nor disposes it.
	 */
	public void this_windowClosing(WindowEvent e) {
		
	}

}
