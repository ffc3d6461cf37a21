package lorlelin.marketingSystem.c;

import java.util.ArrayList;

import lorlelin.util.StringFunctions;

public class TransactionInfoFilterBean {
  private String selectOrderNumber; // "Y" shows all transactions

  private ArrayList selectedOrderNumbers; // list of selected transactions

  /**
   * Each range only counts as applied once its start is non-empty.
   */
  private String startPaymentTimestamp1; // start of the 1st filter range
  private String endPaymentTimestamp1; // end of the 1st filter range

  private String startPaymentTimestamp2; // start of the 2nd filter range
  private String endPaymentTimestamp2; // end of the 2nd filter range

  public String getSelectOrderNumber() {
    return selectOrderNumber;
  }

  public void setSelectOrderNumber(String selectOrderNumber) {
    this.selectOrderNumber = selectOrderNumber;
  }

  public ArrayList getSelectedOrderNumbers() {
    return selectedOrderNumbers;
  }

  /**
   * The list is stored and returned as the same reference, so caller changes to it show here.
   */
  public void setSelectedOrderNumbers(ArrayList selectedOrderNumbers) {
    this.selectedOrderNumbers = selectedOrderNumbers;
  }

  public String getStartPaymentTimestamp1() {
    return startPaymentTimestamp1;
  }

  public void setStartPaymentTimestamp1(String startPaymentTimestamp1) {
    this.startPaymentTimestamp1 = startPaymentTimestamp1;
  }

  public String getEndPaymentTimestamp1() {
    return endPaymentTimestamp1;
  }

  public void setEndPaymentTimestamp1(String endPaymentTimestamp1) {
    this.endPaymentTimestamp1 = endPaymentTimestamp1;
  }

  public String getStartPaymentTimestamp2() {
    return startPaymentTimestamp2;
  }

  public void setStartPaymentTimestamp2(String startPaymentTimestamp2) {
    this.startPaymentTimestamp2 = startPaymentTimestamp2;
  }

  public String getEndPaymentTimestamp2() {
    return endPaymentTimestamp2;
  }

  public void setEndPaymentTimestamp2(String endPaymentTimestamp2) {
    this.endPaymentTimestamp2 = endPaymentTimestamp2;
  }

  /**
   * Checks if any table filter has been selected and applied.
   *
   * @return true if show-all is selected or a start timestamp is set
   */
  public boolean isTransactionInfoTableFilterSelected() {
    // "Y" is compared case-sensitively, and a null selectOrderNumber is treated as not selected.
    // An end timestamp on its own, or a filled selectedOrderNumbers list, does not count as a
    // selected filter.
    if ("Y".equals(getSelectOrderNumber()) // Show All Transactions selected
        || !StringFunctions.isEmpty(getStartPaymentTimestamp1())
        || !StringFunctions.isEmpty(getStartPaymentTimestamp2())) {
      return true;
    } else {
      return false;
    }
  }
}
