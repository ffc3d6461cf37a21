/*
 * Gates the admin landing page as a Struts action. execute checks in turn for a login, for admin
 * or view-only admin status, and for an admin-area login, and sends each failure to its own
 * destination. loadBean then reads the admin account and its roles with one join query, sets the
 * super-admin flag, and works out how many days remain before the password's 30-day limit. If the
 * password has expired, execute forwards to the change-password page. Otherwise it passes on the
 * result of any password edit, builds the charts and forwards to "success".
 */
package lorlelin.marketingSystem.a;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

// To go to MIAAT project page
public class MiaatAction extends Action
{
	/**
	 * The status is looked up before the login check, using whatever user ID the session holds.
	 */
	public ActionForward execute(ActionMapping mapping,
									ActionForm form,
									HttpServletRequest request,
									HttpServletResponse response) throws Exception
	{
		System.out.println ("***MiaatAction.execute()***");
		
		// bean manager, also check login.
		lorlelin.webTop.server.webPage.SessionManager pageManager = new lorlelin.webTop.server.webPage.SessionManager (request);
		
		int useritemID = pageManager.getUserItemID();
		
		// return user status
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus (useritemID);
		
		System.out.println ("***useritemID: " + useritemID + " status: " + status.getStatus() 
							+ " hasViewOnlyAdminStatus(): " + status.hasViewAOnlyAdminStatus());
		
		// check log in in the first place and forward to the log in page
		if (! pageManager.getIsLoggedIn())
		{
			System.out.println ("***failed log in, forward to login***");
			// Each failed check returns at once, so the checks after it run only for logged-in
			// users.
			return mapping.findForward ("notloggedin");
		}
		
		// if not admin and not the marketing personnel
		// redirect to home page
		else if (! status.hasAdminStatus() && ! status.hasViewAOnlyAdminStatus())
		{
			System.out.println ("***not admin, forward to home***");
			
			// A non-admin is sent to the account home page on the configured host over https; the
			// true flag below makes this a client redirect rather than a forward.
			String lorlelinServerUrl = "https://" + lorlelin.summit.util.ServerConfig.getPririTiaAtLorlelinNet();
			
			System.out.println ("***lorlelinServerUrl: " + lorlelinServerUrl);
			
			// not admin, redirect to the account home page
			return new ActionForward (lorlelinServerUrl + "/myAccount/myAccount.do", true);
		}
		
		// then check admin log in if the logger is admin
		else if (! pageManager.getIsAdminLoggedIn() && ! pageManager.getIsViewOnlyAdminLoggedIn())
		{
			System.out.println ("***failed admin log in, forward to admin login***");
			// An admin who has not also logged in to the admin area is forwarded to the admin
			// login.
			return mapping.findForward ("adminlogin");
		}
		
		// all pass
		
		// set bean with figures for admin
		lorlelin.marketingSystem.c.a.AdminLoginBean varAdminUserBean
			= new lorlelin.marketingSystem.c.a.AdminLoginBean();
		
		// set bean with useritemID
		varAdminUserBean.setUseritemID (pageManager.getUserItemID());
		
		// load bean
		varAdminUserBean = loadBean (varAdminUserBean);
		
		// An expired password stops the flow here; the bean is still put in the request so the
		// change-password page can use it.
		if (varAdminUserBean.getIsPasswordExpired())
		{
			System.out.println ("***password expired redirect to change password page***");
			
			request.setAttribute ("varAdminUserBean", varAdminUserBean);
			return mapping.findForward ("changepassword");
		}
		
		lorlelin.marketingSystem.c.a.EditAdminPasswordBean varEditAdminPasswordBean = null;
		
		// update the value after admin password edit
		if ((varEditAdminPasswordBean = (lorlelin.marketingSystem.c.a.EditAdminPasswordBean) request.getAttribute ("varEditAdminPasswordBean")) != null)
		{
			// Only an update value of 1 is copied, so the bean's edit-success field is set only
			// after a successful edit.
			if (varEditAdminPasswordBean.getSuccessfulUpdate() == 1)
				varAdminUserBean.setSuccessfulAdminPasswordEdit (varEditAdminPasswordBean.getSuccessfulUpdate());
		}
		
		// save to request bean
		request.setAttribute ("varAdminUserBean", varAdminUserBean);
		
		System.out.println ("***MiaatAction forward to miaat.jsp***");
		// Charts are built on every successful pass, before the forward.
		SubscriberChartAction.createCharts();
		
		return mapping.findForward ("success");
	}
	
