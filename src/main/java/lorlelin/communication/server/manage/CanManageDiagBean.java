/*
 * Collects the diagnostic figures for one CAN id. Device information sits in an IndexedHashMap
 * keyed by each DeviceInfoBean's device id. Connection statistics and confirm data streams are
 * kept as lists of beans, alongside scalar figures such as buffer sizes, the user name and a
 * keep-running flag. loadRDCInfos and loadConnectionData turn raw service objects into beans one
 * by one and append them through the matching add methods. These loaders do not change the
 * counters numOfConnections or numOfConfirmDataStreams, which change only through their setters.
 */
package lorlelin.communication.server.manage;

import java.util.ArrayList;
import java.util.List;

import org.resilientefforts.datastructures.IndexedHashMap;
import org.resilientefforts.struts.StrutsObjectBean;

public class CanManageDiagBean extends StrutsObjectBean {

  private Integer canId;
  /**
   * Starts at zero rather than null, so the getter has a value before any setter runs.
   */
  private Integer numOfConnections = new Integer(0);
  /**
   * Entries are keyed by the device id each DeviceInfoBean reports, never by list position.
   */
  private IndexedHashMap deviceIdToBeanMap = new IndexedHashMap();
  /**
   * Starts empty so addConnectionManageDiagBean works without a prior setter;
   * setConnectionBeans(null) would make later adds throw NullPointerException.
   */
  private List connectionBeans = new ArrayList();
  private Integer outputPacketContainerSize;
  private Integer sendBufferSize;
  private String userName;
  private Integer numOfConfirmDataStreams;
  private Boolean labClientKeepRunning;
  private List confirmDataBeans = new ArrayList();
  /**
   * Has no initial value, so getConnectionMatrix returns null until setConnectionMatrix is called.
   */
  private List connectionMatrix;

  /**
   * getCanId
   *
   * @return Integer
   */
  public Integer getCanId() {
    return canId;
  }

  /**
   * getNumOfConnections
   *
   * @return Integer
   */
  public Integer getNumOfConnections() {
    return numOfConnections;
  }

  /**
   * getDeviceIdToBeanMap
   *
   * @return IndexedHashMap
   */
  public IndexedHashMap getDeviceIdToBeanMap() {
    return deviceIdToBeanMap;
  }

  /**
   * getConnectionBeans
   *
   * @return List
   */
  public List getConnectionBeans() {
    return this.connectionBeans;
  }

  public Integer getOutputPacketContainerSize() {
    return outputPacketContainerSize;
  }

  public Integer getSendBufferSize() {
    return sendBufferSize;
  }


  public List getConfirmDataBeans() {
    return confirmDataBeans;
  }

  /**
   * getConnectionMatrix
   *
   * @return List
   */
  public List getConnectionMatrix() {
    return connectionMatrix;
  }

  public Integer getNumOfConfirmDataStreams() {
    return numOfConfirmDataStreams;
  }

  public String getUserName() {
    return userName;
  }

  public Boolean getLabClientKeepRunning() {
    return labClientKeepRunning;
  }

  /**
   * setCanId
   *
   * @param _canId Integer
   */
  public void setCanId(Integer _canId) {
    this.canId = _canId;
  }

  /**
   * setNumOfConnections
   *
   * @param _numOfConnections Integer
   */
  public void setNumOfConnections(Integer _numOfConnections) {
    this.numOfConnections = _numOfConnections;
  }

  /**
   * setDeviceIdToBeanMap
   *
   * @param _deviceIdToBeanMap IndexedHashMap
   */
  public void setDeviceIdToBeanMap(IndexedHashMap _deviceIdToBeanMap) {
    // Stores the caller's map itself, so later adds and loadRDCInfos write into that same object.
    this.deviceIdToBeanMap = _deviceIdToBeanMap;
  }

  /**
   * addDeviceManageDiagBean
   *
   * @param _deviceManageDiagBean e
   */
  public void addDeviceManageDiagBean(DeviceInfoBean
    _deviceManageDiagBean) {

    // The key is taken from the bean, so a bean must have its device id loaded before it is added.
    this.deviceIdToBeanMap.put(_deviceManageDiagBean.getDeviceId(),
                                       _deviceManageDiagBean);
  }

  /**
   * loadRDCInfos
   *
   * @param _rdcInfos List
   */
  public void loadRDCInfos(List _rdcInfos) {
    // Adds to the existing device map without clearing it. Every element must be a
    // lorlelin.service.device.d or a ClassCastException stops the loop, leaving the earlier elements
    // added. A null list throws NullPointerException; an empty list changes nothing.
    lorlelin.service.device.RemoteDeviceConnectionInfo tmpRdcInfo;
    DeviceInfoBean tmpDeviceMDBean;
    // The size is read once, so the loop covers exactly the elements present at the start.
    int size = _rdcInfos.size();

    for (int i = 0; i < size; i++) {
      tmpRdcInfo = (lorlelin.service.device.RemoteDeviceConnectionInfo)_rdcInfos.get(i);
      tmpDeviceMDBean = new DeviceInfoBean();
      // A fresh bean is built for each element, so no two map entries share a bean instance.
      tmpDeviceMDBean.load(tmpRdcInfo);
      this.addDeviceManageDiagBean(tmpDeviceMDBean);
    }
  }

  public void setConnectionBeans(List _connectionBeans) {
    // Replaces the list reference; later adds go into the list passed here.
    this.connectionBeans = _connectionBeans;
  }

  public void addConnectionManageDiagBean(ConnectionStatsBean _connectionManageDiagBean) {
    this.connectionBeans.add(_connectionManageDiagBean);
  }

  /**
   * loadConnectionData
   *
   * @param _connDatas List
   */
  public void loadConnectionData(List _connDatas) {
    lorlelin.communication.server.ConnectionData tmpConnData;
    ConnectionStatsBean tmpConnectionMDBean;
    int size = _connDatas.size();

    for (int i = 0; i < size; i++) {
      tmpConnData = (lorlelin.communication.server.ConnectionData)_connDatas.get(i);
      tmpConnectionMDBean = new ConnectionStatsBean();
      tmpConnectionMDBean.load(tmpConnData);
      this.addConnectionManageDiagBean(tmpConnectionMDBean);
    }
  }

  public void setOutputPacketContainerSize(Integer _outputPacketContainerSize) {
    this.outputPacketContainerSize = _outputPacketContainerSize;
  }

  public void setSendBufferSize(Integer _sendBufferSize) {
    this.sendBufferSize = _sendBufferSize;
  }

  public void setConfirmDataBeans(List _confirmDataBeans) {
    this.confirmDataBeans = _confirmDataBeans;
  }

  public void addConfirmDataManageDiagBean(ConfirmDataManageDiagBean _confirmDataManageDiagBean) {
    // Appends only; numOfConfirmDataStreams is left for the caller to set.
    this.confirmDataBeans.add(_confirmDataManageDiagBean);
  }


  /**
   * setConnectionMatrix
   *
   * @param _connectionMatrix List
   */
  public void setConnectionMatrix(List _connectionMatrix) {
    this.connectionMatrix = _connectionMatrix;
  }

  public void setNumOfConfirmDataStreams(Integer _numOfConfirmDataStreams) {
    this.numOfConfirmDataStreams = _numOfConfirmDataStreams;
  }

  public void setUserName(String _userName) {
    this.userName = _userName;
  }

  public void setLabClientKeepRunning(Boolean _labClientKeepRunning) {
    this.labClientKeepRunning = _labClientKeepRunning;
  }
}
