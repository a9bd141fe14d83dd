package com.ibm.xml.enc.dom;

import org.w3c.dom.Node;

/**
 * Walks the children of a node as if entity references were expanded: an
 * entity reference is never returned itself, its children stand in its place.
 */
public class DOMUtils {
    private DOMUtils(){}

    /**
     * Return the first child of the node, looking into entity references.
     */
    public static Node getFirstChild2(Node node) {
        return skipReferences(node.getFirstChild());
    }

    /**
     * Return the next sibling of the node, looking into entity references and
     * leaving them after their last child.
     */
    public static Node getNextSibling2(Node node) {
        Node next = node.getNextSibling();
        // After the last child of an entity reference, continue with what follows the reference,
        // climbing through nested references.
        while (next == null && node.getParentNode() != null
               && node.getParentNode().getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            node = node.getParentNode();
            next = node.getNextSibling();
        }
        return skipReferences(next);
    }

    /**
     * Replace an entity reference with its first child, or with what follows
     * it when it is empty.
     */
    private static Node skipReferences(Node node) {
        // Null passes through and means there are no more nodes.
        if (node == null || node.getNodeType() != Node.ENTITY_REFERENCE_NODE) return node;
        Node child = node.getFirstChild();
        // Recursing handles a reference whose first child is itself a reference.
        return child != null ? skipReferences(child) : getNextSibling2(node);
    }
}
