/*
 * Keeps click counters for one marketing URL: a total plus ten per-locale counts held as plain
 * fields. getLocaleIndex and getLocaleClicks share the same lowercased lookup in
 * f.allLocalesIgnoreCase, and getLocaleClicks maps the resulting position to a counter through a
 * fixed switch, so that switch order must stay in step with the lookup.
 */
package lorlelin.marketingSystem.c;

/**
 * This class holds the number of clicks, in total and per Locale,
 * for a marketing URL.
 *
 */
public class UrlClickCounts {
	
	private int marketingURLID;
	private int totalClicks;
	
	// Counting clicks per Locale
	private int enLocaleClicks;
	private int frLocaleClicks;
	private int deLocaleClicks;
	private int itLocaleClicks;
	private int esLocaleClicks;
	private int cnLocaleClicks;
	private int hkLocaleClicks;
	private int twLocaleClicks;
	private int koLocaleClicks;
	private int jaLocaleClicks;
		
	// Constructors
	public UrlClickCounts(int marketingURLID) {
		// Only the URL ID is set; the total and all locale counters start at 0 until their setters
		// run.
		this.marketingURLID = marketingURLID;
	}
	
	// Getters/Setters
	public int getMarketingURLID() {
		return marketingURLID;
	}
	public void setMarketingURLID(int marketingURLID) {
		this.marketingURLID = marketingURLID;
	}
	public int getTotalClicks() {
		return totalClicks;
	}
	/**
	 * The total is stored as given and is not derived from the locale counters.
	 */
	public void setTotalClicks(int totalClickCounts) {
		this.totalClicks = totalClickCounts;
	}
	
	public int getEnLocaleClicks() {
		return enLocaleClicks;
	}

	public void setEnLocaleClicks(int enLocaleClicks) {
		this.enLocaleClicks = enLocaleClicks;
	}

	public int getFrLocaleClicks() {
		return frLocaleClicks;
	}

	public void setFrLocaleClicks(int frLocaleClicks) {
		this.frLocaleClicks = frLocaleClicks;
	}

	public int getDeLocaleClicks() {
		return deLocaleClicks;
	}

	public void setDeLocaleClicks(int deLocaleClicks) {
		this.deLocaleClicks = deLocaleClicks;
	}

	public int getItLocaleClicks() {
		return itLocaleClicks;
	}

	public void setItLocaleClicks(int itLocaleClicks) {
		this.itLocaleClicks = itLocaleClicks;
	}

	public int getEsLocaleClicks() {
		return esLocaleClicks;
	}

	public void setEsLocaleClicks(int esLocaleClicks) {
		this.esLocaleClicks = esLocaleClicks;
	}

	public int getCnLocaleClicks() {
		return cnLocaleClicks;
	}

	public void setCnLocaleClicks(int cnLocaleClicks) {
		this.cnLocaleClicks = cnLocaleClicks;
	}

	public int getHkLocaleClicks() {
		return hkLocaleClicks;
	}

	public void setHkLocaleClicks(int hkLocaleclicks) {
		this.hkLocaleClicks = hkLocaleclicks;
	}

	public int getTwLocaleClicks() {
		return twLocaleClicks;
	}

	public void setTwLocaleClicks(int twLocaleClicks) {
		this.twLocaleClicks = twLocaleClicks;
	}

	public int getJaLocaleClicks() {
		return jaLocaleClicks;
	}

	public void setJaLocaleClicks(int jaLocaleclicks) {
		this.jaLocaleClicks = jaLocaleclicks;
	}
	
	public int getKoLocaleClicks() {
		return koLocaleClicks;
	}

	public void setKoLocaleClicks(int koLocaleclicks) {
		this.koLocaleClicks = koLocaleclicks;
	}

	
	public static int getLocaleIndex(String locale) {
       // Static, so callers can learn a locale's position without an instance, using the same
       // lowercasing as getLocaleClicks; a null locale throws NullPointerException.
       return f.allLocalesIgnoreCase.indexOf(locale.toLowerCase());   
	}
	
	public int getLocaleClicks(String locale) {
	 	int index = f.allLocalesIgnoreCase.indexOf(locale.toLowerCase());
		System.out.println("***getLocaleClicks() locale: " +locale 
                + " index: "+ index);
	 	int clicks = -1;
	 	
	 	// The position chooses the counter in switch order, which differs from the field order (de
	 	// before fr, hk before tw, ja before ko). A position outside 0 to 9, including -1, falls
	 	// to default and yields the en count, so an unmatched locale cannot be told apart from en
	 	// by the result: position 8 returns jaLocaleClicks, position 10 returns enLocaleClicks.
	 	switch(index) {
	 		case 0: // en	 - english
	 			clicks = this.getEnLocaleClicks();
	 			break;
	 		case 1: // de	 - deutsch
	 			clicks = this.getDeLocaleClicks();
	 			break;
	 		case 2: // fr	 - french
	 			clicks = this.getFrLocaleClicks();
	 			break;
	 		case 3: // it	 - italiano
	 			clicks = this.getItLocaleClicks();
	 			break;
	 		case 4: // es	 - espanol
	 			clicks = this.getEsLocaleClicks();
	 			break;
	 		case 5: // cn	 - chinese
	 			clicks = this.getCnLocaleClicks();
	 			break;
	 		case 6: // hk	 - hong kong
	 			clicks = this.getHkLocaleClicks();
	 			break;
	 		case 7: // tw	 - taiwan
	 			clicks = this.getTwLocaleClicks();
	 			break;
	 		case 8: // ja	 - japanese
	 			clicks = this.getJaLocaleClicks();
	 			break;
	 		case 9: // ko	 - korean
	 			clicks = this.getKoLocaleClicks();
	 			break;
	 		default:
	 			clicks = this.getEnLocaleClicks();
	 			break;
	 	}
		return clicks;		
	}
}
