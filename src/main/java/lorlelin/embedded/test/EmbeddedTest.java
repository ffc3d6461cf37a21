/*
 * Abstract base for a named check whose doTest runs after an optional initTest and leaves its
 * summary in result.
 */
package lorlelin.embedded.test;

public abstract class EmbeddedTest {
   protected String result;

   public abstract String getName();

   public void initTest() throws Throwable{
   }

   public abstract boolean doTest() throws Throwable;

   public String getResultSummary(){
      return result;
   }
}
