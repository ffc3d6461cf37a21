/*
 * Holds one billing transaction's details as a mutable bean, filled either by setters or by
 * parsing an XML purchase document. The byte-array and String constructors both turn their input
 * into a DOM Document through XMLUtil and hand it to initialize. initialize walks a fixed element
 * path and copies text content into a subset of the fields, using the same setters callers use.
 * Fields the XML does not cover, such as amount, result codes and card details, stay at their
 * defaults until set explicitly.
 */
package lorlelin.webTop.server.billingSystem;

import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lorlelin.util.io.XMLUtil;

public class BillingRecord {
	/**
	 * Element names that initialize looks up. XML names are case-sensitive, so each must match the
	 * incoming tag exactly or the lookup will not find it.
	 */
	public static String PURCHASE = "Purchase";
	public static String PURCHASEID = "PurchaseId";
	public static String PAYMENT_DATE = "PaymentCompleteDate";
	public static String PAYMENT_STATUS = "PaymentStatus";

	/**
	 * Street1, City, PostalCode, StateId and Country are read as children of Address, which sits
	 * under BillingContact next to Email.
	 */
	public static String CUSTOMER_DATA = "CustomerData";
	public static String BILLING_CONTACT = "BillingContact";
	public static String FIRSTNAME = "FirstName";
	public static String LASTNAME = "LastName";
	public static String EMAIL = "Email";
	public static String ADDRESS = "Address";
	public static String STREET = "Street1";
	public static String CITY = "City";
	public static String POSTAL_CODE = "PostalCode";
	public static String STATEID = "StateId";
	public static String COUNTRY = "Country";
	
	/**
	 * PaymentType, Currency and CCType are read from CustomerPaymentData, while Language is read
	 * directly from CustomerData, not from the payment block.
	 */
	public static String CUSTOMER_PAYMENT_DATA = "CustomerPaymentData";
	public static String PAYMENT_TYPE = "PaymentType";
	public static String CURRENCY = "Currency";
	public static String CCTYPE = "CCType";
	public static String LANGUAGE = "Language";
	public static String REGNAME = "RegName";
	
	/**
	 * PurchaseItem is a child of Purchase, and only its ProductId is read.
	 */
	public static String PURCHASE_ITEM = "PurchaseItem";
	public static String PRODUCTID = "ProductId";
	
	public static String NOTIFICATION_NO = "NotificationNo";
	
	/**
	 * Every object field starts as null, meaning not yet set. Fields with no XML source are only
	 * ever populated through their setters.
	 */
	private String rpref = null;
	private BigDecimal amount = null;
	private String respMsg = null;
	private String result = null;
	private String billingEmail = null;
	private String authCode = null;
	private String avsAddr = null;
	private String avsZip = null;
	private String cvv2Match = null;
	private String timeStamp = null;
	private String profileID = null;
	private String trxPnref = null;
	private String trxResult = null;
	private String trxRespMsg = null;
	private String trxType = null;
	private String action = null;
	private String optionTrxType = null;
	private String optionTrxAmt = null;
	private String status = null;
	/**
	 * paymentNumber, retryNumber and batchID use -1 as their unset value because an int cannot be
	 * null. A stored -1 therefore reads back the same as never set.
	 */
	private int paymentNumber = -1;
	private int retryNumber = -1;
	private String retryReason = null;
	private String origTransID = null;
	private String paymentType = null;
	private String ccType = null;
	private String ccNum = null;
	private String expires = null;
	private String comment1 = null;
	private String comment2 = null;
	/**
	 * taxAmount, like amount, stays null until its setter is called, since no amount is parsed
	 * from the XML.
	 */
	private BigDecimal taxAmount = null;
	private String invNum = null;
	private int batchID = -1;
	private String name = null;
	private String address = null;
	private String city = null;
	private String state = null;
	private String zip = null;
	private String country = null;
	private String currency = null;
	private String language = null;
	private String productId = null;
	
	/**
	 * Leaves all fields at their defaults for callers that build a record field by field.
	 */
	public BillingRecord(){
		
	}

	/**
	 * Parses the raw bytes into a Document and fills the XML-backed fields. How the bytes are
	 * decoded and how malformed input is handled is up to XMLUtil.
	 */
	public BillingRecord(byte[] data){
		Document doc = XMLUtil.convertToDocument(data);
		initialize(doc);
	}
	
	/**
	 * Same as the byte-array constructor but takes the XML as text.
	 */
	public BillingRecord(String xmlStr){
		Document doc = XMLUtil.convertToDocument(xmlStr);
		initialize(doc);
	}
	
