package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

/**
 * Class which holds string IDs
 * The string table stands in StringTableResourceBundle; this name answers the same members.
 */
public class d extends StringTableResourceBundle {
}
