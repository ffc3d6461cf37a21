package lorlelin.webTop.client.gui3;

import com.priritia.communication.authorization.client.UserItemUtil;

import java.awt.Frame;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

/**
 * Class that will handle upsell messages.
**/
public class Upsell {
//// BEGIN Constants \\\\
	public static final int GENERAL													= 1;	// Calls up default pricing page
	/**
	 * Values accepted by doUpsell. Any other value, including GENERAL, opens the general pricing
	 * page.
	 */
	public static final int OPEN_DURING_LIMITED_MODE								= 2;
	public static final int SHARE_DURING_LIMITED_MODE								= 3;
	public static final int OPEN_DURING_TRIAL_MODE									= 4;
	public static final int SHARE_DURING_TRIAL_MODE									= 5;
//// END Constants \\\\

//// BEGIN Public Interface
	/**
	 * Returns the URL for this one user's annual pricing page
	**/
	public static String getThisUsersAnnualPricingURL() {
		String thisUsersAnnualPricingURL = "";
		
		String encryptedUserItemID 		= UserItemUtil.getEncryptedUserItemID();
		
		// The %%encryptedUserItemID%% placeholder in the URL_PRICING_ANNUAL template is replaced
		// with the user's encrypted ID.
		thisUsersAnnualPricingURL 		= URLManager.getURLWithReplace("URL_PRICING_ANNUAL",
														   "%%encryptedUserItemID%%", 
														   encryptedUserItemID);
 
		return thisUsersAnnualPricingURL;			
	}

	/**
	 * Returns the URL for this one user's general pricing page
	**/
	public static String getThisUsersGeneralPricingURL() {
		String thisUsersAnnualPricingURL = "";
		
		String encryptedUserItemID 		 = UserItemUtil.getEncryptedUserItemID();
		
		// Set URL 
		thisUsersAnnualPricingURL 		 = URLManager.getURLWithReplace("URL_PRICING_GENERAL",
															   "%%encryptedUserItemID%%", 
				   											   encryptedUserItemID);
 
		return thisUsersAnnualPricingURL;			
	}
	
	/**
	 * Show the upsell dialog for the given link, or open
	 * the general pricing page
	**/
	public static void doUpsell(int whichLink) {
		// The top-level frame owns the upsell dialog.
		Frame topLevelFrame = AppRegistry.getTheAppUser().getTopLevelFrame();

		// Perform link-specific actions
		switch(whichLink) {
		case OPEN_DURING_LIMITED_MODE:
			// The limited-mode cases pass literal modes to i_2, while the trial cases use i_2's
			// own constants.
			new UpgradeDialog(topLevelFrame, 2);
			break;
		case SHARE_DURING_LIMITED_MODE:
			new UpgradeDialog(topLevelFrame, 1);
			break;
		case OPEN_DURING_TRIAL_MODE:
			new UpgradeDialog(topLevelFrame, UpgradeDialog.OPEN_DURING_TRIAL_MODE);
			break;
		case SHARE_DURING_TRIAL_MODE:
			new UpgradeDialog(topLevelFrame, UpgradeDialog.SHARE_DURING_TRIAL_MODE);
			break;
		default:
			// Just open up the pricing page
			AppRegistry.getTheAppUser().openURL(getThisUsersGeneralPricingURL(), true);
			break;
		}
	}
//// END Public Interface
}
