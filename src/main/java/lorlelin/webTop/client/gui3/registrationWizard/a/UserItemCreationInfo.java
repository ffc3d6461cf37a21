/*
 * Holds a user's registration details and the result of registering, and moves them to and from
 * XML. createDocumentFromBeanData builds a root "UserItemCreationInfo" element with a single
 * "userInfo" child that carries the fields as attributes, and getXmlStr and getByteArray serialize
 * that document through XMLUtil. The byte-array and string constructors parse such XML, and
 * initialize reads the same attributes back. The key constants are therefore the contract between
 * writer and reader. Caller input (credentials, names, profile) and result values (userItemID,
 * taken flags, errorCode) travel together in that one element.
 */
package lorlelin.webTop.client.gui3.registrationWizard.a;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lorlelin.util.io.XMLUtil;

public class UserItemCreationInfo
{
	/**
	 * String fields start as "" rather than null, so an untouched field passes the null checks in
	 * createDocumentFromBeanData and is written as an empty attribute instead of being left out.
	 */
	private String username = "";
    private String nonhashedPassword = "";
    private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String allianceID = "";
	private String localeInfo = "";
	
	
	private String computerCount = "";
	private String occupation = "";
	private String companyType = "";
	private String employeeCountTotal = "";
	private String ageGroup = "";
	private String gender = "";
	private String zipCode = "";
	private String country = "";
	private String media = "";
	
	/**
	 * Defaults to true, the same default initialize uses when the attribute is missing, so an
	 * absent flag reads back as what a new instance would hold.
	 */
	private boolean allowEmails = true;
    private boolean isUsernameAlreadyTaken = false;
    private boolean isEmailAlreadyTaken = false;
    /**
     * On a newly constructed instance userItemID and errorCode are 0. When parsed from XML that
     * lacks the attribute they become -1.
     */
    private int userItemID;
    private int errorCode;
    
	/**
	 * These strings are the XML element and attribute names used by both the writer and the
	 * reader. Changing one changes the format, which the other side must match.
	 */
	public static final String mainKey = "UserItemCreationInfo";	
	public static final String userInfoKey = "userInfo";
    public static final String usernameAttributeKey = "username";
    public static final String nonhashedPasswordAttributeKey = "nonhashedPassword";
	public static final String emailAttributeKey = "email";
	public static final String firstNameAttributeKey = "first";
    public static final String lastNameAttributeKey = "last";
    
    public static final String allianceIDAttributeKey = "allianceID";
    public static final String localeInfoAttributeKey = "localeInfo";
    
    // Profile info
    public static final String computerCountAttributeKey = "computerCount";
	public static final String occupationAttributeKey = "occupation";
	public static final String companyTypeAttributeKey = "companyType";
	public static final String employeeCountTotalAttributeKey = "employeeCountTotal";
	public static final String ageGroupAttributeKey = "ageGroup";
	public static final String genderAttributeKey = "gender";
	public static final String zipCodeAttributeKey = "zipCode";
	public static final String countryAttributeKey = "country";
	public static final String mediaAttributeKey = "media";

	public static final String allowEmailsAttributeKey = "allowEmails";

	public static final String newRegistrationFlag = "newregflag";

	public static final String userItemIDAttributeKey = "userItemID";
    public static final String usernameAlreadyTakenKey = "usernameAlreadyTaken";
	public static final String emailAlreadyTakenKey = "emailAlreadyTaken";	
	public static final String errorCodeKey = "errorCode";

	/**
	 * A new document is built on every call, so the string always reflects the field values at the
	 * time of the call.
	 */
	public String getXmlStr()
	{
		Document doc = createDocumentFromBeanData();
	
		return XMLUtil.convertToXmlString(doc);
	}
	
