/*
 * A servlet that counts a download and streams the matching installer bytes from ReleaseMonitor.
 * It also provides static helpers, used by other servlets, that map an alliance ID to release
 * types, request-type names and installer URLs. The three static Hashtables, all keyed by alliance
 * ID and filled in static initialisers, drive these mappings; unknown IDs fall back to defaults.
 * doGet resolves the alliance, picks a user ID and log type, writes a log row, and ends the
 * download admin's session. It then either redirects or sends the bytes, recording completion only
 * after a full write.
 */
package lorlelin.webTop.server.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.util.StringFunctions;
import lorlelin.util.DatabaseProperties;
import lorlelin.webTop.server.UserRequests;

public class DownloadCounter extends HttpServlet
    {
	private static Log log = LogFactory.getLog( DownloadCounter.class );
    public static String URL = "url";
    public static final String DOWNLOAD_REQUEST = "downloadrequest";
    public static final String DOWNLOAD_DOT_COM = "DOWNLOADDOTCOM";
    public static final String PRIRITIA_LOGGED_IN_DOWNLOAD = "MIONETLOGGEDIN";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD = "MIONETPUBLIC";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_SMC = "MIONETPUBLIC_SMC";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_APW = "MIONETPUBLIC_APW";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_AG = "MIONETPUBLIC_AG";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_AHCC = "MIONETPUBLIC_AHCC";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_AHCR = "MIONETPUBLIC_AHCR";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_AWDNAS = "MIONETPUBLIC_AWDNAS";
    public static final String PRIRITIA_PUBLIC_DOWNLOAD_AWDMBOFFICE = "MIONETPUBLIC_AWDMBO";
    public static final String DESKTOP_BETA ="DESKTOPBETA";
    public static final String downloadAdminUsername = "downloadmaster";
    public static final String PRIRITIA_USER = "PririTia User";
    /**
     * Filled by init and read only in doGet through contains. A request whose value appears here
     * is logged against DOWNLOAD_ADMIN_UID instead of the session user.
     */
    public static Vector downloadCompanies = new Vector();
    
    
    public static final String betaLoginPath = "products/betaLogin.jsp";


	public static final String PUBLIC_DOWNLOAD_URL="/downloads/";
	public static final String desktopBetaPatchFile = "PririTia_StartBeta.exe";
	public static final String downloadDotComFile = "install_PririTia_ver1_7_0.exe";
	/**
	 * Default installer file names, used when no property overrides them.
	 */ 
	public static final String smcFile = "install_MioNet_ver1_8_1SMC.exe";
	public static final String apwFile = "install_MioNet_ver1_8_1APW.exe";
	public static final String agFile = "install_MioNet_ver1_8_1AG.exe";
	public static final String ahccFile = "install_MioNet_ver1_8_5AHCC.exe";
	public static final String ahcrFile = "install_MioNet_ver1_8_5AHCR.exe";
	

	public static final String NEW_RELEASE_URL="/NewReleases/";
    



	public static final int DOWNLOAD_ADMIN_UID = 72787;//UserItemID of the download admin account
	/**
	 * Maps an alliance ID to the ReleaseMonitor release type. AD and AWDNG appear only here, so
	 * for them the completed and initiated helpers return their generic defaults.
	 */
	public static Hashtable RELEASE_TYPE_LOOKUP = new Hashtable();
	
	static{
		RELEASE_TYPE_LOOKUP.put( "A1", "PririTiaClient");	
		RELEASE_TYPE_LOOKUP.put( "AS", "PririTiaClientSMC");
		RELEASE_TYPE_LOOKUP.put( "AG", "PririTiaClientAG");
		RELEASE_TYPE_LOOKUP.put( "APW", "PririTiaClientAPW");
		RELEASE_TYPE_LOOKUP.put( "AHCC", "PririTiaClientAHCC");
		RELEASE_TYPE_LOOKUP.put( "AHCR", "PririTiaClientAHCR");
		RELEASE_TYPE_LOOKUP.put( "AWDNAS", "PririTiaClientAWDNAS");
		RELEASE_TYPE_LOOKUP.put( "AWDMBOFFICE", "PririTiaClientAWDMBO");
		RELEASE_TYPE_LOOKUP.put( "AD", "PririTiaClientAD");
		RELEASE_TYPE_LOOKUP.put( "AWDNG", "PririTiaClientNG");	

		
	}
	/**
	 * Maps an alliance ID to the request type recorded by UserRequests.updateUserRequest after a
	 * successful stream. getDownloaCompletedType falls back to DOWNLOAD_COMPLETED for IDs not
	 * listed here.
	 */
	public static Hashtable DOWNLOAD_COMPLETED_REQUESTS = new Hashtable();
	static{
			DOWNLOAD_COMPLETED_REQUESTS.put( "A1", "DOWNLOAD_COMPLETED");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "AS", "DOWNLOAD_COMPLETED_SMC");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "AG", "DOWNLOAD_COMPLETED_AG");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "APW", "DOWNLOAD_COMPLETED_APW");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "AHCC", "DOWNLOAD_COMPLETED_AHCC");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "AHCR", "DOWNLOAD_COMPLETED_AHCR");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "AWDNAS", "DOWNLOAD_COMPLETED_AWDNAS");	
			DOWNLOAD_COMPLETED_REQUESTS.put( "AWDMBOFFICE", "DOWNLOAD_COMPLETED_AWDMBOFFICE");
			}
	/**
	 * Maps an alliance ID to its alliance-specific public download type. doGet uses it to refine
	 * the generic public type, and getDownloaInitiatedType reads it directly.
	 */
	public static Hashtable PUBLIC_DOWNLOAD_TYPES = new Hashtable();
	static{
		PUBLIC_DOWNLOAD_TYPES.put( "A1", PRIRITIA_PUBLIC_DOWNLOAD);	
		PUBLIC_DOWNLOAD_TYPES.put( "AS", PRIRITIA_PUBLIC_DOWNLOAD_SMC);	
		PUBLIC_DOWNLOAD_TYPES.put( "APW", PRIRITIA_PUBLIC_DOWNLOAD_APW);	
		PUBLIC_DOWNLOAD_TYPES.put( "AG", PRIRITIA_PUBLIC_DOWNLOAD_AG);
		PUBLIC_DOWNLOAD_TYPES.put( "AHCC", PRIRITIA_PUBLIC_DOWNLOAD_AHCC );	
		PUBLIC_DOWNLOAD_TYPES.put( "AHCR", PRIRITIA_PUBLIC_DOWNLOAD_AHCR );	
		PUBLIC_DOWNLOAD_TYPES.put( "AWDNAS", PRIRITIA_PUBLIC_DOWNLOAD_AWDNAS );	
		PUBLIC_DOWNLOAD_TYPES.put( "AWDMBOFFICE", PRIRITIA_PUBLIC_DOWNLOAD_AWDMBOFFICE );
	}
	//---------------------------------------------------------------------------------------
	public void init(ServletConfig config) throws ServletException
		{
        super.init(config);
       // These three request values are the ones that make doGet switch to the admin user ID.
       downloadCompanies.add( DOWNLOAD_DOT_COM );
       downloadCompanies.add( PRIRITIA_PUBLIC_DOWNLOAD );
       downloadCompanies.add( PRIRITIA_LOGGED_IN_DOWNLOAD );

		}
	//---------------------------------------------------------------------------------------	 	
	/** Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException 
		{
		doGet(request,response);
		}
	//---------------------------------------------------------------------------------------	 	
	/** Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException 
		{
		lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);

		String allianceIDFromUrl = lorlelin.servlet.util.RequestParams.getParameterString( "AllianceID", "", request );
		String allianceID = sessionManager.getSessionString( "AllianceID", "" );
		
		// Precedence is the URL parameter, then the session value, then "A1". For example, a URL
		// giving AS overrides a session value of AG.
		if( !StringFunctions.isEmpty( allianceIDFromUrl ) )
			allianceID = allianceIDFromUrl;
		else if(StringFunctions.isEmpty(allianceID))
			allianceID = "A1";
		 
		System.out.println( "***DownloadCounter.java allianceID: "+allianceID);
		
	    String downloadRequest = lorlelin.servlet.util.RequestParams.getParameterString( DOWNLOAD_REQUEST, "",request);	
	    

	    int userItemId;
	    userItemId = sessionManager.getUserItemID();
	    // Both conditions must hold: the parameter is non-empty and it is one of the values in
	    // downloadCompanies.
	    if( !StringFunctions.isEmpty( downloadRequest  ) && downloadCompanies.contains( downloadRequest ) )	    
	    	{
	    	System.out.println("***DownloadCounter.java use download master useritem ID***");
	    	userItemId = DOWNLOAD_ADMIN_UID;
	    	}

		
		Connection con = null;
		try 
			{
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			String downloadType = PRIRITIA_USER;
			System.out.println("***username: "+sessionManager.getUsername());
			// Only the download admin username or a DESKTOP_BETA request lets the raw request
			// value become the log type; every other request is logged as PRIRITIA_USER.
			if( downloadAdminUsername.equalsIgnoreCase( sessionManager.getUsername() ) || downloadRequest.equals( DESKTOP_BETA ) )
				{
				downloadType = downloadRequest;
				}
			// When the chosen type is the generic public type and the alliance has an entry, the
			// alliance-specific type replaces it. For example, AS yields the SMC public type.
			if(downloadType.equals(PRIRITIA_PUBLIC_DOWNLOAD) && null != PUBLIC_DOWNLOAD_TYPES.get( allianceID  ) )
				downloadType = (String) PUBLIC_DOWNLOAD_TYPES.get( allianceID );
			
			lorlelin.webTop.server.DatabaseAction.insertUserDownloadLog(userItemId, con,downloadType);
			
			con.commit();
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
			} 
		catch (Throwable t) 
			{
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			}
		lorlelin.util.debug.WebPagesLogger.logProcess( "DownloadCounter.java", "Downloaded User Name", sessionManager.getUsername() );					
		// The download admin account's session is ended after the count has been logged.
		if( sessionManager.getUsername().equalsIgnoreCase( downloadAdminUsername ) )
			sessionManager.logout();
						
		
		// A DOWNLOAD_DOT_COM request is redirected to PUBLIC_DOWNLOAD_URL plus the configured file
		// name. No bytes are streamed and no completion is recorded for it.
		if( downloadRequest.equals( DOWNLOAD_DOT_COM ) ) //this is for download.com download
			{
			System.out.println("***download.com download***");
			response.sendRedirect( PUBLIC_DOWNLOAD_URL + getDownloadDotComeInstallerName() );		
			
			}
		else
			{
			System.out.println("***AllianceID: "+allianceID);
			// The resolved alliance is written back to the session so that later requests reading
			// AllianceID see the same value.
			sessionManager.setSessionString( "AllianceID", allianceID );	
			lorlelin.util.debug.WebPagesLogger.logProcess( "DownloadCounter.java", "Alliance ID in session", sessionManager.getSessionString( "AllianceID", "" ) );						
			
			String releaseType = "PririTiaClient";
			if( RELEASE_TYPE_LOOKUP.get( allianceID ) != null )
				releaseType = (String)RELEASE_TYPE_LOOKUP.get( allianceID );
				
			String downloadCompletedRequestType = getDownloaCompletedType( allianceID );
				
			System.out.println("***releaseType: "+releaseType);
									
			try
				{
				// Up to three immediate attempts are made, with no pause between them, and the
				// loop stops at the first non-null data. If all three attempts return null,
				// nothing is written to the response and only error log lines are produced.
				final int MAX_ITERATIONS_TO_WAIT = 3;
				
					for( int i = 0; i < MAX_ITERATIONS_TO_WAIT; i++ )
						{
						byte[] downloadBytes = ReleaseMonitor.getReleaseData( releaseType );
     					String fileName = ReleaseMonitor.getFileName( releaseType );
	
						System.out.println("***fileName: "+fileName);
						lorlelin.util.debug.WebPagesLogger.logProcess( "DownloadCounter.java", "Downloaded Installer Name", fileName );											
					
						if(null != downloadBytes )
							{
							OutputStream out = response.getOutputStream();
							// The headers are set before any bytes are written so that the browser
							// treats the body as a named attachment of the exact byte length.
							response.setHeader("Content-Disposition", "attachment; filename=" + fileName );
							
							response.setContentLength(downloadBytes.length);
							try 
								{
								out.write( downloadBytes, 0, downloadBytes.length );
								out.flush();
								// The completion record is written only if both write and flush
								// returned normally, and it is filed under the alliance's
								// completed type.
								UserRequests.updateUserRequest( downloadCompletedRequestType, userItemId );
								} 
							catch (Throwable t) 
								{
								}
							// The loop stops after the first data that is not null, whether or not
							// the write succeeded.
							break;
							}
						else
							{
							log.error( "---> Error reading file ["+fileName +"]");
							}							
					
						}				
	
				} 
			catch (WrappedException e) 
				{
				e.printStackTrace();
				}		
			catch (IOException e) 
				{
				e.printStackTrace();
				}			
		
			}
		}
	//---------------------------------------------------------------------------------------	
	public static String getBetaPatchFileName()
		{
		String fileName = null;
		
		DatabaseProperties perperties = new DatabaseProperties();
		// The file name is read from DatabaseProperties, using the constant as the fallback when
		// the property is absent.
		fileName = perperties.getStringValue("DESKTOP_BETA_EXE", desktopBetaPatchFile );
				
		return fileName;
		}
	//---------------------------------------------------------------------------------------	
	public static String getDownloadDotComeInstallerName()
		{
		String fileName = null;
		
		DatabaseProperties perperties = new DatabaseProperties();
		fileName = perperties.getStringValue("DOWNLOAD_DOT_COM_PRIRITIA_EXE", downloadDotComFile );
		
		
		return fileName;
		}
	
	//---------------------------------------------------------------------------------------	
	public static String getInstallerName(String allianceID )
		{
		String fileName = null;
		
		DatabaseProperties perperties = new DatabaseProperties();
		// Only AS, APW and AG are handled; every other alliance ID, including null, returns null.
		if("AS".equals(allianceID))
			fileName = perperties.getStringValue("SMC_EXE", smcFile );
		else if("APW".equals(allianceID))
			fileName = perperties.getStringValue("APW_EXE", apwFile );
		else if("AG".equals(allianceID))
			fileName = perperties.getStringValue("GOOGLE_EXE", agFile );
		
		return fileName;
		}
	//---------------------------------------------------------------------------------------	
	public static String getDownloaCompletedType( String allianceID )
		{
		String type = "DOWNLOAD_COMPLETED";
		// A lookup with null or an unknown ID finds nothing, so the generic type is kept.
		if(null != DOWNLOAD_COMPLETED_REQUESTS.get( allianceID ) )
			type = (String) DOWNLOAD_COMPLETED_REQUESTS.get( allianceID );
		return type;
		}
	//---------------------------------------------------------------------------------------	
	public static String getDownloaInitiatedType( String allianceID )
		{
		String type = "DOWNLOAD_INITIATED";
		// The same fallback pattern as the completed type, but this method reads
		// PUBLIC_DOWNLOAD_TYPES.
		if(null != PUBLIC_DOWNLOAD_TYPES.get( allianceID ))
			type = ( String ) PUBLIC_DOWNLOAD_TYPES.get( allianceID );
		
		return type;
		}
	
	
	
	//---------------------------------------------------------------------------------------	
	public static String getInstallerUrl( String allianceID, boolean sixtyFourBitFlag)
		{
		// Passing userStatus 0 means the 0x10000 bit is never set, so this overload never selects
		// a _BETA release.
		return getInstallerUrl( allianceID, 0, sixtyFourBitFlag);
		}
	
	//---------------------------------------------------------------------------------------	
	public static String getInstallerUrl( String allianceID, int userStatus,
			boolean sixtyFourBitFlag)
		{
		String url = null;
		boolean betaFlag = false;
		System.out.println("***getInstallerUrl() allianceID: "+allianceID);
		String releaseType = "PririTiaClient";
		if( RELEASE_TYPE_LOOKUP.get( allianceID ) != null )
			releaseType = (String)RELEASE_TYPE_LOOKUP.get( allianceID );
		
		// Both the 0x10000 bit of userStatus and the server's system beta flag must be set. For
		// example, AS with status 0x10001 and 64-bit on becomes the SMC release type plus
		// "_BETA_x64".
		if (((userStatus & 0x10000) == 0x10000) &&
				lorlelin.summit.util.ServerConfig.isSystemBetaFlag())
			{
			releaseType = releaseType+"_BETA";
			betaFlag = true;
			}			
	
		if (sixtyFourBitFlag) {
			releaseType = releaseType+"_x64";
		}
	
		String filePath = null;
		System.out.println("***releaseType: "+releaseType);
		try {
			filePath = ReleaseMonitor.getFilePath( releaseType );
		
			// A null path, an empty path or the literal text "null" counts as missing. The
			// fallback uses the A1 release type, keeps _BETA when it was chosen and drops _x64.
			if(filePath == null || filePath.equals("") || filePath.equals("null"))
				{
				if (!betaFlag)
					filePath = ReleaseMonitor.getFilePath( (String)RELEASE_TYPE_LOOKUP.get("A1") );
				else
					filePath = ReleaseMonitor.getFilePath( (String)RELEASE_TYPE_LOOKUP.get("A1")+"_BETA" );
				}
			System.out.println("***filePath: "+filePath);
			lorlelin.util.debug.WebPagesLogger.logProcess( "DownloadCounter.java", "Downloaded Installer", filePath );			
			} 
		catch (WrappedException e) 
			{
			e.printStackTrace();
			}

		// The release's file path is appended directly to the installer base URL from
		// ServerConfig.
		url = lorlelin.summit.util.ServerConfig.getInstallerURL() + filePath;
		
		return url;
		}
	//-------------------------------------------------------------------------------------	
	/**
	 * Returns the URL of the DownloadManager servlet for the given alliance.
	 */
	public static String getInstallerUrlWithTracking( String allianceID )
		{
		return lorlelin.summit.util.ServerConfig.getServerURL() + "/servlet/lorlelin.webTop.server.backend.DownloadManager?aid=" + allianceID;
		}
	//-------------------------------------------------------------------------------------	
	
		
	}
