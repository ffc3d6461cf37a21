/*
 * Holds a pair of strings, a caption shown to users and the matching value stored in the database,
 * each of which can be read and replaced.
 */
package lorlelin.marketingSystem.fastMark;

public class CaptionDbValue {
	private String userCaption;
	private String dbValue;
	
	public CaptionDbValue(String userCaption, String dbValue) {
		super();
		this.userCaption = userCaption;
		this.dbValue = dbValue;
	}
	
	public String getUserCaption() {
		return userCaption;
	}
	public void setUserCaption(String userCaption) {
		this.userCaption = userCaption;
	}
	public String getDbValue() {
		return dbValue;
	}
	public void setDbValue(String dbValue) {
		this.dbValue = dbValue;
	}
}
