/*
 * Builds HTML navigation menus for the site's pages and caches them per page and per kind of user.
 * A lazily created shared instance first records each menu item in six parallel vectors (label,
 * page id, highlighted id, depth, visibility flags, url). It then renders one menu per item index
 * for each of eight user combinations into vectors of StringBuffers. getMenu finds a page id's
 * index and returns the prebuilt buffer for the caller's login state and status bits, or null for
 * an unknown id. Depth-0 items show whenever their flags match; depth-1 and depth-2 items show
 * only inside the group around the current page; the item whose id equals the page's highlighted
 * id is marked current.
 */
package lorlelin.webTop.server.webPage;

import java.util.Vector;

import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.b.StringVector;

public class MenuMaker 
{
	/**
	 * Shared instance; stays null until the first getMenuMaker call, which also fills it with
	 * items and prebuilt menus.
	 */
	private static MenuMaker menuMaker = null;

	/**
	 * Synchronized, so two threads making the first call build and set up only one instance; later
	 * calls return the same object.
	 */
	public static synchronized MenuMaker getMenuMaker()
	{
		if (menuMaker != null)
			return menuMaker;

		menuMaker = new MenuMaker();
		menuMaker.setupMenus();
		return menuMaker;
	}

	//***************************************************************************
	// status constants 
	//***************************************************************************

	public static int STATUS_NOT_LOGGED_IN = 0x0001;
	/**
	 * Each status is a distinct bit, so a user's status is an OR of them; for example, logged in
	 * and admin is 0x0002 | 0x0008 = 0x000A.
	 */
	public static int STATUS_LOGGED_IN = 0x0002;
	public static int STATUS_NOT_ADMIN = 0x0004;
	public static int STATUS_ADMIN = 0x0008;
	public static int STATUS_SYSTEM_ADMIN = 0x0800;
	public static int STATUS_VIEW_ONLY_ADMIN = 0x8000;
	public static int STATUS_ACTIVE = 0x0040;

	//***************************************************************************
	// option flags constants 
	//***************************************************************************

	private static int OPTION_FLAG_NEVER_LISTED = 0;
	/**
	 * Option flags reuse the status bit values, so an item's flags are tested with & against the
	 * same masks used for user status.
	 */
	private static int OPTION_FLAG_LISTED_IF_NOT_LOGGED_IN = STATUS_NOT_LOGGED_IN;
	private static int OPTION_FLAG_LISTED_IF_LOGGED_IN = STATUS_LOGGED_IN;
	private static int OPTION_FLAG_LISTED_IF_NOT_ADMIN = STATUS_NOT_ADMIN;
	private static int OPTION_FLAG_LISTED_IF_ADMIN = STATUS_ADMIN;
	private static int OPTION_FLAG_LISTED_IF_VIEW_ONLY_ADMIN= STATUS_VIEW_ONLY_ADMIN;
	private static int OPTION_FLAG_LISTED_IF_SYSTEM_ADMIN = STATUS_SYSTEM_ADMIN;
	private static int OPTION_FLAG_LISTED_IF_LOGGED_IN_AND_ACTIVE = STATUS_ACTIVE;
	/**
	 * Compared by equality in makePageMenu, not as a bit mask, so only this exact value means
	 * always listed.
	 */
	private static int OPTION_FLAG_ALWAYS_LISTED= 17;

	//***************************************************************************
	// page ids 
	//***************************************************************************

	public static final int PAGE_ID_PRIRITIA_HOME = 100;

	// home page 

	public static final int PAGE_ID_HOME = 0;

	// create account 

	public static final int PAGE_ID_SIGN_UP = 1;
	public static final int PAGE_ID_SIGN_UP_PAGE2 = 2;

    // login/logout

	public static final int PAGE_ID_LOGIN = 3;
	public static final int PAGE_ID_LOGOUT = 26;

	// my account/additional devices/profile

	public static final int PAGE_ID_ACCOUNT = 4;
	public static final int PAGE_ID_ADDITION_INFO = 5;
	public static final int PAGE_ID_VERIFY_REMOVAL = 6;
	public static final int PAGE_ID_CONFIRM_REMOVAL = 7;
	public static final int PAGE_ID_PROFILE = 8;
	public static final int PAGE_ID_EDIT_PROFILE = 9;
	public static final int PAGE_ID_EDIT_PASSWORD = 10;
	public static final int PAGE_ID_CONFIRM_PASSWORD = 11;

