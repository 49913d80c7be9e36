/*
 * Starts a separate thread that constructs Launcher and calls its static launch, keeping the
 * command-line arguments on the thread.
 */
package com.ixberel.wps;

import unnamed.Launcher;

public class ServiceWrapper extends Thread {

    public String[] args;

    public void run() {
        new Launcher();
        Launcher.launch();
    }

    public static void main(String[] args) {
        ServiceWrapper sw = new ServiceWrapper();
        sw.args = args;
        sw.start();
    }
}
