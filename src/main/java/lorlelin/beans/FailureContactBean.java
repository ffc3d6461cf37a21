package lorlelin.beans;

import org.resilientefforts.struts.StrutsObjectBean;

/**
 * A person mailed when a connection server fails over. Only enabled contacts are mailed.
 */
public class FailureContactBean extends StrutsObjectBean {

	private Long contactId;
	private String firstName;
	private String lastName;
	private String email;
	private boolean enabled;

	public Long getContactId() {
		return contactId;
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
	public boolean isEnabled() {
		return enabled;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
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
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