	/**
	 * Walks a fixed tree below the root. Purchase supplies PurchaseId and PaymentCompleteDate.
	 * CustomerData supplies BillingContact, CustomerPaymentData and Language. PurchaseItem
	 * supplies ProductId. Each lookup result is dereferenced at once, so the document must contain
	 * every element on this path. For example, root > Purchase > CustomerData > BillingContact >
	 * Address > City with text Springfield ends up in city through setCity.
	 */
	private void initialize(Document doc){
		// The root element's own name is never checked; only its Purchase child is used.
		Element root = doc.getDocumentElement();
		Element purchase = XMLUtil.getSingleChildElement(root, PURCHASE);
		
		Element purchaseId = XMLUtil.getSingleChildElement(purchase, PURCHASEID);
		// PurchaseId is stored as rpref. getTextContent returns the concatenated text of the
		// element and its descendants, with surrounding whitespace kept.
		setRpref(purchaseId.getTextContent());
		
		Element paymentDate = XMLUtil.getSingleChildElement(purchase, PAYMENT_DATE);
		// PaymentCompleteDate is kept as the raw string in timeStamp; no date parsing is done.
		setTimeStamp(paymentDate.getTextContent());
		
		Element customerData = XMLUtil.getSingleChildElement(purchase, CUSTOMER_DATA);
		Element billingContact=  XMLUtil.getSingleChildElement(customerData, BILLING_CONTACT);
		Element email = XMLUtil.getSingleChildElement(billingContact, EMAIL);
		setBillingEmail(email.getTextContent());
		
		// Street1 is the only street line read, and it goes into address.
		Element addressInfo = XMLUtil.getSingleChildElement(billingContact, ADDRESS);
		Element street = XMLUtil.getSingleChildElement(addressInfo, STREET);
		setAddress(street.getTextContent());
		Element city = XMLUtil.getSingleChildElement(addressInfo, CITY);
		setCity(city.getTextContent());
		Element zip = XMLUtil.getSingleChildElement(addressInfo, POSTAL_CODE);
		setZip(zip.getTextContent());
		Element state = XMLUtil.getSingleChildElement(addressInfo, STATEID);
		setState(state.getTextContent());
		Element country = XMLUtil.getSingleChildElement(addressInfo, COUNTRY);
		setCountry(country.getTextContent());
		
		Element paymentData = XMLUtil.getSingleChildElement(customerData, CUSTOMER_PAYMENT_DATA);
		Element paymentType = XMLUtil.getSingleChildElement(paymentData, PAYMENT_TYPE);
		setPaymentType(paymentType.getTextContent());
		Element currency = XMLUtil.getSingleChildElement(paymentData, CURRENCY);
		setCurrency(currency.getTextContent());
		Element ccType = XMLUtil.getSingleChildElement(paymentData, CCTYPE);
		setCcType(ccType.getTextContent());
		
		// Language is looked up under CustomerData, as a sibling of CustomerPaymentData.
		Element language = XMLUtil.getSingleChildElement(customerData, LANGUAGE);
		setLanguage(language.getTextContent());
		
		Element purchaseItem = XMLUtil.getSingleChildElement(purchase, PURCHASE_ITEM);
		Element productID = XMLUtil.getSingleChildElement(purchaseItem, PRODUCTID);
		// ProductId is the last value read. amount, name and the transaction result fields are
		// left untouched by parsing.
		setProductID(productID.getTextContent());
	}
	
	/**
	 * rpref is also filled from PurchaseId during parsing, so calling this afterwards overwrites
	 * the parsed value.
	 */
	public void setRpref(String theRpref){
		rpref = theRpref;
	}
	
	/**
	 * amount has no XML source, so this setter is its only way in.
	 */
	public void setAmount(BigDecimal theAmount){
		amount = theAmount;
	}
	
	public void setRespMsg(String theRespMsg){
		respMsg = theRespMsg;
	}
	
	public void setResult(String theResult){
		result = theResult;
	}
	
	public void setBillingEmail(String theBillingEmail){
		billingEmail = theBillingEmail;
	}
	
	public void setAuthCode(String theAuthCode){
		authCode = theAuthCode;
	}
	
	public void setAvsAddr(String theAvsAddr){
		avsAddr = theAvsAddr;
	}
	
	public void setAvsZip(String theAvsZip){
		avsZip = theAvsZip;
	}
	
	public void setCvv2Match(String theCvv2Match){
		cvv2Match = theCvv2Match;
	}
	
	public void setTimeStamp(String theTimeStamp){
		timeStamp = theTimeStamp;
	}
	
	public void setProfileID(String theProfileID){
		profileID = theProfileID;
	}
	
	public void setTrxPnref(String theTrxPnref){
		trxPnref = theTrxPnref;
	}
	
	public void setTrxResult(String theTrxResult){
		trxResult = theTrxResult;
	}
	
	public void setTrxRespMsg(String theTrxRespMsg){
		trxRespMsg = theTrxRespMsg;
	}
	
	public void setTrxType(String theTrxType){
		trxType = theTrxType;
	}
	
	public void setAction(String theAction){
		action = theAction;
	}
	
