/*
 * Serializable holder for referral data tied to a user: referral number, alliance id, generation,
 * signup date, referral URL and keywords. It has only fields with getters and setters and no
 * logic, so each value is whatever the caller last set, and null until then.
 */
package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;

public class UserreferralInfo implements Serializable {
	
	/**
	 * The user id is an Integer here while UserItem uses a Long, so ids must be converted when the
	 * two are matched.
	 */
	private Integer userItemId;
	private Integer referral;
	private String  allianceId;
	private Integer generation;
	private Long    signupDate;
	private String  referralURL;
	private String  keywords;   
	
	public Integer getReferral() {
		return referral;
	}
	public void setReferral(Integer referral) {
		this.referral = referral;
	}
	public String getAllianceId() {
		return allianceId;
	}
	public void setAllianceId(String allianceId) {
		this.allianceId = allianceId;
	}
	public Integer getGeneration() {
		return generation;
	}
	public void setGeneration(Integer generation) {
		this.generation = generation;
	}
	public Long getSignupDate() {
		return signupDate;
	}
	public void setSignupDate(Long signupDate) {
		this.signupDate = signupDate;
	}
	public String getReferralURL() {
		return referralURL;
	}
	public void setReferralURL(String referralURL) {
		this.referralURL = referralURL;
	}
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	/**
	 * @return the userItemId
	 */
	public Integer getUserItemId() {
		return userItemId;
	}
	/**
	 * @param userItemId the userItemId to set
	 */
	public void setUserItemId(Integer userItemId) {
		this.userItemId = userItemId;
	}
	
	
}
