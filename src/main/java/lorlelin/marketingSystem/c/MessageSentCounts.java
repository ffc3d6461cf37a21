/*
 * Holds the sent counts for one message member: a total plus one count per locale, keyed by the
 * member ID given to the constructor. Callers fill each count through its setter and read the
 * counts back one at a time or by locale name through getLocaleCount. That method maps a locale
 * string to one of the ten per-locale fields. Nothing here derives the total from the per-locale
 * values, so whoever sets the counts has to keep them consistent.
 */
package lorlelin.marketingSystem.c;

public class MessageSentCounts {
    
    private int messageMemberID;
    
    /**
     * Set on its own and not recomputed when a per-locale count changes.
     */
    private int totalSentCount;
    private int enSentCount;
    private int frSentCount;
    private int deSentCount;
    private int itSentCount;
    private int esSentCount;
    private int cnSentCount;
    private int twSentCount;
    private int hkSentCount;
    private int koSentCount;
    private int jaSentCount;
    
    public MessageSentCounts (int messageMemberID) {
        this.messageMemberID = messageMemberID;
    }
    
    public int getMessageMemberID() {
        return messageMemberID;
    }

    public void setMessageMemberID(int messageMemberID) {
        this.messageMemberID = messageMemberID;
    }

    public int getTotalSentCount() {
        return totalSentCount;
    }

    public void setTotalSentCount(int totalSentCount) {
        this.totalSentCount = totalSentCount;
    }

    public int getEnSentCount() {
        return enSentCount;
    }

    public void setEnSentCount(int enSentCount) {
        this.enSentCount = enSentCount;
    }

    public int getFrSentCount() {
        return frSentCount;
    }

    public void setFrSentCount(int frSentCount) {
        this.frSentCount = frSentCount;
    }

    public int getDeSentCount() {
        return deSentCount;
    }

    public void setDeSentCount(int deSentCount) {
        this.deSentCount = deSentCount;
    }

    public int getItSentCount() {
        return itSentCount;
    }

    public void setItSentCount(int itSentCount) {
        this.itSentCount = itSentCount;
    }

    public int getEsSentCount() {
        return esSentCount;
    }

    public void setEsSentCount(int esSentCount) {
        this.esSentCount = esSentCount;
    }

    public int getCnSentCount() {
        return cnSentCount;
    }

    public void setCnSentCount(int cnSentCount) {
        this.cnSentCount = cnSentCount;
    }

    public int getTwSentCount() {
        return twSentCount;
    }

    public void setTwSentCount(int twSentCount) {
        this.twSentCount = twSentCount;
    }

    public int getHkSentCount() {
        return hkSentCount;
    }

    public void setHkSentCount(int hkSentCount) {
        this.hkSentCount = hkSentCount;
    }

    public int getKoSentCount() {
        return koSentCount;
    }

    public void setKoSentCount(int koSentCount) {
        this.koSentCount = koSentCount;
    }

    public int getJaSentCount() {
        return jaSentCount;
    }

    public void setJaSentCount(int jaSentCount) {
        this.jaSentCount = jaSentCount;
    }
    
    /**
     * The locale is lowercased before the lookup, so a null locale throws NullPointerException.
     * The position returned by f.allLocalesIgnoreCase.indexOf picks the field as the cases below
     * list it: 1 gives the de count and 9 gives the ko count. Position 0 and every value outside 1
     * to 9 fall through to the en count, so a locale that doesn't match returns the en count
     * rather than failing. The -1 initial value is always overwritten by the switch.
     */
    public int getLocaleCount(String locale) {
        int localeIndex = f.allLocalesIgnoreCase.indexOf(locale.toLowerCase());
        int clickCount = -1;
        switch (localeIndex) {
            case 1: clickCount = getDeSentCount(); break;
            case 2: clickCount = getFrSentCount(); break;
            case 3: clickCount = getItSentCount(); break;
            case 4: clickCount = getEsSentCount(); break;
            case 5: clickCount = getCnSentCount(); break;
            case 6: clickCount = getHkSentCount(); break;
            case 7: clickCount = getTwSentCount(); break;
            case 8: clickCount = getJaSentCount(); break;
            case 9: clickCount = getKoSentCount(); break;
            case 0:
            default: clickCount = getEnSentCount();
        }
        return clickCount;
    }
}
