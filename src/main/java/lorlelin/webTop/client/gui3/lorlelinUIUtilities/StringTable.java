package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

/**
 * String table: holds the table's singleton and its string ID constants,
 * sets up the localized option pane texts and the font-missing warning,
 * loads strings from the resource bundle, and replaces %%token%%
 * placeholders in them.
 * All of it now stands in StringTableResourceBundle; this name answers the same members.
 */
public class StringTable extends StringTableResourceBundle {
}
