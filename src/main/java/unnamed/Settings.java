package unnamed;


import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Settings {

  public void load(String filename) {
    try {
      InputStream in = new FileInputStream(filename);
      load(in);
      in.close();
    }
    catch (Exception ex) {
    }
  }

	/** 
	* Loads the settings from an XML stream. 
	* 
	* @param in Stream to read the XML from. 
	*/ 
  public void load(InputStream in) {

    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document document = db.parse(in);

      Element root = document.getDocumentElement();

      if (root == null) { 
       return;
      }

      update(root); // populate on first level children. Used to self populate (used also by Vector)
    }
    catch (Exception ex) {
      System.out.println(ex);
    }
  }

  /** 
  * Populates the properties with the data 
  * contained within the XML document. 
  * This method will only process on the first level children 
  * of the node passed as parameter. The attributes name and class from 
  * Vector and element tags will be also processed. 
  * 
  * @param root Root node from XML document to process. 
  * @exception Exception 
  */ 
  public void update(Node root) throws Exception { 
    NodeList nl = root.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node child = nl.item(i);
      String nodeName = child.getNodeName();
      if (nodeName.equals("Vector"))
        loadVector(child);
      else
        setField(this, nodeName, child.getFirstChild() != null ? child.getFirstChild().getNodeValue() : "");
    }
  }

  /** 
  * Loads a Vector from the XML document. 
  * The vector element must have a name attribute. 
  * The vector children can be element tags or 
  * objects that inherit from Settings. 
  * For instance: 
  * <Vector name="persons"> 
  *   <element>Jack</element> 
  *   <element class=TestSettings>Jill</element> 
  * What is found between the tags <element> and </element> 
  * will represent the value of the vector element. Thus 
  * in this example the vector will have a string as its first property 
  * and other object for its second. 
  * 
  * @param root Root node from XML document to process. 
  * @exception Exception 
  */ 
  public void loadVector(Node root) throws Exception { 
    Vector v = new Vector();

    Element vectorNode = (Element) root;
    String vectorName = vectorNode.getAttribute("name");
    if (vectorName == null) { 
       return;
    }

    NodeList nl = vectorNode.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node elementNode = nl.item(i);
      if (!elementNode.getNodeName().equals("element"))
        continue;
      Element elementElement = (Element) elementNode;
      String className = elementElement.getAttribute("class");
      if (className == null || className.length() == 0) {
        String value = elementNode.getFirstChild() != null ? elementNode.getFirstChild().getNodeValue() : "";
        v.addElement(value);
      }
      else {
        Settings child = (Settings) Class.forName(className).newInstance(); 
        child.update(elementNode);
        v.addElement(child);
      }
    }
    setField(this, vectorName, v);
  }

  /** 
  * Sets the value of the field named fName (case ignored) from the object o 
  * with the value from parameter val. If val is of a superclass or a 
  * interface then the cast has to be made before calling this method.
  * 
  * @param o Object holding the field to set value to. 
  * @param fName Name of field (case ignored). 
  * @param val Vector with the value to be set to this field. 
  * @exception Exception 
  */ 
  public void setField(Object o, String fName, Object val) throws Exception {
    Field field[] = o.getClass().getFields();

    for (int i = 0; i < field.length; i++) {
      if (fName.equalsIgnoreCase(field[i].getName())) // compare the diferent names (case ignored)
        field[i].set(o, val); // set the value of this field
    }
  }

  /** 
  * Sets the value of the field named fName (case ignored) from the object o 
  * with the value from parameter val. Allowed field types are String,
  * boolean, long and int.
  * 
  * @param o Object holding the field to set value to. 
  * @param fName Name of field (case ignored). 
  * @param val String with the value to be set to this field. 
  * @exception Exception 
  */
  public void setField(Object o, String fName, String val) throws Exception {
    Field field[] = o.getClass().getFields();

    for (int i = 0; i < field.length; i++) {
      if (fName.equalsIgnoreCase(field[i].getName())) {
        // do not convert if the fields are transient,final or static.
        int mod= field[i].getModifiers();
        if(Modifier.isStatic(mod) ||
            Modifier.isTransient(mod) ||
            Modifier.isFinal(mod)){
          continue;
        }
        String typeName = field[i].getType().getName();
        if (typeName.equals("java.lang.String"))
          field[i].set(o,val);
        else if (typeName.equals("int"))
          field[i].set(o,new Integer(val));
        else if (typeName.equals("long"))
          field[i].set(o,new Long(val));
        else if (typeName.equals("boolean"))
          field[i].set(o,new Boolean(val));
      }
    }
  }

  /** 
  * Saves this object into a file. It will transform the objects and 
  * internal objects into XML file. 
  * 
  * @param filename Name of the file to save the XML to 
  */ 
  public void store(String filename){
    try {
      OutputStream out = new FileOutputStream(filename);    
      store(out);
      out.flush();
      out.close();
    }
    catch (Exception ex) {
    }
  }

  public void store(OutputStream out) {
    Document XMLDoc = null; 
    try{
	    XMLDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	
	    Node root = XMLDoc.createElement("ROOT");
    	XMLDoc.appendChild(root);

	    appendFields(XMLDoc, root); 

      PrintStream ps = new PrintStream(out);
      
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(XMLDoc), new StreamResult(ps));
      ps.flush();
      ps.close();
	  }
	  catch(Exception e) {
	    System.out.println(e);
	  }
  }

  /** 
  * Appends the fields and internal fields of the current class into an XML document. 
  * Those fields can be base types or inherits of this class. 
  * The base types (those that are not inherits of Settings) values will be converted 
  * to string by the toString() method and so those classes should have a toString 
  * method implemented, to avoid unespected behaviour. 
  * 
  * @param XMLDoc Document the builder tree for the document. 
  * @param root Node corresponding to the parent node of this object within the XML document. 
  */ 
  public void appendFields(Document XMLDoc, Node root) {
    try {
      Field field[] = this.getClass().getFields();

      for (int i = 0; i < field.length; i++) {
        int mod = field[i].getModifiers();
        if(Modifier.isStatic(mod) ||
            Modifier.isTransient(mod) ||
            Modifier.isFinal(mod)){
              continue;
        }
				String typeName = field[i].getType().getName();
        if (typeName.equals("java.util.Vector")) // usual object
          appendVector(XMLDoc, root, field[i].getName().toString(), (Vector)field[i].get(this));
        else
          appendProperty(XMLDoc, root, field[i].getName().toString(), field[i].get(this) != null ? field[i].get(this).toString() : null);
      }
    }
    catch (Exception ex) {
    }
  }

  /** 
  * Appends a Vector object into the XML document. 
  * If the vector contains objects that inherits from Settings they will be 
  * placed the class name as attribute of the element. 
  * 
  * @param XMLDoc Document the builder tree for the document. 
  * @param root Node with the parent node for this vector. 
  * @param attr String with the value of the name attribute of the vector. 
  * @param val Vector with the Vector object to be appended. 
  * @exception Exception 
  */  
  public void appendVector(Document XMLDoc, Node root, String attr, Vector val) throws Exception {
    Element vector = XMLDoc.createElement("Vector");
    root.appendChild(vector);
    vector.setAttribute("name",attr);
		if (val == null) {
			return;
		}

    for (int j = 0; j < val.size(); j++) {
      Element el = XMLDoc.createElement("element");
      vector.appendChild(el);
      Object obj = val.elementAt(j);
      if (obj instanceof String)
        el.appendChild(XMLDoc.createTextNode(val.elementAt(j).toString()));
      else {
        Settings xml = (Settings)obj;
        el.setAttribute( "class",obj.getClass().getName());
        xml.appendFields(XMLDoc,el);
      }
    }
  }

  /** 
  * Adds a property into the XML document. 
  * 
  * @param XMLDoc Document the builder tree for the document. 
  * @param root Node with the parent node for this property. 
  * @param attr String with the name of the property element. 
  * @param val String with the value of the property attr. 
  * @exception Exception 
  */ 
  public void appendProperty(Document XMLDoc, Node root, String attr, String val) throws Exception {
    val = (val == null) ? "" : val;
    Element prop = XMLDoc.createElement(attr);
	  root.appendChild(prop);
	  prop.appendChild(XMLDoc.createTextNode(val));
  }
}
