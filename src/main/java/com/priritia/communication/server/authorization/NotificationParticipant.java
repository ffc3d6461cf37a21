/*
 * Value object pairing a participant id with a notification type. equals and hashCode both use the
 * two fields, so instances with the same pair act as one key in hash-based collections. A null
 * participant id is allowed and equals only another null id.
 */
package com.priritia.communication.server.authorization;

import com.priritia.communication.ParticipantId;

public class NotificationParticipant
{
  private ParticipantId participantid;
  private int notificationType;
  
  public ParticipantId getParticipantid()
  {
    return participantid;
  }
  
  public void setParticipantid(ParticipantId participantid)
  {
    this.participantid = participantid;
  }
  
  public int getNotificationType()
  {
    return notificationType;
  }
  
  public void setNotificationType(int notificationType)
  {
    this.notificationType = notificationType;
  }
  
  public NotificationParticipant() {}
  
  public NotificationParticipant(ParticipantId participantid, int notificationType)
  {
    this.participantid = participantid;
    this.notificationType = notificationType;
  }
  
  /**
   * Example: type 2 with a null id gives 31*1+2 = 33, then 31*33+0 = 1023. The local prime is
   * unused; the literal 31 is used instead.
   */
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = 31 * result + notificationType;
    result = 31 * result + 
      (participantid == null ? 0 : participantid.hashCode());
    return result;
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class comparison means an instance of a subclass is never equal to a
    // NotificationParticipant.
    if (getClass() != obj.getClass()) {
      return false;
    }
    NotificationParticipant other = (NotificationParticipant)obj;
    if (notificationType != other.notificationType) {
      return false;
    }
    if (participantid == null)
    {
      if (other.participantid != null) {
        return false;
      }
    }
    else if (!participantid.equals(other.participantid)) {
      return false;
    }
    return true;
  }
}
