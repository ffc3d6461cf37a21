/*
 * Collects the test sets into one ordered Vector and runs them, printing one line per test:
 * 1-based index, padded name, Pass or Fail, elapsed milliseconds and a summary. main turns the
 * arguments into the indexes to run and builds the Manager, whose constructor adds the local sets.
 * It then calls doTest, which appends the network tests and loops. initTest runs before the clock
 * starts, so only doTest is timed.
 */
package lorlelin.embedded.test;

import java.util.Enumeration;
import java.util.Vector;

public class Manager {
	/**
	 * Fills the array with the repeating pattern 0 to 15, so data and keys are the same on every
	 * run; length 20 gives 0 to 15, then 0 to 3.
	 */
	public static byte[] getData(int length) {
		byte[] result = new byte[length];
		int i;
		for (i = 0; i < length; i++)
			result[i] = (byte) (i & 0xF);
		return result;
	}
	private static String padStringOnRight(String str, int padLength) {
		while (str.length() < padLength) {
			str = str + " ";
		}
		return str;
	}
	private static String padStringOnLeft(String str, int padLength) {
		while (str.length() < padLength) {
			str = " " + str;
		}
		return str;
	}
    /** Vector of tests. Note this is ordered. */
    Vector tests = new Vector(10);
    /** Registers the local test sets; doTest adds the network tests. */
    public Manager() {
        addTests(new ArithmeticTests().getTests());
        addTests(new ThreadTests().getTests());
        addTests(new FileTests().getTests());
        // getTests finishes before addTests runs, so a set that throws while being built adds none
        // of its tests. Catching Throwable also covers errors such as a failed class load, and the
        // later sets still register.
        try {
            addTests(new CryptoTests().getTests());
        } catch (Throwable t) {
            System.out.println("CryptoTests Error: " + t);
        }
        try {
            addTests(new SerializationTests().getTests());
        } catch (Throwable t) {
            System.out.println("SerializationTests Error: " + t);
        }
    }
    /** Add tests to the tests field */
    private void addTests(EmbeddedTest[] subTests) {
        for (int i = 0; i < subTests.length; i++) {
            EmbeddedTest subTest = subTests[i];
            tests.addElement(subTest);
        }
    }
    public void doTest(Vector testIndexes) {
		try {
			// add network tests
	        addTests(new NetworkTests().getTests());
		} catch (Throwable t) {
			System.out.println("NetworkTests Error: " + t);
		}
        for (int i = 0; i < tests.size(); i++) {
        	boolean doTest = true;
        	// A null or empty index list runs everything. Otherwise only tests whose 1-based
        	// position is in the list run, so the list 2, 5 picks the second and fifth tests.
        	if (testIndexes != null && testIndexes.size() > 0) {
        		doTest = testIndexes.indexOf(new Integer(i + 1)) != -1;
        	}
        	if (doTest) {
        		EmbeddedTest test = (EmbeddedTest) tests.elementAt(i);
        		String name = padStringOnRight(test.getName(), 38);
        		boolean result = false;
        		String summaryStr = null;
        		int dt;
        		// Pads one-digit indexes so they line up with two-digit ones: position 0 prints "
        		// 1. " and position 9 prints "10. ".
        		String testIndexStr = (i + 1 < 10 ? " " : "");
        		testIndexStr += Integer.toString(i + 1);
        		System.out.print(testIndexStr +". ");
        		System.out.print(name);
        		try {
        			test.initTest();
        			long t1 = System.currentTimeMillis();
        			result = test.doTest();
        			dt = (int) (System.currentTimeMillis() - t1);
        			summaryStr = test.getResultSummary();
        		} catch (Throwable t) {
        			// result is still false here, so the test prints Fail, with dt -1 and the
        			// exception text as its summary.
        			dt = -1;
        			summaryStr = t.toString();
        			t.printStackTrace();
        		}
        		System.out.print((result ? " Pass" : " Fail"));
        		System.out.print("  dt =" + padStringOnLeft("" + dt, 6));
        		System.out.print("  \"" + summaryStr + "\"");
        		System.out.println();
        	}
        }
    }
    
    public static void displayAllProperties() {
        Enumeration e = System.getProperties().propertyNames();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String val = (String) System.getProperties().get(key);
            System.out.println(key + "=" + val);
        }      
    }
    
    public static void displayJavaHome() {
        String key = "java.home";
        String val = (String) System.getProperties().get(key);
        System.out.println(key + "=" + val);      
    }
    
	public static void main(String [] args) {
	     displayJavaHome();
	     Vector testIndexes = new Vector(args.length);
	     for (int i = 0; i < args.length; i++) {
	         String arg = args[i];
	         try {
	           // Each argument is parsed on its own. One that is not a number prints a message and
	           // is skipped, so if none parse, the list stays empty and every test runs.
	           testIndexes.addElement(new Integer(Integer.parseInt(arg.trim())));
	         } catch (NumberFormatException ne) {
	             System.out.println("Could not parse test indexes to run (only use spaces to separate multiple test indexes");
	         }
	     }
 		String padStr = "--------------------------";
 		System.out.println(padStr + "Test Starting" + padStr);
		Manager manager = new Manager();
		manager.doTest(testIndexes);
 		System.out.println(padStr + "Test Finished" + padStr);
	}
}
