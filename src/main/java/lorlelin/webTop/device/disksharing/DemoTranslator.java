/*
 * Loads the native library, opens the address translator, registers local redirects from port 445
 * to ports 1700 and 1701 for two addresses, and starts translation. It then keeps running for
 * eight hours before stopping and closing the translator.
 */
package lorlelin.webTop.device.disksharing;

import lorlelin.communication.client.ClientUtilities;
import lorlelin.nativeCode.AddressTranslator;
import lorlelin.util.ThreadUtil;

public class DemoTranslator {
  private static void demoTranslator(){
    System.out.println("Start: DemoTranslator");
    AddressTranslator.open();

    AddressTranslator.addLocalRedirect(AddressTranslator.getIpAddress(100, 100, 100, 200), AddressTranslator.getIpAddress(100, 100, 100, 200), (short)445, (short)1700);
    AddressTranslator.addLocalRedirect(AddressTranslator.getIpAddress(100, 100, 100, 201), AddressTranslator.getIpAddress(100, 100, 100, 201), (short)445, (short)1701);
    AddressTranslator.startTranslator();
    ThreadUtil.snore(1000);

    // Eight hours in seconds: 60*60*8 = 28800 one-second sleeps, printing the count at every
    // multiple of ten, such as 28790 and 28780.
    int time = 60*60*8;
    while(time>0){
      time--;
      ThreadUtil.snore(1000);
      if(time%10==0){
        System.out.println("Time: " + time);
      }
    }
    AddressTranslator.stopTranslator();
    AddressTranslator.close();
  }


  public static void main(String args[]){
    ClientUtilities.setIsApplication(true);
    System.loadLibrary("RouterDll");
    DemoTranslator.demoTranslator();
  }
}