	// load bean
	public lorlelin.marketingSystem.c.a.AdminLoginBean loadBean (lorlelin.marketingSystem.c.a.AdminLoginBean varAdminUserBean)
	{
		// Roles are collected in the order the rows come back, one per joined row.
		lorlelin.util.b.IntVector adminRoles = new lorlelin.util.b.IntVector();
		
		// now get the information from database
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			// The account is read over the connection from getConnectionSlave; nothing here
			// writes.
			con = lorlelin.db.connection.ConnectionPools.getConnectionSlave();
			
			// The join returns one row per role, so an admin with three roles gives three rows
			// that repeat the ID, password and timestamp.
			String sql = "select a.adminUserID, password, r.adminRoleID, pwupdatetimestamp from adminUser a, adminUserRole r where a.adminUserID=r.adminUserID and a.useritemid = ?";
			
			ps = con.prepareStatement (sql);
			
			// The single placeholder is bound to the user item ID that execute set on the bean.
			ps.setInt (1, varAdminUserBean.getUseritemID());
			
			System.out.println ("***admin password sql: " + ps.toString());
			
			rs = ps.executeQuery();
			
			int count = 0;
			
			while (rs != null && rs.next())
			{
				count ++;
				
				// first result, set to bean
				if (count == 1)
				{
					// Account columns are taken only from the first row; later rows add only their
					// role column.
					varAdminUserBean.setAdminUserID (rs.getInt (1));
					
					// set password
					varAdminUserBean.setAdminPassword (rs.getString (2));
					
					// set last password update time
					varAdminUserBean.setLastPasswordUpdateTime (rs.getString (4));
					
					System.out.println ("***last password update time from db: " + rs.getString (4));
				}
				
				// collect the role
				adminRoles.add (rs.getInt(3));
			}
			
			// set bean with roles
			varAdminUserBean.setAdminRoles (adminRoles);
			
			// Resources are closed inside the try on success, and the catch closes them again on
			// failure.
			lorlelin.db.connection.ConnectionPools.closeAndCatch (rs, ps, con);
				
		} // end of try
		catch (Throwable t)
		{
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeAndCatch (rs, ps, con);
		}
		
		// Roles 1 through 9, 12 and 13 each set the super-admin flag; any other role leaves it
		// unchanged, and one matching role is enough.
		int adminRole = -1;
		
		// admin role, check if it is superadmin
		
		for (int i = 0; i < adminRoles.size(); i ++)
		{
			adminRole = adminRoles.getInt (i);
			
			switch (adminRole)
			{
				case 1:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
				
				case 2:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 3:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 4:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 5:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 6:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 7:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 8:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 9:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 12:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				case 13:
					varAdminUserBean.setIsSuperAdmin (true);
					break;
					
				default:
					break;
			} // end of switch
		} // end of for loop
		
		System.out.println ("***isSuperAdmin: " + varAdminUserBean.getIsSuperAdmin());
		
		// check password expiration
		String lastPasswordUpdateTime = varAdminUserBean.getLastPasswordUpdateTime();
		
		// get last password update date in PST
		int lastPasswordUpdateYear = Integer.parseInt (lastPasswordUpdateTime.substring (0, 4));			// 0~4 : year
		// The timestamp is read by fixed position: characters 0-3 are the year, 5-6 the month, 8-9
		// the day, 11-12 the hour, 14-15 the minute, and the rest the seconds. The time is taken
		// to be in the "PST" zone, and the month is made zero-based before conversion.
		int lastPasswordUpdateMonth = Integer.parseInt (lastPasswordUpdateTime.substring (5, 7));			// 5~7 : month
		int lastPasswordUpdateDay = Integer.parseInt (lastPasswordUpdateTime.substring (8, 10));			// 8~10: day
		int lastPasswordUpdateHour = Integer.parseInt (lastPasswordUpdateTime.substring (11, 13));		// 11~13: hour
		int lastPasswordUpdateMinute = Integer.parseInt (lastPasswordUpdateTime.substring (14, 16));		// 14~16: minute
		int lastPasswordUpdateSecond = Integer.parseInt (lastPasswordUpdateTime.substring (17));
		
		System.out.println ("***last password update time: " + lastPasswordUpdateTime); 
		
		// get time value
		long lastPasswordUpdateTimeLong = lorlelin.db.SimpleDateFunctions.getTimeInMilliSeconds (
			"PST", 
			lastPasswordUpdateYear, 
			lastPasswordUpdateMonth - 1,
			lastPasswordUpdateDay, 
			lastPasswordUpdateHour, 
			lastPasswordUpdateMinute, 
			lastPasswordUpdateSecond);
		
		// get current time
		long currentTime = System.currentTimeMillis();
		
		// Dividing these elapsed milliseconds by one day's worth (86,400,000) drops any partial
		// day: 29.9 days elapsed counts as 29, leaving 1 day, while exactly 30 days leaves 0.
		long differenceTime = currentTime - lastPasswordUpdateTimeLong;
		
		// calculation: password is valid for 30 days
		int daysBeforePasswordExpires = 30 
					- (int) (differenceTime / (1000 * 60 * 60 * 24));
		
		System.out.println ("***daysBeforePasswordExpires: " + daysBeforePasswordExpires);
		
		// set bean
		varAdminUserBean.setDaysBeforePasswordExpires (daysBeforePasswordExpires);
		
		// if days before password expires is not more than 0, the password expired
		varAdminUserBean.setIsPasswordExpired (daysBeforePasswordExpires <= 0);
		
		// The password counts as expired at 0 or fewer days. The change-password prompt turns on
		// at 6 or fewer, so an expired password also sets the prompt.
		System.out.println ("***isPasswordExpired: " + varAdminUserBean.getIsPasswordExpired());
		
		// prompt change password
		varAdminUserBean.setPromptChangePassword (daysBeforePasswordExpires <= 6);
		
		return varAdminUserBean;
	}
}
