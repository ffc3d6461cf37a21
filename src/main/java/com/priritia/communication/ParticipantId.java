/*
 * Names a participant in message traffic. The name alone is its identity for equals, hashCode and
 * both encodings, while the backlog count is a transient per-instance counter that is never
 * packed, serialized or compared.
 */
package com.priritia.communication;

import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents an identity.
 * <p/>
 */
public class ParticipantId implements Packable, Serializable
{

    /**
     * public identity for message traffic
     */
    private String name = null;

  /**
   * Number of the backlog messages to this user
   */
  private transient long bocklogCount = 0;

    static final long serialVersionUID = 6141055215168354367L;

    /**
     * For Bean requirements
     */
    public ParticipantId()
    {
    }

    /**
     * Construct the participant id
     *
     * @param name well known name of this party
     */
    public ParticipantId( String name )
    {
        this.name = name;
    }

    /**
     * Name of this participant
     */
    public String getName()
    {
        return name;
    }

    public int hashCode()
    {
        // Built from the name only, so equal ids hash alike; a null name is allowed and always
        // gives the same hash.
        return new HashCodeBuilder(17, 47).
            append( name ).
            toHashCode();
    }

    public boolean equals( Object x )
    {
      if( x != null && (x instanceof ParticipantId) )
      {
        // My attribute
        ParticipantId participantId2 = (ParticipantId) x;
        // Two ids with null names are equal, and subclasses also compare by name alone because the
        // check uses instanceof.
        return new EqualsBuilder().
            append(name, participantId2.name).
            isEquals();
      }

      return( false );
    }

    public String toString()
    {
        // Returns null for an id built without a name.
        return getName();
    }

  /**
   * Get the number of backlog messages
   * @return long
   */
  public long getBocklogCount()
  {
    return bocklogCount;
  }

  /**
   * Set the number of backlog messages
   * @param inused long
   */
  public void setBocklogCount(long inused)
  {
    bocklogCount = inused;
  }

  /**
   * Pack a Java object which implements this interface as a PackedClass.
   *
   * @param packed the packed class in which the Java object being packed.
   */
  public void addTo(PackedClass packed)
  {
    // Only the name is packed, so an id rebuilt by getFrom on the other side starts with a backlog
    // count of 0.
    packed.addString(name);
  }

  /**
   * Construct a Java object from a packed class.
   *
   * @param packed the packed class from which this object is being contructed.
   * @throws IOException If an I/O exception is occurred.
   */
  public void getFrom(PackedClass packed) throws IOException
  {
    // Reads exactly the one string addTo wrote and leaves this instance's backlog count as it was.
    name = packed.getString();
  }

}
