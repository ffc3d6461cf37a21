/*
 * Demo listener that starts a RawSocketTester against port 1901 on the local host and prints a
 * notice three times if the test reports raw sockets allowed.
 */
package lorlelin.communication.client;

/**
 * Example listener that starts a raw socket test against a local server.
 */
public class RawSocketTesterExample implements RawSocketListener {
  public void rawSocketIsAllowed() {
      System.out.println("rawSocketIsAllowed rawSocketIsAllowed rawSocketIsAllowed");
      System.out.println("rawSocketIsAllowed rawSocketIsAllowed rawSocketIsAllowed");
      System.out.println("rawSocketIsAllowed rawSocketIsAllowed rawSocketIsAllowed");
  }


  public static void main(String[] args) {
      RawSocketTesterExample ex = new RawSocketTesterExample();
      RawSocketTester tester = new RawSocketTester("127.0.0.1", 1901, ex);
      // resetTester starts the background test thread; main returns while that thread keeps
      // running.
      tester.resetTester();
  }
}
