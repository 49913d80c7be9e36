/*
 * Holds a mutable static product name, and passes two calls through to RoomServer: one closes a
 * room by name, the other returns the room summaries.
 */
package unnamed;

import java.util.Vector;

public final class Branding {
    public static String productName = "Acmevox";

    public static void setSessionName(String sessionName) {
        RoomServer.closeRoom(sessionName);
    }

    public static String getProductName() {
        return productName;
    }

    public static void setProductName(String name) {
        Branding.productName = name;
    }

    public static Vector getUserList() {
        return RoomServer.getRoomSummaries();
    }
}
