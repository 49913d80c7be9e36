/*
 * Base class that maps XML onto a subclass's public fields by reflection, and back. load walks the
 * root's children and assigns each child's text to the public field whose name matches the tag
 * ignoring case, converting it to String, int, long or boolean. A "Vector" element becomes a
 * Vector of strings or of nested XmlSettings rebuilt from each "element" child's class attribute.
 * store writes the reverse under ROOT, covering public fields that are not static, transient or
 * final. Path variants drop errors silently; stream variants print them.
 */
package unnamed;


import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlSettings {
    public void load(final String pathname) {
        try {
            InputStream in = null;
            in = new FileInputStream(pathname);
            // load(InputStream) catches its own exceptions, so close runs whenever the file
            // opened.
            load(in);
            in.close();
        } catch (Exception ex) {
        }
    }

    public void load(final InputStream in) {
        try {
            DocumentBuilderFactory factory = null;
            DocumentBuilder builder = null;
            Document doc = null;
            Element root = null;
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();

            // external entities are never resolved
            builder.setEntityResolver(new EntityResolver() {
                // Even a DOCTYPE naming an external DTD parses, because every external reference
                // reads as an empty stream.
                public InputSource resolveEntity(String publicId,
                    String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            doc = builder.parse(in);
            root = doc.getDocumentElement();

            if (root == null) {
                return;
            }

            // Applies the root's children to this object.
            update(root);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Each child node, including whitespace text and comments, reaches setField. Names like
     * "#text" match no field and are ignored. Only the first child's value counts:
     * "<port>80</port>" gives "80", and an empty element gives "".
     */
    public void update(final Node initnode) throws Exception {
        NodeList list = initnode.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String tag = node.getNodeName();

            if (tag.equals("Vector")) {
                loadVector(node);
            } else {
                String value = "";
                Node valueNode = node.getFirstChild();

                if (valueNode != null) {
                    value = valueNode.getNodeValue();
                }

                setField(this, tag, value);
            }
        }
    }

    public void loadVector(final Node initnode) throws Exception {
        Vector vec = new Vector();
        Element element = (Element) initnode;
        // A missing name attribute gives "", which matches no field, so the vector is built but
        // never stored.
        String tag = element.getAttribute("name");

        if (tag == null) {
            return;
        }

        NodeList list = element.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            // Whitespace and other nodes between entries are skipped.
            if (!node.getNodeName().equals("element")) {
                continue;
            }
            element = (Element) node;

            String classname = null;
            classname = element.getAttribute("class");

            // plain strings are stored without a class attribute
            if (classname == null || classname.length() == 0) {
                String value = "";
                Node valueNode = node.getFirstChild();

                if (valueNode != null) {
                    value = valueNode.getNodeValue();
                }

                vec.addElement(value);
            } else {
                XmlSettings onesetting = null;
                Class _class = null;
                // The class needs an accessible no-argument constructor and must extend
                // XmlSettings. Otherwise the exception aborts the rest of load, leaving fields set
                // so far in place.
                _class = Class.forName(classname);
                onesetting = (XmlSettings) _class.newInstance();
                onesetting.update(node);
                vec.addElement(onesetting);
            }
        }

        // A Vector argument selects the Object overload, which assigns with no modifier or type
        // conversion.
        setField(this, tag, vec);
    }

    /**
     * Assigns the raw value to every field whose name matches ignoring case. The field must accept
     * a Vector, or set throws IllegalArgumentException.
     */
    public void setField(final Object onesetting, final String key,
        final Object value) throws Exception {
        Class _class = onesetting.getClass();
        Field[] fields = _class.getFields();

        for (int i = 0; i < fields.length; i++) {
            if (key.equalsIgnoreCase(fields[i].getName())) {
                fields[i].set(onesetting, value);
            }
        }
    }

    /**
     * Fields of other types (Vector, double and so on) are left untouched. Example:
     * "<Port>8080</Port>" sets int port to 8080, but "abc" throws NumberFormatException and aborts
     * the rest of load. A boolean is true only for "true", ignoring case.
     */
    public void setField(final Object onesetting, final String key,
        final String value) throws Exception {
        Class _class = onesetting.getClass();
        Field[] fields = _class.getFields();

        for (int i = 0; i < fields.length; i++) {
            if (key.equalsIgnoreCase(fields[i].getName())) {
                int mod = fields[i].getModifiers();

                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) ||
                        Modifier.isFinal(mod)) {
                    continue;
                }

                String fieldtype = fields[i].getType().getName();

                if (fieldtype.equals("java.lang.String")) {
                    fields[i].set(onesetting, value);
                } else if (fieldtype.equals("int")) {
                    fields[i].set(onesetting, new Integer(value));
                } else if (fieldtype.equals("long")) {
                    fields[i].set(onesetting, new Long(value));
                } else if (fieldtype.equals("boolean")) {
                    fields[i].set(onesetting, new Boolean(value));
                }
            }
        }
    }

    public void store(final String pathname) {
        try {
            // Failures here, including inside store(OutputStream), never reach the caller.
            OutputStream out = new FileOutputStream(pathname);
            store(out);
            out.flush();
            out.close();
        } catch (Exception ex) {
        }
    }

    public void store(final OutputStream out) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("ROOT");
            doc.appendChild(root);
            appendFields(doc, root);

            // Closing out2 also closes the caller's stream, so nothing more can be written to it
            // afterwards.
            PrintStream out2 = new PrintStream(out);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out2));
            out2.flush();
            out2.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Uses the same modifier filter as the String setField, so stored fields can be read back by
     * load. The order follows getFields, which is unspecified. Any exception silently stops the
     * remaining fields.
     */
    public void appendFields(final Document doc, final Node root) {
        try {
            Class _class = this.getClass();
            Field[] fields = _class.getFields();

            for (int i = 0; i < fields.length; i++) {
                int mod = fields[i].getModifiers();

                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) ||
                        Modifier.isFinal(mod)) {
                    continue;
                }

                String fieldtype = fields[i].getType().getName();

                // Only fields declared exactly as java.util.Vector are written as vectors; any
                // other type goes through toString.
                if (fieldtype.equals("java.util.Vector")) {
                    appendVector(doc, root, fields[i].getName(),
                        (Vector) fields[i].get(this));
                } else {
                    appendProperty(doc, root, fields[i].getName(),
                        java.util.Objects.toString(fields[i].get(this), null));
                }
            }
        } catch (Exception ex) {
        }
    }

    public void appendVector(final Document doc, final Node root,
        final String key, final Vector vec) throws Exception {
        Element vectorElement = doc.createElement("Vector");
        root.appendChild(vectorElement);
        vectorElement.setAttribute("name", key);

        // A null vector still writes an empty named Vector element, which reloads as an empty
        // Vector rather than null.
        if (vec == null) {
            return;
        }

        for (int i = 0; i < vec.size(); i++) {
            Element element = doc.createElement("element");
            vectorElement.appendChild(element);

            Object object = vec.elementAt(i);

            // Any non-String element must be an XmlSettings, or the ClassCastException ends
            // appendFields. Its class name is recorded so loadVector can recreate it, and its
            // fields become children that update reads back.
            if (object instanceof String) {
                element.appendChild(doc.createTextNode(vec.elementAt(i)
                        .toString()));
            } else {
                XmlSettings setting = (XmlSettings) object;
                element.setAttribute("class", object.getClass().getName());
                setting.appendFields(doc, element);
            }
        }
    }

    public void appendProperty(final Document doc, final Node root,
        final String key, String value) throws Exception {
        // A null value is written as empty text, so a null String field reloads as "".
        if (value == null) {
            value = "";
        }

        Element propElem = doc.createElement(key);
        root.appendChild(propElem);
        propElem.appendChild(doc.createTextNode(value));
    }
}
