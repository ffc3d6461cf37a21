/*
 * Checks the username and password the same way as the binary node list and then returns that
 * user's nodes as one XML string. getNodeInfosXmlStr queries the nodes and builds a DOM document
 * with a Registration root and one node element per row, carrying id, name, connected state and
 * NAS state. It serializes the document, and doGet writes the text as a single modified-UTF value.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.util.io.XMLUtil;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.databaseObject.NodeData;

public class ServeRegisteredNodeInfos extends HttpServlet {
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		String username = RequestParams.getParameterString("username",null, request);
		String password = RequestParams.getParameterString("password",null, request);
		username = StringFunctions.urlDecode(username);
		password = StringFunctions.urlDecode(password);
		int userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, password);
		// A negative id means the credentials were rejected, so nothing is written.
		if (userItemID < 0){ return; }
		String xmlStr = getNodeInfosXmlStr(userItemID);
		ServletBinaryResponse streamOut = new ServletBinaryResponse(response);
		DataOutputStream dataOut = streamOut.getDataOutputStream();
		// writeUTF puts a two-byte length before the bytes, so the encoded XML must fit in 65535
		// bytes or a UTFDataFormatException is thrown.
		dataOut.writeUTF(xmlStr);
		streamOut.close();		 
	}
	/**
	 * Returns the serialized XML, or null if parser setup, the query or serialization throws. The
	 * connection, statement and result set are closed on both the success path and the error path.
	 */
	private String getNodeInfosXmlStr(int userItemID) {
		String queryDataStr="select NodeID, Name, Description, flags from node where ownerID=?";		
		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rset=null;
		String xmlStr = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);			
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			// With no namespace and no doctype, this gives a document whose only element is the
			// empty Registration root that rows are added to.
			Document doc = impl.createDocument(null, "Registration", null);
			Element root = doc.getDocumentElement();
			
			con = ConnectionPools.getConnection();
			 ps = con.prepareStatement(queryDataStr);
			 ps.setInt(1,userItemID);
			 rset=ps.executeQuery();
			  while(rset.next()) {
				  int nodeID = rset.getInt(1);
				  String nodeName = rset.getString(2);
				  String descriptionStr = rset.getString(3);
				  if (descriptionStr ==null) {descriptionStr = "";}
				  int flags = rset.getInt(4);
				  // bit 2 marks a connected node
				  boolean isCurrentlyConnected = (flags & 2)!=0;
				  boolean isNAS = NodeData.isNAS(flags);
				  Element nodeElement = doc.createElement("node");
				  nodeElement.setAttribute("nodeID",Integer.toString(nodeID));
				  nodeElement.setAttribute("nodeName",nodeName);
				  nodeElement.setAttribute("isCurrentlyConnected",XMLUtil.booleanToString(isCurrentlyConnected));
				  nodeElement.setAttribute("isNAS",XMLUtil.booleanToString(isNAS));
				  root.appendChild(nodeElement);
			 }
			 // The database resources are released before serialization, so they are not held
			 // while the document is turned into text.
			 ConnectionPools.closeAndCatch(rset,ps,con);
			 xmlStr = XMLUtil.convertToXmlString(doc);
		} catch (Exception e1) {
			System.out.println("ServeConnectionInfo got error!!"+e1);
			e1.printStackTrace();
			// On this path xmlStr stays null and is returned as is.
			ConnectionPools.closeAndCatch(rset,ps,con);
		}
		return xmlStr;
	}
}
