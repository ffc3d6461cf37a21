/*
 * Holds one user's account fields: id, name, email addresses, expiration, status, country, locale
 * and an email-permission flag. Numbers and the flag are wrapper types, so a field that was never
 * set reads as null rather than zero or false. Every member is a plain getter or setter that
 * copies the value with no checks. Locale is the only field that has a starting value.
 */
package lorlelin.beans;

import org.resilientefforts.struts.StrutsObjectBean;

public class UserBean extends StrutsObjectBean {

    /**
     * Because this is Integer rather than int, a new bean returns null here, and unboxing that
     * null into an int throws NullPointerException.
     */
    private Integer userItemId;
    private String userName;
    private Integer canId;
    private String firstName;
    private String lastName;
    private String email;
    private Long expiration;
    private String csname;
    private String country;
    private Integer status;
    private String unverifiedEmail;
    /**
     * This flag has three states: null when never set, true or false. Code that tests it directly
     * in an if must handle the null case first.
     */
    private Boolean allowEmails;
    /**
     * A new bean reports EN-US until setLocale runs. Calling setLocale(null) stores null, and
     * nothing here restores the default.
     */
    private String locale = "EN-US";
    
    public Integer getUserItemId() {
    	return userItemId;
    }
    public String getUserName() {
    	return userName;
    }
    public Integer getCanId() {
    	return canId;
    }
    public String getFirstName() {
    	return firstName;
    }
    public String getLastName() {
    	return lastName;
    }
    public String getEmail() {
    	return email;
    }  
    public Long getExpiration() { 
    	return expiration;
    }
    public String getCsname() {
    	return csname;
    }
    public String getCountry() {
    	return country;
    }
    public Integer getStatus() {
    	return status;
    }
    
    public String getUnverifiedEmail() {
    	return unverifiedEmail;
    }
    
    public Boolean getAllowEmails() {
    	return allowEmails;
    }
    
	public String getLocale() {
		return locale;
	}
	
    public void setUserItemId(Integer userItemID) {
    	this.userItemId = userItemID;
    }
    public void setUserName(String userName) {
    	this.userName = userName;
    }
    public void setCanId(Integer canID) {
    	this.canId = canID;
    }
    public void setFirstName(String firstName) {
    	this.firstName = firstName;
    }
    public void setLastName(String lastName) {
    	this.lastName = lastName;
    }
    public void setEmail(String email) {
    	this.email = email;
    }
    public void setExpiration(Long expiration) {
    	this.expiration = expiration;
    }
    public void setCsname(String csname) {
    	this.csname = csname;
    }
    public void setCountry(String country) {
    	this.country = country;
    }
    public void setStatus(Integer status) {
    	this.status = status;
    }
    public void setUnverifiedEmail(String unverifiedEmail) {
    	this.unverifiedEmail = unverifiedEmail;
    }
    public void setAllowEmails(Boolean allowEmails) {
    	this.allowEmails = allowEmails;
    }
	public void setLocale(String locale) {
		this.locale = locale;
	}
}
