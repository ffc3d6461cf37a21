/*
 * Converts between DOM trees and XML as text or bytes, and offers helpers to find or create a
 * child element and read typed attributes. Serialising runs an identity Transformer over a
 * DOMSource; parsing builds a DocumentBuilder with external entities and external DTD loading
 * turned off. Every conversion prints a stack trace and returns null on failure instead of
 * throwing. sampleDocMaker, sampleDocAnalyzer and main only build, print and round-trip a small
 * demo document.
 */
package lorlelin.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XMLUtil {

	static public String convertToXmlString(Node doc)
	{
		try {
			// A Transformer with no stylesheet copies the node unchanged into the writer.
			TransformerFactory xformFactory	= TransformerFactory.newInstance();
			Transformer idTransform			= xformFactory.newTransformer();
			Source input					= new DOMSource(doc);
			StringWriter writer				= new StringWriter(1000);
			Result output					= new StreamResult(writer);
			idTransform.transform(input, output);

			return writer.toString();

		} catch (TransformerException e) {
			e.printStackTrace();
			return null;
		}
	}
	static public byte[] convertToByteArray(Node doc)
	{
		try {
			TransformerFactory xformFactory	= TransformerFactory.newInstance();
			Transformer idTransform			= xformFactory.newTransformer();
			Source input					= new DOMSource(doc);
			// Same as convertToXmlString but collects bytes, and it catches every Throwable, not
			// only TransformerException.
			ByteArrayOutputStream bos				= new ByteArrayOutputStream(1000);
			Result output					= new StreamResult(bos);
			idTransform.transform(input, output);

			return bos.toByteArray();

		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
	static public Document convertToDocument(byte [] data)
	{
 		try {
 			DocumentBuilderFactory factory =
 			DocumentBuilderFactory.newInstance();
 			// do not resolve external entities
 			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 			// The last feature name is specific to Apache-based parsers; a parser that rejects it
 			// throws, and the catch turns that into null.
 			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 			factory.setExpandEntityReferences(false);

 			DocumentBuilder builder = factory.newDocumentBuilder();
 			Document doc =
 				builder.parse(new ByteArrayInputStream(data));

 			return doc;
			}
			catch (Exception e)
			{
 				e.printStackTrace();
 				return null;
			}
	}
	static public Document convertToDocument(String xmlStr)
	{
 		try {
 			DocumentBuilderFactory factory =
 			DocumentBuilderFactory.newInstance();
 			// do not resolve external entities
 			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
 			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
 			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
 			factory.setExpandEntityReferences(false);

 			DocumentBuilder builder = factory.newDocumentBuilder();
 			// getBytes uses the platform default charset to turn the string back into bytes for
 			// the parser.
 			Document doc =
 				builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));

 			return doc;
			}
			catch (Exception e)
			{
 				e.printStackTrace();
 				return null;
			}
	}
	static public Document sampleDocMaker()
	{
		try {
			 // Use the factory to get a new DocumentBuilder
			 DocumentBuilderFactory factory =
			 DocumentBuilderFactory.newInstance();
			 factory.setNamespaceAware(true);
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 // Get a DOMImplementation object with the DocumentBuilder
			 DOMImplementation impl = builder.getDOMImplementation();
			 // Now use the DOM methods to create a Document tree
			 Document doc = impl.createDocument(null, // No namespace for the document
			 "Registration", // name of document element
			 null); // No document type
			 //  Use node creator methods of the Document object

			 Element root = doc.getDocumentElement();

			 // Demo content: a root Registration holding one Node element with text Dev1 and
			 // isDesktopEnabled set to true.
			 Element nameElement = doc.createElement("Node");
			 Text text = doc.createTextNode("Dev1");
			 nameElement.appendChild(text);
			 nameElement.setAttribute("isDesktopEnabled","true");
			 root.appendChild(nameElement);

			 return doc;
		} catch (ParserConfigurationException e) {
			return null;
		}

	}
	public static Element getSingleChildElement(Element element, String childElementName)
	{
		// getElementsByTagName searches all descendants in document order, so a matching
		// grandchild also counts; item(0) is null when nothing matches.
		NodeList registrationElements=
			element.getElementsByTagName(childElementName);
		if (registrationElements==null) return null;
		return (Element)registrationElements.item(0);
	}
	public static Element getOrCreateSingleChildElement(Element element, String childElementName)
	{
		Element existingElement=getSingleChildElement(element,childElementName);
		if (existingElement !=null)
		return existingElement;


		// otherwise new element
		Element newElement=element.getOwnerDocument().createElement(childElementName);
		// The new element is created by the parent's owner document and appended last, so a second
		// call finds it instead of adding another.
		element.appendChild(newElement);
		return newElement;

	}
	public static int getIntegerAttribute(Element element,String attributeKey, int defaultValue)
	{
		String valueStr=element.getAttribute(attributeKey);
		// DOM returns an empty string for a missing attribute, which is handled like null.
		// Example: "12" gives 12, while "" or "abc" give defaultValue.
		if (valueStr==null || valueStr.length()==0)
		return defaultValue;

		try{
			return Integer.parseInt(valueStr);
		}
		catch (NumberFormatException e)
		{
		return defaultValue;
		}
	}
	public static boolean getBooleanAttribute(Element element,String attributeKey, boolean defaultValue)
	{
		String valueStr=element.getAttribute(attributeKey);
		if (valueStr==null || valueStr.length()==0)
		return defaultValue;



		// Only "true" in any letter case gives true; any other non-empty value, such as "yes",
		// gives false even when defaultValue is true.
		return (valueStr.equalsIgnoreCase(booleanToString(true)));
	}
	public static String booleanToString(boolean b)
	{
		return (b?"true":"false");
	}
	static private void sampleDocAnalyzer(Document doc)
	{
		Element root = doc.getDocumentElement();
		NodeList children=root.getChildNodes();
		for (int i=0; i<children.getLength(); i++)
		{
			Node node=children.item(i);
			// Expects each root child to be an element whose first child is a text node, as
			// sampleDocMaker builds it.
			Element element=(Element)node;
			System.out.println("Child: "+element.getNodeName());
			String attributeValue=element.getAttribute("isDesktopEnabled");
			System.out.println("isDesktopEnabled: "+ attributeValue);
			System.out.println("Node Value: "+element.getFirstChild().getNodeValue());

		}
	}
	public static void main(String[] args)
	{
			Document doc=sampleDocMaker();
			System.out.println("Testing: convertToString...");
			System.out.println("---------------------------");

			String docStr=convertToXmlString(doc);
			System.out.println(docStr);

			System.out.println("Testing: convertToByteArray...");
			System.out.println("---------------------------");
			byte [] data=convertToByteArray(doc);
			// new String(data) decodes the serialised bytes with the default charset.
			System.out.println(new String(data));
			// Parses the printed string back into a Document to exercise the string parser; the
			// result isn't printed.
			doc=convertToDocument(docStr);

	}
}
