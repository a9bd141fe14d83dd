/*
 * Flattens a DOM subtree into a list of nodes in document order for a NodeSetData: each element is
 * followed by its in-scope namespace declarations, then its other attributes, then its children.
 * The omitted node and everything under it are left out, and comments appear only when requested.
 * The namespace context starts from TransformUtil.initializeDecls on the top node and is extended
 * per element by putDecls. The list is built on the first iterator() call and shared by every
 * later iterator, none of which allows removal.
 */
package com.ibm.xml.enc.dom;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Return a list of nodes that were selected directly in a tree. The list
 * does NOT contain the omittedNode.
 */
public class TreeNodeSetData implements NodeSetData{
    public static final String NS_XML =
        "http://www.w3.org/XML/1998/namespace";

    public static final String NS_XMLNS =
        "http://www.w3.org/2000/xmlns/";

    Node top;
    boolean  comments;
    Node omitted;
    List list;
    private Iterator iter = TransformUtil.EMPTY_ITERATOR; 
    private boolean valid = true;

    TreeNodeSetData(Node t, boolean wc, Node o){
        top = t;
        comments = wc;
        omitted = o;
        list = null;
    }

    public Node getTopNode(){
        return top;
    }
    public boolean isWithComments(){
        return comments;
    }
    public Node getOmittedNode(){
        return omitted;
    }
    public Iterator iterator(){
        // The list is built once from top, comments and omitted, so every later call returns an
        // iterator over that same list.
        if (list == null)
            list = toList(top, comments, omitted);
        return new ReadOnlyListIterator(list);
    }
    
    static List   toList(Node top, boolean comments, Node omitted) {
        List result = new LinkedList();
        Map  context = TransformUtil.initializeDecls(top);
        // The xml prefix is always in scope, so every element gets an xmlns:xml entry, real or
        // proxied, even when no ancestor declares it.
        if(context.get("xmlns:xml") == null) {
            context.put("xmlns:xml", NS_XML);
        }
        TreeNodeSetData.nodeToList(context, top, comments, omitted, result);
        return result;
    }

    private static void nodeToList(Map context, Node node,
                           boolean comments, Node omitted,
                           List result) {
        // The comparison is by identity; returning here also drops the whole subtree, because
        // descendants are only reached through this node.
        if (node == omitted) return; // Do nothing for omitted node.

        switch (node.getNodeType()) {
        case Node.ATTRIBUTE_NODE:
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
            result.add(node);
            break;
        case Node.COMMENT_NODE:
            if (comments) result.add(node);
            break;
        case Node.ELEMENT_NODE:
            result.add(node);
            // putDecls returns the same map when the element declares nothing, and otherwise a
            // copy, so siblings never see each other's declarations. For example, a parent context
            // of xmlns:xml and xmlns:a plus an element declaring xmlns="" leaves its children with
            // only those two.
            Map newContext = TransformUtil.putDecls(context,node);
            Iterator iter = newContext.keySet().iterator();
            while (iter.hasNext()) {
                String declName = (String) iter.next();
                Attr attr = ((Element)node).getAttributeNode(declName);
                // A declaration inherited from an ancestor but absent on this element gets an
                // AttrProxy owned by this element, so each element lists one node per in-scope
                // prefix.
                if (attr == null) {
                    attr = new TransformUtil.AttrProxy(node, node.getOwnerDocument(),
                                                       NS_XMLNS, declName, (String)newContext.get(declName));
                }
                result.add(attr);
            }
            NamedNodeMap attrs = node.getAttributes();
            for(int i=0; i<attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                // Declarations were already emitted by the context loop above; skipping them here
                // avoids duplicates, and an xmlns="" that putDecls removed is not emitted at all.
                if (attr.getNodeName().equals("xmlns") ||
                    attr.getNodeName().startsWith("xmlns:")) continue; 
                result.add(attr);
            }
            for (Node child = node.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                nodeToList(newContext, child, comments, omitted, result);
            }
            break;
        case Node.DOCUMENT_NODE:
            for (Node child = node.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                // The document node itself is not added; its children inherit the context
                // unchanged.
                nodeToList(context, child, comments, omitted, result);
            }
            break;
        case Node.ENTITY_REFERENCE_NODE:
            // Just traverse children
            for (Node child = node.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                // The entity reference node itself is not added; only its expanded children are.
                nodeToList(context, child, comments, omitted, result);
            }
            break;
        case Node.ENTITY_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        case Node.NOTATION_NODE:
            throw new RuntimeException("Internal Error: Invalid node type: "+node.getNodeType());
        default:
            // Ignore
        }
    }

    /**
     * Read only version of list iterator.
     *
     */
    static class ReadOnlyListIterator implements Iterator{
        private int current;
        private int size;
        private List list;

        ReadOnlyListIterator(List l){
            list = l;
            // The size is fixed here, so the list is assumed not to change after the iterator is
            // created.
            size = list.size();
            current = 0;
        }
        public boolean hasNext(){
            return current < size;
        }
        public Object next() throws NoSuchElementException{
            if (current >= size) 
                throw new NoSuchElementException("Current index="+current);
            return list.get(current++);
        }
        public void remove() throws UnsupportedOperationException{
            throw new UnsupportedOperationException("remove() is not supported.");
        }
    }
}
