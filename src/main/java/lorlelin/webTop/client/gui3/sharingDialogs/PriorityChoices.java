/*
 * Pairs three localized priority labels with numeric values by shared index (0 is high at 100, 1
 * is medium at 50, 2 is low at 0) and converts between a value and its index, returning -1 for
 * anything outside the table.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class PriorityChoices {

	private static Object[] priorityLabels = new Object[3];
    private static int[] priorityValues = new int[3];
    static {
        priorityLabels[0] = UIStrings.getString(UIStrings.STRING_DIALOG_PROPERTIES_PRIORITY_HIGH);
        priorityLabels[1] = UIStrings.getString(UIStrings.STRING_DIALOG_PROPERTIES_PRIORITY_MEDIUM);
        priorityLabels[2] = UIStrings.getString(UIStrings.STRING_DIALOG_PROPERTIES_PRIORITY_LOW);
        priorityValues[0] = 100;
        priorityValues[1] = 50;
        priorityValues[2] = 0;
    }

    public static Object[] getPriorityLabels() {
        return priorityLabels;
    }

    public static int[] getPriorityValues(){
        return priorityValues;
    }

    /**
     * Linear search for an exact match. For example, 50 gives 1, while 75 gives -1 because no
     * entry equals it.
     */
    public static int getPriorityIndex(int priorityValue){
        for (int i = 0; i < priorityValues.length; i++) {
            if(priorityValue== priorityValues[i]){
                return i;
            }
        }
        return -1;
    }

    public static int getPriorityValue(int index){
        if (index < 0 || index >= priorityValues.length){
            return -1;
        } else {
            return priorityValues[index];
        }
    }
}
