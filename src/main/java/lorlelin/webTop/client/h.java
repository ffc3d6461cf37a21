/*
 * Declares an empty public class with only the implicit default constructor.
 */
package lorlelin.webTop.client;

public class h {
}
