/*
 * Renders every header cell of a sortable table as one reused panel with three labels: a sort
 * arrow, an icon and text. On each call it asks the SortedPanel for the current sort column and
 * direction and shows the arrow only on that column. Columns 0 and 1 receive numeric strings that
 * are parsed into image ids, and other columns show their value as text. Since one instance serves
 * every header cell, each call resets all three labels and their layout constraints.
 */
package lorlelin.webTop.client.gui3.g;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class SortHeaderRenderer
	extends JPanel
	implements TableCellRenderer
{
	/**
	 * Field initializers run after super(new GridBagLayout()), so this cast sees that layout.
	 */
	private GridBagLayout mainPanelLayout = (GridBagLayout)this.getLayout();
    private JLabel sortDirectionIndicator;
    private JLabel icon;
    private JLabel text;
    /**
     * Queried on every render rather than cached, so a change of sort order shows on the next
     * header repaint.
     */
    private SortedPanel parent;

    /** A panel whose table this header sorts (the their-stuff and my-stuff panels). */
    public interface SortedPanel
    {
        /**
         * Compared with the column index the renderer is given.
         */
        int getSortColumn();
        /**
         * Expected to return RowComparator.ASCENDING or DESCENDING.
         */
        int getSortDirection();
    }

    public SortHeaderRenderer(SortedPanel newParent)
    {
        super(new GridBagLayout());
        setBorder(buildBorder());
        parent = newParent;

        sortDirectionIndicator = new JLabel();
        icon = new JLabel();
        text = new SVStyleLabel(SVStyle.FONT_BUTTON_STANDARD);

        sortDirectionIndicator.setHorizontalAlignment(SwingConstants.LEFT);
        icon.setHorizontalAlignment(SwingConstants.RIGHT);
        text.setHorizontalAlignment(SwingConstants.LEFT);

        sortDirectionIndicator.setOpaque(false);
        icon.setOpaque(false);
        text.setOpaque(false);

        sortDirectionIndicator.setBorder(null);
        icon.setBorder(null);
        text.setBorder(null);

        this.add(sortDirectionIndicator);
        this.add(icon);
        this.add(text);

        mainPanelLayout.setConstraints(sortDirectionIndicator, new SVGridBagConstraints(1, 0, 1, 1, 100, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        // The icon and the text get identical constraints and so share one cell; each render
        // leaves only one of them with content.
        mainPanelLayout.setConstraints(icon, new SVGridBagConstraints(0, 0, 1, 1, 0, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        mainPanelLayout.setConstraints(text, new SVGridBagConstraints(0, 0, 1, 1, 0, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
    }

    /**
     * Nests three matte borders. The 3-pixel bottom band is the outermost, so the 1-pixel right
     * and left lines are drawn inside it and stop above it.
     */
    public CompoundBorder buildBorder()
    {
        MatteBorder bottomBorder = BorderFactory.createMatteBorder(0, 0, 3, 0, SVStyle.SV_BEIGE_2);
        MatteBorder rightBorder = BorderFactory.createMatteBorder(0, 0, 0, 1, SVStyle.SV_DARK_BEIGE);
        CompoundBorder bottomRightBorder = BorderFactory.createCompoundBorder(bottomBorder, rightBorder);
        MatteBorder leftBorder = BorderFactory.createMatteBorder(0, 1, 0, 0, SVStyle.SV_LIGHT_BEIGE_1);
        return BorderFactory.createCompoundBorder(bottomRightBorder, leftBorder);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        if (column == parent.getSortColumn())
        {
            // A direction other than the two cases leaves whatever icon the arrow label already
            // holds from an earlier cell.
            switch (parent.getSortDirection())
            {
                case RowComparator.DESCENDING:
                {
                    sortDirectionIndicator.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_SORT_DESCENDING));
                } break;
                case RowComparator.ASCENDING:
                {
                    sortDirectionIndicator.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_SORT_ASCENDING));
                } break;
            }
        }
        else
        {
            // Clearing is needed because the same label was drawn for the sorted column on an
            // earlier call.
            sortDirectionIndicator.setIcon(null);
        }
        
        // the first two columns carry an icon id instead of a title
        if ((column == 0) || (column == 1))
        {
            final String cast = (String)value;

            // A header value that is not a decimal integer string throws NumberFormatException;
            // "12", for example, becomes image id 12.
            final int asInteger = Integer.valueOf(cast);

            icon.setIcon(ImageUtilities.getImageIcon(asInteger));

            // Clears the title left on the shared label by an earlier column.
            text.setText("");

            // Changes the weight argument from 100 or 0 to 50 for each label and anchors the icon
            // EAST.
            mainPanelLayout.setConstraints(sortDirectionIndicator, new SVGridBagConstraints(1, 0, 1, 1, 50, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            mainPanelLayout.setConstraints(icon, new SVGridBagConstraints(0, 0, 1, 1, 50, 0, null, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL));
            mainPanelLayout.setConstraints(text, new SVGridBagConstraints(0, 0, 1, 1, 50, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        }
        else
        {
            final String cast = (String)value;

            icon.setIcon(null);

            text.setText(cast);

            // Restores exactly the constraints set in the constructor, undoing the icon-column
            // layout from an earlier call.
            mainPanelLayout.setConstraints(sortDirectionIndicator, new SVGridBagConstraints(1, 0, 1, 1, 100, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            mainPanelLayout.setConstraints(icon, new SVGridBagConstraints(0, 0, 1, 1, 0, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
            mainPanelLayout.setConstraints(text, new SVGridBagConstraints(0, 0, 1, 1, 0, 0, null, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));
        }

        // Returns the shared panel itself, so the caller paints it right away, before the next
        // call changes it.
        return this;
    }
}