	/**
	 * Same path as getXmlStr, but XMLUtil serializes the document to bytes; the byte-array
	 * constructor reads this form back.
	 */
	public byte[] getByteArray()
	{
		Document doc = createDocumentFromBeanData();
		
		return XMLUtil.convertToByteArray(doc);
	}
	/**
	 * Creates a namespace-aware builder and a document with no namespace whose root is mainKey,
	 * then fills one userInfo child. If the parser configuration fails, it returns null after
	 * printing the stack trace.
	 */
	private Document createDocumentFromBeanData()
	{
		Document doc = null;
		Element rootElement = null;
		Element userInfoElement = null;
		
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			DocumentBuilder db = dbf.newDocumentBuilder();

			DOMImplementation dom = db.getDOMImplementation();
			doc = dom.createDocument(null, mainKey, null);
			
			rootElement = doc.getDocumentElement();

			// The root was just created and has no children, so this call gives a single userInfo
			// element that receives every attribute below.
			userInfoElement = XMLUtil.getOrCreateSingleChildElement(rootElement, userInfoKey);
			
		    // MANDATORY
			userInfoElement.setAttribute(usernameAttributeKey, username);

			userInfoElement.setAttribute(nonhashedPasswordAttributeKey, nonhashedPassword);

			userInfoElement.setAttribute(emailAttributeKey, email);
			
			userInfoElement.setAttribute(firstNameAttributeKey, firstName);
			
			userInfoElement.setAttribute(lastNameAttributeKey, lastName);

			// OPTIONAL
			if(allianceID != null)
				userInfoElement.setAttribute(allianceIDAttributeKey, allianceID);
			// A null allianceID or localeInfo leaves the attribute out. initialize then reads the
			// missing attribute as "", since DOM getAttribute returns an empty string for absent
			// attributes, so null does not survive a round trip.
			if(localeInfo != null)
				userInfoElement.setAttribute(localeInfoAttributeKey, localeInfo);
	
			// RETURN
			userInfoElement.setAttribute(userItemIDAttributeKey, Integer.toString(userItemID));
			// The return fields are written unconditionally. Even a request that has not been
			// processed yet carries userItemID="0", errorCode="0" and both taken flags as false.
			userInfoElement.setAttribute(usernameAlreadyTakenKey, XMLUtil.booleanToString(isUsernameAlreadyTaken));
			userInfoElement.setAttribute(emailAlreadyTakenKey, XMLUtil.booleanToString(isEmailAlreadyTaken));
			// A default instance writes errorCode as 0. Only XML with no errorCode attribute at
			// all parses to -1.
			userInfoElement.setAttribute(errorCodeKey, Integer.toString(errorCode));
			
			// OPTIONAL PROFILE INFO
			if(computerCount != null)
				userInfoElement.setAttribute(computerCountAttributeKey, computerCount);
			
			// Profile fields follow the same rule as the optional fields above: null omits the
			// attribute, and parsing that XML gives "" for the field.
			if(occupation != null)
				userInfoElement.setAttribute(occupationAttributeKey, occupation);
			
			if(companyType != null)
				userInfoElement.setAttribute(companyTypeAttributeKey, companyType);
			
			if(employeeCountTotal != null)
				userInfoElement.setAttribute(employeeCountTotalAttributeKey, employeeCountTotal);
			
			if(ageGroup != null)
				userInfoElement.setAttribute(ageGroupAttributeKey, ageGroup);
			
			if(gender != null)
				userInfoElement.setAttribute(genderAttributeKey, gender);
			
			if(zipCode != null)
				userInfoElement.setAttribute(zipCodeAttributeKey, zipCode);
			
			if(country != null)
				userInfoElement.setAttribute(countryAttributeKey, country);
			
			if(media != null)
				userInfoElement.setAttribute(mediaAttributeKey, media);
			
			// allowEmails is always written, so a reader of this output never falls back to its
			// default of true.
			userInfoElement.setAttribute(allowEmailsAttributeKey, XMLUtil.booleanToString(allowEmails));
			
		} catch (ParserConfigurationException pce) {
			// The exception is printed and not rethrown, so getXmlStr and getByteArray pass a null
			// document on to XMLUtil.
			pce.printStackTrace();
			return null;
		}
		
