/*
 * Inserts OrderedElement objects into a Vector kept in ascending compare order, and can reject
 * elements equal to one already present. addElement handles vectors of zero or one element
 * directly. Larger vectors are binary-searched with a two-slot array [lower, upper] that
 * narrowUpperAndLowerIndexes shrinks in place until the two bounds differ by at most one.
 */
package lorlelin.util.h;

import java.util.Vector;

public class SortedVectorUtil
{

    /**
     * Assumes the "buf_p" parameter has either 1 or zero elements
     *
     * @param buf_p
     * @param elementToAdd_p
     * @param isKeepUniqueList_p
     * @return true if the element was added, false otherwise
     */
    private static boolean processInitialBufferSize(Vector buf_p, OrderedElement elementToAdd_p, boolean isKeepUniqueList_p)
    {
        OrderedElement element = null;
        if (buf_p.size() == 0)
        {
            buf_p.addElement(elementToAdd_p);
            return true;
        }
        else if (buf_p.size() == 1)
        {
            element = (OrderedElement) buf_p.elementAt(0);

            // With one element, a larger new element goes after it and a smaller one goes before
            // it.
            if (elementToAdd_p.compare(element) == 1)
            {
                buf_p.addElement(elementToAdd_p);
                return true;
            }
            else if (elementToAdd_p.compare(element) == -1)
            {
                buf_p.add(0, elementToAdd_p);
                return true;
            }
            else if (!isKeepUniqueList_p)
            {
                // When duplicates are allowed, an equal element is appended after the existing
                // one.
                buf_p.addElement(elementToAdd_p);
                return true;
            }
        }
        // Reached only in unique mode, when the comparison with the single element returned
        // neither 1 nor -1.
        return false;
    }

    /**
     * For element in the middle of the buffer, the following structure
     * occurs.
     *
     *   ------ upper index
     *     ^
     *     |
     *     |
     *     v
     *   ------ lower index
     * @param buf_p
     * @param elementToAdd_p
     * @param isKeepUniqueList_p a boolean indicating if list should be unique
     * @return true if successfully added, false if not added
     */
    public static boolean addElement(Vector buf_p, OrderedElement elementToAdd_p, boolean isKeepUniqueList_p)
    {
        if (buf_p.size() <= 1)
        {
            return processInitialBufferSize(buf_p, elementToAdd_p, isKeepUniqueList_p);
        }

        OrderedElement currentElement = null;
        // Both bounds are inclusive indexes into the vector.
        int[] limitIndexes = new int[]{0,buf_p.size()-1};

        int searchSpread = 0;
        while (true)
        {
            searchSpread = limitIndexes[1] - limitIndexes[0];
            if (searchSpread <= 1)
            {
                currentElement = null;

                if (searchSpread == 1)
                {
                    currentElement = (OrderedElement) buf_p.elementAt(limitIndexes[0]);
                    // The new element can be smaller than the lower element only while the lower
                    // bound is still 0, so inserting there makes it the first element.
                    if (elementToAdd_p.compare(currentElement) == -1)
                    {
                        buf_p.add(limitIndexes[0], elementToAdd_p);
                        return true;
                    }
                    else if (elementToAdd_p.compare(currentElement) == 0)
                    {
                        if(!isKeepUniqueList_p){
                            buf_p.add(limitIndexes[0], elementToAdd_p);
                            return true;
                        }
                        return false;
                    }
                    currentElement = (OrderedElement) buf_p.elementAt(limitIndexes[1]);
                    if (elementToAdd_p.compare(currentElement) == 1)
                    {
                        // Places the element right after the upper element, appending it when that
                        // element is at the last index.
                        if( limitIndexes[1]+1 == buf_p.size())
                        {
                            buf_p.addElement(elementToAdd_p);
                        }
                        else
                        {
                            buf_p.add(limitIndexes[1]+1, elementToAdd_p);
                        }
                        return true;
                    }
                    else if (elementToAdd_p.compare(currentElement) == 0)
                    {
                        if(!isKeepUniqueList_p){
                            buf_p.add(limitIndexes[1], elementToAdd_p);
                            return true;
                        }
                        return false;
                    }
                    // lies strictly between the lower and upper element
                    buf_p.add(limitIndexes[0]+1, elementToAdd_p);
                    return true;
                }
                else
                {
                    // A spread of zero arises only when a probe found an equal element; duplicates
                    // are then inserted before it.
                    if(!isKeepUniqueList_p){
                        buf_p.add(limitIndexes[0], elementToAdd_p);
                        return true;
                    }
                    return false;
                }
            }
            // Each pass keeps the new element's position between the bounds, and for spreads of
            // two or more the probe lies strictly inside them, so the loop always shrinks the
            // range.
            narrowUpperAndLowerIndexes(buf_p, elementToAdd_p, limitIndexes);
        }
    }
    
    private static void narrowUpperAndLowerIndexes(Vector buf_p, OrderedElement elementToAdd_p, int[] limitIndexes_p)
    {
        // Probes just above the midpoint, so bounds 0 and 3 give index 2. For example, adding 25
        // to [10,20,30,40] probes 30 and then 20, which leaves bounds 1 and 2, and 25 is inserted
        // at index 2.
        int checkIndex = limitIndexes_p[0] + (limitIndexes_p[1]+1 - limitIndexes_p[0])/2;
        OrderedElement element = (OrderedElement) buf_p.elementAt(checkIndex);
        if(elementToAdd_p.compare(element)==1)
        {
            limitIndexes_p[0] = checkIndex;
        }
        else if(elementToAdd_p.compare(element)==-1)
        {
            limitIndexes_p[1] = checkIndex;
        }
        else
        {
            // An equal element collapses both bounds onto it, which ends the search with a spread
            // of zero.
            limitIndexes_p[0] = checkIndex;
            limitIndexes_p[1] = checkIndex;
        }
    }
}
