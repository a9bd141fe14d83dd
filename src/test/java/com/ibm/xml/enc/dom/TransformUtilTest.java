/*
 * Tests TransformUtil by parsing small XML strings and checking what it builds from them. The
 * areas covered are node sets, element string values, prefix maps, adding and removing inherited
 * namespace declarations, prefix choice, running transforms and a list iterator. Every document is
 * parsed namespace-aware from UTF-8 bytes, and each test builds its own document, so tests share
 * no state. The helpers names and find read a NodeSetData back, so that expectations can be
 * written as ordered name lists or as single attribute nodes.
 */
package com.ibm.xml.enc.dom;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransformUtilTest {

    private static Document parse(String xml) throws Exception {
        // Uses the JDK's default factory, which suits tests that never look at entity references.
        return parse(DocumentBuilderFactory.newDefaultInstance(), xml);
    }

    /** Xerces keeps the content of entity reference nodes; the JDK's parser leaves them empty. */
    private static Document parseKeepingEntities(String xml) throws Exception {
        DocumentBuilderFactory dbf = new DocumentBuilderFactoryImpl();
        // With expansion off, EntityReference nodes stay in the tree, so the node-set and
        // string-value code must walk through them itself.
        dbf.setExpandEntityReferences(false);
        return parse(dbf, xml);
    }

    private static Document parse(DocumentBuilderFactory dbf, String xml) throws Exception {
        // Set on every factory passed in, so elements carry namespace URIs and element() can find
        // them by local name.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** Node names in set order; each run of namespace declarations is sorted, as a HashMap orders it. */
    private static List names(NodeSetData set) {
        List names = new ArrayList();
        int run = 0;
        for (Iterator it = set.iterator(); it.hasNext();) {
            String name = ((Node) it.next()).getNodeName();
            names.add(name);
            // Counts how many names in a row start with xmlns; any other name resets the count to
            // 0, making the sort below a no-op. For a, xmlns:p, xmlns the run reaches 2 and the
            // tail becomes xmlns, xmlns:p.
            run = name.startsWith("xmlns") ? run + 1 : 0;
            Collections.sort(names.subList(names.size() - run, names.size()));
        }
        return names;
    }

    private static Node find(NodeSetData set, Element owner, String name) {
        for (Iterator it = set.iterator(); it.hasNext();) {
            Node n = (Node) it.next();
            // Owner is compared by identity, so an inherited declaration is found by the element
            // the set reports it on, even when that node is a proxy.
            if (n instanceof Attr && ((Attr) n).getOwnerElement() == owner && n.getNodeName().equals(name)) return n;
        }
        return null;
    }

    private static Element element(Document doc, String name) {
        // The "*" namespace wildcard lets a prefixed element such as p:b be found by the name b;
        // this returns the first match in document order, or null when there is none.
        return (Element) doc.getElementsByTagNameNS("*", name).item(0);
    }

    @Test
    public void nodeSetListsElementsDeclarationsAttributesAndChildren() throws Exception {
        Document doc = parse("<a xmlns='urn:a' xmlns:p='urn:p' x='1'><!--c--><p:b>t<![CDATA[d]]><?pi v?></p:b></a>");
        // Each element is followed by its declarations, including xmlns:xml, which the source
        // never writes, and then by its other attributes. p:b repeats the two declarations it
        // inherits from a, and the comment is dropped because comments are off.
        assertEquals(Arrays.asList("a", "xmlns", "xmlns:p", "xmlns:xml", "x",
                                   "p:b", "xmlns", "xmlns:p", "xmlns:xml", "#text", "#cdata-section", "pi"),
                     names(TransformUtil.toNodeSet(doc, false)));
    }

    @Test
    public void nodeSetRules() throws Exception {
        Document doc = parse("<a xmlns:p='urn:p'><!--c--><b/></a>");
        // With comments on, the comment node appears in the list.
        assertTrue(names(TransformUtil.toNodeSet(doc, true)).contains("#comment"));

        NodeSetData set = TransformUtil.toNodeSet(doc, false);
        Element a = doc.getDocumentElement();
        Element b = element(doc, "b");
        // A declaration the element really has comes back as the same DOM node, not as a copy.
        assertSame(a.getAttributeNode("xmlns:p"), find(set, a, "xmlns:p"));
        // b declares nothing itself, so the set stands in a proxy that reports b as owner, is not
        // specified and carries a's value.
        Attr inherited = (Attr) find(set, b, "xmlns:p");
        assertTrue(inherited instanceof TransformUtil.AttrProxy);
        assertFalse(inherited.getSpecified());
        assertEquals("urn:p", inherited.getValue());

        try {
            // A new empty document has no document element, and building a set from it must fail.
            TransformUtil.toNodeSet(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument(), false);
            fail();
        } catch (URIReferenceException expected) {
        }
    }

    @Test
    public void nodeSetPassesThroughEntityReferences() throws Exception {
        Document doc = parseKeepingEntities("<!DOCTYPE a [<!ENTITY e '<b/>x'>]><a>&e;</a>");
        // The reference &e; is not listed; the b element and the text x from its replacement
        // appear in its place, under a.
        assertEquals(Arrays.asList("a", "xmlns:xml", "b", "xmlns:xml", "#text"), names(TransformUtil.toNodeSet(doc, false)));
    }

    @Test
    public void stringValueJoinsTextAndCdata() throws Exception {
        Document doc = parse("<c>foo<![CDATA[bar]]><!--x--><?p q?>baz</c><!-- -->");
        // Comments and processing instructions are skipped, and the comment after c lies outside
        // the element, which leaves foo + bar + baz.
        assertEquals("foobarbaz", TransformUtil.getStringValue(doc.getDocumentElement()));
    }

    @Test
    public void stringValueRules() throws Exception {
        // A comment alone contributes nothing, so the value is the empty string rather than an
        // error.
        assertEquals("", TransformUtil.getStringValue(parse("<c><!--x--></c>").getDocumentElement()));

        Document doc = parseKeepingEntities("<!DOCTYPE c [<!ENTITY e 'bar'><!ENTITY n '&e;!'><!ENTITY z ''>]>"
                                            + "<c>foo&e;<![CDATA[baz]]><!--x-->&z;&n;</c>");
        // Traced in order: foo, then bar from e, then baz, the comment skipped, nothing from the
        // empty z, then bar! from n, whose own &e; is followed into.
        assertEquals("foobarbazbar!", TransformUtil.getStringValue(doc.getDocumentElement()));

        try {
            TransformUtil.getStringValue(parse("<c>t<d/></c>").getDocumentElement());
            fail();
        } catch (MarshalException expected) {
            // An element child is rejected, and the message names that element.
            assertEquals("Text is expected: d", expected.getMessage());
        }
    }

    @Test
    public void prefixMapTakesNearestDeclaration() throws Exception {
        Document doc = parse("<a xmlns='urn:a' xmlns:p='urn:p' xmlns:q='urn:q'><b xmlns:p='urn:p2'><c/></b></a>");
        Map expected = new HashMap();
        expected.put("", "urn:a");
        expected.put("p", "urn:p2");
        expected.put("q", "urn:q");
        // c declares nothing; p comes from b, which shadows a's binding, while the default and q
        // come from a, with the default under the key "".
        assertEquals(expected, TransformUtil.makePrefixMap(element(doc, "c")));
    }

    @Test
    public void prefixMapDropsUndeclaredDefault() throws Exception {
        Document doc = parse("<a xmlns='urn:a'><b xmlns=''/></a>");
        // xmlns='' undeclares the default, so the key is absent rather than mapped to an empty
        // URI.
        assertFalse(TransformUtil.makePrefixMap(element(doc, "b")).containsKey(""));
    }

    @Test
    public void fixTreeWritesInheritedDeclarations() throws Exception {
        Document doc = parse("<a xmlns:p='urn:p'><b><c xmlns:p='urn:q'/></b></a>");
        Vector added = TransformUtil.fixTree(doc);
        Element b = element(doc, "b");
        // c keeps its own xmlns:p value; a already declares p, so b alone receives a copied p
        // declaration.
        assertEquals(4, added.size()); // xmlns:xml on a, b and c; xmlns:p on b
        assertEquals("urn:p", b.getAttribute("xmlns:p"));
        assertEquals(TransformUtil.NS_XML, b.getAttribute("xmlns:xml"));
        assertEquals("urn:q", element(doc, "c").getAttribute("xmlns:p"));
    }

    @Test
    public void fixTreeRules() throws Exception {
        Document doc = parse("<a xmlns='urn:a'><b xmlns=''><c/></b>t</a>");
        Vector added = TransformUtil.fixTree(doc.getDocumentElement());
        assertFalse(element(doc, "c").hasAttribute("xmlns"));
        // c inherits b's undeclared default, so no xmlns is written on it; the three additions are
        // all xmlns:xml, on a, b and c.
        assertEquals(3, added.size());

        // Removes exactly the attributes listed in added and empties the vector, leaving a with
        // only its original xmlns.
        TransformUtil.cleanTree(added);
        assertTrue(added.isEmpty());
        assertFalse(element(doc, "c").hasAttributes());
        assertEquals(1, doc.getDocumentElement().getAttributes().getLength());

        try {
            // The last child of a is the text node t, which fixTree does not accept.
            TransformUtil.fixTree(doc.getDocumentElement().getLastChild());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    private static DOMSignContext signContext() throws Exception {
        // The key bytes play no part here; the key only lets a DOMSignContext be built over a
        // throwaway element.
        return new DOMSignContext(new SecretKeySpec(new byte[16], "HmacSHA256"), parse("<s/>").getDocumentElement());
    }

    @Test
    public void availablePrefixComesFromContext() throws Exception {
        DOMSignContext ctx = signContext();
        ctx.putNamespacePrefix("urn:x", "x");
        // The context's prefix for urn:x is used because scope binds x to that same URI.
        assertEquals("x", TransformUtil.getAvailablePrefix(ctx, "urn:x", null, Collections.singletonMap("x", "urn:x")));
    }

    @Test
    public void availablePrefixFallbacks() throws Exception {
        DOMSignContext ctx = signContext();
        ctx.putNamespacePrefix("urn:x", "x");
        ctx.setDefaultNamespacePrefix("d");
        Map scope = new HashMap();
        scope.put("x", "urn:other");
        // x is bound to another URI in scope, so the context's default prefix d is taken instead.
        assertEquals("d", TransformUtil.getAvailablePrefix(ctx, "urn:x", null, scope));

        scope.put("d", "urn:other");
        scope.put("xf", "urn:x");
        scope.put("xf0", "urn:other");
        // With x, d, xf and xf0 all present as keys in scope, the expected xf00 is the first name
        // in the sequence xf, xf0, xf00 that scope does not hold.
        assertEquals("xf00", TransformUtil.getAvailablePrefix(ctx, "urn:x", null, scope));
        // Without a context and with nothing in scope, the plain fallback xf is returned.
        assertEquals("xf", TransformUtil.getAvailablePrefix(null, "urn:x", null, Collections.EMPTY_MAP));
    }

    @Test
    public void transformWritesOctetsToStream() throws Exception {
        Document doc = parse("<a xmlns='urn:a'><b>t</b><!--c--></a>");
        TransformService c14n = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
        c14n.init(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // When the result is written to the stream, null is returned; inclusive canonicalization
        // keeps xmlns and drops the comment.
        assertNull(TransformUtil.transform(c14n, TransformUtil.toNodeSet(doc, false), null, out));
        assertEquals("<a xmlns=\"urn:a\"><b>t</b></a>", out.toString("UTF-8"));
    }

    @Test
    public void transformRules() throws Exception {
        Document doc = parse("<a><b/><t/></a>");
        TransformService xpath = TransformService.getInstance(Transform.XPATH, "DOM");
        xpath.init(new XPathFilterParameterSpec("self::b"));
        // The filter's parameters are marshalled under element t before the transform is run.
        xpath.marshalParams(new DOMStructure(element(doc, "t")), null);
        Data result = TransformUtil.transform(xpath, TransformUtil.toNodeSet(doc, false), signContext(), new ByteArrayOutputStream());
        // A filter yields node-set data rather than octets.
        assertTrue(result instanceof NodeSetData);

        try {
            // A null context together with a null stream must fail rather than return.
            TransformUtil.transform(xpath, TransformUtil.toNodeSet(doc, false), null, null);
            fail();
        } catch (NullPointerException expected) {
        }

        TransformService c14n = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
        c14n.init(null);
        // Every write fails, so canonical output cannot be delivered.
        OutputStream broken = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("closed");
            }
        };
        try {
            // The stream's IOException must come out wrapped as a TransformException.
            TransformUtil.transform(c14n, TransformUtil.toNodeSet(doc, false), null, broken);
            fail();
        } catch (TransformException expected) {
        }
    }

    @Test
    public void listIteratorWalksElementsPresentAtStart() {
        List list = new ArrayList(Arrays.asList("a", "b"));
        Iterator it = new TransformUtil.ListIterator(list);
        // Added after the iterator was made, c is not visited: only the two elements present at
        // creation are walked.
        list.add("c");
        assertEquals("a", it.next());
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
        try {
            it.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
        try {
            // Removal is not supported, even after a full walk.
            it.remove();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
