package lorlelin.marketingSystem.c;

/**
 * One referral record: the member userItemId referred the member referral. Both ids default to 0
 * and allianceId to null until set. signupDate is a raw long with no unit fixed in this class.
 */
public class j {
	
	/**
	 * This is the memberID of the 
	 * user who has referrals.
	 */
	private int userItemId;
	/**
	 * This is the memberID of the user
	 * who was referred.
	 */
	private int referral;
	/**
	 * This is where you put the id of the alliance if any.
	 */
	private String allianceId;
	
	/**
	 * This is the generation associated
	 * with this referral.
	 */
	private int generation;
	/**
	 * This is the date associated with 
	 * the signup for the referred member.
	 */
	private long signupDate;
	/**
	 * getters/setters
	 */
	public int getUserItemId() {
		return userItemId;
	}
	public void setUserItemId(int userItemId) {
		this.userItemId = userItemId;
	}
	public int getReferral() {
		return referral;
	}
	public void setReferral(int referral) {
		this.referral = referral;
	}
	public String getAllianceId() {
		return allianceId;
	}
	public void setAllianceId(String allianceId) {
		this.allianceId = allianceId;
	}
	public int getGeneration() {
		return generation;
	}
	public void setGeneration(int generation) {
		this.generation = generation;
	}
	public long getSignupDate() {
		return signupDate;
	}
	public void setSignupDate(long signupDate) {
		this.signupDate = signupDate;
	}

	
}
