/*
 * Times Java serialization of one message. getSrc builds a MessageImpl with a mix of attribute
 * types, and the constructor serializes and deserializes it m_count times through in-memory byte
 * streams. It then prints the elapsed milliseconds and the totals reported by TimeKeeperConstants.
 * Because MessageImpl is Externalizable, each round trip runs its writeExternal and readExternal.
 * Everything runs from the constructor, so creating an instance is the whole test.
 */
package com.priritia.communication;

import com.priritia.communication.channel.channelProcessor.ChannelProcessorAttributeValue;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//==================================================================
// Measures the time of serialization round trips of a sample message.
//==================================================================
public class ObjectSerializationTest {

    /**
     * 10000 round trips; with m_printDotCountInterval at 1000, a dot is printed at i = 0, 1000,
     * ..., 9000, ten dots in all.
     */
    int m_count           = 10000;
    int m_printDotCountInterval = 1000;
    /**
     * Public and static, so it is shared by all instances; the constructor resets it to 0 after
     * the timed loop.
     */
    public static long m_internalTimeTotal   = 0;

    String m_fileName= "C:\\test_message\\test.dat";
    String m_srcFile = "c:\\test_message\\test.obj";

    ByteArrayOutputStream m_bout = new ByteArrayOutputStream();

    public static void main(String[] args)
    {
        new ObjectSerializationTest();
    }

    public ObjectSerializationTest()
    {
        Message message = getSrc();
        if( message == null )
        {
            System.out.println( "error, message is null" );
            System.exit(0);
        }

        try
        {
            System.out.println("\nauto serialization test!\n");
            long startTime = System.currentTimeMillis();
            for(int i=0; i<m_count; i++)
            {
                // A fresh byte stream and ObjectOutputStream are made each time, so stream header
                // writing is part of every measured round trip.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                // serialize the message
                ObjectOutputStream out = new ObjectOutputStream(
                        bout);
                out.writeObject( message );

                // deserialize the message
                ObjectInputStream in = new
                        ObjectInputStream(new ByteArrayInputStream( bout.toByteArray()) );
                // The deserialized copy is not checked; only the time taken is measured.
                Message inMessage = (Message)in.readObject();

                if ( i % m_printDotCountInterval == 0)
                {
                    System.out.print(".");
                }
            }
            long endTime = System.currentTimeMillis();
            // Wall-clock milliseconds for all m_count round trips together, dot printing included.
            System.out.println( "\n" +
                                (endTime-startTime));

            System.out.println( "readExternal() total time: " +
                                TimeKeeperConstants.getReadExternalClient());
            System.out.println( "writeExternal() total time: " +
                                TimeKeeperConstants.getWriteExternalClient());
            m_internalTimeTotal = 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    public Message getSrc()
    {
        // Build message
        Message message = new MessageImpl();
        try
        {
            // Of the 32000 bytes, only the first 20 are set, alternating 1 and 2 starting with 1
            // at index 0; the rest stay 0.
            byte[] contents1       = new byte[32000];
            for (int i = 0; i < 20; i++)
            {
              if (i % 2 == 0)
              {
                contents1[i] = 1;
              }else
              {
                contents1[i] = 2;
              }
            }
            SessionIdentifier sid = new SessionIdentifier("s", "u");
            FileIdentifier fid = new FileIdentifier(sid, "a", "b");

            // The array goes in wrapped inside this object rather than as a raw byte[], so
            // addAttribute adds nothing for it to messageSize, which stays 0.
            ChannelProcessorAttributeValue fileMessage= new
                ChannelProcessorAttributeValue();
            fileMessage.setIsCompressed(false);
            fileMessage.setIsEncrypted(true);
            fileMessage.setAttrValue(contents1);



            GetFileDataResponse response = new GetFileDataResponse(
                fid, 0, contents1, 0, contents1.length, 0);
            List responses = new ArrayList();
            responses.add(response);
            // Now serialize all the packed actions to the list
            List sendActionList = new ArrayList();
            Iterator iter = responses.iterator();
            while (iter.hasNext())
            {
              Serializable action = (Serializable) iter.next();
              // Packable responses are wrapped in a PackedClass, the form
              // MessageImpl.debugFileAction unpacks; anything else is added as it is.
              if (action instanceof Packable)
              {
                PackedClass packedAction = new PackedClass( (Packable) action);
                sendActionList.add(packedAction);
              }
              else
              {
                sendActionList.add(action);
              }
            }

            RoutingAgentId rid = new RoutingAgentId("RA-0A1212121212121212:12121212121-" + "10.101.50.22");
            message.addAttribute("SourceRoutingAgents", rid);
            message.addAttribute("ChannelProcessorMessageSequenceID", new Long(60));

            ArrayList rids = new ArrayList();
            RoutingAgentId ridDest = new RoutingAgentId("RA-0A1313131313131313:1313131311-" + "10.101.50.22");
            rids.add(ridDest);
            // This list is stored under "FileMessage", but the later addAttribute call with the
            // same name replaces it, so the serialized message carries fileMessage in its place.
            message.addAttribute("FileMessage", (Serializable) sendActionList);
            message.addAttribute("DestinationRoutingAgents", rids);
            message.addAttribute("AttrChannelId", "0A4234241234:4234234234234:234235235");
            message.addAttribute("ChannelMessageProcessorSendTime", new Long(2313131));
            message.addAttribute("FileMessage", fileMessage);
            message.addAttribute("ChannelProcessorMessageSendTimeS", new Integer(2));
        }
        catch(Exception e)
        {
            // A failure is only printed and the partly built message is still returned, so getSrc
            // always returns a message object, possibly with fewer attributes.
            e.printStackTrace();
        }
        return message;
    }

    public static long getM_internalTimeTotal()
    {
        return m_internalTimeTotal;
    }

    public static void setM_internalTimeTotal(long timeTotal)
    {
        m_internalTimeTotal = timeTotal;
    }

}
