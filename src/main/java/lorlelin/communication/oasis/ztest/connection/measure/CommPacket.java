/*
 * Encodes and decodes the control messages exchanged by Master and Slave: a command code plus
 * optional test parameters or result figures. toByteArray writes a fixed version int followed by
 * standard Java serialization of the packet. toCommPacket reverses this and returns null rather
 * than throwing when the version, the class set or the bytes don't match. Receivers rely on that
 * null to tell control packets apart from plain test data.
 */
package lorlelin.communication.oasis.ztest.connection.measure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * <p>
 * This class provides functions for parsing/encoding of data packets (to/from).
 * </p>
 */
public class CommPacket implements Serializable
{

  /**
   * Commands come in request/acknowledgement pairs: each odd value is a request and the next even
   * value is its reply, e.g. COMM_END 3 is answered with COMM_END_OK 4.
   */
  public static final int COMM_INIT            = 1;
  
  public static final int COMM_INIT_OK         = 2;
  
  public static final int COMM_END             = 3;
  
  public static final int COMM_END_OK          = 4;  
  
  public static final int COMM_INIT_SLAVE      = 5;
  
  public static final int COMM_INIT_SLAVE_OK   = 6;
  
  public static final int COMM_END_SLAVE       = 7;
  
  public static final int COMM_END_SLAVE_OK    = 8;
  

  private int             command              = -1;

  public TestParameter    testParameter        = null;
  
  /**
   * The -1 defaults mean "not filled in". Slave sets both fields on its COMM_END_OK reply, and a
   * negative packetIntervalAve in the echo position makes Master print the echo lines as a dash.
   */
  public int              packetReceivedNum    = -1;
  
  public float            packetIntervalAve    = -1.0f;

  // version number (for compatibility purposes)
  private static final int VERSION             = 12312388;


  /**
   * Creates a packet carrying the given command
   * 
   * @param command
   */
  public CommPacket(int command)
  {

	  this.command = command;
  }
  
  public int getCommand(){
	  return command;
  }
  
  

 

  /**
   * Serialize the object for network transmission
   * 
   * @return The byte array that can be simply copied into a packet payload
   */
  public byte[] toByteArray()
  {

    byte[] result = null;
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
      // DataOutputStream writes straight into bout, so the four version bytes land ahead of the
      // stream header that ObjectOutputStream writes when it is constructed.
      DataOutputStream dout = new DataOutputStream(bout);
      // 1.) Put version code of this packet formate
      dout.writeInt(VERSION);
      // 2.) serialize the object into the stream
      ObjectOutputStream oos = new ObjectOutputStream(bout);
      oos.writeObject(this);
      // 3.) get result
      result = bout.toByteArray();
      // 4.) cleanup
      dout.close();
      oos.close();
      bout.close();
    } catch (Throwable t)
    {
      // Any failure during encoding yields null instead of an exception.
      result = null;
    }
    return result;
  }

  /**
   * Factory method to create the object from the network-packet data
   * 
   * @param networkPayload
   * @return null in case the object could not be created (!!do not forget to check)
   */
  public static CommPacket toCommPacket(byte[] networkPayload)
  {

    try
    {
      ByteArrayInputStream bin = new ByteArrayInputStream(networkPayload);
      DataInputStream din = new DataInputStream(bin);
      // 1.) check version
      int dataStreamVersion = din.readInt();
      if (dataStreamVersion != VERSION)
      {
        din.close();
        bin.close();
        return null;
      }
      // 2.) Deserialize obj
      ObjectInputStream ois = new ObjectInputStream(bin)
      {
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          String name = desc.getName();
          // Only CommPacket and its TestParameter field may be resolved; any other class in the
          // stream raises InvalidClassException, which the catch below turns into null.
          if (!name.equals(CommPacket.class.getName()) && !name.equals(TestParameter.class.getName()))
          {
            throw new InvalidClassException(name, "unexpected class in packet");
          }
          return super.resolveClass(desc);
        }
      };
      Object object = ois.readObject();
      // 3.) Cleanup
      din.close();
      ois.close();
      bin.close();
      // If the stream's top object is a TestParameter rather than a CommPacket, this cast throws
      // and the method returns null as well.
      return (CommPacket) object;
    } catch (Throwable t)
    {
    }
    return null;
  }

}
