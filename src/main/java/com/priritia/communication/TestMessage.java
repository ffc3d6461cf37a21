/*
 * Exercises the Message contract with JUnit 3. Each test builds a fresh message through
 * getTestMessage, which fills in a destination, a source and three attributes, then checks one
 * behaviour on it. testPriority stores a short and reads it back. testSerialization round-trips
 * the message through Java object streams and compares attribute counts, and testGetSize runs the
 * message through Converter.getBytes.
 */
package com.priritia.communication;

import com.priritia.util.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.TestCase;

/** tests the Message
 * 
 */
public class TestMessage extends TestCase {
    /* (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /* (non-Javadoc)
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Returns a new message on every call, so the tests never share state; the three distinct
     * attribute keys give the serialization test a non-zero count to compare.
     */
    private Message getTestMessage(){
        Message message = new MessageImpl();
        message.setDestination(new ParticipantId("test dest part"));
        message.setSource(new ParticipantId("test source part"));
        message.addAttribute("TestKey1","TestValue1");
        message.addAttribute("TestKey2","TestValue2");
        message.addAttribute("TestKey3","TestValue3");
        return message;
    }
    
    public void testPriority() throws Exception{
        // The cast is needed because the literal 10 is an int and setPriority takes a short.
        short testPriority1 = (short)10;
        Message message = this.getTestMessage();
        // verify setting/getting of priority
        message.setPriority(testPriority1);
        short testPriority2 = message.getPriority();
        // Compares the primitive values, so any change in the stored short, such as 10 read back
        // as 0, fails the test.
        if( testPriority1 != testPriority2 ){
            throw new Exception("Message priority not being stored");
        }
    }
    
    /** this test is to ensure that some
     * messages can be serialized and unserialized,
     * its an extreamly basic test.
     * @throws Exception
     */
    public void testSerialization() throws Exception {
        Message message1 = this.getTestMessage();
        Message message2 = null;
        // serialize message1, resulting in bytes[]
        int attributeCount1 = message1.getAttributeNames().size();
        // The 1024 is only the initial buffer capacity; the buffer grows as needed.
        ByteArrayOutputStream bos       = new ByteArrayOutputStream(1024); 
        ObjectOutputStream oos     = new ObjectOutputStream(bos);
        oos.writeObject( message1 );
        // Flushing the object stream pushes its buffered block data into bos before toByteArray
        // copies it; without the flush the byte array could be incomplete.
        oos.flush();
        bos.flush();
        byte[] data = bos.toByteArray();
        bos.close();
        // deserialize message second copy of message
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        message2 = ((Message)ois.readObject());
        message2.getSource();
        // Reading index 0 of the destinations list throws if deserialization left it empty, so
        // this line also checks the fixture's destination.
        ParticipantId destid = (ParticipantId)message2.getDestinations().get(0);
        int attributeCount2 = message2.getAttributeNames().size();
        // make sure it matches first copy of message
        if( attributeCount1 != attributeCount2 ){
            throw new Exception("Messages don't match");
        }
        
        System.out.println("Before Serialization, attributeCount: " + attributeCount1);
        System.out.println("After  Serialization, attributeCount: " + attributeCount2);
        
        
    }
    
    public void testGetSize() throws Exception {
        Message message = this.getTestMessage();
        // No assertion follows, so the test passes as long as Converter.getBytes returns without
        // throwing.
        int size = Converter.getBytes(message).length;
    }
}
