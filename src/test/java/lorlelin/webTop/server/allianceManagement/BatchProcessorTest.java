package lorlelin.webTop.server.allianceManagement;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import lorlelin.util.b.StringVector;

import org.junit.Test;

/**
 * The alliance batch files (member deletions, message texts) are parsed as comma separated rows.
 */
public class BatchProcessorTest {

    @Test
    public void aLastRowEndingInACommaIsKept() {
        Vector rows = BatchProcessor.parseCSVData("stamp,ANN\nstamp2,BOB,");

        assertEquals(2, rows.size());
        StringVector last = (StringVector) rows.elementAt(1);
        assertEquals(3, last.size());
        assertEquals("BOB", last.getString(1));
        assertEquals("", last.getString(2));
    }

    @Test
    public void aLastLineOfSpacesAddsNoRow() {
        Vector rows = BatchProcessor.parseCSVData("stamp,ANN\n  \t");

        assertEquals(1, rows.size());
        assertEquals("ANN", ((StringVector) rows.elementAt(0)).getString(1));
    }
}
