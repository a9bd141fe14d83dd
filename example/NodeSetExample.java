import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.ibm.xml.enc.dom.TransformUtil;

/**
 * Prints the node set of an XML file, comments included: one line a node,
 * with its name and value, line breaks shown as \n.
 */
public class NodeSetExample {
    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // The node set lists namespace declarations for each element, which needs a
        // namespace-aware DOM.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(args[0]);
        Iterator iter = TransformUtil.toNodeSet(doc, true).iterator();
        while (iter.hasNext()) {
            Node node = (Node) iter.next();
            // Elements have a null value, printed as "null"; escaping line breaks keeps each node
            // on one line.
            System.out.println(node.getNodeName() + " = "
                               + String.valueOf(node.getNodeValue()).replace("\n", "\\n"));
        }
    }
}