	// billing 

	public static final int PAGE_ID_BILLING = 12;
	public static final int PAGE_ID_SELECT_PAYMENT = 13;
	public static final int PAGE_ID_UPDATE_BILLING_INFO = 14;
	public static final int PAGE_ID_VIEW_TRANS_HISTORY = 15;
	public static final int PAGE_ID_TRANSACTION_DETAILS = 16;
	public static final int PAGE_ID_CANCEL_SUBSCRIPTION = 17;

	// admin log in 

	public static final int PAGE_ID_LOGIN_ADMIN = 18;

	// informative pages 

	public static final int PAGE_ID_INFO = 20;
	public static final int PAGE_ID_INFO_FEATURES = 21;
	public static final int PAGE_ID_INFO_DEMO = 22;
	public static final int PAGE_ID_INFO_COMPARISON = 23;
	public static final int PAGE_ID_INFO_PRICING = 24;
	
	// forgot password 

	public static final int PAGE_ID_FORGOT_PASSWORD = 30;
	public static final int PAGE_ID_PASSWORD_SENT = 31;
	
	// computer addition
	
	public static final int PAGE_ID_ADDITION_CONFIRM = 0x20;
	
	// support 	
	
	public static final int PAGE_ID_SUPPORT = 40;
	
	// about /contact
	
	public static final int PAGE_ID_ABOUT = 50;
	public static final int PAGE_ID_ABOUT_CORPORATE = 51;
	public static final int PAGE_ID_ABOUT_CONTACT = 52;

	
	// admin functions
	
	public static final int PAGE_ID_ADMIN = 60;
	public static final int PAGE_ID_ADMIN_PERFMON = 61;
	public static final int PAGE_ID_TRACK_SIGNUP = 62;
	public static final int PAGE_ID_SYSTEM_ADMIN = 63;


	//***************************************************************************
	// instance vars 
	//***************************************************************************

 
	private Vector premaidMenusLoggedIn = new Vector(50, 10);
	private Vector premaidMenusLoggedInAdmin = new Vector(50, 10);
	private Vector premaidMenusLoggedInViewOnlyAdmin = new Vector(50, 10);
	private Vector premaidMenusLoggedInSystemAdmin = new Vector(50, 10);
	private Vector premaidMenusLoggedInBothAdmin = new Vector(50, 10);
	private Vector premaidMenusLoggedInActive = new Vector(50, 10);
	private Vector premaidMenusLoggedInActiveAdmin = new Vector(50, 10);
	private Vector premaidMenusNotLoggedIn = new Vector(50, 10);

	/**
	 * These six vectors run in parallel: addMenuItem appends to all of them at once, so index i
	 * describes one item in every vector. Each starts with room for 50 entries and grows by 10.
	 */
	private lorlelin.util.b.IntVector pageIDVector = new lorlelin.util.b.IntVector(50, 10);
	private lorlelin.util.b.IntVector shownPageIDVector = new lorlelin.util.b.IntVector(50, 10);
	private lorlelin.util.b.IntVector depthVector = new lorlelin.util.b.IntVector(50, 10);
	private lorlelin.util.b.IntVector optionFlagsVector = new lorlelin.util.b.IntVector(50, 10);
	private StringVector nameVector = new StringVector(50, 10);
	private StringVector urlVector = new StringVector(50, 10);

	//***************************************************************************
	// addMenuItem

	// add an item to the menu 
	//***************************************************************************

	private void addMenuItem(String name, int pageID, int depth,
			int optionFlags)
	{
		// Uses the fixed support-login servlet path as the url and the item's own id as its
		// highlighted id.
		addMenuItem(name, pageID, pageID, depth, optionFlags, "/servlet/lorlelin.webTop.server.support.SupportLogin");
	}
	
	//***************************************************************************

	private void addMenuItem(String name, int pageID, int depth,
			int optionFlags, String url)
	{
		// Passing pageID twice makes the item highlight itself when its own page is shown.
		addMenuItem(name, pageID, pageID, depth, optionFlags, url);
	}	
	
	//***************************************************************************

	private void addMenuItem(String name, int pageID, int shownPageID,
			int depth, int optionFlags, String url)
	{
		// The label is stored with spaces turned into non-breaking entities, so menu labels never
		// wrap.
		nameVector.add(getNoBreakStr(name));
		pageIDVector.add(pageID);
		shownPageIDVector.add(shownPageID);
		depthVector.add(depth);
		optionFlagsVector.add(optionFlags);
		urlVector.add(url);
	}

