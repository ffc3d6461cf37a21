/*
 * Creates test users and nodes on a registration server over HTTP and writes their ids to a
 * properties file for scalability runs. On each iteration, main builds a timestamp-based identity,
 * fills the public fields of a new instance and calls registerUserAndNode. That method creates the
 * user, authenticates as that user, creates a node through createNode, registers the node, then
 * clears authentication. The constructor registers the instance with AppRegistry, and the
 * remaining UserApp methods do nothing.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.XStreamUtil;

import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.UserApp;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.client.registration.NodeRegistration;
import lorlelin.webTop.client.registration.NodeResponse;

public class TestRegisterUserAndNode implements UserApp {

	public String username;
	public String password;
	public String email;
	public String first;
	public String last;
	public String nodeName;

	public TestRegisterUserAndNode() {
		AppRegistry.setTheApp(this);
	}

	public String toString() {
		// the password is masked so it never reaches the console
		return username + ", " + (password == null ? null : "****") + ", " + email + ", " + nodeName;
	}

	/**
	 * Concatenates the letters from C to D, so it always returns "CD"; createNode sends this value
	 * unencoded as the drives parameter.
	 */
	public static String getDriveLetters() {
		String driveLetters = "";

		for (char driveLetter = 'C'; driveLetter <= 'D'; driveLetter++) {
			driveLetters += driveLetter;
		}

		return driveLetters;
	}

	/**
	 * Returns {userItemId, nodeId}, or null when the credentials already authenticate. Static
	 * AuthenticationInfo and WizardManager state is set before the node calls and cleared at the
	 * end, so calls are expected to run one at a time.
	 */
	public int[] registerUserAndNode() {
		String securityServerUrl = "http://webserver1.example/";
		AuthenticationInfo.setServerUrl(securityServerUrl);
		// Allianz ID
		String allianceID = "A1";

		UserItemCreationInfo userItemCreationInfo = new UserItemCreationInfo(username, password,
				email, first, last, allianceID);

		userItemCreationInfo.setLocaleInfo("en");
		userItemCreationInfo.setAllowEmails(true);

		String url = securityServerUrl
				+ "servlet/lorlelin.webTop.server.registration.CreateUserItem";

		System.out.println(this);

		// the user account must not exist yet
		if (AuthenticationInfo.authenticateVerifiedByServlet(username, password)) {
			System.err.println("===== error");
			return null;
		}

		byte data[] = userItemCreationInfo.getByteArray();
		byte result[] = lorlelin.util.io.HttpUtil.getPostResult(url,
				data);

		System.out.println("Create User Data Length: "
				+ (result == null ? -1 : result.length));
		// The created user's id is taken from the reply, decoded as UserItemCreationInfo.
		UserItemCreationInfo info = new UserItemCreationInfo(result);
		int createdUserItemID = info.getUserItemID();

		// Authenticates as the newly created user and stores it as the default authentication
		// before the node is created.
		if (AuthenticationInfo.authenticateVerifiedByServlet(username, password)) {
			long userItemID = AuthenticationInfo.getAuthenticatedUserItemID();

			AuthenticationInfo.setDefaultInfo(username, password, userItemID,
					false);
		}

		lorlelin.webTop.client.gui3.registrationWizard.WizardManager
				.setAuthentication(username, password);

		int createdNodeID = createNode(securityServerUrl);

		NodeRegistration nodeRegistration = new NodeRegistration(
				securityServerUrl);
		nodeRegistration.registerNode(createdNodeID);

		AuthenticationInfo.setEmptyAuthenticationInfo();

		return new int[] { createdUserItemID, createdNodeID };
	}

	/**
	 * Sends the URL-encoded credentials and node name as query parameters, decodes the XML reply
	 * with XStream into a NodeResponse and returns its node id. Returns -1 when no content is
	 * fetched.
	 */
	public int createNode(String securityServerUrl) {
		String drives = getDriveLetters();

		String encodedUsername = StringFunctions.urlEncode(username);
		String encodedPassword = StringFunctions.urlEncode(password);
		String encodedNodename = StringFunctions.urlEncode(nodeName);
		String url = securityServerUrl + "servlet/lorlelin.webTop.server.registration."
				+ "Priritia4AddNode?username=" + encodedUsername + "&password=" + encodedPassword
				+ "&nodename=" + encodedNodename + "&drives=" + drives;

		System.out.println("\n==== Creating Node ====\n" + url);

		byte data[] = UrlContentsFetcher.getContents(url);
		if (data == null) {
			return -1;
		}
		System.out.println("Creating Node Data Length: "
				+ (data == null ? -1 : data.length));

		NodeResponse nodeResponse = (NodeResponse) XStreamUtil.fromXML(new String(
				data));

		return nodeResponse.getNodeId();
	}

	public static void main(String[] args) {
		// Each identity derives from this 17-character timestamp: the password is its last 8
		// characters (mmss_SSS), and the first and last names use the last 6 (ss_SSS). Names are
		// therefore unique only if iterations fall in different milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss_SSS");
		String sysfix = CommunicationUtility.getLocalHostName();
		sysfix = StringUtils.replace(sysfix, ".", "");

		int userSize = ScalabilityMain.USER_LOAD_SIZE;
		int nodeSize = ScalabilityMain.NODE_LOAD_SIZE;
		int statr = 0;
		// Every iteration creates both a user and a node, so userSize + nodeSize pairs are made.
		// Only the first userSize user ids, and the node ids from index userSize on, are written
		// out.
		int end = userSize + nodeSize;

		List users = new ArrayList();
		List nodes = new ArrayList();

		for (int i = statr; i < end; i++) {

			String s = sdf.format(new Date());
			String username = "SC_U" + s;
			String password = s.substring(s.length() - 8);
			String email = "E" + s + "@testmail.example";
			String first = "F_" + s.substring(s.length() - 6);
			String last = "L_" + s.substring(s.length() - 6);
			String nodeName = "SC_N" + s;

			System.out.println("\n\n\n=============== < " + (i + 1)
					+ " > ===============");
			System.out.println("New user[" + username + "]");
			System.out.println("New node[" + nodeName + "]");

			TestRegisterUserAndNode register = new TestRegisterUserAndNode();
			register.username = username;
			register.password = password;
			register.email = email;
			register.first = first;
			register.last = last;
			register.nodeName = nodeName;
			int[] userNodeIds = register.registerUserAndNode();
			// The loops below read users from index 0 up to userSize and nodes from index userSize
			// up to end, so they rely on every iteration having added an entry.
			if (userNodeIds != null) {
				users.add(String.valueOf(userNodeIds[0]));
				nodes.add(String.valueOf(userNodeIds[1]));
			}
		}

		String userCSVString = CollectionUtil.toCSVString(users);
		String nodeCSVString = CollectionUtil.toCSVString(nodes);

		System.out.println("userCSVString:" + userCSVString);
		System.out.println("nodeCSVString:" + nodeCSVString);

		StringBuffer userCsvBuffer = new StringBuffer();
		for (int i = 0; i < userSize; ++i) {
			if (i > 0) {
				userCsvBuffer.append(',');
			}
			userCsvBuffer.append(users.get(i));
		}
		System.out.println("userCsvBuffer: " + userCsvBuffer.toString());

		StringBuffer nodeCsvBuffer = new StringBuffer();
		for (int i = 0; i < nodeSize; ++i) {
			if (i > 0) {
				nodeCsvBuffer.append(',');
			}
			// Offset by userSize: with 2 users and 3 nodes, the node ids at indexes 2, 3 and 4 are
			// written.
			nodeCsvBuffer.append(nodes.get(i + userSize));
		}
		System.out.println("nodeCsvBuffer: " + nodeCsvBuffer.toString());

		// output user node info into properties file
		File configDir = new File("scalability_client");
		// The properties file is written only when a scalability_client directory exists in the
		// working directory; otherwise the ids are only printed.
		if (configDir.exists()) {
			File resPropertiesFile = new File(configDir, "user_node_res.properties");
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(resPropertiesFile));
				writer.write("userIds=");
				writer.write(userCsvBuffer.toString());
				writer.write("\n");
				writer.write("nodeIds=");
				writer.write(nodeCsvBuffer.toString());
				writer.write("\n");
				writer.flush();

				System.out.println("Output user&node rescourse file:\n" + resPropertiesFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the writer even if writing failed; errors are printed and not rethrown.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Ends the JVM with status 0 even when registrations or the file write failed.
		System.exit(0);
	}

	/**
	 * The UserApp methods from here on are empty or return null, 0 or false.
	 */
	public void doLogout(boolean isUserInitiated, boolean isAutoLoginEnabled) {
	}

	public int getApplicationType() {
		return 0;
	}

	public String getInitialAlliance() {
		return null;
	}

	public String getMarketingURL() {
		return null;
	}

	public String getSecurityServerURL() {
		return null;
	}

	public Frame getTopLevelFrame() {
		return null;
	}

	public Window getTopLevelWindow() {
		return null;
	}

	public boolean isExitPending() {
		return false;
	}

	public void openDevice(ClientDeviceItem clientDeviceItemToOpen) {
	}

	public void openHelp() {
	}

	public void openMyComputer(boolean actuallyOpen) {
	}

	public void openURL(String URL, boolean moveBrowserToTop) {
	}

	public void restartUI() {
	}

	public void startUI() {
	}
}
