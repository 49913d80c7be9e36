/*
 * Entry point that calls Launcher.launch and does not pass on its arguments.
 */
package com.galtalix;

import unnamed.Launcher;

public class StartAll {
    public static void main(String [] args){
        Launcher.launch();
    }
}
