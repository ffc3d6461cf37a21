/*
 * Describes one server entry by name and IP address, with two counters that start at zero and a
 * map of CanManageDiagBean entries keyed by their CAN id. addCanManageDiagBean fills the map but
 * leaves the counters alone. clone copies only the identity fields, so a copy starts with fresh
 * counters and an empty map.
 */
package lorlelin.communication.server.manage;

import org.resilientefforts.datastructures.IndexedHashMap;
import org.resilientefforts.struts.StrutsObjectBean;

public class CsManageDiagBean extends StrutsObjectBean
  implements Cloneable {

  private String csName;
  private String ipAddress;
  private Integer numOfCansManaged = new Integer(0);
  private Integer totalNumOfConnections = new Integer(0);
  /**
   * Filled by addCanManageDiagBean, keyed by each bean's getCanId().
   */
  private IndexedHashMap canIdToBeanMap = new IndexedHashMap();


  public String getCsName() {
    return csName;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public Integer getNumOfCansManaged() {
    return numOfCansManaged;
  }

  public Integer getTotalNumOfConnections() {
    return totalNumOfConnections;
  }

  public IndexedHashMap getCanIdToBeanMap() {
    return canIdToBeanMap;
  }

  public void setCsName(String _csName) {
    this.csName = _csName;
  }

  public void setIpAddress(String _ipAddress) {
    this.ipAddress = _ipAddress;
  }

  public void setNumOfCansManaged(Integer _numOfCansManaged) {
    this.numOfCansManaged = _numOfCansManaged;
  }

  public void setTotalNumOfConnections(Integer _totalNumOfConnections) {
    this.totalNumOfConnections = _totalNumOfConnections;
  }

  public void setCanIdToBeanMap(IndexedHashMap _canIdToBeanMap) {
    this.canIdToBeanMap = _canIdToBeanMap;
  }

  /**
   * The CAN id must be set on the bean before adding, since it becomes the key; numOfCansManaged
   * and totalNumOfConnections are not updated here.
   */
  public void addCanManageDiagBean(CanManageDiagBean _canManageDiagBean) {
    Integer canId = _canManageDiagBean.getCanId();
    this.canIdToBeanMap.put(canId, _canManageDiagBean);
  }

   /**
    * clone
    *
    * @return Object
    */
   public Object clone() {
     // Builds a new bean instead of calling super.clone. The field initializers reset both
     // counters to zero and give the copy a new empty map, so it shares no CAN beans with this
     // one.
     CsManageDiagBean clone = new CsManageDiagBean();
     clone.setCsName(this.csName);
     clone.setIpAddress(this.ipAddress);
     // do not clone the canIdToBeanMap!
     return clone;
   }
}
