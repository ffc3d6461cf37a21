/*
 * Forwards each message to the static outputInterface, skipping output when it is null and
 * replacing a null message with a fixed placeholder text.
 */
package lorlelin.util.e;

public class Debug
{
    public static DebugOutput outputInterface = new FileDebugOutput();

    public static void out(String debugMessage_p)
    {
        if (outputInterface == null)
        {
            return;
        }

        if (debugMessage_p == null)
        {
            outputInterface.out("NULL debug Message");
        }
        else
        {
            outputInterface.out(debugMessage_p);
        }
    }
}
