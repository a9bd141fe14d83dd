package com.ibm.xml.enc.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Internal use only
 */
public class TransformUtil {
    /**
     * Prefix for this xml tooling.
     */
    public static final String PREFIX_XPATH2 = "xf";

    /**
     * Name space of name space declarations.
     */
    public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * XML namespace.
     */
    public static final String NS_XML   = "http://www.w3.org/XML/1998/namespace";

    private TransformUtil(){}

    /**
     * @exception URIReferenceException if the node is a document without a root element
     */
    public static NodeSetData toNodeSet(Node node, boolean withComments)
        throws URIReferenceException
    {
        // Check if node is valid
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            Document doc = (Document)node;
            // A document without a root element cannot form a node set.
            if (doc.getDocumentElement() == null) {
                throw new URIReferenceException("Invalid document: no root element.");
            }
        }

        // No node is omitted from the set.
        return new TreeNodeSetData(node, withComments, null); 
    }

    //////////////////////////////////////////////////////////////////////
    /**
     * Concatenate string value of Text or CDATA siblings, skipping comments and
     * processing instructions. If any other node is found, a marshal error is reported.
     */
    public static String getStringValue(Node node) throws MarshalException {
        // The buffer is allocated only when a second text node appears: one text child is returned
        // as is, and no text children yield "".
        StringBuffer buf = null;
        String      s   = null;

        for (Node child = DOMUtils.getFirstChild2(node);
             child != null;
             child = DOMUtils.getNextSibling2(child)) {
            if (child.getNodeType() == Node.COMMENT_NODE || child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                // skip
            } else if (child.getNodeType() != Node.TEXT_NODE
                       && child.getNodeType() != Node.CDATA_SECTION_NODE) {
                // Any child other than text, CDATA, a comment or a processing instruction is
                // rejected, so mixed content fails instead of being flattened.
                throw new MarshalException("Text is expected: "+child.getNodeName());
            } else if (s == null) {
                s = child.getNodeValue();
            } else {
                String nval = child.getNodeValue();
                if (buf == null) {
                    buf = new StringBuffer(s.length()+nval.length());
                    buf.append(s);
                }
                buf.append(nval);
            }
        }

        if (buf != null) return new String(buf);
        if (s   != null) return s;
        return "";
    } // getStringValue()

    //////////////////////////////////////////////////////////////////////
    /**
     * Get inherited name space declarations for the given node, reading the
     * node and all its ancestors. The nearest declaration wins.
     */
    static final Map initializeDecls(Node node) {
        Map map = new HashMap();
        for (; node != null; node = node.getParentNode()) {
            NamedNodeMap attrs = node.getAttributes();
            int          len   = attrs==null ? 0 : attrs.getLength();
            for (int j=0; j<len; j++) {
                Node   dcl = attrs.item(j);
                String key = dcl.getNodeName();
                // Walking upward from the node, only the first declaration seen for a name is
                // kept, so a child's declaration shadows the same name on any ancestor.
                if ((key.startsWith("xmlns:") || key.equals("xmlns")) && !map.containsKey(key)) {
                    map.put(key, dcl.getNodeValue());
                }
            }
        }
        // The nearest default declaration being xmlns="" undeclares the default, so no default
        // entry is returned, even if an ancestor declared a non-empty one.
        if (map.containsKey("xmlns") && "".equals(map.get("xmlns"))) {
            map.remove("xmlns");
        }
        return map;
    }

    ////////////////////////////////////////////////////////////////////////
    /**
     * Add the name space declaration for the given element. Return the
     * original object if nothing is added. Make sure that the original one
     * is NOT mutated.
     */
    static final Map putDecls(Map orig, Node el) {
        // Get the first name space declaration, if any
        NamedNodeMap attrs = el.getAttributes();
        int          len   = attrs.getLength();
        if (len == 0) return orig; // No attribute at all
        int    i   = 0;             // Index of first name space declaration
        Node   n   = null;
        String key = null;
        for (; i<len; i++) {
            n   = attrs.item(i);
            key = n.getNodeName();
            // This test also matches names such as "xmlnsfoo"; the loop below only acts on "xmlns"
            // and "xmlns:"-prefixed names, so such an attribute just starts the scan.
            if (key.startsWith("xmlns")) break;
        }
        if (i == len) return orig; // No name space declaration
        // Copy before changing anything: callers pass the same parent context to every sibling, so
        // a change here would leak into the siblings' scopes.
        Map newmap = new HashMap(orig);
        for (;;) {
            if (key.startsWith("xmlns:")) {
                newmap.put(key, n.getNodeValue());
            } else if (key.equals("xmlns")) {
                // An empty default declaration removes the inherited default from the new scope
                // instead of storing an empty value.
                if (!n.getNodeValue().equals("")) {
                    newmap.put(key, n.getNodeValue());
                } else {
                    newmap.remove(key);
                }
            }
            if (++i == len) break;
            n   = attrs.item(i);
            key = n.getNodeName();
        } // Add each name space declaration
        return newmap;
    }

    public static final Map makePrefixMap(Node node) {
        Map map = new HashMap();
        for (; node != null; node = node.getParentNode()) {
            NamedNodeMap attrs = node.getAttributes();
            int          len   = attrs==null ? 0 : attrs.getLength();
            for (int j=0; j<len; j++) {
                Node   dcl = attrs.item(j);
                String key = dcl.getNodeName();
                String pfx = null;
                if (key.startsWith("xmlns:")) {
                    // Keys here are bare prefixes, not attribute names: for xmlns:foo="u" the
                    // entry is "foo" -> "u", and the default namespace uses "".
                    pfx = dcl.getLocalName();
                } else if (key.equals("xmlns")) {
                    pfx = "";
                }
                if (pfx != null && !map.containsKey(pfx)) {
                    map.put(pfx, dcl.getNodeValue());
                }
            }
        }
        if (map.containsKey("") && "".equals(map.get(""))) {
            map.remove("");
        }
        return map;
    }

    /**
     * The container for the fixed attribute. DOM prevents us from inserting
     * an attribute into the tree twice, we need to wrap the original attribute.
     */
    static class AttrProxy implements Attr {
	/**
	 * Declarations are created on the owner's document but never attached, so the proxy keeps the
	 * owner itself and getOwnerElement reports it, while getParentNode still delegates to the
	 * detached attribute.
	 */
	Attr real;
	Element owner;
	AttrProxy(Node owner, Document factory, String ns, String qname, String value) {
	    real = factory.createAttributeNS(ns, qname);
	    real.setValue(value);
	    this.owner = (Element) owner; 
	}
	public Element getOwnerElement(){ 
	    return owner; 
	}
        public String getName(){ 
	    return real.getName(); 
	}
        /**
         * A proxy stands for a declaration that is not written in the source, so it always reports
         * itself as not specified.
         */
        public boolean getSpecified(){ 
	    return false; 
	}
        public String getValue(){ 
	    return real.getValue(); 
	}
        public void setValue(String value){
	    real.setValue(value);
	}
        public Node appendChild(Node newChild){
	    return real.appendChild(newChild); 
	}
        public Node cloneNode(boolean deep){
	    return real.cloneNode(deep);
	}
        public NamedNodeMap getAttributes(){
	    return real.getAttributes();
	}
        public NodeList  getChildNodes(){ 
	    return real.getChildNodes(); 
	}
        public Node getFirstChild(){ 
	    return real.getFirstChild(); 
	}
        public Node getLastChild(){ 
	    return real.getLastChild(); 
	}
        public String getLocalName(){ 
	    return real.getLocalName(); 
	}
        public String getNamespaceURI(){ 
	    return real.getNamespaceURI(); 
	}
        public Node getNextSibling(){ 
	    return real.getNextSibling(); 
	}
        public String getNodeName(){ 
	    return real.getNodeName(); 
	}
        public short getNodeType() { 
	    return real.getNodeType(); 
	}                                                             
        public String getNodeValue(){ 
	    return real.getNodeValue(); 
	}
        public Document getOwnerDocument(){
	    return real.getOwnerDocument(); 
	}
        public Node getParentNode(){ 
	    return real.getParentNode(); 
	}
        public String getPrefix(){ 
	    return real.getPrefix(); 
	}
        public Node getPreviousSibling(){ 
	    return real.getPreviousSibling();
	}
        public boolean hasAttributes(){ 
	    return false; 
	}
        public boolean hasChildNodes(){ 
	    return real.hasChildNodes(); 
	}
        public Node insertBefore(Node newChild, Node refChild){
	    return real.insertBefore(newChild, refChild);
	}
        public void normalize(){ 
	    real.normalize(); 
	}
        public Node removeChild(Node oldChild){ 
	    return real.removeChild(oldChild); 
	}
        public Node replaceChild(Node newChild, Node oldChild){
	    return real.replaceChild(newChild, oldChild); 
	}
        public void setNodeValue(String nodeValue){ 
	    real.setNodeValue(nodeValue);
	}
        public void setPrefix(String prefix){ 
	    real.setPrefix(prefix); 
	}
        public boolean isSupported(String feature, String version) {
            return real.isSupported(feature, version);
        }
        public boolean isId() {
            return real.isId();
        }
        public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
            return real.getSchemaTypeInfo();
        }
        public Object getUserData(String key) {
            return real.getUserData(key);
        }
        public Object setUserData(String key, Object data, org.w3c.dom.UserDataHandler handler) {
            return real.setUserData(key, data, handler);
        }
        public Object getFeature(String feature, String version) {
            return real.getFeature(feature, version);
        }
        public boolean isEqualNode(Node other) {
            return real.isEqualNode(other);
        }
        public String lookupNamespaceURI(String prefix) {
            return real.lookupNamespaceURI(prefix);
        }
        public boolean isDefaultNamespace(String namespaceURI) {
            return real.isDefaultNamespace(namespaceURI);
        }
        public String lookupPrefix(String namespaceURI) {
            return real.lookupPrefix(namespaceURI);
        }
        public boolean isSameNode(Node other) {
            return real.isSameNode(other);
        }
        public void setTextContent(String textContent) {
            real.setTextContent(textContent);
        }
        public String getTextContent() {
            return real.getTextContent();
        }
        public short compareDocumentPosition(Node other) {
            return real.compareDocumentPosition(other);
        }
        public String getBaseURI() {
            return real.getBaseURI();
        }
    }

    /**
     * Make sure that all prefixes are defined, if the name space is used, within
     * the tree. This is to compensate the situation that the prefix is undefined
     * when a portion of a tree is re-imported. Every element that lacks an
     * inherited declaration gets it as an explicit attribute; the added
     * declarations are returned so that they can be removed by cleanTree().
     */
    public static Vector fixTree(Node node){
        // Make sure we are handling an element, not a document
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            // A document is handled through its root element; any other non-element node is
            // rejected.
            node = ((Document)node).getDocumentElement();
        } else if (node.getNodeType() != Node.ELEMENT_NODE) {
            throw new UnsupportedOperationException("Internal Error: fixTree() needs Document or Element");
        }
        // Collect the name space declarations
        Map context = initializeDecls(node);
        // The xml name space might not be declared in the tree, so add it here.
        context.put("xmlns:xml", NS_XML);

        // Add minimum name space attrs
        Vector newxmlns = new Vector();
        fixNode(node, context, newxmlns);
        return newxmlns;
    }
    
    private static void fixNode(Node elem, Map context, Vector decls){
        // First, add name space declaration for the current context.
        if (elem.getNodeType() == Node.ELEMENT_NODE) {
            // Prepare the fix
            Iterator iter  = context.keySet().iterator();
            Element  el    = (Element) elem;

            while (iter.hasNext()) {
                String name = (String) iter.next();
                // Is this variable already declared?
                if (el.getAttributeNode(name) == null) {
                    // No. Create one
                    Attr ns = el.getOwnerDocument().createAttributeNS(NS_XMLNS, name);
                    ns.setNodeValue((String) context.get(name));
                    el.setAttributeNode(ns); // Finally we get a chance to fix a tree.
                    // Remember the added declaration
                    decls.addElement(ns);
                }
            }

            // Then, take care of declarations.
            context = new HashMap(context);
            NamedNodeMap attrs = el.getAttributes();
            for (int i=0; i<attrs.getLength(); i++) {
                Node   attr  = attrs.item(i);
                String name  = attr.getNodeName();
                if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                    String value = attr.getNodeValue();
                    // xmlns="" undeclares the default name space for the children
                    if (name.equals("xmlns") && value.length()==0) context.remove(name);
                    else context.put(name, value);
                }
            }            
        }

        // Traverse children, if any.
        for (Node child = elem.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.DOCUMENT_NODE:
                fixNode(child, context, decls);
            default:
                // Ignore
            }
        }
    }

    /**
     * Undoes fixTree: each recorded declaration is detached from its element, and the vector is
     * empty afterwards.
     */
    public static void cleanTree(Vector decls) {
	// The list is from another fix tree operation. Do remove them,
	// even if they are assigned incorrectly. 

	// Note: The addendum namespace is inserted to the Element for
	// traverse efficiency, and must be removed here.  
	for(int i=decls.size()-1; i>=0; i--) {
	    Attr      attr = (Attr) decls.elementAt(i);
	    Element owner = attr.getOwnerElement();
	    // A declaration that is already detached has no owner and is only dropped from the list.
	    if(owner != null) {
		owner.removeAttributeNode(attr);
	    }
	    decls.removeElementAt(i);
	}
    }
    

    public static class ListIterator implements Iterator{
        List list;
        int iter;
        int size;

        /**
         * The size is captured here, so the iterator covers only the elements present when it was
         * constructed.
         */
        public ListIterator(List l){
            list = l;
            size = list.size();
            iter = 0;
        }
        public Object next() {
            if (iter >= size) 
                throw new NoSuchElementException();
            return list.get(iter++);
        }
        
        public boolean hasNext() {
            return iter < size;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A single shared instance; with no elements it holds no changing state.
     */
    static final Iterator EMPTY_ITERATOR = 
        new ListIterator(Collections.EMPTY_LIST); 

    /**
     * return true if me is the anc or its descendant. Note that if me
     * is Attr, we use its owner Element, because it's included as the
     * Element is.
     */
    static boolean isAncestorOrSelf(Node me, Node anc){
        // An attribute counts as inside the subtree that holds its owner element.
        if (me instanceof Attr) me = ((Attr)me).getOwnerElement();
        while (me != anc) {
            me = me.getParentNode();
            // Reaching the top of the parent chain without meeting anc means me lies outside that
            // subtree.
            if(me == null) return false;
        }
        return true;
    }

    /* for Debug */
    static void dumpNode(Node n){
        Node parent;
        switch(n.getNodeType()){
        case Node.DOCUMENT_NODE:
            System.err.println("#document");
            break;
        case Node.ELEMENT_NODE:
            parent = n.getParentNode();
            System.err.println(n.getNodeName()+"; ns='"+n.getNamespaceURI()+
                               "'; parent="+ parent.getNodeName() );
            if(parent.getNodeType() == Node.DOCUMENT_NODE)
                System.err.println("   parent-parent="+parent.getParentNode());
            break;
        case Node.ATTRIBUTE_NODE:
            System.err.println(n.getNodeName()+"='"+n.getNodeValue()+
                               "'; parent="+((Attr)n).getOwnerElement().getNodeName());
            break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            System.err.println("#text '"+n.getNodeValue().replace('\n','*')+"'");
            break;
        case Node.COMMENT_NODE:
            System.err.println("#comment '"+n.getNodeValue().replace('\n','*')+"'");
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            System.err.println("<?"+n.getNodeName()+"...?>");
            break;
        default: 
            System.err.println("#others: "+n.getNodeName());
        }
    }

    /**
     * Execute transform. When the result is an octet stream, it is sent to
     * the given output stream and null is returned as data object.
     * @param tr A transform to be performed
     * @param in A data before the transform
     * @param xcontext A transform context
     * @param os An Output stream for the final octet stream. If IOException
     *  happens when writing to this stream, it is reported as TransformException.
     * @return Data as a result of transform, or null if the result was an
     *  octet stream that has been written to os.
     * @throws NullPointerException if os is null.
     */
    static Data transform(Transform tr, Data in,
                          XMLCryptoContext xcontext, OutputStream os)
        throws TransformException
    {
        // Octets are copied in chunks of this many bytes.
        final int FETCH_BUFFER_SIZE = 2048;
        // Checked before the transform runs, so a null stream never causes transform work to be
        // done.
        if(os==null) throw new NullPointerException("OutputStream must not be null.");
        Data result = tr.transform(in, xcontext);
        if(result instanceof OctetStreamData){
            // Write it down to the specified stream
            // The input stream is closed whether or not copying succeeds.
            try(InputStream is = ((OctetStreamData) result).getOctetStream()){
                byte[]   buffer = new byte[FETCH_BUFFER_SIZE];
                int   readlength;
                while((readlength=is.read(buffer))!= -1){
                    os.write(buffer, 0, readlength);
                }
                // Null tells the caller that the octets went to os rather than being returned.
                result = null;
            }catch(IOException ioe){
                throw new TransformException(ioe);
            }
        }
        return result;
    }
     
    /**
     * Get prefix that is to be used for the given name space. The following
     * candidates are tried in order; a candidate is rejected if the current
     * scope already maps it to a different name space.
     * <dl>
     *  <dt>from the context</dt>
     *  <dd>The prefix the context assigns to the given namespace.</dd>
     *  <dt>context default</dt>
     *  <dd>The default namespace prefix of the context.</dd>
     *  <dt>fabricate</dt>
     *  <dd>When all of above fails, this method fabricates a new prefix
     *      that is not used in the current scope.</dd>
     * </dl>
     *
     * @param dcontext A dom crypto context, may be null
     * @param ns       A name space URI where the prefix is necessary
     * @param defaultPrefix not used
     * @param currentScope The current mapping of prefixes to name spaces.
     * @return prefix to be used for the given namespace.
     */
    public static String getAvailablePrefix(DOMCryptoContext dcontext, 
                                           String ns, String defaultPrefix, Map currentScope) {
        // A candidate prefix is accepted when the scope does not bind it or binds it to ns itself.
        String prefix = (dcontext == null) ?
            null : dcontext.getNamespacePrefix(ns, null);
        if(prefix == null || 
            (currentScope.containsKey(prefix) && !ns.equals(currentScope.get(prefix)))) {  
            prefix = (dcontext == null) ?
                null : dcontext.getDefaultNamespacePrefix();
            if(prefix == null ||
                          (currentScope.containsKey(prefix) && !ns.equals(currentScope.get(prefix)))) {  
                // Append "0" until the prefix is not bound at all in the scope: with "xf" and
                // "xf0" both bound the result is "xf00".
                prefix = PREFIX_XPATH2;
                while (currentScope.containsKey(prefix)) {
                    prefix = prefix+"0";
                }
            }
        }
        return prefix;
    }
}
