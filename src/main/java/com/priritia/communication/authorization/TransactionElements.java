/*
 * Serializable holder that sorts transaction payloads into four lists: inserts, updates, deletes
 * and emails. Each list starts empty. The add methods append to whichever list is current, while
 * the set methods replace that list outright, so after a set the caller's list is the one shared
 * and appended to. Getters return the live lists, not copies.
 */
package com.priritia.communication.authorization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TransactionElements implements Serializable {
    /**
     * Fixed serial id; changing it makes streams written with the old value unreadable by this
     * class.
     */
    static final long serialVersionUID =6141055215168123767L;

	private List insertElements;
	private List updateElements;
	private List deleteElements;
	private List emailElements;
	
	public TransactionElements() {
        super();
        insertElements = new ArrayList();
        updateElements = new ArrayList();
        deleteElements = new ArrayList();
        emailElements = new ArrayList();
    }

    public List getInsertElements() {
        return insertElements;
    }

    public List getUpdateElements() {
        return updateElements;
    }

    public List getDeleteElements() {
        return deleteElements;
    }

    public List getEmailElements() {
        return emailElements;
    }

    public void addInsertElements(Object insertElements) {
        this.insertElements.add(insertElements);
    }

    /**
     * Replaces the list reference; a null here makes the next addInsertElements throw
     * NullPointerException.
     */
    public void setInsertElements(List insertElements) {
        this.insertElements = insertElements;
    }

    public void addUpdateElements(Object updateElements) {
        this.updateElements.add(updateElements);
    }

    public void setUpdateElements(List updateElements) {
        this.updateElements = updateElements;
    }

    public void addDeleteElements(Object deleteElements) {
        this.deleteElements.add(deleteElements);
    }

    public void setDeleteElements(List deleteElements) {
        this.deleteElements = deleteElements;
    }

    public void addEmailElements(Object emailElements) {
        this.emailElements.add(emailElements);
    }

    public void setEmailElements(List emailElements) {
        this.emailElements = emailElements;
    }
}
