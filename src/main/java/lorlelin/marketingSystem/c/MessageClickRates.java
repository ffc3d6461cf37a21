/*
 * Carries one message member ID and BigDecimal click rates, one total and ten per-locale, and
 * formats a per-locale rate for output. The constructor sets only the ID, so every rate stays null
 * until its setter runs. getLocaleRate maps a locale string to one of the ten per-locale fields
 * through its position in f.allLocalesIgnoreCase and renders that rate to four decimals, or as an
 * empty cell marker when unset.
 */
package lorlelin.marketingSystem.c;

import java.math.BigDecimal;

public class MessageClickRates {
	private int messageMemberID;
	/**
	 * getLocaleRate never returns this value; only its own getter does.
	 */
	private BigDecimal totalClickRate;
	private BigDecimal enClickRate;
	private BigDecimal frClickRate;
	private BigDecimal deClickRate;
	private BigDecimal itClickRate;
	private BigDecimal esClickRate;
	private BigDecimal cnClickRate;
	private BigDecimal twClickRate;
	private BigDecimal hkClickRate;
	private BigDecimal koClickRate;
	private BigDecimal jaClickRate;
	
	public MessageClickRates(int messageMemberID) 
	{
		this.messageMemberID = messageMemberID;
	}
	public int getMessageMemberID() {
		return messageMemberID;
	}
	public void setMessageMemberID(int messageMemberID) {
		this.messageMemberID = messageMemberID;
	}
	public BigDecimal getTotalClickRate() {
		return totalClickRate;
	}
	public void setTotalClickRate(BigDecimal totalClickRate) {
		this.totalClickRate = totalClickRate;
	}
	public BigDecimal getEnClickRate() {
		return enClickRate;
	}
	public void setEnClickRate(BigDecimal enClickRate) {
		this.enClickRate = enClickRate;
	}
	public BigDecimal getFrClickRate() {
		return frClickRate;
	}
	public void setFrClickRate(BigDecimal frClickRate) {
		this.frClickRate = frClickRate;
	}
	public BigDecimal getDeClickRate() {
		return deClickRate;
	}
	public void setDeClickRate(BigDecimal deClickRate) {
		this.deClickRate = deClickRate;
	}
	public BigDecimal getItClickRate() {
		return itClickRate;
	}
	public void setItClickRate(BigDecimal itClickRate) {
		this.itClickRate = itClickRate;
	}
	public BigDecimal getEsClickRate() {
		return esClickRate;
	}
	public void setEsClickRate(BigDecimal esClickRate) {
		this.esClickRate = esClickRate;
	}
	public BigDecimal getCnClickRate() {
		return cnClickRate;
	}
	public void setCnClickRate(BigDecimal cnClickRate) {
		this.cnClickRate = cnClickRate;
	}
	public BigDecimal getTwClickRate() {
		return twClickRate;
	}
	public void setTwClickRate(BigDecimal twClickRate) {
		this.twClickRate = twClickRate;
	}
	public BigDecimal getHkClickRate() {
		return hkClickRate;
	}
	public void setHkClickRate(BigDecimal hkClickRate) {
		this.hkClickRate = hkClickRate;
	}
	public BigDecimal getKoClickRate() {
		return koClickRate;
	}
	public void setKoClickRate(BigDecimal koClickRate) {
		this.koClickRate = koClickRate;
	}
	public BigDecimal getJaClickRate() {
		return jaClickRate;
	}
	public void setJaClickRate(BigDecimal jaClickRate) {
		this.jaClickRate = jaClickRate;
	}
	/**
	 * Returns the chosen rate as text rounded half-up to four decimals, for example 0.123456 gives
	 * 0.1235 and 0.5 gives 0.5000. An unset rate gives &nbsp; for HTML output or an empty string
	 * when isCSV is true. A null locale throws NullPointerException at toLowerCase.
	 */
	public String getLocaleRate(String locale, boolean isCSV)
	{
		// The lowercased locale is looked up by position: 1 de, 2 fr, 3 it, 4 es, 5 cn, 6 hk, 7
		// tw, 8 ja, 9 ko. Any other result, including 0 and the -1 that indexOf gives when the
		// locale is absent, falls to the default branch and the en rate, so an unknown locale
		// reports the en figure instead of failing.
		int localeIndex = f.allLocalesIgnoreCase.indexOf(locale.toLowerCase());
		String clickRate = null;
		// &nbsp; is the HTML non-breaking space entity, used for a null rate in HTML output; CSV
		// output swaps it for an empty field on the next line.
		String emptyString = "&nbsp;";
		if (isCSV) emptyString = "";
		switch(localeIndex)
		{
			case 1:
			{
				clickRate = ((getDeClickRate() == null) ? emptyString : getDeClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
			case 2:
			{
				clickRate = ((getFrClickRate() == null) ? emptyString : getFrClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
			case 3:
			{
				clickRate = ((getItClickRate() == null) ? emptyString : getItClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString()); 
				break;
			}
			case 4:
			{
				clickRate = ((getEsClickRate() == null) ? emptyString : getEsClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
			case 5:
			{
				clickRate = ((getCnClickRate() == null) ? emptyString : getCnClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
			case 6:
			{
				clickRate = ((getHkClickRate() == null) ? emptyString : getHkClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString()); 
				break;
			}
			case 7:
			{
				clickRate = ((getTwClickRate() == null) ? emptyString : getTwClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}	
			case 8:
			{
				clickRate = ((getJaClickRate() == null) ? emptyString : getJaClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
			case 9:
			{
				clickRate = ((getKoClickRate() == null) ? emptyString : getKoClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
			// Position 0 and every unmatched locale end here, so the en rate doubles as the
			// fallback.
			default:
			{
				clickRate = ((getEnClickRate() == null) ? emptyString : getEnClickRate().setScale(4, BigDecimal.ROUND_HALF_UP).toString());
				break;
			}
		}
		return clickRate;
	}
}
