package unnamed;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Room settings read from an XML element. The field initializers are the defaults for absent
 * attributes.
 */
public final class RoomConfig {

    //  * * * * * * * M E M B E R S * * * * * * * * * *
    public String roomId = "0";

    public String title = "Virtual Service Room";

    public String homePage = "http://www.blueheron.example";

    public int audioBuffer = 15;

    public int pushSpeed = 64;

    public int shareSpeed = 1024;

    //  * * * * * * P U B L I C   M E T H O D S * * * * * * * * *
    public final void parseNode(Node room) {
        // Attributes are read in this order. If a number fails to parse, that attribute and every
        // later one keep their earlier values.
        try {
            NamedNodeMap attr = room.getAttributes();
            Node n;
            n = attr.getNamedItem("id");
            if (n != null)
                roomId = n.getNodeValue();
            n = attr.getNamedItem("title");
            if (n != null)
                title = n.getNodeValue();
            n = attr.getNamedItem("homePage");
            if (n != null)
                homePage = n.getNodeValue();
            n = attr.getNamedItem("audioBuffer");
            if (n != null)
                audioBuffer = Integer.parseInt(n.getNodeValue());
            n = attr.getNamedItem("pushSpeed");
            if (n != null)
                pushSpeed = Integer.parseInt(n.getNodeValue());
            n = attr.getNamedItem("shareSpeed");
            if (n != null)
                shareSpeed = Integer.parseInt(n.getNodeValue());
        } catch (Exception e) {
            // malformed attributes are ignored; values read so far are kept
        }
    }
}
