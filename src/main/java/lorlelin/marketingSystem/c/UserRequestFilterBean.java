/*
 * Holds the date-range filters for the users request table as ten strings, start and end pairs for
 * client login, web login, web signup, my-account visits and node registration. Values are kept
 * exactly as passed in, with no parsing, format or range check, and all start as null.
 * isUserRequestTableFilterSelected reports whether the client login or web login range has a start
 * time, and it is the only test this class applies to the values.
 */
package lorlelin.marketingSystem.c;

import lorlelin.util.StringFunctions;

public class UserRequestFilterBean {
	/* Users Request Table Filters */
	private String pririTiaClientLoginStartTime, pririTiaClientLoginEndTime, pririTiaWebLoginStartTime, 
				   pririTiaWebLoginEndTime, signupFromWebStartTime, signupFromWebEndTime, 
					visitedMyAccountStartTime, visitedMyAccountEndTime, registerNodeStartTime, 
					registerNodeEndTime;

	/**
	 * Setters store the string unchanged; an end time earlier than its start time, or an end time
	 * with no start, is not rejected here.
	 */
	public String getPririTiaClientLoginStartTime() {
		return pririTiaClientLoginStartTime;
	}
	public void setPririTiaClientLoginStartTime(String pririTiaClientLoginStartTime) {
		this.pririTiaClientLoginStartTime = pririTiaClientLoginStartTime;
	}
	public String getPririTiaClientLoginEndTime() {
		return pririTiaClientLoginEndTime;
	}
	public void setPririTiaClientLoginEndTime(String pririTiaClientLoginEndTime) {
		this.pririTiaClientLoginEndTime = pririTiaClientLoginEndTime;
	}
	public String getPririTiaWebLoginStartTime() {
		return pririTiaWebLoginStartTime;
	}
	public void setPririTiaWebLoginStartTime(String pririTiaWebLoginStartTime) {
		this.pririTiaWebLoginStartTime = pririTiaWebLoginStartTime;
	}
	public String getPririTiaWebLoginEndTime() {
		return pririTiaWebLoginEndTime;
	}
	public void setPririTiaWebLoginEndTime(String pririTiaWebLoginEndTime) {
		this.pririTiaWebLoginEndTime = pririTiaWebLoginEndTime;
	}
	public String getSignupFromWebStartTime() {
		return signupFromWebStartTime;
	}
	public void setSignupFromWebStartTime(String signupFromWebStartTime) {
		this.signupFromWebStartTime = signupFromWebStartTime;
	}
	public String getSignupFromWebEndTime() {
		return signupFromWebEndTime;
	}
	public void setSignupFromWebEndTime(String signupFromWebEndTime) {
		this.signupFromWebEndTime = signupFromWebEndTime;
	}
	public String getVisitedMyAccountStartTime() {
		return visitedMyAccountStartTime;
	}
	public void setVisitedMyAccountStartTime(String visitedMyAccountStartTime) {
		this.visitedMyAccountStartTime = visitedMyAccountStartTime;
	}
	public String getVisitedMyAccountEndTime() {
		return visitedMyAccountEndTime;
	}
	public void setVisitedMyAccountEndTime(String visitedMyAccountEndTime) {
		this.visitedMyAccountEndTime = visitedMyAccountEndTime;
	}
	public String getRegisterNodeStartTime() {
		return registerNodeStartTime;
	}
	public void setRegisterNodeStartTime(String registerNodeStartTime) {
		this.registerNodeStartTime = registerNodeStartTime;
	}
	public String getRegisterNodeEndTime() {
		return registerNodeEndTime;
	}
	public void setRegisterNodeEndTime(String registerNodeEndTime) {
		this.registerNodeEndTime = registerNodeEndTime;
	}
	/**
	 * Only the two login start times count: a filter holding just end times, or only signup,
	 * my-account or node-registration times, returns false. Emptiness is judged by
	 * StringFunctions.isEmpty, so either start time counts as set only when that call reports it
	 * as non-empty.
	 */
	public boolean isUserRequestTableFilterSelected()
	{
		return (!StringFunctions.isEmpty(getPririTiaClientLoginStartTime()) || 
				!StringFunctions.isEmpty(getPririTiaWebLoginStartTime()));
	}
}
