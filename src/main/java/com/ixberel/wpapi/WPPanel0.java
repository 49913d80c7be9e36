/*
 * Panel whose name and program ID throw UnsupportedOperationException, so inherited sendMessage
 * and sendMessageToAll, which call getProgramID, throw too.
 */
package com.ixberel.wpapi;

public class WPPanel0 extends WPPanel{
	public String getProgramName() {
        throw new UnsupportedOperationException("Method getProgramName() not yet implemented.");
    }

    public char[] getProgramID() {
        throw new UnsupportedOperationException("Method getProgramID() not yet implemented.");
    }
}
