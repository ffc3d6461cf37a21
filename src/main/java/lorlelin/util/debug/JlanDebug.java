package lorlelin.util.debug;

import com.drabedor.debug.DebugInterface;
import com.drabedor.util.NameValueList;

import lorlelin.util.Log;

/**
 * Sends JLAN debug output to Log under the "JLAN" tag. close and initialize do nothing.
 */
public class JlanDebug implements DebugInterface
{


    public void close()
    {
    }

    public void debugPrint(String text)
    {
        // debugPrint maps to logNoNewLn and debugPrintln to log, which keeps the line-break
        // distinction.
        Log.logNoNewLn("JLAN",text);

    }

    public void debugPrintln(String text)
    {
        Log.log("JLAN",text);

    }

    public void initialize(NameValueList settings) throws Exception
    {
    }

}
