package lorlelin.marketingSystem.c;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.ValidatorForm;

/**
 * This form class holds the flag for exporting to CSV.
 *
 */
public class n extends ValidatorForm {
		
	/**
   * flag to write to file or not.
   */
   private int exportToCSV;	
	
	/**
	 * Creates a new instance of n
	 */
	public n() {
		super();
	}
	
	/**
	 * Returns the exportToCSV.
	 * @return int
	 */
	public int getExportToCSV() {
		return this.exportToCSV;
	}
	
	/**
	 * Set the exportToCSV
	 * @param r The exportToCSV to set
	 */
	public void setExportToCSV(int r) {
		this.exportToCSV = r;
	}

	/**
	 * Returns exactly the errors from ValidatorForm's configured rules. No checks are added, so
	 * exportToCSV accepts any int and defaults to 0.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        
        return super.validate(mapping, request);
    }

}