		return doc;
	}
	
	/**
	 * Sets only the identity fields. localeInfo and the profile fields keep their "" defaults, and
	 * userItemID and errorCode stay 0 until set.
	 */
	public UserItemCreationInfo(String username, String nonhashedPassword, String email, String firstName, String lastName, String allianceID)
	{
		this.username = username;
		this.nonhashedPassword = nonhashedPassword;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.allianceID = allianceID;
	}
	
	/**
	 * Replaces all nine profile fields in one call. An argument passed as null drops that
	 * attribute from the generated XML.
	 */
	public void setProfileInfo(String computerCount, String occupation,
			String companyType, String employeeCountTotal, String ageGroup,
			String gender, String zipCode, String country, String media) {
		
		this.computerCount = computerCount;
		this.occupation = occupation;
		this.companyType = companyType;
		this.employeeCountTotal = employeeCountTotal;
		this.ageGroup = ageGroup;
		this.gender = gender;
		this.zipCode = zipCode;
		this.country = country;
		this.media = media;
	}

	/**
	 * Every field keeps its declared default. This is the starting point for filling the bean
	 * through the setters.
	 */
	public UserItemCreationInfo()
	{
	}
	
	/**
	 * Parses the bytes into a DOM document with XMLUtil and copies its attributes into the fields
	 * through initialize.
	 */
	public UserItemCreationInfo(byte[] xmlByteArray)
	{
		Document doc = XMLUtil.convertToDocument(xmlByteArray);
		initialize(doc);
	}
	
	/**
	 * String counterpart of the byte-array constructor, reading XML such as getXmlStr produces.
	 */
	public UserItemCreationInfo(String xmlStr)
	{
		Document doc = XMLUtil.convertToDocument(xmlStr);
		initialize(doc);
	}
	
	/**
	 * Locates the single userInfo child of the root and copies each attribute into its field.
	 * String fields get "" for missing attributes. userItemID and errorCode fall back to -1, the
	 * taken flags to false, and allowEmails to true.
	 */
	private void initialize(Document doc) {
		Element rootElement = doc.getDocumentElement();

		Element userItemElement = XMLUtil.getSingleChildElement(rootElement, UserItemCreationInfo.userInfoKey);
		
		// Get mandatory information
		username = userItemElement.getAttribute(usernameAttributeKey);
		nonhashedPassword = userItemElement.getAttribute(nonhashedPasswordAttributeKey);
		email = userItemElement.getAttribute(emailAttributeKey);
		firstName = userItemElement.getAttribute(firstNameAttributeKey);
		lastName = userItemElement.getAttribute(lastNameAttributeKey);
				
		// Get optional information
		userItemID = XMLUtil.getIntegerAttribute(userItemElement, userItemIDAttributeKey, -1);
		allianceID = userItemElement.getAttribute(allianceIDAttributeKey);
		localeInfo = userItemElement.getAttribute(localeInfoAttributeKey);
		
		// Get mandatory return information
		userItemID = XMLUtil.getIntegerAttribute(userItemElement, userItemIDAttributeKey, -1);
		// For example, XML containing errorCode="0" gives 0 here, while XML with the attribute
		// omitted gives -1, so -1 tells a caller that no code was sent.
		errorCode = XMLUtil.getIntegerAttribute(userItemElement, errorCodeKey, -1);
		
		// Get optional return information
		isUsernameAlreadyTaken = XMLUtil.getBooleanAttribute(userItemElement, usernameAlreadyTakenKey, false);
		isEmailAlreadyTaken = XMLUtil.getBooleanAttribute(userItemElement, emailAlreadyTakenKey, false);
		
		// Get profile info
		computerCount = userItemElement.getAttribute(computerCountAttributeKey);
	
		occupation = userItemElement.getAttribute(occupationAttributeKey);
		companyType = userItemElement.getAttribute(companyTypeAttributeKey);
		employeeCountTotal = userItemElement.getAttribute(employeeCountTotalAttributeKey);
		ageGroup = userItemElement.getAttribute(ageGroupAttributeKey);
		gender   = userItemElement.getAttribute(genderAttributeKey);
		zipCode =        userItemElement.getAttribute(zipCodeAttributeKey);
		country = userItemElement.getAttribute(countryAttributeKey);
		
		media = userItemElement.getAttribute(mediaAttributeKey);
		
		// Matches the field's declared default, so missing and default-constructed both mean
		// emails are allowed.
		allowEmails = XMLUtil.getBooleanAttribute(userItemElement, allowEmailsAttributeKey, true);
	}
	
	/**
	 * Prints every field to standard output. The password appears only as its length, so
	 * nonhashedPassword must be non-null when this is called.
	 */
	public void doReport()
	{
		System.out.println("USER ITEM INFO");
		System.out.println("   Username       : " + username);
		
	    System.out.println("   Password Length: " + nonhashedPassword.length());

		System.out.println("   Email          : " + email);
		System.out.println("   First name     : " + firstName);
		System.out.println("   Last name      : " + lastName);
		System.out.println("   AllianceID     : " + allianceID);
		System.out.println("   Locale Info    : " + localeInfo);
		System.out.println("   UserItemID     : " + userItemID);
		System.out.println("   usernameTaken  : " + isUsernameAlreadyTaken);
		System.out.println("   emailTaken     : " + isEmailAlreadyTaken);
		System.out.println("   allowEmails    : " + allowEmails);
		System.out.println("   errorCode    : " + errorCode);
		
		System.out.println("PROFILE INFO");
		System.out.println("   computerCount     : " + computerCount);
		System.out.println("   occupation        : " + occupation);
		System.out.println("   companyType       : " + companyType);
		System.out.println("   employeeCountTotal: " + employeeCountTotal);
		System.out.println("   ageGroup          : " + ageGroup);
		System.out.println("   gender            : " + gender);
		System.out.println("   zipCode           : " + zipCode);
		System.out.println("   country           : " + country);
		System.out.println("   media             : " + media);
	}

    /**
     * True when the parsed reply carried usernameAlreadyTaken as true. A new instance, or XML
     * without the attribute, gives false.
     */
    public boolean isUsernameAlreadyTaken() {
        return isUsernameAlreadyTaken;
    }
    public void setUsernameAlreadyTaken(boolean isUsernameAlreadyTaken) {
        this.isUsernameAlreadyTaken = isUsernameAlreadyTaken;
    }
    public boolean isEmailAlreadyTaken() {
        return isEmailAlreadyTaken;
    }
    /**
     * Set on the result side; createDocumentFromBeanData writes it through XMLUtil.booleanToString
     * and initialize reads it with getBooleanAttribute.
     */
    public void setEmailAlreadyTaken(boolean isEmailAlreadyTaken) {
        this.isEmailAlreadyTaken = isEmailAlreadyTaken;
    }

	public String getLocaleInfo() {
		return localeInfo;
	}

	public void setLocaleInfo(String localeInfo) {
		this.localeInfo = localeInfo;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returned exactly as stored or parsed; nothing here changes it on the way in or out.
	 */
	public String getNonhashedPassword() {
		return nonhashedPassword;
	}

	public void setNonhashedPassword(String nonhashedPassword) {
		this.nonhashedPassword = nonhashedPassword;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Holds 0 on a new instance and -1 after parsing XML without a userItemID attribute.
	 */
	public int getUserItemID() {
		return userItemID;
	}

	public void setUserItemID(int userItemID) {
		this.userItemID = userItemID;
	}

	/**
	 * Written into the XML as a decimal string by createDocumentFromBeanData whenever the document
	 * is built.
	 */
	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public String getAllianceID() {
		return allianceID;
	}

	public void setAllianceID(String allianceID) {
		this.allianceID = allianceID;
	}

	public String getComputerCount() {
		return computerCount;
	}

	public void setComputerCount(String computerCount) {
		this.computerCount = computerCount;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getCompanyType() {
		return companyType;
	}

	public void setCompanyType(String companyType) {
		this.companyType = companyType;
	}

	public String getEmployeeCountTotal() {
		return employeeCountTotal;
	}

	public void setEmployeeCountTotal(String employeeCountTotal) {
		this.employeeCountTotal = employeeCountTotal;
	}

	public String getAgeGroup() {
		return ageGroup;
	}

	public void setAgeGroup(String ageGroup) {
		this.ageGroup = ageGroup;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getMedia() {
		return media;
	}

	/**
	 * Like the other profile setters, a null value here leaves the attribute out of the next
	 * generated document.
	 */
	public void setMedia(String media) {
		this.media = media;
	}

	public boolean isAllowEmails() {
		return allowEmails;
	}

	/**
	 * Always serialized, whichever value is set.
	 */
	public void setAllowEmails(boolean allowEmails) {
		this.allowEmails = allowEmails;
	}
}
