/*
 * Declares three static native methods; their behavior lives outside Java.
 */
package b;

public class c {
    public native static boolean d0();
    public native static int e0();
    public native static int c0(int inputInt);
}
