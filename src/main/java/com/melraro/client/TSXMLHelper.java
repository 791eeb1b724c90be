/*
 * Builds, serializes and walks W3C DOM trees for the XML text exchanged with the platform.
 * createElement starts a new document when it gets no parent, and otherwise appends into the
 * parent's owner document, so a message is built from its root downward. node2string turns a
 * finished tree into text, and parseXML turns text back into a root element. The two sibling
 * walkers skip every node that is not an element, so callers can loop with getFirstChildElement
 * and then getNextSibling until they get null.
 */
package com.melraro.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers for the platform's XML messages. Attributes are given as name/value pairs; a value
 * is written with String.valueOf.
 */
public class TSXMLHelper {

    /**
     * Builds a new factory and builder on every call, so no parser state is shared between calls
     * or threads.
     */
    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /** A new element under parent, or the root of a new document when parent is null. */
    public static Element createElement(Element parent, String tag, Object... attrs)
            throws ParserConfigurationException {
        Element e;
        if (parent == null) {
            Document doc = newBuilder().newDocument();
            e = doc.createElement(tag);
            doc.appendChild(e);
        } else {
            // The child must be created by the parent's own document, because a node from another
            // document cannot be appended to it.
            e = parent.getOwnerDocument().createElement(tag);
            parent.appendChild(e);
        }
        addAttrs(e, attrs);
        return e;
    }

    /** A new element after the given one, under the same parent. */
    public static Element createSiblingElement(Element sibling, String tag, Object... attrs)
            throws ParserConfigurationException {
        // A detached sibling has a null parent, so the new element becomes the root of a new
        // document rather than a sibling.
        Element parent = (Element) sibling.getParentNode();
        return createElement(parent, tag, attrs);
    }

    public static void addAttrs(Element e, Object... attrs) {
        // Walks the array in pairs, so a trailing name with no value is ignored: ("a", 1, "b")
        // sets only a="1". A null value is written as the text "null".
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            e.setAttribute(String.valueOf(attrs[i]), String.valueOf(attrs[i + 1]));
        }
    }

    public static void createText(Element e, String text) {
        // Appends a new node, so two calls give two text nodes whose text reads as one
        // concatenated string.
        e.appendChild(e.getOwnerDocument().createTextNode(text));
    }

    /** The XML text of a document or an element, without the XML declaration. */
    public static String node2string(Node node) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // Leaving out the declaration makes the result only the node's markup, so it can be
            // placed inside a larger message.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (TransformerException e) {
            // Turns the checked transform failure into an unchecked one, so callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }

    /** The root element of the given XML text. */
    public static Element parseXML(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        // Uses a default builder from the factory; malformed text throws SAXException.
        Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
        return doc.getDocumentElement();
    }

    /** The first child that is an element (text and comments are passed over), or null. */
    public static Element getFirstChildElement(Element e) {
        if (e == null) {
            return null;
        }
        Node n = e.getFirstChild();
        // Skips text, comment and other non-element nodes; past the last child n is null, and the
        // cast returns null.
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /** The next sibling that is an element, or null at the end. */
    public static Element getNextSibling(Element e) {
        // Unlike getFirstChildElement, this method has no null check, so a null argument throws
        // NullPointerException.
        Node n = e.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /** The element's text. */
    public static String getNodeVal(Element e) {
        // getTextContent joins the text of all descendants, not only the direct text children.
        return e.getTextContent();
    }
}
