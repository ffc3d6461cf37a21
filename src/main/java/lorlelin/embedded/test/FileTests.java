/*
 * Groups five file-system checks that share one working file in the current directory, returned by
 * getTests in a fixed order. Each check deletes or rewrites that file, so the order matters:
 * FileReadTest reads what FileWriteTest left, which is a full FILE_SIZE block only because the
 * write test comes just before it. Setup such as filling or allocating the data buffer happens in
 * initTest, so doTest holds only the file I/O.
 */
package lorlelin.embedded.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class FileTests {
   /**
    * 1024*1024 = 1,048,576 bytes; names and results divide by 1024, so it shows as "1024K".
    */
   public final static int FILE_SIZE = 1024*1024;    // 1024k
   public static final String FILE_NAME = "TestFile.txt";

   public EmbeddedTest[] getTests(){
      // FileWriteTest must stay ahead of FileReadTest, because the read test opens the file
      // without creating it.
      EmbeddedTest[] allTests = {
          new FileWriteFindTest(),
          new BasicReadWriteTest(),
          new RandomAccessTest(),
          new FileWriteTest(),
          new FileReadTest()
          };
      return allTests;
   }

   public class RandomAccessTest extends EmbeddedTest{
      public String getName(){
         return "Random Access Test";
      }

      public boolean doTest() throws Throwable {
         File file = new File(FILE_NAME);
         // Deleting first matters because "rw" mode does not truncate an existing file, so old
         // bytes past the 27 written here could remain.
         file.delete();

         file.createNewFile();
         RandomAccessFile raf = new RandomAccessFile(file, "rw");
         raf.seek(0L);
         raf.write("Hello World Test 1234567890".getBytes());

         // Overwrites bytes 5 to 14 in place; the file stays 27 bytes long because the write ends
         // inside the first string.
         raf.seek(5L);
         String testString = "TestString";
         raf.write(testString.getBytes());
         raf.close();

         // Reopening means the check reads back through a new handle after the first one was
         // closed.
         raf = new RandomAccessFile(file, "rw");
         raf.seek(5L);
         byte[] data = new byte[testString.length()];
         // A single read call is expected to fill all 10 bytes; the comparison uses the platform
         // default charset for both encoding and decoding.
         raf.read(data);
         if (testString.equals(new String(data))){
            result = "Read: "+new String(data);
            return true;
         }
         else{
            result = "Nonmatching data";
            return false;
         }
      }
   }

   class BasicReadWriteTest extends EmbeddedTest{
      public String getName(){
         return "Basic Read Write";
      }

      public boolean doTest() throws Throwable {
         File file = new File(FILE_NAME);
         file.delete();

         PrintWriter out = new PrintWriter(new FileOutputStream(file));
         out.println("Hello");
         out.println("World");
         out.flush();
         out.close();

         FileInputStream in = new FileInputStream(file);
         byte[] buffer = new byte[1024];
         // count is what one read returns, up to 1024: "Hello" and "World" with "\n" line endings
         // give 12 bytes, and with "\r\n" they give 14.
         int count = in.read(buffer);
         result = "Size = "+count;
         return true;
      }
   }

   class FileWriteTest extends EmbeddedTest{
      byte[] data;

      public String getName(){
         return "File Write: "+(FILE_SIZE/1024)+"K";
      }

      public void initTest() throws Throwable {
         // The data comes from Manager.getData and is built here so doTest times only the write;
         // deleting the file makes doTest create it fresh.
         data = Manager.getData(FILE_SIZE);

         File file = new File(FILE_NAME);
         file.delete();
      }

      public boolean doTest() throws Throwable {
         File file = new File(FILE_NAME);
         FileOutputStream fos = new FileOutputStream(file);
         fos.write(data);
         fos.flush();
         fos.close();

         // Reports FILE_SIZE as written rather than a measured count.
         result = "Wrote = "+(FILE_SIZE/1024)+"K";
         return true;
      }
   }

   class FileReadTest extends EmbeddedTest{
      byte[] data;

      public String getName(){
         return "File Read: "+(FILE_SIZE/1024)+"K";
      }

      public void initTest() throws Throwable {
         data = new byte[FILE_SIZE];
      }

      public boolean doTest() throws Throwable {
         File file = new File(FILE_NAME);
         FileInputStream fis = new FileInputStream(file);
         // One read call, so count can be below FILE_SIZE; -1 on an empty file shows as 0K, since
         // -1/1024 is 0 in integer division.
         int count = fis.read(data);
         result = "Read  = "+(count/1024)+"K";
         return true;
      }
   }

   class FileWriteFindTest extends EmbeddedTest{
      /**
       * The name puts a non-ASCII character between two ASCII letters to test storing and listing
       * such a name.
       */
      String testFilename = "A\u50b7A.txt";

      public boolean doesFileExist(String filename) {
         File file = new File(".");
         // Matching is exact on the listed names, so a file system that stores the name in another
         // form makes this return false.
         String[] fileStrings = file.list();
         for(int i=0;i<fileStrings.length; i++){
            String fileString = fileStrings[i];
            if (fileString.equals(filename)){
               return true;
            }
         }
         return false;
      }

      public boolean createTestFile(String filename) {
         try {
            // The file's contents are the UTF-8 bytes of its own name.
            byte[] testData = filename.getBytes("UTF-8");
            File file = new File(filename);
            file.delete();
            FileOutputStream dos = new FileOutputStream(file);
            dos.write(testData);
            dos.flush();
            dos.close();
         } catch (Exception e1) {
            // On failure this prints the stack trace and returns false; doTest ignores that value
            // and relies on the directory listing alone.
            e1.printStackTrace();
            return false;
         }
         return true;
      }

      public String getName(){
         return "File WriteFind: ";
      }

      public void initTest() throws Throwable {
      }

      public boolean doTest() throws Throwable {
         File file = new File(testFilename);
         file.delete();
         createTestFile(testFilename);
         boolean success = doesFileExist(testFilename);
         result = "found="+success;
         return success;
      }
   }
}
