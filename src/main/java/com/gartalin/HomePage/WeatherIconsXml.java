/*
 * Loads one configuration XML from a fixed system path into a static DOM, parsing it once for the
 * whole process, and reads named string arrays from it. Call initXml before getArray: getArray
 * reads only the cached document and returns null while it is unset.
 */
package com.gartalin.HomePage;

import android.util.Log;

import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WeatherIconsXml {
    public static final String TAG = "WeatherIconsXml";

    private static final String STRING_ARRAY = "string-array";
    private static final String STRING_ITEM = "item";

    public static final String WEATHER_ICONS_ROOT = "/system/wmtapp/HomePage/weather";
    public static final String WEATHER_CONFIG_FILE = "weather.xml";

    /**
     * Stays null after a failed parse, so the next initXml call tries again.
     */
    private static Document sXmlDoc = null;

    public static Document initXml() {
        if (sXmlDoc != null) {
            return sXmlDoc;
        } else {

            try {
                String file = "file://" + WEATHER_ICONS_ROOT + "/"
                        + WEATHER_CONFIG_FILE;
                InputSource is = new InputSource(new InputStreamReader(new URL(
                        file).openStream()));
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                sXmlDoc = db.parse(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sXmlDoc;
        }
    }

    // Returns the items of the string-array with the given name, or null if not found
    public static String[] getArray(String name) {
        String[] array = null;
        if (sXmlDoc == null) {
            return null;
        } else {
            // Scans the children of the first resources element.
            NodeList nodeList = sXmlDoc.getElementsByTagName("resources")
                    .item(0).getChildNodes();
            int nodeSum = nodeList.getLength();
            Node node;

            for (int i = 0; i < nodeSum; i++) {
                node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE
                        || node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    Element element = (Element) node;
                    // For each child element, only its first string-array descendant's name
                    // attribute is compared, and the item elements are then collected from that
                    // whole child element.
                    Node sArrayNode = element.getElementsByTagName(STRING_ARRAY).item(0);
                    String sArrayName = sArrayNode.getAttributes()
                            .getNamedItem("name").getNodeValue();
                    if (sArrayName.equals(name)) {
                        NodeList items = element.getElementsByTagName(STRING_ITEM);
                        int length = items.getLength();
                        // An array with no items gives null rather than an empty array.
                        if (length == 0) return null;
                        array = new String[length];
                        for (int j = 0; j < length; j++) {
                            Node in = items.item(j);
                            if (in != null) {
                                String inNode = in.getFirstChild()
                                        .getNodeValue();
                                // An item whose first child has no value ends the read early; that
                                // slot and all later ones stay null.
                                if (inNode == null)
                                    return array;
                                array[j] = inNode;
                                Log.d(TAG, array[j]);
                            }
                        }
                        return array;
                    }
                }
            }
        }
        // Reached with null when no string-array name matches.
        return array;
    }
}