	//***************************************************************************
	// getNoBreakStr 

	// change spaces to &nbsp;'s so the string won't wrap 
	//***************************************************************************

	private static String getNoBreakStr(String inStr) 
	{
		// Replaces every space, e.g. "Log In" becomes "Log&nbsp;In". A null name throws
		// NullPointerException.
		while (inStr.indexOf(' ') != -1) 
		{
			int index = inStr.indexOf(' ');
			// Each pass searches again from the start; this still ends because the inserted entity
			// contains no space, so there is one pass per original space.
			inStr = inStr.substring(0, index) + "&nbsp;" + 
					inStr.substring(index+1, inStr.length());
		}
		return inStr;
	}

	//***************************************************************************
	// getIndexFromID 

	// search through vectors and get index of item with specified id 
	//***************************************************************************

	private int getIndexFromID (int pageIDToFind) 
	{
		// A linear scan where the first match wins. Three items share PAGE_ID_TRACK_SIGNUP (62),
		// so 62 always resolves to the first of them, Signup Tracking.
		for(int i = 0; i < pageIDVector.size(); i++)
		{
			int pageID = pageIDVector.getInt(i);
			if(pageID == pageIDToFind)
			{
				//found the pageid to find
				return i;
			}
		}
		//didn't find the id to find
		return -1;
	}

	//***************************************************************************
	// getMenu

	// gets menu based on page's ID 
	//***************************************************************************

	public StringBuffer getMenu(int currentPageID, boolean hasUserOpenedAccount,
			int userItemStatus)
	{
		// With reload on, all eight menu sets are rebuilt from the Menu.html template on every
		// call, instead of reusing the ones built at setup.
		if (lorlelin.servlet.util.HtmlTemplate.getAlwaysReload())
			makePremaidMenus();

		// check for menu for this page 

		int index = getIndexFromID(currentPageID);

		// if there is no menu for this page, return null 

		if (index == -1)
			return null;

		// see what type of menu is wanted 

		if (hasUserOpenedAccount)
		{

			// if user is both an administrator and a system administrator 

			if (((userItemStatus & STATUS_ADMIN) != 0) 
					&& ((userItemStatus & STATUS_SYSTEM_ADMIN) != 0))
			{
				// The branches are checked in this order, so a status holding both the admin and
				// system-admin bits lands here before the single-bit cases. The buffer returned is
				// the cached instance itself, so appending to it changes what later callers get.
				return (StringBuffer) premaidMenusLoggedInBothAdmin.elementAt(index);
			}
			// if user is a system administrator 

			else if (((userItemStatus & STATUS_SYSTEM_ADMIN) != 0))
			{
				return (StringBuffer) premaidMenusLoggedInSystemAdmin.elementAt(index);
			}
			else if (((userItemStatus & STATUS_ADMIN) != 0)
					&& ((userItemStatus & STATUS_VIEW_ONLY_ADMIN) == 0))
			{
				// An admin whose view-only bit is also set skips this branch. For example, 0x8008
				// falls through to the view-only menu. The active bit is not consulted anywhere in
				// this selection.
				return (StringBuffer) premaidMenusLoggedInAdmin.elementAt(index);
			}
			// if user is a view only administrator 

			else if (((userItemStatus & STATUS_VIEW_ONLY_ADMIN) != 0))
			{
				return (StringBuffer) premaidMenusLoggedInViewOnlyAdmin.elementAt(index);
			}
			else
				return (StringBuffer) premaidMenusLoggedIn.elementAt(index);

		}
		else
			return (StringBuffer) premaidMenusNotLoggedIn.elementAt(index);
	}

	//***************************************************************************
	// makePremaidMenus

	// make menus ahead of time 
	//***************************************************************************

