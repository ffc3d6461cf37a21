/*
 * Holds a snapshot of one confirm data stream as wrapper objects for display. Fields can be filled
 * one at a time through setters, or all together from a ConfirmDataStream by
 * loadConfirmDataStream, which the one-argument constructor calls. The no-argument constructor
 * leaves every field null until setters fill it.
 */
package lorlelin.communication.server.manage;

import java.util.List;

import org.resilientefforts.struts.StrutsObjectBean;

public class ConfirmDataManageDiagBean extends StrutsObjectBean {

  private Integer dataStreamId;
  private Integer sourceId;
  /**
   * Holds whatever list the stream returned; this class makes no copy of it.
   */
  private List destinationIds;
  private Long payloadLength;
  private Integer totalSegments;
  /**
   * The three timestamps are copied unchanged from the stream's getters; no conversion is done
   * here.
   */
  private Long creationTime;
  private Long lastActivityTime;
  private Long lastIsDoneTime;
  /**
   * Filled from getRawIsDone, while isDone comes from a separate isDone(false) call, so the two
   * flags are read independently and can hold different values.
   */
  private Boolean rawIsDone;
  private Boolean isDone;
  

  /**
   * getDataStreamId
   *
   * @return Integer
   */
  public Integer getDataStreamId() {
    return dataStreamId;
  }

  /**
   * getSourceId
   *
   * @return Integer
   */
  public Integer getSourceId() {
    return sourceId;
  }

  /**
   * getDestinationIds
   *
   * @return List
   */
  public List getDestinationIds() {
    return destinationIds;
  }

  /**
   * getPayloadLength
   *
   * @return Long
   */
  public Long getPayloadLength() {
    return payloadLength;
  }

  /**
   * getTotalSegments
   *
   * @return Integer
   */
  public Integer getTotalSegments() {
    return totalSegments;
  }

  /**
   * getCreationTime
   *
   * @return Long
   */
  public Long getCreationTime() {
    return creationTime;
  }

  /**
   * getLastActivityTime
   *
   * @return Long
   */
  public Long getLastActivityTime() {
    return lastActivityTime;
  }

  /**
   * getLastIsDoneTime
   *
   * @return Long
   */
  public Long getLastIsDoneTime() {
    return lastIsDoneTime;
  }

  /**
   * getIsDone
   *
   * @return Boolean
   */
  public Boolean getIsDone() {
    return isDone;
  }

  /**
   * getRawIsDone
   *
   * @return Boolean
   */
  public Boolean getRawIsDone() {
    return rawIsDone;
  }  

  /**
   * setDataStreamId
   *
   * @param _dataStreamId Integer
   */
  public void setDataStreamId(Integer _dataStreamId) {
    this.dataStreamId = _dataStreamId;
  }

  /**
   * setSourceId
   *
   * @param _sourceId Integer
   */
  public void setSourceId(Integer _sourceId) {
    this.sourceId = _sourceId;
  }

  /**
   * setDestinationIds
   *
   * @param _destinationIds List
   */
  public void setDestinationIds(List _destinationIds) {
    this.destinationIds = _destinationIds;
  }

  /**
   * setPayloadLength
   *
   * @param _payloadLength Long
   */
  public void setPayloadLength(Long _payloadLength) {
    this.payloadLength = _payloadLength;
  }

  /**
   * setTotalSegments
   *
   * @param _totalSegments Integer
   */
  public void setTotalSegments(Integer _totalSegments) {
    this.totalSegments = _totalSegments;
  }

  /**
   * setCreationTime
   *
   * @param _creationTime Long
   */
  public void setCreationTime(Long _creationTime) {
    this.creationTime = _creationTime;
  }

  /**
   * setLastActivityTime
   *
   * @param _lastActivityTime Long
   */
  public void setLastActivityTime(Long _lastActivityTime) {
    this.lastActivityTime = _lastActivityTime;
  }

  /**
   * setLastIsDoneTime
   *
   * @param _lastIsDoneTime Long
   */
  public void setLastIsDoneTime(Long _lastIsDoneTime) {
    this.lastIsDoneTime = _lastIsDoneTime;
  }

  /**
   * setIsDone
   *
   * @param _isDone Boolean
   */
  public void setIsDone(Boolean _isDone) {
    this.isDone = _isDone;
  }
  
  /**
   * setRawIsDone
   *
   * @param _rawIsDone Boolean
   */
  public void setRawIsDone(Boolean _rawIsDone) {
    this.rawIsDone = _rawIsDone;
  }  

  /**
   * loadConfirmDataStream
   *
   * @param _dataStream j
   */
  public void loadConfirmDataStream(lorlelin.communication.client.ConfirmDataStream _dataStream) {
    // Each primitive from the stream is boxed into a new wrapper. A null stream throws
    // NullPointerException here, before any field is assigned.
    this.dataStreamId = new Integer(_dataStream.getConfirmDataStreamID());
    this.sourceId = new Integer(_dataStream.getDataPacketSourceID());
    // The destination list is stored as returned, unlike the other fields, which become new
    // wrapper objects.
    this.destinationIds = _dataStream.getConfirmDestinationIDs();
    this.payloadLength = new Long(_dataStream.getPayloadLength());
    this.totalSegments = new Integer(_dataStream.getTotalSegmentNumber());
    this.creationTime = new Long(_dataStream.getCreationTimeStamp());
    this.lastActivityTime = new Long(_dataStream.getLastActivityTimeStamp());
    this.lastIsDoneTime = new Long(_dataStream.getLastIsDoneTimeStamp());
    this.rawIsDone = new Boolean(_dataStream.getRawIsDone());
    // isDone is read by calling isDone with the argument false, not through a plain getter.
    this.isDone = new Boolean(_dataStream.isDone(false));
  }
  
  /**
   * Leaves every field null so a form or caller can fill it through setters.
   */
  public ConfirmDataManageDiagBean() {}
  
  public ConfirmDataManageDiagBean(lorlelin.communication.client.ConfirmDataStream _dataStream) {
    // Fills every field at construction, so the bean is complete once this returns.
    loadConfirmDataStream(_dataStream);
  }  

}
