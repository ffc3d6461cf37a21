package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

//This object only handles translating four of the common characters, " & < and >

public class HTMLEntityConverter {

	/**
	 * The three lists are matched by index and must stay the same length and order; listCount
	 * takes its bound from this one.
	 */
	private static final char characterList[] = {'"','&','<','>'};
	private static final String entityNameList[] = {"&quot;","&amp;","&lt;","&gt;"};
	private static final String entityNumberList[] = {"&#34;","&#38;","&#60;","&#62;"};
	private static int listCount = characterList.length;

	/**
	 * Returns null for any character outside the four listed, which the encoders treat as "leave
	 * unchanged".
	 */
	public static String getEntityNameFromCharacter(char characterToTranslate) {

		String entityName = null;
		for (int i = 0;i<listCount;i++) {
			if (characterList[i] == characterToTranslate) {
				entityName = entityNameList[i];
				break;
			}
		}
		return entityName;

	}

	public static String getEntityNumberFromCharacter(char characterToTranslate) {

		String entityName = null;
		for (int i = 0;i<listCount;i++) {
			if (characterList[i] == characterToTranslate) {
				entityName = entityNumberList[i];
				break;
			}
		}
		return entityName;

	}
	public static String hTMLEntityEncodeStringUsingNames(String sourceString) {

		// A null source gives null back rather than an empty string.
		if (sourceString == null) {
			return null;
		} else {
			StringBuffer hTMLEntityEncodedByNameString = new StringBuffer(sourceString);

//			Convert starting at the end of the String so that if multiple characters are replaced (Such as &lt;) then the string
//			will not be checked for these characters repetitively.  Anyway the for statement can be a for statement rather than
//			a "while(true) {for..."

			for (int i = hTMLEntityEncodedByNameString.length(); i >0; i--) {
				String entityName = getEntityNameFromCharacter(hTMLEntityEncodedByNameString.charAt(i-1));
				if (entityName != null) {
					// Working from the end means each replacement only shifts text already
					// scanned, so the '&' of an inserted entity is never re-encoded; "a<b" becomes
					// "a&lt;b", not "a&amp;lt;b".
					hTMLEntityEncodedByNameString.replace(i-1, i, entityName);
				}
			}

			return hTMLEntityEncodedByNameString.toString();
		}
	}
	public static String hTMLEntityEncodeStringUsingNumbers(String sourceString) {
		
		if (sourceString == null) {
			return null;
		}
		
		StringBuffer hTMLEntityEncodedByNumberString = new StringBuffer(sourceString);
		
//		Convert starting at the end of the String so that if multiple characters are replaced (Such as &lt;) then the string
//		will not be checked for these characters repetitively.  Anyway the for statement can be a for statement rather than
//		a "while(true) {for..."

		for (int i = hTMLEntityEncodedByNumberString.length(); i >0; i--) {
			String entityName = getEntityNumberFromCharacter(hTMLEntityEncodedByNumberString.charAt(i-1));
			if (entityName != null) {
				hTMLEntityEncodedByNumberString.replace(i-1, i, entityName);
			}
		}
		
		return hTMLEntityEncodedByNumberString.toString();
	}
	
	public static void main(String[] args) {
		getEntityNameFromCharacter('<');
		getEntityNumberFromCharacter('<');
		hTMLEntityEncodeStringUsingNames("<HI>");
		hTMLEntityEncodeStringUsingNumbers("<HI>");
		int value = 1;




	}

}