	private void makePremaidMenus()
	{
		// All eight sets are emptied first. Without this, a rebuild would append after the old
		// entries, and elementAt(index) would keep returning the stale menus.
		premaidMenusLoggedInAdmin.removeAllElements();
		premaidMenusLoggedInSystemAdmin.removeAllElements();
		premaidMenusLoggedInBothAdmin.removeAllElements();
		premaidMenusLoggedIn.removeAllElements();
		premaidMenusNotLoggedIn.removeAllElements();
		premaidMenusLoggedInActive.removeAllElements();
		premaidMenusLoggedInActiveAdmin.removeAllElements();
		premaidMenusLoggedInViewOnlyAdmin.removeAllElements();

		int size = pageIDVector.size();

		// for each page get the menu for current page 

		for(int i = 0; i < size; i++)
		{
			int pageID = pageIDVector.getInt(i);

			// Six-flag argument order is logged in, admin, active, system admin, view-only admin.
			// Each line renders the same page for one user combination.
			premaidMenusLoggedInAdmin.add(makePageMenu(pageID, true, true));
			premaidMenusLoggedInViewOnlyAdmin.add(makePageMenu(pageID, true, false, false, false,true));
			premaidMenusLoggedInSystemAdmin.add(makePageMenu(pageID, true, false, false, true,false));
			premaidMenusLoggedInBothAdmin.add(makePageMenu(pageID, true, true, false, true,false));
			premaidMenusLoggedIn.add(makePageMenu(pageID, true));
			premaidMenusNotLoggedIn.add(makePageMenu(pageID, false));
			premaidMenusLoggedInActive.add(makePageMenu(pageID, true, false, true));
			premaidMenusLoggedInActiveAdmin.add(makePageMenu(pageID, true, true, true));
		}
	}

	//***************************************************************************
	// makePageMenu

	// makes a menu for a page 
	//***************************************************************************

	private StringBuffer makePageMenu(int currentPageID, boolean hasUserOpenedAccount)
	{
		// Each shorter overload fills its missing flags with false, ending in the six-flag
		// version.
		return makePageMenu(currentPageID, hasUserOpenedAccount, false);
	}
	
	//***************************************************************************

	private StringBuffer makePageMenu(int currentPageID, boolean hasUserOpenedAccount, boolean isAdmin)
	{
		return makePageMenu(currentPageID, hasUserOpenedAccount, isAdmin, false);
	}

	//***************************************************************************

	private StringBuffer makePageMenu(int currentPageID, boolean hasUserOpenedAccount, boolean isAdmin,
			boolean isActive)
	{
		return makePageMenu(currentPageID, hasUserOpenedAccount, isAdmin,isActive,
				false,false);
	}
	//***************************************************************************

