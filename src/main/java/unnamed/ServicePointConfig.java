package unnamed;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The service point of the "es" module, read from servicepoint.xml in the data directory:
 * a root element with the attributes name, title and homePage, holding one
 * representative element (see RepresentativeConfig) for each representative.
 */
public final class ServicePointConfig {

    public static ServicePointConfig instance = null;

    public String servicePointName = "";
    public String title = "";
    public String homePage = "";
    public Vector representatives = new Vector();

    public static synchronized ServicePointConfig getInstance() {
        if (instance == null) {
            instance = new ServicePointConfig();
            instance.load(new File(DefaultPaths.defaultDir, "servicepoint.xml"));
        }
        return instance;
    }

    public final void load(File file) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            servicePointName = root.getAttribute("name");
            title = root.getAttribute("title");
            homePage = root.getAttribute("homePage");
            NodeList list = root.getElementsByTagName("representative");
            for (int i = 0; i < list.getLength(); i++) {
                RepresentativeConfig rc = new RepresentativeConfig();
                rc.parseXml(list.item(i));
                representatives.addElement(rc);
            }
        } catch (Exception e) {
            System.out.println("Failed to load the service point " + file + ": " + e);
        }
    }
}
