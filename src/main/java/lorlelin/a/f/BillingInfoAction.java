/*
 * Builds the billing-status page for the logged-in user. execute checks the login, fills a
 * BillingStatusForm with the user item ID, status, alliance and signup date, then picks one
 * populate method from the user's status flags. It forwards "success" with the bean in the request
 * attribute varBillingInfoBean. The populate methods read fields that execute has already set on
 * the bean. Some branches also write back: an expired cancelled subscription is saved as limited,
 * a user with no other status gets the evaluator flag saved, and the active branch caches IDs in
 * the session.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;
import lorlelin.webTop.server.billingSystem.Element5Entry;

public class BillingInfoAction extends Action{
	
	//constants
	public static final String ACTIVATE_BUTTON = "btn_activate.gif";
	/**
	 * Subscribe-button image names put on the bean: trial and evaluator pages use this one, and
	 * limited users get ACTIVATE_BUTTON.
	 */
	public static final String SUBSCRIBE_BUTTON = "btn_subscribe.gif";
	public static String SUCCESSFUL_UPDATE = "SUCCESSFUL_UPDATE";

	public static String LORLELIN_EMPLOYEE_MEMBERSHIP = "LORLELIN_EMPLOYEE_MEMBERSHIP";
	
	public BillingInfoAction()
	{
	}
	
	//main function draws initial page
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		
		//Verify that user logged in.
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		// An empty AllianceID falls back to SignOutAllianceID, which LogoutAction stores for the
		// AWDNAS alliance, so a user who just signed out is still sent to failure_awd.
		String allianceID = mgr.getSessionString("AllianceID", "");
		if(StringFunctions.isEmpty(allianceID))
		  allianceID = mgr.getSessionString("SignOutAllianceID", "");
		
		if (!mgr.getIsLoggedIn())
		{
	        if (allianceID.equals("AWDNAS")){
	          return mapping.findForward("failure_awd");
	        }
	        else
	        {
	          return mapping.findForward("failure");
	        }
		}
		
		
		
		//We need a form bean (ActionForm)
		lorlelin.beans.c.BillingStatusForm billingBean = new lorlelin.beans.c.BillingStatusForm();
		    
		
		//get useritemID from current session
	    UserStatus status = new UserStatus(mgr.getUserItemStatus());
		// These setters must run before the populate calls: populateActiveData and
		// populateTrialData read the status back with getUserStatus, and the subscribe URLs are
		// built from getAllianceID and getUserItemID.
		billingBean.setUserItemID(mgr.getUserItemID());
		billingBean.setUserStatus(status);
		// Unlike the local allianceID, this reads only the AllianceID key, defaults to A1 and has
		// no SignOutAllianceID fallback.
		billingBean.setAllianceID(mgr.getSessionString("AllianceID", "A1"));
		
		long signupDate = lorlelin.webTop.server.UserItemQueries.getSignupDate(mgr.getUserItemID());
		billingBean.setSignupDate(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", signupDate));
		
		if (status.hasTestAccountStatus()){
		  billingBean.setIsTestAccount(1);
		}else{
          billingBean.setIsTestAccount(0);
        }
		int useritemID = mgr.getUserItemID();
		
		//STEP 1 - Draw billing information
		if(status.hasActiveStatus()){
			populateActiveData(useritemID, billingBean, mgr);

		}
		else{
			System.out.println("***status.hasLimitedStatus(): "+status.hasLimitedStatus()+" limited: "+32+" status: "+ status.getStatus());
			if (status.hasLimitedStatus()){
				populateLimitedData(useritemID, billingBean, mgr);
			}
			else if (BillingStatusManager.isTrial(status)) {
				System.out.println("***Trial status: "+BillingStatusManager.isTrial(status));
				populateTrialData(useritemID, billingBean);
			}
			else if((status.hasLorlelinEmpStatus())||(status.hasLifeTimeStatus())||(status.hasVIPStatus()))
			{
				populateLifeTimeData(useritemID, status, billingBean);
			}
			else{
				// The evaluator flag is written to the database only when it is missing, so repeat
				// visits by the same user do not write it again.
				if (status.hasLorlelinEvaluatorStatus() == false){
					status.setLorlelinEvaluatorStatus(true);
					lorlelin.webTop.server.DatabaseAction.updateUserStatus(useritemID, status.getStatus());
				}
				populateEvaluatorData(useritemID, billingBean);
			}
		}
		
		//set the bean in the servlet so the JSPs can subsequently read it
		request.setAttribute("varBillingInfoBean", billingBean);
		return mapping.findForward("success");
	}
	
	
	/**
	 * For an active subscriber, the subscription ID comes from the session or else from the user's
	 * last subscription. If the subscription is cancelled and b.isSubscriptionExpired returns true
	 * for its cancellation date, the status is saved as limited and the method returns. In that
	 * case the bean holds only the active include, the status text and the cancellation date.
	 * Otherwise the method caches IDs in the session and fills the subscription date, the
	 * cancelled flag, the product name and the purchase ID.
	 */
	public void populateActiveData(int useritemID, lorlelin.beans.c.BillingStatusForm billingBean, lorlelin.webTop.server.webPage.SessionManager mgr)
	{
		System.out.println("***Has active status***");
		billingBean.setBillingIncludeName(lorlelin.beans.c.BillingStatusForm.ACTIVE_INCLUDE_FILE);
		billingBean.setStatusTexts(new ActionMessage("accountInfo.activeStatus").toString());
		
		// -1 means no cached ID. The key is spelled SubcriptionID both here and where it is stored
		// below, so the two must change together.
		int subscriptionID = mgr.getSessionInt("SubcriptionID", -1);
		if(subscriptionID == -1)
		{
			subscriptionID = lorlelin.webTop.server.UserItemQueries.getLastSubscriptionID(useritemID);
		}
		System.out.println("***subscriptionID: "+subscriptionID);
		
		UserStatus status = billingBean.getUserStatus();
		
		//If subscription is expired, user has now limited status.
		boolean subscriptiuonCancelled = this.isSubscriptionCancelled(subscriptionID);
		String expiredDate = null;
		
		if(subscriptiuonCancelled)
		{
		  expiredDate = lorlelin.webTop.server.UserItemQueries.getCancellationDate(subscriptionID);
		  billingBean.setCancellationDate(expiredDate + " PST");
		
		  if(lorlelin.webTop.server.billingSystem.b.isSubscriptionExpired(expiredDate))
		  {
		    // Moves the in-memory flags from active to limited and saves them; the limited page is
		    // not drawn in this request.
		    status.setActiveStatus(false);
		    status.setLimitedStatus(true);
		    lorlelin.webTop.server.DatabaseAction.updateUserStatus(useritemID, status.getStatus());
		    return;
		  }
		}
		
		String profileID = mgr.getSessionString("ProfileID", "");
		// The session profile ID wins; otherwise it comes from the subscription, and an empty
		// result is not written to the session.
		if (StringFunctions.isEmpty(profileID)){
			profileID = lorlelin.webTop.server.UserItemQueries.getCurrProfileID(subscriptionID);
		}
		
		System.out.println("***profileID: "+profileID);
		
		//Store billingInfoID, subscriptionID and profileID in session.
		int billingInfoID = lorlelin.webTop.server.UserItemQueries.getBillingInfoID(subscriptionID);
		// Once these are cached, later requests skip the subscription lookup at the top of this
		// method.
		mgr.setSessionInt("BillingInfoID", billingInfoID);
		mgr.setSessionInt("SubcriptionID", subscriptionID);
		if(!StringFunctions.isEmpty(profileID))
		{
			mgr.setSessionString("ProfileID", profileID);
		}
		
		String susbcriptionDate = lorlelin.webTop.server.UserItemQueries.getSubscriptionDate(subscriptionID);
		billingBean.setSubscriptionDate(susbcriptionDate + " PST");
		System.out.println("***susbcriptionDate: "+susbcriptionDate);
		
		if(subscriptiuonCancelled)
		{
		  billingBean.setIsSubscriptionCancelled(1);
		  
		  System.out.println("***profileID: "+profileID);
		  String cancelDate = lorlelin.webTop.server.UserItemQueries.getLastCancelDate(profileID);
		  System.out.println("***cancelDate: "+cancelDate);
		}
		else
		{
			billingBean.setIsSubscriptionCancelled(0);
		}
		
		int paymentOptionID = lorlelin.webTop.server.UserItemQueries.getPaymentOptionID(subscriptionID);
		// A payment option ID of -1 leaves the product name unset.
		if(paymentOptionID != -1)
		{
			billingBean.setProductName(lorlelin.webTop.server.UserItemQueries.getOptionName(paymentOptionID));
		}
		
		// Only the last transaction of type Sale becomes the purchase ID.
		String purchaseId = lorlelin.webTop.server.UserItemQueries.getLastTransactionId(subscriptionID, 
		            "Sale");
        billingBean.setPurchaseId(purchaseId);
	}
	
	/**
	 * For a limited user, sets the trial-style include, the activate button, LIMITED status and a
	 * subscribe URL, then branches on whether a subscription record exists. If one exists, its
	 * profile ID goes into the session and any cancellation date is shown. If none exists (-1),
	 * the trial is marked expired and an expiry date is shown, computed from the signup date and a
	 * status read fresh from the database.
	 */
	public void populateLimitedData(int useritemID, lorlelin.beans.c.BillingStatusForm billingBean, lorlelin.webTop.server.webPage.SessionManager mgr)
	{
	    System.out.println("***Has limited status***");

	    billingBean.setBillingIncludeName(lorlelin.beans.c.BillingStatusForm.TRIAL_INCLUDE_FILE);
	    billingBean.setSubscribeButtonName(ACTIVATE_BUTTON);
	    billingBean.setBillingStatus(lorlelin.beans.c.BillingStatusForm.LIMITED);

	    //Get Element5 pricing URL
	    String allianceId = billingBean.getAllianceID();
	    int useritemId = billingBean.getUserItemID();
	    // The alliance's pricing URL gets a query string made of the user item ID, DES-encrypted
	    // and then hex-encoded; the trial and evaluator pages use the same scheme.
	    billingBean.setSubscribeUrl(Element5Entry.getPricingUrl(allianceId) + "?" +
	                                PropertyFile.getHexStringFromData(PropertyFile.
	            desEncryptInt(useritemId)));

	    //Check if user has ever subscribed before. If so, set proper profileID
	    //in session.
	    int subscriptionID = lorlelin.webTop.server.UserItemQueries.getSubscriptionID(useritemID);
	    if (subscriptionID != -1)
	    {
	      lorlelin.webTop.server.UserItemQueries.getBillingInfoID(subscriptionID);
	      String cancelDate = lorlelin.webTop.server.UserItemQueries.getCancellationDate(subscriptionID);
	      String profileID = lorlelin.webTop.server.UserItemQueries.getCurrProfileID(subscriptionID);
	      // Here the profile ID is stored even when empty, whereas populateActiveData skips an
	      // empty one.
	      mgr.setSessionString("ProfileID", profileID);
	      if (!StringFunctions.isEmpty(cancelDate))
	      {
	        billingBean.setCancellationDate(cancelDate);
	      }
	    }else
	    {
	      billingBean.setIsTrialExpired(1);
	      
	      UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(useritemId);
	      long signupDate = lorlelin.webTop.server.UserItemQueries.getSignupDate(useritemID);
	      long trialExpireTime = lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(signupDate,status,useritemID);
	      String trialExpireDate = SimpleDateFunctions.getFormattedDate(
	              "yyyy-MM-dd", "PST", trialExpireTime) + " PST";   
	      billingBean.setTrialExpirationDate(trialExpireDate);
	    }    
	}
	
	/**
	 * For a trial user, sets the trial include, TRIAL status, the subscribe button and the
	 * encrypted-ID URL. It then takes the trial end from b.getTrialExpireTime, using the signup
	 * date, the bean's status and the user item ID. The end is compared with
	 * System.currentTimeMillis, so it is in epoch milliseconds. An end one millisecond before now
	 * sets isTrialExpired to 1; an end at or after now sets 0.
	 */
	public void populateTrialData(int useritemID, lorlelin.beans.c.BillingStatusForm billingBean)
	{	  
		
		System.out.println("***Has trial status***");
		
		//presentation
		billingBean.setBillingIncludeName(lorlelin.beans.c.BillingStatusForm.TRIAL_INCLUDE_FILE);
		billingBean.setBillingStatus(lorlelin.beans.c.BillingStatusForm.TRIAL);
		billingBean.setSubscribeButtonName(SUBSCRIBE_BUTTON);
		
		//Get Element5 pricing URL
		String allianceId = billingBean.getAllianceID();
		int useritemId = billingBean.getUserItemID();
		billingBean.setSubscribeUrl(Element5Entry.getPricingUrl(allianceId)+"?"+
		                            PropertyFile.getHexStringFromData(PropertyFile.
                                                                  desEncryptInt(useritemId)));
		
		//Generate trial exiration date.
		long signupDate = lorlelin.webTop.server.UserItemQueries.getSignupDate(useritemID);
		UserStatus status = billingBean.getUserStatus();
		long trialExpireTime = lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(signupDate,status,useritemID);
        
        String trialExpireDate = SimpleDateFunctions.getFormattedDate(
                "yyyy-MM-dd", "PST", trialExpireTime)+" PST";
        
		billingBean.setTrialExpirationDate(trialExpireDate);
		
		if(trialExpireTime < System.currentTimeMillis())
		{
		  billingBean.setIsTrialExpired(1);
		}
		else
        {
          billingBean.setIsTrialExpired(0);
        }
	}
	
	/**
	 * For the evaluator fallback, sets the trial include, PRIRITIA_PREFERRED status and a
	 * subscribe URL. The date shown comes from b.getPririTiaPreferredEndDate, which takes no user
	 * argument. It is written with the full month name, a two-digit day and a four-digit year,
	 * followed by PST.
	 */
	public void populateEvaluatorData(int useritemID, lorlelin.beans.c.BillingStatusForm billingBean)
	{
		System.out.println("***Has PririTia Preferred status***");

        //presentation
        billingBean.setBillingIncludeName(lorlelin.beans.c.BillingStatusForm.TRIAL_INCLUDE_FILE);
        billingBean.setBillingStatus(lorlelin.beans.c.BillingStatusForm.PRIRITIA_PREFERRED);
        billingBean.setSubscribeButtonName(SUBSCRIBE_BUTTON);

        //Get Element5 pricing URL
        String allianceId = billingBean.getAllianceID();
        int useritemId = billingBean.getUserItemID();
        billingBean.setSubscribeUrl(Element5Entry.getPricingUrl(allianceId)+"?"+
                                    PropertyFile.getHexStringFromData(PropertyFile.
                                            desEncryptInt(useritemId)));

        //Generate offer expiration date.
        long offerExpireTime = lorlelin.webTop.server.billingSystem.b.getPririTiaPreferredEndDate();
        String expireDate = SimpleDateFunctions.getFormattedDate(
                "MMMMM dd, yyyy", "PST", offerExpireTime)+" PST";       
        billingBean.setTrialExpirationDate(expireDate);
	}
	
	/**
	 * VIP is checked before lifetime, so a user with both flags shows as VIP. The final else
	 * assumes employee status because execute calls this only when one of the three flags is set.
	 * No subscribe URL or dates are filled here.
	 */
	public void populateLifeTimeData(int useritemID, UserStatus status, lorlelin.beans.c.BillingStatusForm billingBean)
	{
		System.out.println("***Has VIP, LorlelinEmp or LifeTime statuses***");

		//Presentation.
		billingBean.setBillingIncludeName(lorlelin.beans.c.BillingStatusForm.NON_TRIAL_INCLUDE_FILE);
		if(status.hasVIPStatus())
		{
			billingBean.setBillingStatus(lorlelin.beans.c.BillingStatusForm.VIP);	
		}
		else if(status.hasLifeTimeStatus())
		{
			billingBean.setBillingStatus(lorlelin.beans.c.BillingStatusForm.LIFE_TIME);	
		}
		else
		{
			billingBean.setBillingStatus(lorlelin.beans.c.BillingStatusForm.LORLELIN_EMPLOYEE);	
		}
	}
	
	/**
	 * A subscription counts as cancelled exactly when getCancellationDate returns a non-empty
	 * string.
	 */
	public static boolean isSubscriptionCancelled(int subscriptionID)
	{
	  String expiredDate = lorlelin.webTop.server.UserItemQueries.getCancellationDate(subscriptionID);
	  System.out.println("***cancellationdate: "+expiredDate+" subscriptionID: "+subscriptionID);
	  if (!StringFunctions.isEmpty(expiredDate)){
		  return true;
	  }else{
		  return false;
	  }
	}
}
