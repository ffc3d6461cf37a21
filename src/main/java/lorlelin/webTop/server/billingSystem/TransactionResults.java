/*
 * Loads transaction result messages from an XML file in the root template directory and looks up
 * their texts by result code. The constructor parses the file into the static XMLDocument. On
 * first use, getItems indexes every item element by its code attribute into the static
 * childElements table. getResult and getDetailedMessage then read the text of an item's desc or
 * details child. Both fields are static and shared by all instances, so an object must be
 * constructed before any lookup, and later constructions do not rebuild the index.
 */
package lorlelin.webTop.server.billingSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import lorlelin.util.io.XMLUtil;

public class TransactionResults
{
	//The file containing the xml for the Transaction Results messages
	private static	String					TransactionResultsFileName		= "TransactionResultsMessages.xml";
	/**
	 * Stays null when parsing fails, and the constructor overwrites it each time it runs.
	 */
	private static	Document				XMLDocument						= null; 	
	
	public static String	TRANSACTION_RESULTS = "TransactionResults";
	public static String	CODE				= "code";
	public static String	ITEM				= "item";
	public static String	DESC				= "desc";
	public static String	DETAILS				= "details";
	
	/**
	 * Built once from whichever document was loaded first; an item without a code attribute is
	 * stored under the empty string.
	 */
	private static Hashtable childElements		= null;
	

	public TransactionResults() 
	{
		//load the xml file into the Document.
		XMLDocument = convertXMLToDocument(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + TransactionResultsFileName);
	}

	private String loadSettingsFromFile(String filename)
	{
		System.out.println("***Enter loadSettingFromFile***");
		StringBuffer xmlSettingsStringFromFile = new StringBuffer();
		try{
			FileInputStream fileInputStream = new FileInputStream(filename);
			try{
				int bytesRead = 0;
	                
				while(bytesRead != -1) {
					byte[] readInBytes = {0,0,0,0,0,0,0,0,0,0};
	                    
					bytesRead = fileInputStream.read(readInBytes);
		                    
					if(bytesRead>-1){
						xmlSettingsStringFromFile.append(new String(readInBytes, 0, bytesRead));
					}
				}
				fileInputStream.close();
			}
			catch(IOException ioe){
				ioe.printStackTrace();
				return null;
			}
		}
		catch(FileNotFoundException fne){
			fne.printStackTrace();
			return null;
		}
		
		return xmlSettingsStringFromFile.toString();
	}
	
	//takes the contents of a xml file and puts them into a DOM.
	private Document convertXMLToDocument(String fileName)
	{		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Set the document builder factory here...
		dbf.setNamespaceAware(true);
		// Comments are kept in the tree, so a comment can be the first child that the message
		// lookups read.
		dbf.setValidating(false);
		dbf.setIgnoringComments(false);

		// Do not resolve external entities.
		try{
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException pce){
			pce.printStackTrace();
		}

		DocumentBuilder db=null;
		try{
			db = dbf.newDocumentBuilder();
		}
		catch(ParserConfigurationException pce){
			System.out.println(pce.getMessage());
			pce.printStackTrace();
		}

		Document doc = null;
		try{
			// A parse or read error is only printed, and the method then returns null.
			doc = db.parse(new File(fileName));
		}
		catch (SAXException se){
			System.out.println(se.getMessage());
			se.printStackTrace();
		}
		catch (IOException ioe){
			System.out.println(ioe.getMessage());
			ioe.printStackTrace();
		}

		return doc;
	}
	
	public Hashtable getItems()
	{
		if(childElements == null) {
			childElements = new Hashtable();

			Element root = XMLDocument.getDocumentElement();

			// getElementsByTagName matches item elements at any depth below the root; when two
			// share a code, the later one in document order replaces the earlier.
			NodeList children = root.getElementsByTagName(ITEM);			
			for (int i=0; i < children.getLength(); i++) {
				Node node = children.item(i);
				Element element = (Element)node;
				String attributeValue = element.getAttribute(CODE);
				childElements.put(attributeValue, element);
			}
		}
		
		return childElements;
	}

	public String getDetailedMessage(String code)
	{
		System.out.println("***Enter TransactionResults.getDetailedMessage() code: " + code);
		String message = "";
		
		if(childElements == null)
			childElements = getItems();
		
		Element element = (Element)childElements.get(code);
		
		Element details =  XMLUtil.getSingleChildElement(element, DETAILS);
		// Only the first child node is read; if that child is an element, its node value is null
		// and the method returns the empty string.
		if (details != null && details.getFirstChild() != null) {
			String value = details.getFirstChild().getNodeValue();
			if (value != null) message = value;
		}
		System.out.println("***message: " + message);
		return message;
	}
	
	public String getResult(String code)
	{	
		System.out.println("***Enter TransactionResults.getResult() code: " + code);
		String message = "";
		
		if(childElements == null)
			childElements = getItems();

		Element element = (Element)childElements.get(code);
		
		Element result = XMLUtil.getSingleChildElement(element, DESC);
		if (result != null && result.getFirstChild() != null) {
			String value = result.getFirstChild().getNodeValue();
			if (value != null) message = value;
		}
		return message;
	}
	
	public static void main(String[] args)
	{
		TransactionResults trsanctionResults = new TransactionResults();
		// Prints the desc text for code "36", or an empty line when that item has no desc text.
		String message = trsanctionResults.getResult("36");
		
		System.out.println("***message: " + message);
	}
}
