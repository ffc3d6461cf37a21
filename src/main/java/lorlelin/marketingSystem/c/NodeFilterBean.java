package lorlelin.marketingSystem.c;

import java.util.ArrayList;

public class NodeFilterBean  {
	
	/**
	 * This is the flag specifying if the node table
	 * filter on node IDs is selected.
	 */
   private boolean selectNodeID;	

    /*
     * selectedNodeIDs is the list of nodeIDs selected on the node table filters.
     */
   private ArrayList selectedNodeIDs;
	
	public NodeFilterBean() {
		super();
	}
	
   /**
    * Returns the selectNodeID.
    * @return boolean
    */
   public boolean getSelectNodeID() {
       return this.selectNodeID;
   }
   
   /**
    * Set the selectNodeID
    * @param r The selectNodeID to set
    */
   public void setSelectNodeID(boolean r) {
       this.selectNodeID = r;
   }
   
   public ArrayList getSelectedNodeIDs() {
       return selectedNodeIDs;
   }
   public void setSelectedNodeIDs(ArrayList selected)  {
       this.selectedNodeIDs = selected;
   }
   
   
   /**
    * Depends only on selectNodeID. A filled selectedNodeIDs list with the flag false still reports
    * no filter, and the list may be null.
    */
   public boolean isNodeTableFilterSelected() {
   	return getSelectNodeID();
   }   
}