	private StringBuffer makePageMenu(int currentPageID, boolean hasUserOpenedAccount, boolean isAdmin,
			boolean isActive, boolean isSystemAdmin, boolean isViewOnlyAdmin)
	{
		// Starts with room for 2000 characters; the HtmlMaker writes the finished menu into this
		// buffer.
		StringBuffer menuStrBuffer = new StringBuffer(2000);

		int size = pageIDVector.size();
		int currentPageIndex = -1;
		int currentPageDepth = -1;
		int previousDepth0Index = -1;
		// With no later depth-0 item, the current group runs to the end of the list. The next
		// depth-1 index keeps -1 for "none", which the depth-2 test checks explicitly.
		int nextDepth0Index = size;
		int previousDepth1Index = -1;
		int nextDepth1Index = -1;

		// The id always comes from pageIDVector here, so the index is found. For a duplicated id
		// it is the first copy's index, so every copy gets identical menus.
		currentPageIndex = getIndexFromID(currentPageID);
		currentPageDepth = depthVector.getInt(currentPageIndex);

		// find the previous and next pages to the current page by depth 

		// get previous depth 0 index 

		if (currentPageDepth != 0)
		{
			// iterate backwards to find previous depth 0 

			for (int i = currentPageIndex; i >= 0; i--)
			{
				// The scan includes the current index itself, but the current page is not depth 0
				// on this path, so the nearest earlier depth-0 item is found.
				if (depthVector.getInt(i) == 0)
				{
					previousDepth0Index = i;
					break;
				}
			}
		}
		// if current page is depth 0, that is the previous index 

		else
			previousDepth0Index = currentPageIndex;

		// get next depth 0 index 

		for (int i = currentPageIndex+1; i < size; i++)
		{
			// Starts after the current index, so the current item never counts as its own group
			// end.
			if (depthVector.getInt(i) == 0)
			{
				nextDepth0Index = i;
				break;
			}
		}

		// get previous depth 1 index 

		if (currentPageDepth != 1)
		{
			// iterate backwards to find previous depth 1 

			for (int i = currentPageIndex; i >= 0; i--)
			{
				if (depthVector.getInt(i) == 1)
				{
					previousDepth1Index = i;
					break;
				}
			}
		}
		// if current page is depth 1, that is the previous index 

		else
			previousDepth1Index = currentPageIndex;

		// get next depth 1 index 

		for (int i = currentPageIndex+1; i < size; i++)
		{
			if (depthVector.getInt(i) == 1)
			{
				nextDepth1Index = i;
				break;
			}
		}

		// For example, Add Computer (page 5) is stored with highlighted id 4. While that page is
		// shown, My Admin Account is the entry styled as current.
		int currentShownPageID = shownPageIDVector.getInt(currentPageIndex);

		// setup htmlMaker 

		lorlelin.servlet.util.HtmlTemplate htmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US) + 
				"Menu.html");
		// A fresh template and maker are created for every rendered menu. reset directs their
		// output into menuStrBuffer.
		HtmlMaker htmlMaker = new HtmlMaker(htmlMakerTemplate);
		htmlMaker.reset(menuStrBuffer);

		// for each page add menu entry if it is visible (depending on current status 

		for(int i = 0; i < size; i++)
		{
			int pageID = pageIDVector.getInt(i);
			int depth = depthVector.getInt(i);
			// Visibility builds up in steps. Each later check runs only while the item is still
			// unlisted, so a check can add an item but never remove one.
			int optionFlags = optionFlagsVector.getInt(i);
			String name = nameVector.getString(i);
			String url = urlVector.getString(i);

			// determine if item should be shown 

			boolean isPageListed = false;

			// For example, the MIAAT item has flags 0x8000. For a logged-in admin, 0x8000 & 0x0002
			// is 0, but the admin check accepts the view-only bit, so it is listed. Message System
			// (0x0008) fails the view-only-only check, so view-only admins do not see it.
			if(optionFlags == OPTION_FLAG_ALWAYS_LISTED)
				isPageListed = true;
			else
				isPageListed = (optionFlags & (hasUserOpenedAccount ? STATUS_LOGGED_IN : STATUS_NOT_LOGGED_IN)) != 0;

			// if user has opened account, and is an administrator 

			if ((isPageListed == false) && hasUserOpenedAccount && isAdmin)
				isPageListed = ((optionFlags & STATUS_ADMIN) != 0)||((optionFlags & STATUS_VIEW_ONLY_ADMIN)!=0);

			// if user has opened account, and is an view only administrator 

			if ((isPageListed == false) && hasUserOpenedAccount && isViewOnlyAdmin && !isAdmin)
				isPageListed = ((optionFlags & STATUS_VIEW_ONLY_ADMIN) != 0);
			
			// if user is a system admin 

			if ((isPageListed == false) && hasUserOpenedAccount && isSystemAdmin)
				isPageListed = ((optionFlags & STATUS_SYSTEM_ADMIN) != 0) ;

			// if user has opened account, and is active 

			if ((isPageListed == false) && hasUserOpenedAccount && isActive)
				isPageListed = ((optionFlags & STATUS_ACTIVE) != 0);

			// Compares against the highlighted id, not the page id. Every item sharing that id is
			// marked current, for example all three items with id 62.
			boolean isCurrentPage = (pageID == currentShownPageID);

			// A listed depth-0 item is always emitted. Depth 1 and 2 are filtered by group, and
			// any other depth is never emitted.
			if (isPageListed)
			{
				if (depth == 0)
				{
					// Each emitted entry opens another loop pass, picks one of six named branches
					// by depth and current state, then supplies url and name in that order.
					htmlMaker.doContinueLoop(true);
					if (isCurrentPage)
					{
						htmlMaker.doSwitchDecision("Level0Current");
					}
					else
					{
						htmlMaker.doSwitchDecision("Level0NotCurrent");
					}
					htmlMaker.doReplace(url);
					htmlMaker.doReplace(name);
				}
				else if (depth == 1 )
				{
					// if level 1 and between previous level 0 and next level 0 

					if ((i >= previousDepth0Index) && (i < nextDepth0Index))
					{
						// Example: current page 10 sits at index 5 with depth 1. The previous
						// depth-0 item is at 4 and the next at 11, so only depth-1 items at
						// indexes 5 to 10 qualify. Of those, only Change Admin Password and
						// Account Information carry the logged-in flag.
						htmlMaker.doContinueLoop(true);
						if (isCurrentPage)
						{
							htmlMaker.doSwitchDecision("Level1Current");
						}
						else
						{
							htmlMaker.doSwitchDecision("Level1NotCurrent");
						}
						htmlMaker.doReplace(url);
						htmlMaker.doReplace(name);
					}
				}
				else if (depth == 2)
				{
					// if level 2 and between previous level 1 and next level 1 

					if ((i >= previousDepth1Index) &&
							((i < nextDepth1Index) || (nextDepth1Index == -1)))
					{
						// Example: for page 14 at index 22, the previous depth-1 item is 21 and
						// the next is 25, so only depth-2 items 22 to 24 qualify. If no later
						// depth-1 item exists, the range runs to the end.
						htmlMaker.doContinueLoop(true);
						if (isCurrentPage)
						{
							htmlMaker.doSwitchDecision("Level2Current");
						}
						else
						{
							htmlMaker.doSwitchDecision("Level2NotCurrent");
						}
						htmlMaker.doReplace(url);
						htmlMaker.doReplace(name);
					}
				}
			}

		}
		// Ends the repeated section after the last entry. The caller receives the same buffer that
		// was passed to reset.
		htmlMaker.doContinueLoop(false);
		htmlMaker.close();
		return menuStrBuffer;
	}

	//***************************************************************************
	// setupMenus

	// set up menus in memory, called by getMenuMaker
	//***************************************************************************

	private void setupMenus()
	{
		// Urls are a base package path plus a servlet name. For example, baseURL + "Home" gives
		// /servlet/lorlelin.webTop.server.webPage.servlet.Home.
		String baseURL = "/servlet/lorlelin.webTop.server.webPage.servlet.";
		String baseAdminURL = "/servlet/lorlelin.communication.perfmon.servlet.";
		String baseBackendURL = "/servlet/lorlelin.webTop.server.backend.";

		// add universal buttons
		addMenuItem("PririTia Home", PAGE_ID_PRIRITIA_HOME, 0, OPTION_FLAG_ALWAYS_LISTED, lorlelin.summit.util.ServerConfig.getPririTiaURL());

		
		// logged out buttons 
		addMenuItem("Admin Home", PAGE_ID_HOME, 0, OPTION_FLAG_LISTED_IF_ADMIN, baseURL + "Home");
		// List order defines the groups: depth-1 and depth-2 items belong to the nearest earlier
		// depth-0 and depth-1 items. Forgot Password falls under Admin Home and highlights it
		// through id 0.
		addMenuItem("Forgot Password", PAGE_ID_FORGOT_PASSWORD, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "ForgotPassword");
		addMenuItem("Password Sent", PAGE_ID_PASSWORD_SENT, 0, 2, OPTION_FLAG_NEVER_LISTED, baseURL + "PasswordSent");

		// Logged in buttons
		addMenuItem("My Admin Account", PAGE_ID_ACCOUNT, 0, OPTION_FLAG_ALWAYS_LISTED, baseURL + "MyAccount?loginurl=support/myAccountLogin.jsp");
		// Placed right after My Admin Account, so they appear only while a page in that group is
		// current.
		addMenuItem("Change Admin Password", PAGE_ID_EDIT_PASSWORD, 1, OPTION_FLAG_LISTED_IF_LOGGED_IN, baseURL + "EditPassword");
		addMenuItem("Account Information", PAGE_ID_BILLING, 1, OPTION_FLAG_LISTED_IF_LOGGED_IN, baseURL + "Billing");
		// Never listed, but these pages highlight My Admin Account through highlighted id 4.
		addMenuItem("Add Computer",PAGE_ID_ADDITION_INFO, 4, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "AdditionInfo");
		addMenuItem("Confirm Addition of Computer", PAGE_ID_ADDITION_CONFIRM, 4, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "AdditionConfirm");
		addMenuItem("Remove Device", PAGE_ID_VERIFY_REMOVAL, 4, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "VerifyRemoval");
		addMenuItem("Removal Confirmation", PAGE_ID_CONFIRM_REMOVAL, 4, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "ConfirmRemoval");
		// The view-only bit lists this item in the plain admin menus too, because the admin check
		// also accepts that bit.
		addMenuItem("MIAAT", PAGE_ID_ADMIN, 0, OPTION_FLAG_LISTED_IF_VIEW_ONLY_ADMIN, baseURL + "Admin");
		// These three items share one page id. The admin-only Message System is absent from the
		// view-only admin menu.
		addMenuItem("Signup Tracking", PAGE_ID_TRACK_SIGNUP, 1, OPTION_FLAG_LISTED_IF_VIEW_ONLY_ADMIN, baseBackendURL + "TotalSignupTracking");
		addMenuItem("Message System", PAGE_ID_TRACK_SIGNUP, 1, OPTION_FLAG_LISTED_IF_ADMIN, "/MessageSets.jsp");
		addMenuItem("FastMark", PAGE_ID_TRACK_SIGNUP, 1, OPTION_FLAG_LISTED_IF_VIEW_ONLY_ADMIN, "/fastMark/fastMark.jsp");
		// Flag 0 matches no bit test and is not the always value, so this item appears in no menu
		// set. Its id still has a menu for getMenu.
		addMenuItem("System Admin", PAGE_ID_SYSTEM_ADMIN, 0, OPTION_FLAG_NEVER_LISTED,"/SystemAdmin.do");
		// Highlights page 8 while the logout page is current.
		addMenuItem("Logout", PAGE_ID_LOGOUT, 8, 0, OPTION_FLAG_LISTED_IF_LOGGED_IN, baseURL + "Home?logout=1");

		// other buttons
		addMenuItem("Log In", PAGE_ID_LOGIN, 4, 0, OPTION_FLAG_NEVER_LISTED, baseURL + "Login");
		// The admin login page highlights the MIAAT item through id 60.
		addMenuItem("Log In", PAGE_ID_LOGIN_ADMIN, 60, 0, OPTION_FLAG_NEVER_LISTED, baseURL + "LoginAdmin");

		// pages reached by link only, each shown under the page it belongs to
		addMenuItem("Sign Up", PAGE_ID_SIGN_UP, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Signup");
		addMenuItem("Sign Up", PAGE_ID_SIGN_UP_PAGE2, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "SignupPage2");
		addMenuItem("Profile", PAGE_ID_PROFILE, 4, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Profile");
		// Depth 2 under Profile (index 21), with Account Information (id 12) highlighted.
		addMenuItem("Billing Information", PAGE_ID_UPDATE_BILLING_INFO, 12, 2, OPTION_FLAG_NEVER_LISTED, baseURL + "UpdateCCI");
		addMenuItem("Transaction History", PAGE_ID_VIEW_TRANS_HISTORY, 12, 2, OPTION_FLAG_NEVER_LISTED, baseURL + "ViewTransHistory");
		addMenuItem("Transaction Details", PAGE_ID_TRANSACTION_DETAILS, 12, 2, OPTION_FLAG_NEVER_LISTED, baseURL + "TransactionDetails");
		// These info pages fall under the group starting at the admin Log In item, the last
		// depth-0 before them, and highlight Admin Home.
		addMenuItem("Overview", PAGE_ID_INFO, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=20");
		addMenuItem("Features", PAGE_ID_INFO_FEATURES, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=21");
		addMenuItem("Demo", PAGE_ID_INFO_DEMO, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=22");
		addMenuItem("Comparison", PAGE_ID_INFO_COMPARISON, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=23");
		addMenuItem("Pricing", PAGE_ID_INFO_PRICING, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=24");
		addMenuItem("Support", PAGE_ID_SUPPORT, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=40");
		addMenuItem("About", PAGE_ID_ABOUT, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=50");
		addMenuItem("Company", PAGE_ID_ABOUT_CORPORATE, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=51");
		addMenuItem("Contact", PAGE_ID_ABOUT_CONTACT, 0, 1, OPTION_FLAG_NEVER_LISTED, baseURL + "Info?ID=52");

		// make menus ahead of time 
		makePremaidMenus();
	}

	//***************************************************************************
	// main

	// for testing 
	//***************************************************************************

	public static void main(String[] args) 
	{
		// The first call builds every item and all eight menu sets.
		getMenuMaker();

		// Status 0 with an opened account selects the plain logged-in menu for page 60.
		StringBuffer menuStrBuffer = getMenuMaker().getMenu(PAGE_ID_ADMIN, true, 0);
		System.out.println("Menu:\r\n" +  menuStrBuffer.toString());

		// STATUS_ADMIN alone selects the admin menu, which also lists the view-only-flagged items.
		StringBuffer menuStrBuffer2 = getMenuMaker().getMenu(PAGE_ID_ADMIN, true, STATUS_ADMIN);
		System.out.println("Menu:\r\n" +  menuStrBuffer2.toString());
	} 
}
