package calsavia.com.chungyo_android.ConnectUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the decoded server reply. A tag that is not there reads as "".
 */
public class XMLParser {

    // Returns null when the text is not well-formed XML.
    public Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The text of the first element named tag inside item.
    public String getValue(Element item, String tag) {
        return getChildValue(item, tag, 0);
    }

    // The text of the index-th element named tag inside item.
    public String getChildValue(Element item, String tag, int index) {
        NodeList nodes = item.getElementsByTagName(tag);
        Node node = nodes.item(index);
        return node == null ? "" : node.getTextContent();
    }
}
