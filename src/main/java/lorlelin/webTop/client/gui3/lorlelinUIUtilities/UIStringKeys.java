package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

/**
 * Holds one SVStringID per UI string key, each built once when this class is initialized. The
 * fields are static final references to objects, not compile-time constants, so callers read them
 * at run time instead of having a value copied into their own code. Only the quoted literal
 * reaches the SVStringID; the field name is never passed along, so renaming a field leaves its key
 * unchanged. Each literal appears once in this class, so no two fields share a key.
 * The keys now stand in StringTableResourceBundle; this name answers the same members.
 */
public class UIStringKeys extends StringTableResourceBundle {
}

