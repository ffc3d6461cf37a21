/*
 * Holds one message member: its name, a density, a comma-separated alliance list, the MessageSet
 * that owns it and a set of MessageText beans. containsAlliance checks one ID against the alliance
 * list. getMessageTextBean picks a text for a locale in three passes: an exact locale match, then
 * a match on the first two characters, then a text with no locale or marked "default".
 */
package lorlelin.beans.message;

import java.util.Iterator;
import java.util.Set;

import lorlelin.util.StringFunctions;

public class MessageMember 
{
	private int messageMemberID;
	private String name;
	private int density;
	private String allianceID; // allianceID(s), can be multiple
						// ex. 1,2,3

	private MessageSet messageSet;
	private Set messageTexts;		// set of MessageTexts
	
	public MessageMember()
	{
	}
	
	public int getMessageMemberID() {
		return messageMemberID;
	}
	public void setMessageMemberID(int messageMemberID) {
		this.messageMemberID = messageMemberID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDensity() {
		return density;
	}
	public void setDensity(int density) {
		this.density = density;
	}
	public String getAllianceID() {
		return allianceID;
	}
	public void setAllianceID(String allianceID) {
		this.allianceID = allianceID;
	}
	public MessageSet getMessageSet()
	{
		return messageSet;
	}
	public Set getMessageTexts()
	{
		return messageTexts;
	}
	public void setMessageTexts(Set messageTexts)
	{
		this.messageTexts = messageTexts;
	}
	public void setMessageSet(MessageSet messageSet)
	{
		this.messageSet = messageSet;
	}	
	/**
	 * Keeps the first two characters, so "en_US" becomes "en". Null stays null, and a
	 * one-character string is returned unchanged.
	 */
	private static String truncateLocale(String locale)
	{
		if(locale == null)
			return null;
		if(locale.length() < 2)
			return locale;
		return locale.substring(0, 2);
	}
	/**
	 * For the list "1, 2,3" and the argument "2", the entry " 2" is trimmed to "2" and matches.
	 * The argument itself is not trimmed, so " 2" would not match. Returns false when no alliance
	 * list is set.
	 */
	public boolean containsAlliance(String allianceID)
	{
		if(hasAlliance())
		{
			String[] ids = getAllianceID().split(",");
			for(int i = 0; i < ids.length; i++)
			{
				if(ids[i].trim().equals(allianceID))
					return true;
			}
		}
		return false;
	}
	public boolean hasAlliance()
	{
		if(StringFunctions.isEmpty(getAllianceID()))
		{
			return false;
		}
		return true;
	}
	/**
	 * The text set must be non-null, or the first iterator call throws. Each pass returns its
	 * first hit in the Set's iteration order, so with several candidates the pick depends on that
	 * order. Returns null if no pass matches.
	 */
	public MessageText getMessageTextBean(String locale)
	{
		// look for exact match
		Set texts = getMessageTexts();
		Iterator iterator = texts.iterator();
		while(iterator.hasNext())
		{
			MessageText messageTextBean = (MessageText)iterator.next();
			if(messageTextBean.getLocale() != null && messageTextBean.getLocale().equalsIgnoreCase(locale)) 
			{
				return messageTextBean;
			}
		}
		// if not found truncate the locale, now look for codes like "en"
		locale = truncateLocale(locale);
		// For "en_US" with texts "en_GB" and "fr", pass one misses. Here "en" equals the truncated
		// "en_GB", so en_GB is returned. A null locale stays null and cannot match in this pass.
		iterator = texts.iterator();
		while(iterator.hasNext())
		{
			MessageText messageTextBean = (MessageText)iterator.next();
			String myLocale = messageTextBean.getLocale();
			myLocale = truncateLocale(myLocale);
			if(myLocale != null && myLocale.equalsIgnoreCase(locale)) 
			{
				return messageTextBean;
			}
		}
		// fall back to a text without locale or marked "default"
		iterator = texts.iterator();
		while(iterator.hasNext())
		{
			MessageText messageTextBean = (MessageText)iterator.next();
			String myLocale = messageTextBean.getLocale();
			if(myLocale == null || myLocale.length() == 0 || myLocale.equalsIgnoreCase("default")) 
			{
				return messageTextBean;
			}
		}

		return null;
	}
}
