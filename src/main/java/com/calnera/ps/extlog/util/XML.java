package com.calnera.ps.extlog.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Useful XML processing methods using the javax.xml.transform packages
 */

public class XML {

    /**
     * Create a new Document to use as the root of nodes
     */
    public static Document newDocument()
        throws ParserConfigurationException, FactoryConfigurationError {

        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }


    /**
     * Returns the document that the node belongs to. This method is necessary
     * because the DOM specification defines null as the return value of
     * Node.getOwnerDocument() if the target node itself is the document.
     *
     * @param	node	the node for which the owner is to be found
     * @return the DOM document that the node belongs to
     */
    public static Document getOwnerDocument(Node node) {
        return node instanceof Document ? (Document)node : node.getOwnerDocument();
    }

    /**
     * Creates a named element node and adds this to the parent, with an
     * optional text value.
     *
     * @param	parent	the parent node
     * @param	tag	the name of the node, may not be null
     * @param	contents the text contents may be null
     */
    public static Element appendChild(Node parent, String tag, String contents) {

        Element elt = getOwnerDocument(parent).createElement(tag);
        if (contents != null) {
            elt.appendChild(getOwnerDocument(parent).createTextNode(contents));
        }
        parent.appendChild(elt);
        return elt;
    }

    /**
     * Creates a named element node and adds this to the parent
     *
     * @param	parent	the parent node
     * @param	tag	the name of the node, may not be null
     */
    public static Element appendChild(Node parent, String tag) {
        return appendChild(parent, tag, null);
    }


    /**
     * Save an XML document to a java.io.Writer.  This method creates a
     * TransformerFactory internally.
     * This is not an efficient solution.
     * @param node the node to be saved
     * @param writer the location to write to
     */
    public static void save(Node node, Writer writer)
        throws IOException {

	try {
	    Transformer transformer = createTransformer();
	    transformer.transform(new DOMSource(node),
				  new StreamResult(writer));
	}catch (TransformerConfigurationException tce) {
	    throw new IOException(tce.getMessage());
	}catch (TransformerException  te) {
	    throw new IOException(te.getMessage());
	}
    }

    /**
     * Return an XML document as a String
     */
    public static String toString(Node node)
        throws IOException {

        Writer out = new StringWriter();
        save(node, out);
        return out.toString();
    }

    /**
     * Save an XML document to a java.io.OutputStream.
     * @param node the node to be saved
     * @param out the location to write to
     */
    public static void save(Node node, OutputStream out)
        throws IOException {

	save(node, new OutputStreamWriter(out));
    }

    public static Transformer createTransformer()
        throws TransformerConfigurationException {

	TransformerFactory factory = TransformerFactory.newInstance();
	return factory.newTransformer();
    }

    /**
     * Create an XSLT transformer from an XSL reader.
     */
    public static Transformer createTransformer(Reader xsl)
        throws TransformerConfigurationException {

	TransformerFactory factory = TransformerFactory.newInstance();
	return factory.newTransformer(new StreamSource(xsl));
    }

    /**
     * Create an XSLT transformer from an XSL file.
     */
    public static Transformer createTransformer(String xsl)
        throws TransformerConfigurationException, IOException {

	Reader reader = new FileReader(xsl);
	try {
	    return createTransformer(reader);
	} finally {
	    reader.close();
	}
    }

    /**
     * Create an XSLT transformer from an XSL file and custom URIResolver.
     */
    public static Transformer createTransformer(String xsl, URIResolver resolver)
        throws TransformerConfigurationException, IOException {

	TransformerFactory factory = TransformerFactory.newInstance();
	factory.setURIResolver(resolver);

        // First look for the file on the classpath
	Reader reader = Util.getReader(xsl);
	try {
	    return factory.newTransformer(new StreamSource(reader));
	} finally {
	    reader.close();
	}
    }

    /**
     * Transform this Node object via this transformer and return the output
     * as a transformer
     */
    public static Transformer createTransformer(Node node)
        throws TransformerConfigurationException {

        StringWriter writer = new StringWriter();
	try {
	    //Using a transformation to copy the source document
	    TransformerFactory factory = TransformerFactory.newInstance();
	    Transformer transformer = factory.newTransformer();
            transformer.transform(new DOMSource(node), new StreamResult(writer));

	    return factory.newTransformer(new StreamSource(new StringReader(writer.toString())));
        }catch(TransformerException te) {
	    throw new TransformerConfigurationException(te.getMessage());
	}
    }

    /**
     * Transform this xml document via this transformer, write
     * the output out to the writer
     *
     */
    public static void transform(Transformer transformer, Node node, Writer outputWriter)
	throws TransformerException, IOException {

        transformer.transform(new DOMSource(node), new StreamResult(outputWriter));
    }

    /**
     * Transform this xml document as defined by the xsl document, and writes the output
     * to the given filename.
     */
    public static void transform(String xml, String xsl, String output)
        throws TransformerConfigurationException, IOException, TransformerException {

        Transformer transformer = createTransformer(xsl);
        StreamResult result = new StreamResult(output);
        transformer.transform(new StreamSource(xml), result);
    }

    /**
     * Transform a node using a transformer and return an XML Document node for
     * this object.
     */
    public static Node transformNode(Transformer transformer, Node node)
        throws TransformerException {

        DOMResult result = new DOMResult();
        transformer.transform(new DOMSource(node), result);
        return result.getNode();
    }


    /**
     * Adds a group node to the node with the given name
     */
    public static Element addGroup(Element node, String groupName) {
        Element group = appendChild(node, "group");
        group.setAttribute("title", groupName);
        return group;
    }

    /**
     * Adds a data child to the current node with the given key and String value.
     */
    public static Element addData(Element node, String key, String value) {
        Element elt = appendChild(node, "data", value);
        elt.setAttribute("key", key);
        return elt;
    }

    /**
     * Adds a data child to the current node with the given key and date value
     */
    public static Element addData(Element node, String key, Date value) {
        Element elt = addData(node, key, Util.format(value));
        elt.setAttribute("type", "date");
        return elt;
    }

    // Adds an integer as a data element

    /**
     * Adds a data child to the current node with the given key and integer value
     */
    public static Element addData(Element node, String key, int value) {
        Element elt = addData(node, key, String.valueOf(value));
        elt.setAttribute("type", "int");
        return elt;
    }

    // Adds a long as a data element
    /**
     * Adds a data child to the current node with the given key and long value
     */
    public static Element addData(Element node, String key, long value) {
        return addData(node, key, String.valueOf(value));
    }

    // Adds a double as a data element
    /**
     * Adds a data child to the current node with the given key and double value
     */
    public static Element addData(Element node, String key, double value) {
        return addData(node, key, String.valueOf(value));
    }
}
