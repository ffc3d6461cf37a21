/*
 * Appends debug messages as lines to a fixed file, and creates that file when an instance is built
 * if it does not already exist.
 */
package lorlelin.util.e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class FileDebugOutput implements DebugOutput
{

    private String filename = "c:/Zdebugoutput.txt";

    public FileDebugOutput()
    {
        File debugFile = new File(filename);
        if (!debugFile.exists())
        {
            try
            {
                debugFile.createNewFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that callers write one line at a time; each call reopens the file for
     * appending and then closes it, so nothing stays open between messages.
     */
    public synchronized void out(String debugMessage_p)
    {
        try
        {
            PrintWriter printWriter = new PrintWriter(new FileOutputStream(
                    filename, true));
            printWriter.println(debugMessage_p);
            printWriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
