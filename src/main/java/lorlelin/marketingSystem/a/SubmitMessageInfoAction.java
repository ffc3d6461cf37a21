/*
 * Handles an admin's submission of the message delivery report form under Struts. execute checks
 * login and admin rights, then either saves the active-days window and forwards to refetch, or has
 * loadBean read the date range, exclusion flags, recipients, fields and locales from the request
 * into a new f bean. Every value loadBean reads is also written into the session through the
 * SessionManager. Once the bean is filled, its results are requested with its two exclusion flags,
 * and the bean is put in both session and request before forwarding to success.
 */
package lorlelin.marketingSystem.a;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class SubmitMessageInfoAction extends Action {

  /**
   * The checks run in a fixed order, so a visitor who is not logged in always gets notloggedin
   * before any admin rule is applied. The other forwards used are nonadmin, timeout, refetch,
   * failure and success.
   */
  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception {

    System.out.println("***SubmitMessageInfoAction***");
    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    int userItemID = mgr.getUserItemID();
    UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

    if (!mgr.getIsLoggedIn())
    {
      System.out.println("***failed log in, forward to login***"); return mapping.findForward("notloggedin");
    }
    else if (!status.hasAdminStatus() && !status.hasViewAOnlyAdminStatus())
    {
      // Reached only when logged in. A user with neither full admin nor view-only admin status
      // goes to nonadmin.
      System.out.println("***not admin, forward to home***"); return mapping.findForward("nonadmin");
    }
    else  if (!mgr.getIsAdminLoggedIn()&& !mgr.getIsViewOnlyAdminLoggedIn())
    {
      // The account has an admin role but this session has no admin or view-only admin login, so
      // the forward is timeout.
      System.out.println("***failed admin log in, forward to admin login***"); return mapping.findForward("timeout");
    }

    // Both parameters default to the empty string when absent.
    String refetchString = lorlelin.servlet.util.RequestParams.getParameterString("refetch", "", request);
    String referString = lorlelin.servlet.util.RequestParams.getParameterString("submit", "", request);
    String myButton = "";
    if(!StringFunctions.isEmpty(refetchString))
    {
      myButton = refetchString;
    }
    else
    {
      myButton = referString;
    }

    // ******* update the session variables according to the user inputs ********
    if(myButton.equals(refetchString))
    {
      // The refetch branch is taken when refetch is non-empty. It is also taken when both refetch
      // and submit are empty, since myButton and refetchString are then both empty. A request
      // carrying only submit skips it. Only activeWithinDays, defaulting to 30, is saved before
      // forwarding.
      mgr.setSessionInt("activeWithinDays", lorlelin.servlet.util.RequestParams.getParameterInt("activeWithinDays", 30, request));
      return mapping.findForward("refetch");
    }
    // ******* error handling ********
    ActionErrors errors = null;
    // Only the presence of an errors attribute put there by other code matters; the cast value is
    // not used after this point.
    if(request.getAttribute("errors")!= null)
    {
      System.out.println("***has errors***");
      errors = (ActionErrors)request.getAttribute("errors");
      return mapping.findForward("failure");
    }
    else // no errors
    {
      System.out.println("***no errors***");
      // get data
      lorlelin.marketingSystem.c.f deliveryInfoBean = new lorlelin.marketingSystem.c.f();
      try
      {
        // Any Throwable raised while reading the request or loading recipients, errors included,
        // prints its stack trace and ends in failure.
        deliveryInfoBean = loadBean(deliveryInfoBean, request, mgr);
        System.out.println("***after initialize bean***");
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        return mapping.findForward("failure");
      }
      System.out.println("***before getting results***");
      try
      {
        // Runs only after loadBean, so the exclusion flags passed in are the ones parsed from this
        // request.
        deliveryInfoBean.setMessageDeliveryInfoResults(deliveryInfoBean.getExcludeTestAccountClicks(),
                                                       deliveryInfoBean.getExcludeEmployeeClicks());
        System.out.println("***after getting results 1***");
      }
      catch(Throwable t)
      {
        t.printStackTrace();
        return mapping.findForward("failure");
      }
      System.out.println("***after getting results 2***");
      // The same bean is stored in the session as MessageDeliveryInfoBean and in the request as
      // varMessageDeliveryInfoBean.
      mgr.setSessionObject("MessageDeliveryInfoBean", deliveryInfoBean);
      request.setAttribute("varMessageDeliveryInfoBean", deliveryInfoBean);
      return mapping.findForward("success");
    }
  }

  /**
   * Fills the given bean from request parameters, mirrors each value into the session and returns
   * the same instance. Time parameters that are absent fall back to a range from the first of the
   * current PST month at 00:00 up to the current PST minute.
   */
  public lorlelin.marketingSystem.c.f loadBean(lorlelin.marketingSystem.c.f deliveryInfoBean, HttpServletRequest request,
                                      lorlelin.webTop.server.webPage.SessionManager mgr)
  {
    long currentTime = System.currentTimeMillis();
    int currentYear = SimpleDateFunctions.getField(currentTime, "PST", Calendar.YEAR);
    // Calendar.MONTH is zero-based, so it is raised by one for the month parameters and lowered
    // again at 140. In March the field is 2, the default month becomes 3, and 2 goes back into the
    // conversion.
    int currentMonth = SimpleDateFunctions.getField(currentTime, "PST", Calendar.MONTH);
    int currentDate = SimpleDateFunctions.getField(currentTime, "PST", Calendar.DATE);
    int currentHour = SimpleDateFunctions.getField(currentTime, "PST", Calendar.HOUR_OF_DAY);
    int currentMinute = SimpleDateFunctions.getField(currentTime, "PST", Calendar.MINUTE);

    // get time information
    int startYear = lorlelin.servlet.util.RequestParams.getParameterInt("startYear", currentYear, request);
    int startMonth = lorlelin.servlet.util.RequestParams.getParameterInt("startMonth", (currentMonth + 1), request);
    int startDay = lorlelin.servlet.util.RequestParams.getParameterInt("startDay", 1, request);
    int startHour = lorlelin.servlet.util.RequestParams.getParameterInt("startHour", 0, request);
    int startMin = lorlelin.servlet.util.RequestParams.getParameterInt("startMin", 0, request);
    int endYear = lorlelin.servlet.util.RequestParams.getParameterInt("endYear", currentYear, request);
    int endMonth = lorlelin.servlet.util.RequestParams.getParameterInt("endMonth", (currentMonth + 1), request);
    int endDay = lorlelin.servlet.util.RequestParams.getParameterInt("endDay", currentDate, request);
    int endHour = lorlelin.servlet.util.RequestParams.getParameterInt("endHour", currentHour, request);
    int endMin = lorlelin.servlet.util.RequestParams.getParameterInt("endMin", currentMinute, request);

    // Stored as strings whether the value came from the request or from a default.
    mgr.setSessionString("startYear", String.valueOf(startYear));
    mgr.setSessionString("startMonth", String.valueOf(startMonth));
    mgr.setSessionString("startDay", String.valueOf(startDay));
    mgr.setSessionString("startHour", String.valueOf(startHour));
    mgr.setSessionString("startMin", String.valueOf(startMin));
    mgr.setSessionString("endYear", String.valueOf(endYear));
    mgr.setSessionString("endMonth", String.valueOf(endMonth));
    mgr.setSessionString("endDay", String.valueOf(endDay));
    mgr.setSessionString("endHour", String.valueOf(endHour));
    mgr.setSessionString("endMin", String.valueOf(endMin));

    // Seconds are fixed at 0, so both ends have minute precision. They are computed in the same
    // PST zone as the defaults.
    long startTime = SimpleDateFunctions.getTimeInMilliSeconds("PST", startYear, (startMonth-1), startDay,
                                                             startHour, startMin, 0);
    long endTime = SimpleDateFunctions.getTimeInMilliSeconds("PST", endYear, (endMonth-1), endDay, endHour, endMin, 0);

    deliveryInfoBean.setDeliveryStartTime(startTime);
    deliveryInfoBean.setDeliveryEndTime(endTime);

    // Defaults to 30. The same value is the argument for loading the available recipients below.
    int activeWithinDays = lorlelin.servlet.util.RequestParams.getParameterInt("activeWithinDays", 30, request);
    deliveryInfoBean.setActiveWithinDays(activeWithinDays);
    mgr.setSessionInt("activeWithinDays", activeWithinDays);

    // get exclusion
    System.out.println("***excludeTestAccountClicks: " + lorlelin.servlet.util.RequestParams.getParameterString("excludeTestAccountClicks", "", request));
    System.out.println("***excludeEmployeeClicks: " + lorlelin.servlet.util.RequestParams.getParameterString("excludeEmployeeClicks", "", request));

    // Only the exact text true sets the flag. True, 1, on and an absent parameter all give false.
    deliveryInfoBean.setExcludeTestAccountClicks(lorlelin.servlet.util.RequestParams.getParameterString("excludeTestAccountClicks", "", request).equals("true"));
    mgr.setSessionBoolean("excludeTestAccountClicks", deliveryInfoBean.getExcludeTestAccountClicks());

    deliveryInfoBean.setExcludeEmployeeClicks(lorlelin.servlet.util.RequestParams.getParameterString("excludeEmployeeClicks", "", request).equals("true"));
    mgr.setSessionBoolean("excludeEmployeeClicks", deliveryInfoBean.getExcludeEmployeeClicks());

    // get recipients
    deliveryInfoBean.getAllAvailableMessageMembersFromDB(activeWithinDays);
    // Read after the database load just above, so the ID list stored here and the one passed to
    // the selection step both come from the activeWithinDays window.
    mgr.setSessionObject("allAvailableMessageMemberIDs", deliveryInfoBean.getAllAvailableMessageMemberIDs());

    boolean selectAllMessages = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectAllMessages", false, request);
    deliveryInfoBean.setSelectAllMessages(selectAllMessages);
    mgr.setSessionBoolean("selectAllMessages", selectAllMessages);

    // With selectAll set, the result is every available ID. Otherwise it is the raw request
    // values, which may be null when none were sent.
    String[] selectedMessageMemberIDs = getSelectedMessageMemberIDsFromRequest(deliveryInfoBean.getAllAvailableMessageMemberIDs(), request, selectAllMessages);
    deliveryInfoBean.setSelectedMessageMemberIDs(selectedMessageMemberIDs);
    mgr.setSessionObject("selectedMessageMemberIDs", deliveryInfoBean.getSelectedMessageMemberIDs());

    // get fields
    boolean selectAllFields = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectAllFields", false, request);
    // Takes the static field list of f and also sets selectAllFields and the per-field flags on
    // the bean and in the session.
    ArrayList selectedFieldIDs = getSelectedFieldIDsFromRequest(lorlelin.marketingSystem.c.f.allAvailableFieldIDs, request, mgr, deliveryInfoBean, selectAllFields);
    deliveryInfoBean.setSelectedFieldIDs(selectedFieldIDs);
    mgr.setSessionObject("selectedFieldIDs", deliveryInfoBean.getSelectedFieldIDs());

    // get locales
    boolean selectAllLocales = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectAllLocales", false, request);
    ArrayList selectedLocales = getSelectedLocalesFromRequest(lorlelin.marketingSystem.c.f.allAvailableLocales, request, mgr, deliveryInfoBean, selectAllLocales);
    deliveryInfoBean.setSelectedLocales(selectedLocales);
    // The list is turned into a String[] for the session, so every locale in it must be a String.
    // The bean keeps the ArrayList.
    mgr.setSessionObject("selectedLocales", (String[]) selectedLocales.toArray(new String[0]));
    return deliveryInfoBean;
  }

  // get selected message IDs
  public static String[] getSelectedMessageMemberIDsFromRequest(Vector allAvailableMessageSetIDs,
                                                 HttpServletRequest request, boolean selectAll)
  {
    // With selectAll, builds a new array from the Vector using String.valueOf, so Integer 42
    // becomes "42". Otherwise it returns the request's values array as given, which the servlet
    // API makes null when the parameter is absent.
    String[] selectedMessageMemberIDs = null;
    ArrayList selectedItems = new ArrayList();
    if(selectAll)
    {
      selectedItems = new ArrayList(allAvailableMessageSetIDs);
      selectedMessageMemberIDs = new String[selectedItems.size()];
      for (int r = 0; r < selectedItems.size(); r++)
      {
        selectedMessageMemberIDs[r] = String.valueOf(selectedItems.get(r));
      }
    }
    else
    {
      selectedMessageMemberIDs = request.getParameterValues("selectedMessageMemberIDs");
      // The null test in the loop condition makes the logging loop run zero times when no IDs were
      // sent.
      for (int r = 0; ((selectedMessageMemberIDs != null) && (r < selectedMessageMemberIDs.length)); r++)
      {
        System.out.println("***i: " + r + " selected id: " + selectedMessageMemberIDs[r]);
      }
    }
    return selectedMessageMemberIDs;
  }

  public static ArrayList getSelectedFieldIDsFromRequest(Vector allAvailableFieldIDs,
                                                 HttpServletRequest request,
                                                 lorlelin.webTop.server.webPage.SessionManager mgr,
                                                 lorlelin.marketingSystem.c.f deliveryInfoBean, boolean selectAll)
  {
    // The select-all flag goes to the bean and the session before either branch, so it is recorded
    // even when the list ends up empty.
    deliveryInfoBean.setSelectAllFields(selectAll);
    mgr.setSessionBoolean("selectAllFields", selectAll);
    ArrayList selectedItems = new ArrayList();
    if(selectAll)
    {
      selectedItems = new ArrayList(allAvailableFieldIDs);
      // Select-all sets every selectFieldID<id> session flag to true but never calls the bean's
      // per-field setters.
      for (int r = 0; r < allAvailableFieldIDs.size(); r++)
      {
        mgr.setSessionBoolean("selectFieldID"+allAvailableFieldIDs.get(r).toString(),
                              true);
      }
    }
    else // individual selection
    {
      int fieldID = -1;
      for (int r = 0; r < allAvailableFieldIDs.size(); r++)
      {
        boolean selectEachField = false;
        // Each element must be an Integer. The parameter name is selectFieldID followed by its
        // decimal value, for example selectFieldID7.
        fieldID = ((Integer)allAvailableFieldIDs.get(r)).intValue();
        selectEachField = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectFieldID"+((Integer)allAvailableFieldIDs.get(r)).toString(),
                                                           false, request);
        if(selectEachField)
        {
          selectedItems.add(allAvailableFieldIDs.get(r));
        }

        // Only IDs listed in the cases reach a bean setter. Any other ID is still added to the
        // list when ticked and still gets its session flag.
        switch (fieldID) {
          case 4:
            deliveryInfoBean.setSelectFieldID4(selectEachField);
            break;
          case 5:
            deliveryInfoBean.setSelectFieldID5(selectEachField);
            break;
          case 6:
            deliveryInfoBean.setSelectFieldID6(selectEachField);
            break;
          case 7:
            deliveryInfoBean.setSelectFieldID7(selectEachField);
            break;
          case 8:
            deliveryInfoBean.setSelectFieldID8(selectEachField);
            break;
          case 9:
            deliveryInfoBean.setSelectFieldID9(selectEachField);
            break;
          case 10:
            deliveryInfoBean.setSelectFieldID10(selectEachField);
            break;
          case 11:
            deliveryInfoBean.setSelectFieldID11(selectEachField);
            break;
          case 12:
            deliveryInfoBean.setSelectFieldID12(selectEachField);
            break;
          case 13:
            deliveryInfoBean.setSelectFieldID13(selectEachField);
            break;
          case 14:
            deliveryInfoBean.setSelectFieldID14(selectEachField);
            break;
          case 16:
            deliveryInfoBean.setSelectFieldID15(selectEachField);
            break;
          default:
            break;
        }
        // set session variables
        mgr.setSessionBoolean("selectFieldID"+((Integer)allAvailableFieldIDs.get(r)).toString(),
                              selectEachField);
      }
    }
    return selectedItems;
  }

  public static ArrayList getSelectedLocalesFromRequest(Vector allAvailableLocales,
                                                 HttpServletRequest request,
                                                 lorlelin.webTop.server.webPage.SessionManager mgr,
                                                 lorlelin.marketingSystem.c.f deliveryInfoBean, boolean selectAll) {
    // As in the field method, the select-all flag is recorded on the bean and in the session
    // before branching.
    deliveryInfoBean.setSelectAllLocales(selectAll);
    mgr.setSessionBoolean("selectAllLocales", selectAll);
    ArrayList selectedItems = new ArrayList();
    if(selectAll)
    {
      selectedItems = new ArrayList(allAvailableLocales);
      for (int r = 0; r < allAvailableLocales.size(); r++)
      {
        // Session keys use the upper-cased locale, so zh_cn gives selectLocaleZH_CN. This matches
        // the parameter name read in the other branch.
        mgr.setSessionBoolean("selectLocale"+((String)allAvailableLocales.get(r)).toUpperCase(),
                              true);
      }
    }
    else // individual selection
    {
      for (int r = 0; r < allAvailableLocales.size(); r++)
      {
        // The lookup uses the lower-cased locale in allLocalesIgnoreCase, and -1 means it was not
        // found.
        int localeIndex = lorlelin.marketingSystem.c.f.allLocalesIgnoreCase.indexOf(((String)allAvailableLocales.get(r)).toLowerCase());
        boolean selectEachLocale = lorlelin.servlet.util.RequestParams.getParameterBoolean("selectLocale"+((String)allAvailableLocales.get(r)).toUpperCase(),
                                                                   false, request);
        if(selectEachLocale)
        {
          selectedItems.add(allAvailableLocales.get(r));
        }

        // Any index outside 1 to 9, including 0 and -1, goes to the EN setter. When several
        // locales land there, the last one in the loop decides that flag.
        switch (localeIndex) {
          case 1:
            deliveryInfoBean.setSelectLocaleDE(selectEachLocale);
            break;
          case 2:
            deliveryInfoBean.setSelectLocaleFR(selectEachLocale);
            break;
          case 3:
            deliveryInfoBean.setSelectLocaleIT(selectEachLocale);
            break;
          case 4:
            deliveryInfoBean.setSelectLocaleES(selectEachLocale);
            break;
          case 5:
            deliveryInfoBean.setSelectLocaleZH_CN(selectEachLocale);
            break;
          case 6:
            deliveryInfoBean.setSelectLocaleZH_HK(selectEachLocale);
            break;
          case 7:
            deliveryInfoBean.setSelectLocaleZH_TW(selectEachLocale);
            break;
          case 8:
            deliveryInfoBean.setSelectLocaleJA(selectEachLocale);
            break;
          case 9:
            deliveryInfoBean.setSelectLocaleKO(selectEachLocale);
            break;
          default:                           // default case is english
            deliveryInfoBean.setSelectLocaleEN(selectEachLocale);
            break;
        }
        // set session variables
        mgr.setSessionBoolean("selectLocale"+((String)allAvailableLocales.get(r)).toUpperCase(),
                              selectEachLocale);
      }
    }
    return selectedItems;
  }
}
