/*
 * Times Java object serialization and deserialization of one fixed response object that carries a
 * 64100-byte buffer. getTests must run before either test: it builds the object and its serialized
 * bytes into static fields that both tests read. Each test repeats its operation 1000 times and
 * reports the total megabytes handled.
 */
package lorlelin.embedded.test;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationTests {

   /**
    * Length of the payload buffer; getSerializedData also sizes its output stream at this plus
    * 1000.
    */
   private static int size = 64100;
   private static Object serializationObject = null;
   private static byte[] serializedObject = null;

   public EmbeddedTest[] getTests() throws Exception {
      byte[] buffer = new byte[size];
      SessionIdentifier session = new SessionIdentifier("Sample42", "Sample");
      new FileIdentifier(session, "c:\\PleaseWork.txt");
      serializationObject = new GetFileDataResponse(null, 42, buffer, 0L, size, 42);

      // Serialized once up front so DeserializationTest decodes the same bytes each time.
      serializedObject = getSerializedData(serializationObject);

      EmbeddedTest[] allTests = {
          new SerializationTest(),
          new DeserializationTest()
          };
      return allTests;
   }


   private static byte[] getSerializedData(Object object) throws Exception{
      ByteArrayOutputStream bos = new ByteArrayOutputStream(size + 1000);
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(serializationObject);
      oos.flush();
      return bos.toByteArray();
   }


   private static Object getDeserializedObject(byte[] data) throws Throwable{
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      ObjectInputStream ois = new ObjectInputStream(bis);
      return ois.readObject();
   }


   private static class SerializationTest extends EmbeddedTest{
      public String getName(){
         return "Serialization";
      }

      public boolean doTest() throws Throwable {
         int iterationCount = 1000;

         int size = 0;
         for(int i=0;i<iterationCount;i++){
            // Only the last length is kept, since every pass serializes the same object.
            size = getSerializedData(serializationObject).length;
         }

         // Integer math truncates: a 64,300-byte result gives 64,300,000 / 1,048,576 = 61 MB.
         result = "Size = "+((iterationCount*size)/(1024*1024))+"MB";
         return true;
      }
   }

   private static class DeserializationTest extends EmbeddedTest{
      public String getName(){
         return "Serialization";
      }

      public boolean doTest() throws Throwable {
         int iterationCount = 1000;

         for(int i=0;i<iterationCount;i++){
            // Each decoded object is discarded; only the work of reading it is measured.
            getDeserializedObject(serializedObject);
         }

         result = "Size = "+((iterationCount*serializedObject.length) /(1024*1024))+"MB";
         return true;
      }
   }

}
