/*
 * compare must return exactly -1, 0 or 1, because SortedVectorUtil tests only those values.
 */
package lorlelin.util.h;

public interface OrderedElement
{
    public int compare(OrderedElement element_p);
}
