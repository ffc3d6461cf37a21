/*
 * Carries one message's routing data (sender, destination participants, destination routing agent,
 * priority and id) plus a map of named attributes. It moves that data across the wire in two
 * encodings: Java externalization through writeExternal/readExternal, and the PackedClass format
 * through addTo/getFrom. Each writer and its reader handle fields in one fixed order headed by
 * PROTOCOL_VERSION_1, so a change to one side must be mirrored in the other. Transient fields
 * (local and remote routing agent ids, direction, size, receive time, debug flag) are local
 * bookkeeping that neither encoding carries. Equality is by message id, or by identity when the id
 * is empty.
 */
package com.priritia.communication;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;
import com.priritia.util.uuid.UUID;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds data transferred in a PririTia.
 * <p/>
 */
public class MessageImpl implements Message, Packable, Externalizable, Cloneable

{
    /**
     * Kept fixed so that streams written by writeExternal stay readable, since ObjectInputStream
     * still checks the serialVersionUID of an Externalizable class when it resolves it.
     */
    static final long serialVersionUID = 6141055215168339752L;
    /**
     * Shared by all instances; it records the dropped-null warning in addAttribute and the
     * failures in writeMap, addTo and getFrom.
     */
    private static transient Logger log = LoggerFactory.getLogger(MessageImpl.class);

    /**
     * Works out to 32, but it only sizes the map made by field initialization; readExternal and
     * getFrom replace that map with one of their own.
     */
    private static final int INITIAL_HASH_CAPACITY = 16 * 2;
    /**
     * Version of the serialized and packed message format.
     */
    private static final short PROTOCOL_VERSION_1 = 1;

    /**
     * Id of this message. A UUID is generated only when priritia4 debugging is enabled,
     * otherwise it starts out empty.
     */
    private String messageId;

    /**
     * Id of the Participant who sends this message
     */
    private ParticipantId source;

    /**
     * Specifies remote RoutingAgent Id that this message is destined for.
     */
    private RoutingAgentId destRoutingAgentId;

    /**
     * List of various destination ParticipantId's Preconditions: The same
     * routing agent should handle multiple destinations
     */
    private List destinations;

    /**
     * Extra optional message attributes
     * Some attributes hold a PackedClass instead of the plain object:
     * 1. FileMessage object - attr name is "0", "1", "2", "3", ...etc.  Its value is a PackedClass
     *                         that contains PririTiaFileAction objects.
     */
    private Map attributes = new ConcurrentHashMap(INITIAL_HASH_CAPACITY);

    /**
     * Priority of the message.  Default is 0.
     */
    private short priority = 0;

    /**
     * Whether compression is disabled for this message.
     */
    private boolean compressionDisabled;

    /**
     * Local RoutingAgent Id
     */
    private transient RoutingAgentId localRoutingAgentId;

    /**
     * Remote RoutingAgent Id
     */
    private transient RoutingAgentId remoteRoutingAgentId;

    /**
     * Direction type
     */
    private transient boolean received;

    /**
       * message size
       */
      private transient int messageSize;

    /**
     * Receive time of the message
     */
    private transient long receivedTime;

    /**
     * Debug
     */
    private transient boolean debug = false;

    /**
     * Debug flag read from the priritia4 resource
     */
    private static final boolean priritia4Debug;

    /*
    * Initialize priritia4Debug
    */
    static
    {
      // Read once when the class loads, defaulting to false; it decides for every instance both
      // whether the constructor generates a UUID and whether toString produces the debug dump.
      priritia4Debug = ResourceUtilities.getResourceBoolean("priritia4", "DEBUG",
          false);
    }

    /**
     * For Bean requirements
     */
    public MessageImpl()
    {
      // This choice fixes how equality works: a generated UUID makes equals and hashCode compare
      // ids, while the empty id makes them fall back to object identity.
      if(priritia4Debug)
      {
        messageId = new UUID().getUUID();
      }
      else
      {
        messageId = "";
      }
    }

    public String getMessageId()
    {
      return messageId;
    }

