/*
 * Exercises a pool-backed ObjectDispenser with one listener that takes longer to handle each
 * object than the gap between additions. main creates the named pool, attaches the listener, then
 * adds thirty two-element int arrays at 100 ms intervals while each delivery sleeps 200 ms, so
 * pending objects pile up. The printed start and end times of each delivery show how the dispenser
 * drains that backlog on pool threads.
 */
package lorlelin.util.objectdispenser;

public class ObjectDispenserTest implements ObjectDispenserListener  {

  private int id = -1;
  private long dispensedTime = 0;
  public void setDispensedTime(long dispensedTime) {
    this.dispensedTime = dispensedTime;
  }
  public void getObject(Object object) {
    int[] value = (int[]) object;
    // dispensedTime is overwritten on every add, so the elapsed figure counts from the most recent
    // addObject call, not necessarily from when this object was added.
    System.out.println("Got Object S: "+ value[0]+" > "+(System.currentTimeMillis()-dispensedTime) +" id:"+id+  " ***");
    try {
      Thread.sleep(200);
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("Got Object D: "+ value[0]+" > "+(System.currentTimeMillis()-dispensedTime) +" id:"+id+  " ***");    
  }
  
  public static void main(String[] arg) {
    String threadPoolName = "DispenserTestPool";
    try {
      // The pool must exist under this name before any dispenser uses it; a failure here is only
      // printed and the test runs on.
      lorlelin.util.threadpool.ThreadPoolManager.createPool(threadPoolName, 1, 2);
    } catch (Exception e) {
      e.printStackTrace();
    }
    int num = 1;
    ObjectDispenser[] dispensers = new ObjectDispenser[num];
    ObjectDispenserTest[] listeners = new ObjectDispenserTest[num];
    for (int i=0;i<dispensers.length;i++) {
      dispensers[i] = new ObjectDispenser(threadPoolName);
      listeners[i] = new ObjectDispenserTest();
      listeners[i].id = (i+1)*11111;
      dispensers[i].addListener(listeners[i]);
    }
    
    try {
      long now = System.currentTimeMillis();
      Thread.sleep(2000);
      System.out.println("start dispense");
      for (int i=0; i<30;i++) {
        for (int j=0; j<listeners.length;j++) {
          listeners[j].setDispensedTime(System.currentTimeMillis());
          dispensers[j].addObject(new int[]{i,j});
        }
        System.out.println("Dispense.........>>: "+i+"      time:"+(System.currentTimeMillis()-now));
        // Adding every 100 ms while each delivery takes at least 200 ms makes the queue grow by
        // roughly one object per delivery.
        Thread.sleep(100);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