	public void setOptionTrxType(String theOptionTrxType){
		optionTrxType = theOptionTrxType;
	}
	
	public void setOptionTrxAmt(String theOptionTrxAmt){
		optionTrxAmt = theOptionTrxAmt;
	}
	
	public void setStatus(String theStatus){
		status = theStatus;
	}
	
	public void setRetryNumber(int theRetryNumber){
		retryNumber = theRetryNumber;
	}
	
	public void setRetryReason(String theRetryReason){
		retryReason = theRetryReason;
	}
	
    public void setPaymentNumber(int thePaymentNumber){
    	paymentNumber = thePaymentNumber;
    }
	
	public void setOrigTransID(String theOrigTransID){
		origTransID = theOrigTransID;
	}
	
	public void setPaymentType(String theType){
		paymentType = theType;
	}
	
	public void setCcType(String theType){
		ccType = theType;
	}
	
	public void setCcNum(String theCcNum){
		ccNum = theCcNum;
	}
	
	public void setExpires(String theExpires){
		expires = theExpires;
	}
	
	public void setTaxAmount(BigDecimal theTaxAmount){
		taxAmount = theTaxAmount;
	}
	
	public void setInvNum(String theInvNum){
		invNum = theInvNum;
	}
	
	public void setBatchID(int theBatchID){
		batchID = theBatchID;
	}
	
	public void setComment1(String theComment1){
		comment1 = theComment1;
	}
	
	public void setComment2(String theComment2){
		comment2 = theComment2;
	}
	
	public void setName(String theName){
		name = theName;
	}
	
	public void setAddress(String theAddress){
		address = theAddress;
	}
	
	public void setCity(String theCity){
		city = theCity;
	}
	
	public void setState(String theState){
		state = theState;
	}
	
	public void setZip(String theZip){
		zip = theZip;
	}
	
	public void setCountry(String theCountry){
		country = theCountry;
	}
	
	public void setCurrency(String theCurrency){
		currency = theCurrency;
	}
	
	public void setLanguage(String theLanguage){
		language = theLanguage;
	}
	
	/**
	 * The field is spelled productId while both accessors use ProductID.
	 */
	public void setProductID(String theId){
		productId = theId;
	}
	
	public String getRpref(){
		return rpref;
	}
	
	/**
	 * Returns null when setAmount was never called.
	 */
	public BigDecimal getAmount(){
		return amount; 
	}
	
	public String getRespMsg(){
		return respMsg;
	}
	
	public String getResult(){
		return result;
	}
	
	public String getBillingEmail(){
		return billingEmail;
	}
	
	public String getAuthCode(){
		return authCode;
	}
	
	public String getAvsAddr(){
		return avsAddr; 
	}
	
	public String getAvsZip(){
		return avsZip; 
	}
	
	public String getCvv2Match(){
		return cvv2Match;
	}
	
	public String getTimeStamp(){
		return timeStamp;
	}
	
	public String getProfileID(){
		return profileID;
	}
	
	public String getTrxPnref(){
		return trxPnref;
	}
	
	public String getTrxResult(){
		return trxResult;
	}
	
	public String getTrxRespMsg(){
		return trxRespMsg;
	}
	
	public String getTrxType(){
		return trxType;
	}
	
	public String getAction(){
		return action;
	}
	
	// Acts as the getter for optionTrxType despite its name.
	public String setOptionTrxType(){
		return optionTrxType;
	}
	
	public String getOptionTrxAmt(){
		return optionTrxAmt;
	}
	
	public String getStatus(){
		return status;
	}
	
	/**
	 * Returns -1 until setRetryNumber is called.
	 */
	public int getRetryNumber(){
		return retryNumber;
	}
	
	public int getPaymentNumber(){
		return paymentNumber;
	}
	
	public String getRetryReason(){
		return retryReason;
	}
	
	public String getOrigTransID(){
		return origTransID;
	}
	
	public String getPaymentType(){
		return paymentType;
	}
	
	public String getCcNum(){
		return ccNum;
	}
	
	public String getExpires(){
		return expires;
	}
	
	public BigDecimal getTaxAmount(){
		return taxAmount;
	}
	
	public String getInvNum(){
		return invNum;
	}
	
	public int getBatchID(){
		return batchID;
	}
	
	public String getComment1(){
		return comment1;
	}
	
	public String getComment2(){
		return comment2;
	}
	
	public String getCcType(){
		return ccType;
	}
	
	public String getName(){
		return name;
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getCity(){
		return city;
	}
	
	public String getState(){
		return state;
	}
	
	public String getZip(){
		return zip;
	}
	
	public String getCountry(){
		return country;
	}
	
	public String getCurrency(){
		return currency;
	}
	
	public String getLanguage(){
		return language;
	}
	
	/**
	 * Holds the ProductId text for parsed records. For records built with the no-argument
	 * constructor it is null until setProductID is called.
	 */
	public String getProductID(){
		return productId;
	}
}
