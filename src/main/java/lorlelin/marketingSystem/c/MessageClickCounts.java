/*
 * Keeps click counters for one message member: a total plus ten per-locale counts, each stored and
 * read as given through its accessors. getLocaleCount turns a locale string into a position
 * through f.allLocalesIgnoreCase and maps that position to one counter, so reading by locale
 * depends on that lookup and the switch order staying in step.
 */
package lorlelin.marketingSystem.c;

/**
 * This class holds the number of clicks, in total and per Locale,
 * for a Promo Message member.
 *
 */
public class MessageClickCounts {
	
	private int messageMemberID;
	private int totalClickCounts;
	
	// Counting clicks per Locale
	private int enClickCount;
	private int frClickCount;
	private int deClickCount;
	private int itClickCount;
	private int esClickCount;
	private int cnClickCount;
	private int twClickCount;
	private int hkClickCount;
	private int koClickCount;
	private int jaClickCount;
	
	// Constructors
	public MessageClickCounts(int messageMemberID) {
		// Only the member ID is set here; the total and every locale counter start at 0 as Java
		// int defaults until their setters run.
		this.messageMemberID = messageMemberID;
	}
	
	// Getters/Setters
	public int getMessageMemberID() {
		return messageMemberID;
	}
	public void setMessageMemberID(int messageMemberID) {
		this.messageMemberID = messageMemberID;
	}
	public int getTotalClickCounts() {
		return totalClickCounts;
	}
	/**
	 * The total is stored exactly as passed; nothing in this class adds up the locale counters, so
	 * keeping it equal to their sum is left to the caller.
	 */
	public void setTotalClickCounts(int totalClickCounts) {
		this.totalClickCounts = totalClickCounts;
	}
	
	public int getEnClickCount() {
		return enClickCount;
	}

	public void setEnClickCount(int enClickCount) {
		this.enClickCount = enClickCount;
	}

	public int getFrClickCount() {
		return frClickCount;
	}

	public void setFrClickCount(int frClickCount) {
		this.frClickCount = frClickCount;
	}

	public int getDeClickCount() {
		return deClickCount;
	}

	public void setDeClickCount(int deClickCount) {
		this.deClickCount = deClickCount;
	}

	public int getItClickCount() {
		return itClickCount;
	}

	public void setItClickCount(int itClickCount) {
		this.itClickCount = itClickCount;
	}

	public int getEsClickCount() {
		return esClickCount;
	}

	public void setEsClickCount(int esClickCount) {
		this.esClickCount = esClickCount;
	}

	public int getCnClickCount() {
		return cnClickCount;
	}

	public void setCnClickCount(int cnClickCount) {
		this.cnClickCount = cnClickCount;
	}

	public int getTwClickCount() {
		return twClickCount;
	}

	public void setTwClickCount(int twClickCount) {
		this.twClickCount = twClickCount;
	}

	public int getHkClickCount() {
		return hkClickCount;
	}

	public void setHkClickCount(int hkClickCount) {
		this.hkClickCount = hkClickCount;
	}

	public int getKoClickCount() {
		return koClickCount;
	}

	public void setKoClickCount(int koClickCount) {
		this.koClickCount = koClickCount;
	}

	public int getJaClickCount() {
		return jaClickCount;
	}

	public void setJaClickCount(int jaClickCount) {
		this.jaClickCount = jaClickCount;
	}

	public int getLocaleCount(String locale) {
	 	// The locale is lowercased before the lookup, so the case of the caller's string does not
	 	// change the position; a null locale throws NullPointerException here.
	 	int index = f.allLocalesIgnoreCase.indexOf(locale.toLowerCase());
		System.out.println("***getLocaleCount() locale: " +locale 
                + " index: "+ index);
	 	int clicks = -1;
	 	
	 	// Positions follow this switch, not the field order (1 is de, 2 is fr, 6 is hk, 7 is tw),
	 	// so reordering either side silently returns the wrong counter. Any position outside 0 to
	 	// 9, such as -1, reaches default and returns the en count: a lookup giving 5 returns
	 	// cnClickCount, one giving 12 returns enClickCount.
	 	switch(index) {
	 		case 0: // en	 - english
	 			clicks = this.getEnClickCount();
	 			break;
	 		case 1: // de	 - deutsch
	 			clicks = this.getDeClickCount();
	 			break;
	 		case 2: // fr	 - french
	 			clicks = this.getFrClickCount();
	 			break;
	 		case 3: // it	 - italiano
	 			clicks = this.getItClickCount();
	 			break;
	 		case 4: // es	 - espanol
	 			clicks = this.getEsClickCount();
	 			break;
	 		case 5: // cn	 - chinese
	 			clicks = this.getCnClickCount();
	 			break;
	 		case 6: // hk	 - hong kong
	 			clicks = this.getHkClickCount();
	 			break;
	 		case 7: // tw	 - taiwan
	 			clicks = this.getTwClickCount();
	 			break;
	 		case 8: // ja	 - japanese
	 			clicks = this.getJaClickCount();
	 			break;
	 		case 9: // ko	 - korean
	 			clicks = this.getKoClickCount();
	 			break;
	 		default:
	 			clicks = this.getEnClickCount();
	 			break;
	 	}
		return clicks;
	}
	
}
