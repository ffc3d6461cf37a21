package lorlelin.util.c;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * The script runner's lines become the trees that ScriptInterpreter runs.
 */
public class LineSyntaxTreeBuilderTest {

    @Test
    public void aPrintLineHoldsItsKeywordOnce() throws Exception {
        Vector tree = new Vector();
        LineSyntaxTreeBuilder.buildSyntaxTree("print x volts", null, tree);
        assertEquals(Arrays.asList("print", "x", "volts"), tree);
    }
}
