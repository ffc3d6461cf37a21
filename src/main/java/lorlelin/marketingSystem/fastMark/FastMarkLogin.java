/*
 * Login servlet that matches the submitted credentials by Hibernate query by example on the ETL
 * source session. It stores an isLoggedIn flag in the HTTP session for RunETL to check, then
 * redirects to the FastMark page on success or back to the login page otherwise.
 */
package lorlelin.marketingSystem.fastMark;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.criterion.Example;

import lorlelin.c.EtlSessions;
import lorlelin.marketingSystem.c.u;

public class FastMarkLogin extends HttpServlet
{
  private static Log log = LogFactory.getLog (FastMarkLogin.class);
  public static final String FAST_MARK_URL = "fastMark.html";
  public static final String LOGIN_URL = "/login.jsp";

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    Session srcSession = null;
    try
    {
      String username = request.getParameter("u");
      String password = request.getParameter("p");
      
      u userItem = new u();
      // The username is upper-cased before matching, so the case the user typed does not matter.
      userItem.setUsername (username.toUpperCase());
      userItem.setPassword(password);
      Example userToFind = Example.create(userItem);
      srcSession = EtlSessions.getETLSrcSession();
      // Example matching skips null properties and, with excludeZeroes, zero-valued ones, so only
      // the fields that are set take part in the query.
      List matchingUsers = srcSession.createCriteria(u.class)
                                        .add( userToFind.excludeZeroes())
                                        .list();
      
      boolean isLoggedIn = false;
      String  redirectURL = LOGIN_URL;

      // A null password would be left out of the example and match on username alone, so it is
      // rejected here; zero or several matches also fail.
      if (password != null && matchingUsers.size() == 1)
      {
        u matchingUser = (u)matchingUsers.get(0);
        isLoggedIn = true;
        redirectURL = FAST_MARK_URL;
        new lorlelin.webTop.server.webPage.SessionManager(request).login(username, password); // what FastMarkServer checks
      }

      log.debug("---> FastMarkLogin.java::doPost() isLoggedIn = " + isLoggedIn);;
      log.debug("---> FastMarkLogin.java::doPost() redirectURL = " + redirectURL );;

      request.getSession().setAttribute ("isLoggedIn", new Boolean(isLoggedIn));
      response.sendRedirect (redirectURL);
    }      
    catch(Exception e)
    {
      // An exception skips both the flag and the redirect, while the finally block still hands
      // srcSession, which may be null, to closeSession.
      e.printStackTrace();
    }
    finally
    {
      EtlSessions.closeSession(srcSession);
    } 
  }
}
