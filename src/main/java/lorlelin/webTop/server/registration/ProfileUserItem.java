/*
 * Stores optional profile answers for an existing user. The raw POST body is parsed into a
 * UserItemCreationInfo, the user is looked up by username and non-hashed password, and ten profile
 * values are written in one committed update. On success the same info object is serialized back
 * as the binary response body. An unknown user gets an empty response, and a database error
 * becomes a ServletException.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.io.HttpUtil;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.UserItemQueries;

public class ProfileUserItem extends HttpServlet 
{
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}
	
	public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req,resp);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException
	{
		// create user request input
		byte [] postData = HttpUtil.readBytes(req.getInputStream(), req.getContentLength());
		UserItemCreationInfo userItemCreationInfo = new UserItemCreationInfo(postData);
		userItemCreationInfo.doReport();
		
		String username = userItemCreationInfo.getUsername();
		String password = userItemCreationInfo.getNonhashedPassword();
		String ageGroup = userItemCreationInfo.getAgeGroup();
		String gender = userItemCreationInfo.getGender();
		String country = userItemCreationInfo.getCountry();
		String zip = userItemCreationInfo.getZipCode();
		String numComputer = userItemCreationInfo.getComputerCount();
		String occupation = userItemCreationInfo.getOccupation();
		String companyType = userItemCreationInfo.getCompanyType();
		// The local employee count is always the literal string NULL rather than a value from the
		// request.
		String numEmpLocal = "NULL";
		String numEmpTotal = userItemCreationInfo.getEmployeeCountTotal();
		String media = userItemCreationInfo.getMedia();
		
		int userItemID = UserItemQueries.getUserItemID(username,password);
		
		// Only the value -1 stops here, and nothing is written to the response.
		if(userItemID == -1)
		{
			// user not found
			return;
		}
		
		Connection con = null;
		
		try
		{
			con = ConnectionPools.getConnection();
			// The values are handed over as a positional array, so their order here is what places
			// each one.
			String pairs[] = {ageGroup, gender, country, zip, numComputer, occupation, companyType, numEmpLocal, numEmpTotal, media};
			DatabaseAction.updateOptionalUserInfo(userItemID, 1, pairs, con);

			System.out.println("ProfileUserItem: doing transaction for " + username + " in country " + country); // DEBUG
			con.commit();
			ConnectionPools.closeConnection(con);
			
		}
		catch(Exception e)
		{
			// didn't update record
			ConnectionPools.closeConnectionAndCatchExceptions(con);
			// The connection is closed before rethrowing, so the container reports the failure and
			// no body is written.
			throw new ServletException(e);
		}

		System.out.println("CreateUserItem: success");
		userItemCreationInfo.doReport();
		
		ServletBinaryResponse sds = new ServletBinaryResponse(resp);
		DataOutputStream outStream = sds.getDataOutputStream();
		
		// The response echoes the parsed request back; it is not data read from the database.
		byte[] data = userItemCreationInfo.getByteArray();
		System.out.println("Writing result in servlet response, length: " + data.length);
		
		outStream.write(data);
		
		sds.close();		
	}
}
