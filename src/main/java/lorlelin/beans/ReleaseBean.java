package lorlelin.beans;

import java.util.Date;

import org.resilientefforts.struts.StrutsObjectBean;

/**This Class represents a release.
 */
public class ReleaseBean extends StrutsObjectBean {

	/**
	 * A primitive int that reads 0 until set, so an unset release cannot be told from one whose id
	 * is 0.
	 */
	private int releaseId;
	private String releaseType;
	private String version;
	private String filePath;
	/**
	 * The getter and setter pass the same Date instance. Since Date is mutable, a caller that
	 * changes the returned date changes this release too.
	 */
	private Date enteredOn;

	/**
	 * @return Returns the releaseId.
	 */
	public int getReleaseId() {
		return releaseId;
	}
	/**
	 * @return Returns the enteredOn date.
	 */
	public Date getEnteredOn() {
		return enteredOn;
	}
	/**
	 * @return Returns the path of the file.
	 */
	public String getFilePath() {
		return filePath;
	}
	/**
	 * @return Returns the release type.
	 */
	public String getReleaseType() {
		return releaseType;
	}
	/**
	 * @return Returns the version on the file
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param releaseId the releaseId to set
	 */
	public void setReleaseId(int releaseId) {
		this.releaseId = releaseId;
	}
	/**
	 * @param enteredOn the enteredOn date to set
	 */
	public void setEnteredOn(Date enteredOn) {
		this.enteredOn = enteredOn;
	}
	/**
	 * @param filePath the filepath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	/**
	 * @param releaseType the releaseType to set
	 */
	public void setReleaseType(String releaseType) {
		this.releaseType = releaseType;
	}
	/**
	 * @param version the version string to set.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
