/*
 * Declares one query through which an object reports whether it has been canceled.
 */
package lorlelin.nativeCode;

public
interface Cancelable
{
	public abstract
	boolean isCanceled();
}
