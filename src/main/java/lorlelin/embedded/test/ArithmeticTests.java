/*
 * Runs small arithmetic benchmarks as EmbeddedTest objects. Each one computes a value in doTest,
 * stores it as text in the inherited result field and returns true, so it passes unless something
 * throws. getTests gives the list that a caller runs in array order.
 */
package lorlelin.embedded.test;

public class ArithmeticTests {
		public EmbeddedTest[] getTests() {
		    return new EmbeddedTest[] {
              new SimpleIntTest(),
              new FloatSimpleTest(),
              new DoubleSimpleTest(),
              new DoubleBasicTest(),
		    };
		}
	    class FloatSimpleTest extends EmbeddedTest {
            public String getName() {
                return "Float Simple";
            }
			public boolean doTest() {
			    float x = 2.0f;
			    x += 3.0f;
			    result = "sum = " + x;
				return true;
			}
		}
	    class DoubleSimpleTest extends EmbeddedTest {
            public String getName() {
                return "Double Simple";
            }
			public boolean doTest() {
			    // The float literal 2.0f widens to exactly 2.0, so this prints "sum = 5.0", the
			    // same as the float test, but through double arithmetic.
			    double x = 2.0f;
			    x += 3.0f;
			    result = "sum = " + x;
				return true;
			}
		}
	    class DoubleBasicTest extends EmbeddedTest {
            public String getName() {
                return "Double Basic";
            }
			public boolean doTest() {
			    double x = 4.0;
			    for (int i = 0; i < 1000000; i++) {
			    	double y = i;
			        x = x + y * y;
			    }
			    result = "" + x;
				return true;
			}
		}
	    class DoubleCosTest extends EmbeddedTest {
            public String getName() {
                return "Double Cos";
            }
			public boolean doTest() {
			    double x = 0;
			    for (int i = 0; i < 1000; i++) {
			        x += Math.cos(i);
			    }
			    result = "" + x;
				return true;
			}
		}
		class SimpleIntTest extends EmbeddedTest {
            public String getName() {
                return "SimpleInt";
            }
			public boolean doTest() {
			    int x = 0;
			    for (int i = 0; i < 1000000; i++) {
			        // int arithmetic wraps modulo 2^32, so for i near 1,000,000 both i * i and the
			        // running sum leave the int range, and the printed value is the low 32 bits of
			        // the true total.
			        x = x + i * i;
			    }
			    result = "" + x;
				return true;
			}
		}
}
