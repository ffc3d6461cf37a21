/*
 * Holds the dates and product choice for a subscription search, plus one product list that every
 * instance shares. Each constructor call runs setAllAvailableProducts. That method reloads the
 * shared id-to-name map from the database when the map is null, empty or older than
 * PRODUCTS_UPDATE_INTERNAL, and otherwise reuses it. isSubscriptionTableFilterSelected reports
 * whether any filter value is set.
 */
package lorlelin.marketingSystem.c;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;

public class SubscriptionFilterBean {
	private String subscriptionStartDate1;
	private String subscriptionEndDate1;
	private String subscriptionStartDate2;
	private String subscriptionEndDate2;
	private String cancellationEffectiveStartDate1;
	private String cancellationEffectiveEndDate1;
	private String cancellationEffectiveStartDate2;
	private String cancellationEffectiveEndDate2;
	/**
	 * isSubscriptionTableFilterSelected counts the product choice as a filter only when this holds
	 * exactly "Y".
	 */
	private String selectPorducts;
	private ArrayList selectedProducts;
	/**
	 * Static, so a reload by any instance replaces the map that getAllAvailableProducts returns to
	 * all of them; keys are Integer ids, values are option names.
	 */
	private static HashMap allAvailableProducts;

	/**
	 * Zero makes the first age check exceed the interval; it is set only after a query completes
	 * without throwing.
	 */
	private static long lastProductsUpdateTime = 0;
	/**
	 * 1000 ms * 24 * 3600 = 86,400,000 ms, one day; it is public and non-final, so callers can
	 * change the reload age.
	 */
	public static long PRODUCTS_UPDATE_INTERNAL = 1000 * 24 * 3600;
	
	public SubscriptionFilterBean(){
		setAllAvailableProducts();
	}
		
	public String getSubscriptionStartDate1() {
		return subscriptionStartDate1;
	}
	public void setSubscriptionStartDate1(String subscriptionStartDate1) {
		this.subscriptionStartDate1 = subscriptionStartDate1;
	}
	public String getSubscriptionEndDate1() {
		return subscriptionEndDate1;
	}
	public void setSubscriptionEndDate1(String subscriptionEndDate1) {
		this.subscriptionEndDate1 = subscriptionEndDate1;
	}
	public String getSubscriptionStartDate2() {
		return subscriptionStartDate2;
	}
	public void setSubscriptionStartDate2(String subscriptionStartDate2) {
		this.subscriptionStartDate2 = subscriptionStartDate2;
	}
	public String getSubscriptionEndDate2() {
		return subscriptionEndDate2;
	}
	public void setSubscriptionEndDate2(String subscriptionEndDate2) {
		this.subscriptionEndDate2 = subscriptionEndDate2;
	}
	public String getCancellationEffectiveStartDate1() {
		return cancellationEffectiveStartDate1;
	}
	public void setCancellationEffectiveStartDate1(String cancellationEffectiveStartDate1) {
		this.cancellationEffectiveStartDate1 = cancellationEffectiveStartDate1;
	}
	public String getCancellationEffectiveEndDate1() {
		return cancellationEffectiveEndDate1;
	}
	public void setCancellationEffectiveEndDate1(String cancellationEffectiveEndDate1) {
		this.cancellationEffectiveEndDate1 = cancellationEffectiveEndDate1;
	}
	public String getCancellationEffectiveStartDate2() {
		return cancellationEffectiveStartDate2;
	}
	public void setCancellationEffectiveStartDate2(String cancellationEffectiveStartDate2) {
		this.cancellationEffectiveStartDate2 = cancellationEffectiveStartDate2;
	}
	public String getCancellationEffectiveEndDate2() {
		return cancellationEffectiveEndDate2;
	}
	public void setCancellationEffectiveEndDate2(String cancellationEffectiveEndDate2) {
		this.cancellationEffectiveEndDate2 = cancellationEffectiveEndDate2;
	}
	public String getSelectPorducts() {
		return selectPorducts;
	}
	public void setSelectPorducts(String selectPorducts) {
		this.selectPorducts = selectPorducts;
	}
	
	public ArrayList getSelectedProducts() {
		return selectedProducts;
	}

	public void setSelectedProducts(ArrayList selectedProducts) {
		this.selectedProducts = selectedProducts;
	}
	public HashMap getAllAvailableProducts() {
		return allAvailableProducts;
	}

	public void setAllAvailableProducts() {
		// For example, if the last load was 90,000,000 ms ago, that is more than 86,400,000, so
		// the list is read again.
		long timeSinceLastUpdate = System.currentTimeMillis() - lastProductsUpdateTime;
		if(allAvailableProducts == null || allAvailableProducts.size()==0 || timeSinceLastUpdate > PRODUCTS_UPDATE_INTERNAL ){
			// The new map is installed before the query runs, so after a failed query the empty
			// map stays in place and its size check forces another load on the next construction.
			allAvailableProducts = new HashMap();
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			String sql = "Select paymentoptionid, optionname from paymentoptions where paymentoptionid != 3";
			try{
				con = ConnectionPools.getConnectionSlave();
				ps = con.prepareStatement(sql);
				rs = ps.executeQuery();
				// A repeated id overwrites the earlier entry, keeping the name read last.
				while(rs != null && rs.next()){
					allAvailableProducts.put(new Integer(rs.getInt(1)), rs.getString(2));
				}
				// This is reached only after every row is read, so a failure leaves the old
				// timestamp in place.
				lastProductsUpdateTime = System.currentTimeMillis();
			}
			catch(Throwable t){
				// Any Throwable is printed rather than rethrown, so a database failure does not
				// stop construction.
				t.printStackTrace();
			}
			finally{
				ConnectionPools.closeAndCatch(rs,ps,con);
			}
		}
	}
	
	/**
	 * True when any of the four start dates is non-empty by StringFunctions.isEmpty, or when the
	 * product flag is "Y". End dates are not checked, so a filter with only an end date returns
	 * false.
	 */
	public boolean isSubscriptionTableFilterSelected(){
		return !StringFunctions.isEmpty(getSubscriptionStartDate1()) || 
				!StringFunctions.isEmpty(getSubscriptionStartDate2()) ||
				!StringFunctions.isEmpty(getCancellationEffectiveStartDate1()) || 
				!StringFunctions.isEmpty(getCancellationEffectiveStartDate2()) ||
				"Y".equals(getSelectPorducts());
	}
}