    public void setMessageId(String messageId)
    {
      // Changing the id changes hashCode, so set it before the message goes into a hash-based
      // collection; setting it to "" switches equality back to identity.
      this.messageId=messageId;
    }

    public int getMessageSize()
    {
      // Counts only the lengths of byte[] values passed to addAttribute(String, Serializable).
      // Adding a 32000-byte array adds 32000, adding it again adds another 32000, and removals
      // leave the count as it is. Being transient, it is 0 after deserialization and in clones.
      return messageSize;
    }

    /**
     * {@inheritDoc}
     */
    public void disableCompression() {
        compressionDisabled = true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCompressionDisabled() {
        return compressionDisabled;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          Source and Destination
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the ParticipantId of the sender of the message.
     */
    public ParticipantId getSource()
    {
        return source;
    }

    /**
     * Sets Source ParticipantId for the message.
     */
    public void setSource( ParticipantId source )
    {
        this.source=source;
    }

    /**
     * Returns List of destinations as ParticipantId objects or null if no
     * destinations are set.
     */
    public List getDestinations()
    {
        // Returns the stored list itself. After readExternal or getFrom it is never null, because
        // both always build a list, possibly empty.
        return destinations;
    }

    /**
     * Sets List of destinations as ParticipantId objects.
     */
    public void setDestinations( List destinations)
    {
        // The list is stored as given, so the caller's later changes show through. addTo casts
        // each element to ParticipantId, while the debug methods skip null elements.
        this.destinations=destinations;
    }

    /**
     * Sets a single destination
     *
     * @param   participantId   the only destination participant
     */
    public void setDestination(ParticipantId participantId)
    {
        // Replaces any previous list with a new one holding exactly this participant.
        destinations = new ArrayList(1);
        destinations.add(participantId);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          RoutingAgentId
    ///////////////////////////////////////////////////////////////////////////

    public RoutingAgentId getDestRoutingAgentId()
    {
        // Travels only through addTo/getFrom, by name; writeExternal does not write it, so it is
        // null after Java deserialization and in clones.
        return destRoutingAgentId;
    }

    public void setDestRoutingAgentId( RoutingAgentId destRoutingAgentId )
    {
        this.destRoutingAgentId=destRoutingAgentId;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          Message Priority
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns priority of message
     */
    public short getPriority()
    {
        return priority;
    }


    /**
     * Sets priority of message
     */
    public void setPriority( short priority)
    {
        this.priority=priority;
    }


    ///////////////////////////////////////////////////////////////////////////
    //                          Message Attributes
    ///////////////////////////////////////////////////////////////////////////
    public void addAttribute(String name, Serializable value) {

        // ConcurrentHashMap and Hashtable both reject null values, so a null is logged and dropped
        // instead of stored, and any earlier value under this name is kept.
        if (value == null)
        {
          log.error(name + "'s value is Null Pointer!");
          return;
        }

        if (value instanceof byte[])
        {
          // Only raw byte arrays count toward messageSize; an array wrapped inside another object
          // adds nothing.
          messageSize += ((byte[])value).length;
        }

        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public void removeAllAttributes()
    {
        attributes.clear();
    }


    /**
     * The primitive overloads box the value and never touch messageSize. getIntegerAttribute,
     * getBooleanAttribute and getLongAttribute read these values back.
     */
    public void addAttribute(String name, int value)
    {
        attributes.put(name, new Integer(value));
    }

    public void addAttribute(String name, boolean value)
    {
        attributes.put(name, new Boolean(value));
    }

    public void addAttribute(String name, long value)
    {
        attributes.put(name,new Long(value));
    }

    public boolean hasAttribute(String name)
    {
      return attributes.containsKey(name);
    }

    public int getIntegerAttribute(String name) {
        // Returns -1 when the name is absent, which cannot be told apart from a stored -1. A
        // stored value of another type, such as a Long from addAttribute(String, long), fails with
        // ClassCastException.
        if (hasAttribute(name)) {
            return ((Integer)getAttribute(name)).intValue();
        }
        return -1;
    }

    public boolean getBooleanAttribute(String name) {
        // Absent names read as false; a stored value that is not a Boolean throws
        // ClassCastException.
        if (hasAttribute(name)) {
            return ((Boolean)getAttribute(name)).booleanValue();
        }
        return false;
    }

    public long getLongAttribute(String name) {
        // Absent names read as -1; a value added through the int overload is an Integer and fails
        // this Long cast.
        if (hasAttribute(name)) {
            return ((Long)getAttribute(name)).longValue();
        }
        return -1;
    }

    public String getStringAttribute(String name) {
        // Returns null when the name is absent; a stored value that is not a String throws
        // ClassCastException.
        return (String)getAttribute(name);
    }

    public Serializable getAttribute(String name) {
        return (Serializable)attributes.get(name);
    }

    public Set getAttributeNames() {
        // A live view of the map's keys, so removing a name through it removes that attribute.
        return attributes.keySet();
    }

    public Map getAttributes() {
      // Returns the backing map itself, so puts made through it skip addAttribute's null logging
      // and messageSize accounting.
      return attributes;
    }


    public boolean attributeExists(String name)
    {
        return attributes.containsKey(name);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      Message Externalization
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Externalizable interface support
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Writes, in order: the version short, source as an object, priority as a short, id as
        // UTF, then destinations via writeList and attributes via writeMap; readExternal reads the
        // same order. destRoutingAgentId, compressionDisabled and all transient fields are not
        // written, so they come back null, false or zero.
        out.writeShort(PROTOCOL_VERSION_1);
        out.writeObject(source);

        out.writeShort(priority);
        out.writeUTF(messageId);

        writeList(out, destinations);
        writeMap(out, attributes);
    }

    /**
     * Externalizable interface support
     */
    public void readExternal(ObjectInput in) throws
        IOException, ClassNotFoundException
    {
        // The version is checked before anything else is read, so a stream in another format fails
        // at once with IOException instead of misreading the fields after it.
        short versionID = in.readShort();

        if( versionID != PROTOCOL_VERSION_1 )
        {
            throw new IOException("Unsupported version for deserialization");
        }

        source = (ParticipantId)in.readObject();
        priority = in.readShort();
        messageId = in.readUTF();

        // A null destination list was written as count 0, so it comes back as an empty list rather
        // than null.
        destinations = readList(in);
        // A deserialized message therefore holds a Hashtable in place of the ConcurrentHashMap it
        // was built with; both reject null keys and values.
        attributes = readMap(in);
    }


    /**
     * Support for externalization
     */
    public static void writeMap(ObjectOutput out, Map map)
            throws IOException
    {
        // Writes the entry count, then each key as UTF followed by its value as an object, the
        // order readMap consumes. Keys must be Strings or the cast throws ClassCastException.
        Set keys = map.keySet();

        out.writeInt( keys.size() );
        Iterator keyIterator = keys.iterator();
        while( keyIterator.hasNext() )
        {
            String key = (String)keyIterator.next();
            Object value = map.get(key);
            out.writeUTF(key);
            try
            {
                // A value that cannot be serialized raises NotSerializableException, which is an
                // IOException. It is logged with its key and rethrown, leaving the stream with a
                // partial map that cannot be read back.
                out.writeObject(value);
            }
            catch (IOException e)
            {
                log.error(key + "'s value:" + value +
                    "\n is NOT serializable object!");
                throw e;
            }
        }
    }

    /**
     * Support for externalization
     */
    public static Map readMap(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Expects exactly the writeMap layout; a count of 0 yields an empty table.
        int count = in.readInt();
        // Hashtable is used since it is thread safe
        Map result = new Hashtable(count);

        for( int i=0; i < count; ++i )
        {
            String key = in.readUTF();
            Object value = in.readObject();
            result.put(key,value);
        }

        return result;
    }

    /**
     * Support for externalization
     */
    public static void writeList(ObjectOutput out, List list)
            throws IOException
    {
        // A null list is written as count 0, so readList cannot tell null from empty.
        int count = (list == null) ? 0 : list.size();
        out.writeInt(count);

        for( int i=0; i < count; ++i )
           out.writeObject(list.get(i));
    }

    /**
     * Support for externalization
     */
    public static List readList(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        int count = in.readInt();
        // Capacity comes straight from the stream's count, and the list always ends up with
        // exactly that many elements.
        List list = new ArrayList(count);

        for( int i=0; i < count; ++i )
            list.add(in.readObject());

        return list;
    }

    /**
     * Lists the file actions stored as PackedClass values under attribute names "0", "1", "2" and
     * so on. The routing header is added only when at least one such action was found.
     */
    public String debugFileAction()
    {
      StringBuffer sb = new StringBuffer();
      Object fileAction = null;
      boolean isFileAction = false;

      // The scan stops at the first missing index: with attributes "0", "1" and "3", index 2 is
      // absent, so "3" is never read.
      int idx = 0;
      // Display each File Action associated with this Message
      while ((fileAction = getAttribute(Integer.toString(idx))) != null)
      {
        // Incremented before the type check, so a skipped value that is not a PackedClass still
        // moves the scan on to the next index.
        idx++;

        // Skip attributes that are not packed file actions
        if ((fileAction instanceof PackedClass) == false)
        {
          continue;
        }

        // Unpack the file action
        isFileAction = true;
        // The unpacked object is cast to PririTiaFileAction below, so any PackedClass stored under
        // a numeric name must hold one or the cast throws ClassCastException.
        fileAction = ((PackedClass) fileAction).unpack();

        sb.append("Req Received for Action ID --> ").append(((PririTiaFileAction) fileAction).
            getActionID());
        sb.append(" , File Action Type --> ").append(((PririTiaFileAction) fileAction).getFileActionType());
        sb.append(" , File Path --> ").append(((PririTiaFileAction) fileAction).getFile().getPathName() + "\n");
      }

      // If there are no File Actions
      if (isFileAction == false)
      {
        // With no packed actions found, the result is empty and no header is built.
        return sb.toString();
      }

      sb.append("(* MessageId:").append(messageId).append("\n");
      // The arrow shows direction, " <<< " after setReceived(true) and " >>> " otherwise, between
      // the local and remote routing agent ids; either id prints as null when unset.
      sb.append(localRoutingAgentId).
          append(received ? " <<< " : " >>> ").append(remoteRoutingAgentId).append('\n');

      if( source != null )
        sb.append("* Source:").append(source.getName()).append("");
      sb.append("--> Destination:");

      if( destinations != null )
      {
          for( int i=0; i < destinations.size(); ++i )
          {
              ParticipantId pid = (ParticipantId)destinations.get(i);
              if( pid!=null )
                sb.append(pid.getName() + " ");
          }
      }




      sb.append("-----)\n");


      return sb.toString();
    }

    /**
     * Returns a string representation of the object
     */
    public String debug()
    {
        // Unlike debugFileAction, this always builds the full dump, printing every attribute value
        // through string concatenation, which renders null values as "null".
        StringBuffer sb = new StringBuffer();

        sb.append("\n\n(-----\n* MessageId:").append(messageId).append("\n");
        sb.append(localRoutingAgentId).
            append(received ? " <<< " : " >>> ").append(remoteRoutingAgentId).append('\n');

        if( source != null )
            sb.append("* Source:\n").append(source.getName()).append("\n");

        sb.append("* Destination:\n");
        if( destinations != null )
        {
            for( int i=0; i < destinations.size(); ++i )
            {
                ParticipantId pid = (ParticipantId)destinations.get(i);
                if( pid!=null )
                  sb.append(pid.getName() + " ");
            }
        }

        sb.append("\n* Attributes:\n");
        if( attributes != null )
        {
            Iterator itr = attributes.keySet().iterator();
            while( itr.hasNext() )
            {
                String name = (String)itr.next();

                sb.append("\t")
                .append(name).append("=").append(attributes.get(name) + ";\n");
            }
        }
        sb.append("\n-----) \n\n");

        return sb.toString();
    }

    /**
     * Returns a string representation of the object
     */
    public String toString()
    {
      // Either this message's setDebug flag or the class-wide priritia4 DEBUG resource turns on
      // the full dump; otherwise the result is an empty string.
      if (debug || priritia4Debug)
      {
        return debug();
      }else
      {
        return "";
      }
    }

    public boolean equals(Object x)
    {
      if (null == x || (x instanceof MessageImpl) == false)
      {
        return(false);
      }
      // My attribute
      MessageImpl other = (MessageImpl) x;
      // With an empty id, equality falls back to identity, so two messages created while priritia4
      // DEBUG is off are equal only when they are the same object. A clone copies the id, so it
      // equals its original only when that id is non-empty.
      if ("".equals(messageId))
      {
        return(this == other);
      }
      return new EqualsBuilder().
          append(messageId, other.messageId).
          isEquals();
    }

    public int hashCode()
    {
      // Mirrors equals: an identity hash for the empty id and an id-based hash otherwise, so equal
      // messages always hash alike.
      if ("".equals(messageId))
      {
        return System.identityHashCode(this);
      }
      HashCodeBuilder builder =
          new HashCodeBuilder(17, 47).
          append(messageId);
      return (builder.toHashCode());
    }

    public void setLocalRoutingAgentId(RoutingAgentId localRoutingAgentId)
    {
        this.localRoutingAgentId=localRoutingAgentId;
    }

    public void setRemoteRoutingAgentId(RoutingAgentId remoteRoutingAgentId)
    {
        this.remoteRoutingAgentId=remoteRoutingAgentId;
    }

    /**
     * @param received
     */
    public void setReceived( boolean received )
    {
        this.received = received;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    /**
     * @param debug
     */
    public void setDebug( boolean debug )
    {
        this.debug = debug;
    }

    /**
     * Copies the message; the destination list is copied,
     * attribute objects are shared and not cloned.
     */
    public Object clone()
    {
      // The constructor may generate a UUID, which is then overwritten with this message's id, so
      // the clone equals the original whenever that id is non-empty.
      MessageImpl message = new MessageImpl();

      message.messageId = this.messageId;
      message.source = this.source;
      message.priority = this.priority;
      message.compressionDisabled = this.compressionDisabled;

        // only if destinations
        if (!CollectionUtil.isEmpty(destinations)) {
            // A fresh list holding the same ParticipantId objects, so adding or removing
            // destinations on one message leaves the other alone. When CollectionUtil.isEmpty
            // reports no destinations, the clone's list stays null.
            message.destinations = new ArrayList(destinations.size());
            message.destinations.addAll(destinations);
        }

        // copy attributes
        for (Iterator iterator = attributes.entrySet().iterator();
                iterator.hasNext();) {
            // Entries go into the clone's own map, but the values are the same objects.
            // destRoutingAgentId, messageSize and the transient routing fields are not copied.
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            Object value = entry.getValue();

            message.attributes.put(key, value);
        }

        return message;
    }

  /**
   * Pack a Java object which implements this interface as a PackedClass.
   *
   * @param packed the packed class in which the Java object being packed.
   */
  public void addTo(PackedClass packed)
  {
    try
    {
      // Packs, in the order getFrom reads: version, destination routing agent name, source name,
      // priority, id, destination count and names, and attribute count. Each attribute then gets
      // its key, a Packable flag, and either its class name plus its own packing or a plain
      // object. Null ids are packed as empty strings.
      packed.addShort(PROTOCOL_VERSION_1);
      if (destRoutingAgentId == null)
      {
        packed.addString("");
      }
      else
      {
        packed.addString(destRoutingAgentId.getName());
      }

      if (source == null)
      {
        packed.addString("");
      }
      else
      {
        packed.addString(source.getName());
      }

      packed.addShort(priority);
      packed.addString(messageId);

      if (destinations != null)
      {
        // Each destination is cast to ParticipantId and only its name is packed, so getFrom
        // rebuilds fresh ParticipantId objects from those names.
        packed.addInt(destinations.size());
        Iterator iter = destinations.iterator();
        while (iter.hasNext())
        {
          ParticipantId pId = (ParticipantId) iter.next();
          packed.addString(pId.getName());
        }
      } else
      {
        packed.addInt(0);
      }

      if (attributes != null)
      {
        packed.addInt(attributes.size());
        Iterator iter = attributes.keySet().iterator();
        while (iter.hasNext())
        {
          String key = (String) iter.next();
          packed.addString(key);

          Object value = attributes.get(key);
          if (value instanceof Packable)
          {
            // This flag tells getFrom which of its two decoding branches to take for the entry.
            packed.addBoolean(true);
            // If the class is Packable and Serializable at the same time,
            // it will try to pack it if Packable.
            packed.addString(value.getClass().getName());
            ( (Packable) value).addTo(packed);
          }
          else
          {
            // Values that are not Packable are handed to PackedClass.addObject, and getFrom reads
            // them back with getObject.
            packed.addBoolean(false);
            packed.addObject( (attributes.get(key)));
          }
        }
      }
      else
      {
        packed.addInt(0);
      }
    }
    catch (Exception e)
    {
      // Any failure is only logged: the caller gets no exception, and the packed data may stop
      // partway through this message.
      log.error("", e);
    }
  }

  /**
   * Construct a Java object from a packed class.
   *
   * @param packed the packed class from which this object is being contructed.
   * @throws IOException If an I/O exception is occurred.
   */
  public void getFrom(PackedClass packed) throws IOException
  {
    try
    {
      // A version mismatch is thrown as a plain Exception and reaches the caller, through the
      // catch below, as an IOException.
      short version = packed.getShort();
      if (PROTOCOL_VERSION_1 != version)
      {
        throw new Exception("Protocol version is ERROR!");
      }

      String value = packed.getString();
      // These two fields are only replaced when a string was read; otherwise they keep whatever
      // this instance held before.
      if (value != null)
      {
        destRoutingAgentId = new RoutingAgentId(value);
      }

      value = packed.getString();
      if (value != null)
      {
        source = new ParticipantId(value);
      }

      priority = packed.getShort();
      messageId = packed.getString();

      // Get destination list
      int destListSize = packed.getInt();
      // Always a new list, empty when the count is 0, so destinations is never null after getFrom.
      destinations = new ArrayList();
      for (int i = 0; i < destListSize; i++)
      {
        String name = packed.getString();
        destinations.add(new ParticipantId(name));
      }

      // Get attributes map
      int attrMapSize = packed.getInt();
      // A new map replaces the old one, so any attributes set before getFrom are dropped.
      attributes = new ConcurrentHashMap();
      for (int i = 0; i < attrMapSize; i++)
      {
        String mapKey = packed.getString();
        Object mapValue = null;

        boolean isPackable = packed.getBoolean();
        if (isPackable)
        {
          // Deserialize Packable Java object
          PackedClass pc = new PackedClass();
          // The class name and body that addTo wrote after the true flag must be consumed here, so
          // that the next key lines up in the stream.
          mapValue = pc.unpack(packed);
        }
        else
        {
          // Deserialize non-Packable Java object
          mapValue = packed.getObject();
        }

        // Check if the key or value doesn't exist
        if (mapKey == null || mapValue == null)
        {
          // Error
          log.error("=========> mapKey=" + mapKey + ", mapValue=" + mapValue +
              ", source ip=" + packed.getSourceIP() + "\n" + debug());
          // A null key or value cannot go into the ConcurrentHashMap. Such an entry is logged with
          // the source IP from the packed data and a debug dump, then skipped, and the remaining
          // entries are still read.
          continue;
        }
        // Set data in attributes of list
        attributes.put(mapKey, mapValue);
      }
    }
    catch (Exception e)
    {
      log.error("", e);
      // Every failure, including the version check, reaches the caller as an IOException with the
      // original exception attached as its cause.
      IOException ioe = new IOException(e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }

}
