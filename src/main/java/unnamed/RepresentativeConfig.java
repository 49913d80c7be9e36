/*
 * Reads a name, a password and room entries from an XML element. An absent attribute keeps the
 * current value, and each child named room is parsed into a room entry.
 */
package unnamed;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RepresentativeConfig
{


	public Vector rooms=new Vector();
	public String name="";
	public String password="";

	public final void parseXml(Node node)
	{
		try
		{
			NamedNodeMap attr=node.getAttributes();
			Node attrNode=attr.getNamedItem("name");
			if(attrNode!=null){
				name=attrNode.getNodeValue();
			}
			attrNode=attr.getNamedItem("password");
			if(attrNode!=null){
				password=attrNode.getNodeValue();
			}

			NodeList list=node.getChildNodes();
			// Clearing first makes a repeated parse replace the rooms rather than add to them.
			rooms.removeAllElements();
			for(int j=0;j<list.getLength();j++){
				Node sNode=list.item(j);
				if(sNode.getNodeName().equals("room")){
					RoomConfig cfg=new RoomConfig();
					cfg.parseNode(sNode);
					rooms.addElement(cfg);
				}
			}
		}
		catch(Exception e){

		}
	}

}
