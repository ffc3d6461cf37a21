package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents a note sent to an user.
 */
public class NoteItem implements Serializable {

  /**
   * A group based note, with choice attribute. User can either accept or decline.
   */
  public static final int NOTE_TYPE_PERMISSION_CREATE_CHOICE = 100;

  /**
   * Permission added with the accept choice.
   */
  public static final int NOTE_TYPE_PERMISSION_CREATE_RESPONSE_ACCEPT = 101;

  /**
   * Permission added with the decline choice.
   */
  public static final int NOTE_TYPE_PERMISSION_CREATE_RESPONSE_DECLINE = 102;

  /**
   * A group user set permission update note.
   */
  public static final int NOTE_TYPE_PERMISSION_UPDATE = 110;

  /**
   * A group user set permission deletion note.
   */
  public static final int NOTE_TYPE_PERMISSION_DELETE = 120;

  /**
   * The type of the note that is a simple advertisement.
   */
  public static final int NOTE_TYPE_ADVERTISEMENT = 1000;

  /**
   * HIGH Priority of the note.
   */
  public static final int PRIORITY_HIGH = 3000;

  /**
   * MEDIUM priority of the note.
   */
  public static final int PRIORITY_MEDIUM = 2000;

  /**
   * LOW priority of the note.
   */
  public static final int PRIORITY_LOW = 1000;

  /**
   * This flag define the status of active
   */
  public static final int STATUS_ACTIVE = 1000;
  
  // the threshold between revoked and not revoked.
  public static final int STATUS_THRESHOLD = 1500;

  /**
   * This flag means the NoteItem is removed.
   */
  public static final int STATUS_REMOVED = 2000;


  /**
   * Note id.
   */
  private Long noteId;

  /**
   * User item that has this note.
   */
  private UserItem userItem;

  /**
   * Creation time of the note.
   */
  private Long creationTime;

  /**
   * Type of the note.
   */
  private Integer noteType;

  /**
   * Priority of the note.
   */
  private Long priority;

  /**
   * Body text of the note.
   */
  private String bodyHtml;

  /**
   * Attributes of the note as XML.
   */
  private String attributesXml;

  /**
   * Status of the note.
   */
  private Long status;

  /**
   * Parent note id.
   */
  private Long parentNoteId;

  /**
   * User item id
   */
  private Long userItemId;

  /**
   * Constructor.
   */
  public NoteItem() {
  }

  /**
   * Sets userItemId but leaves userItem null. The two are separate fields and neither setter
   * updates the other.
   */
  public NoteItem(Long noteId, Long creationTime, Integer noteType, Long priority, String bodyHtml, String attributesXml, Long status, Long parentNoteId, Long userItemId) {
    this.noteId = noteId;
    this.creationTime = creationTime;
    this.noteType = noteType;
    this.priority = priority;
    this.bodyHtml = bodyHtml;
    this.attributesXml = attributesXml;
    this.status = status;
    this.parentNoteId = parentNoteId;
    this.userItemId = userItemId;
  }

  /**
   * Get attributes of this note.
   *
   * @return attributes of this note.
   */
  public String getAttributesXml() {
    return attributesXml;
  }

  /**
   * Set attributes of this note.
   *
   * @param attributesXml attributes of this note.
   */
  public void setAttributesXml(String attributesXml) {
    this.attributesXml = attributesXml;
  }

  /**
   * Get body text of this note.
   *
   * @return body text of this note.
   */
  public String getBodyHtml() {
    return bodyHtml;
  }

  /**
   * Set body text of this note.
   *
   * @param bodyHtml body text of this note.
   */
  public void setBodyHtml(String bodyHtml) {
    this.bodyHtml = bodyHtml;
  }

  /**
   * Get creation time of this note.
   *
   * @return creation time of this note.
   */
  public Long getCreationTime() {
    return creationTime;
  }

  /**
   * Set creation time of this note.
   *
   * @param creationTime creation time of this note.
   */
  public void setCreationTime(Long creationTime) {
    this.creationTime = creationTime;
  }

  /**
   * Get id of this note.
   *
   * @return id of this note.
   */
  public Long getNoteId() {
    return noteId;
  }

  /**
   * Set id of this note.
   *
   * @param noteId id of this note.
   */
  public void setNoteId(Long noteId) {
    this.noteId = noteId;
  }

  /**
   * Get type of this note.
   *
   * @return type of this note.
   */
  public Integer getType() {
    // Reads the noteType field. This accessor pair is named type, not noteType.
    return noteType;
  }

  /**
   * Set type of this note.
   *
   * @param noteType type of this note.
   */
  public void setType(Integer noteType) {
    this.noteType = noteType;
  }

  /**
   * Get parent note's id of this note.
   *
   * @return parent note's id of this note.
   */
  public Long getParentNoteId() {
    return parentNoteId;
  }

  /**
   * Set parent note's id of this note.
   *
   * @param parentNoteId parent note's id of this note.
   */
  public void setParentNoteId(Long parentNoteId) {
    this.parentNoteId = parentNoteId;
  }

  /**
   * Get priority of this note.
   *
   * @return priority of this note.
   */
  public Long getPriority() {
    // Priority is a Long, but the PRIORITY_ constants are int. Compare with longValue(), since
    // Long.equals on an Integer is always false.
    return priority;
  }

  /**
   * Set priority of this note.
   *
   * @param priority priority of this note.
   */
  public void setPriority(Long priority) {
    // Values come from PRIORITY_LOW (1000), PRIORITY_MEDIUM (2000) and PRIORITY_HIGH (3000), so a
    // higher number means higher priority.
    this.priority = priority;
  }

  /**
   * Get status of this note.
   *
   * @return status of this note.
   */
  public Long getStatus() {
    // Status is a Long, while the STATUS_ constants are int. STATUS_THRESHOLD (1500) lies between
    // STATUS_ACTIVE (1000) and STATUS_REMOVED (2000). The number 1000 is also PRIORITY_LOW and
    // NOTE_TYPE_ADVERTISEMENT, so only the field it sits in gives it a meaning.
    return status;
  }

  /**
   * Set status of this note.
   *
   * @param status status of this note.
   */
  public void setStatus(Long status) {
    // Accepts any Long, including null. Nothing checks it against the STATUS_ constants.
    this.status = status;
  }

  /**
   * Get the user item which owns this note.
   *
   * @return the user item.
   */
  public UserItem getUserItem() {
    return userItem;
  }

  /**
   * Set the user item which owns this note.
   *
   * @param userItem the user item.
   */
  public void setUserItem(UserItem userItem) {
    this.userItem = userItem;
  }

  /**
   * Get id of the user item.
   *
   * @return id of the user item.
   */
  public Long getUserItemId() {
    // Kept separately from userItem, and the constructor sets only this one.
    return userItemId;
  }

  /**
   * Set id of the user item.
   *
   * @param userItemId id of the user item.
   */
  public void setUserItemId(Long userItemId) {
    this.userItemId = userItemId;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Hash and equality use noteId only, so two notes not yet given an id, both null, are equal.
    return new HashCodeBuilder(17, 31).append(this.noteId).hashCode();
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    NoteItem rhs = (NoteItem) obj;
    return new EqualsBuilder()
            .append(this.noteId, rhs.noteId)
            .isEquals();
  }

}
