package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

/**
 * Utility class for determing if certain features of user's alliance exist
 */
public class AllianceUtils {
	
	/**
	 * Returns true if user's alliance id is AWDNAS
	 */
	public static boolean isNASActive(){
		String alliance = SVStyle.getAlliance();
		return alliance.equals("AWDNAS");
	}
	
    /**
     * Returns true if user's alliance id is AWDNAS, AWDDAS,
     * AWDMBHOME, AWDMBESSENTIAL, AWDMBOFFICE or AWDNG
     */
    public static boolean isWesternDigitalAlliance(){
        String alliance = SVStyle.getAlliance();
        // Matches are exact and case-sensitive. This list differs from doShowBonusFrame: AWDDAS
        // appears only here, and AWDPP3 only there.
        return (alliance.equals("AWDNAS") || alliance.equals("AWDDAS") || alliance.equals("AWDMBHOME") || alliance.equals("AWDMBESSENTIAL") || alliance.equals("AWDMBOFFICE") || alliance.equals("AWDNG"));
    }

    /**
     * Returns true if the bonus frame should be displayed, i.e. if user's alliance id is
     * AWDNAS, AWDMBOFFICE, AWDMBHOME, AWDMBESSENTIAL, AWDPP3 or AWDNG
     */
    public static boolean doShowBonusFrame(){
        String alliance = SVStyle.getAlliance();
        // Editing one alliance list does not change the other, so an id added here is not
        // automatically treated as part of that group.
        return (alliance.equals("AWDNAS") || alliance.equals("AWDMBOFFICE") || alliance.equals("AWDMBHOME") || alliance.equals("AWDMBESSENTIAL") || alliance.equals("AWDPP3") || alliance.equals("AWDNG"));
    }
}
