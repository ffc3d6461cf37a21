/*
 * Builds one row of a transfer list as a three-column GridBagLayout panel: a device-type icon on
 * the left, the title and user name in the middle, and a progress bar above a direction label on
 * the right. The constructor stores all of its inputs before calling setupMainPanel, because each
 * setup method reads those fields. After construction, callers update the row through
 * updateFileProgress, which hands the values to the ProgressBarText wrapping the bar, and through
 * updateTimeProgress, which writes an elapsed-time string straight into the bar.
 */
package lorlelin.webTop.client.gui3.l;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils;

public class TransferElement extends JPanel {

   


    private static final String TOKEN_STARTED_BY = "STARTED_BY";
    private static final String TOKEN_TITLE = "TITLE";
    private static final String TOKEN_DEVICE_SIDE_PATH = "DEVICE_SIDE_PATH";
    /**
     * Direction codes for the constructor. Both setup methods test only for RECEIVING, so any
     * value other than 0 is shown as sending.
     */
    public static final int TRANSFER_DIRECTION_RECEIVING = 0;
    public static final int TRANSFER_DIRECTION_SENDING = 1;


    // Our Members
    private int deviceType;
    private String deviceStr;
    private String userStr;

    /**
     * Set once in the constructor and read only while the children are built, so changing it later
     * does not change the row.
     */
    private int direction;
    private String deviceSidePath;
	private GridBagLayout mainPanelLayout;
    private JLabel transferTypeIconLabel;
	private ProgressBarText progressText;
	private JProgressBar progressBar;
	private boolean didTheLocalUserStartTheTransfer;

    /**
     * Saves every argument into a field first and only then builds the children, since
     * setupMainPanel and its helpers read these fields rather than taking parameters.
     */
    public TransferElement(boolean didTheLocalUserStartTheTransferIn, int deviceTypeIn, String deviceStrIn, String userStrIn, int directionIn, String deviceSidePathIn) {
        super(new GridBagLayout());

		// getLayout returns the GridBagLayout passed to super, so the cast holds. Keeping it in a
		// field lets each setup method set child constraints directly.
		mainPanelLayout = (GridBagLayout) this.getLayout();
		
		didTheLocalUserStartTheTransfer = didTheLocalUserStartTheTransferIn;

        deviceType = deviceTypeIn;
        deviceStr = deviceStrIn;
        userStr = userStrIn;
    
        direction = directionIn;
        deviceSidePath = deviceSidePathIn;
    
        setupMainPanel();
    }
    

    /**
     * The three columns are placed by the gridx values in their constraints (0, 1, 2), not by the
     * order in which they are added.
     */
    private void setupMainPanel() {
        setupTransferTypeIcon();
		setupMiddlePanel();
		setupRightPanel();

        setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));

        // A one-pixel light gray line along the bottom edge only, which separates this row from
        // the next when rows are stacked.
        setBorder(BorderFactory.createMatteBorder(
                                                  0, 0, 1, 0, Color.lightGray));
    }

    private void setupTransferTypeIcon() {        
        // You can select an image with constants given in the ImageUtilities class
        switch( deviceType ) {
        // Only device codes 10, 11, 12 and 14 assign transferTypeIconLabel. Code 10 gets the
        // desktop icon, 11 and 14 share the folder icon, and 12 gets the video icon.
        case 10:
            transferTypeIconLabel = new SVNonRectangularLabel(ImageUtilities.getImageIcon( ImageUtilities.IMAGE_ICON_DEVICE_DESKTOP_MEDIUM ));
            break;
            
        case 11:
        case 14:
            transferTypeIconLabel = new SVNonRectangularLabel(ImageUtilities.getImageIcon( ImageUtilities.IMAGE_ICON_DEVICE_FOLDER_MEDIUM ));
            break;            
        
        case 12:
            transferTypeIconLabel = new SVNonRectangularLabel(ImageUtilities.getImageIcon( ImageUtilities.IMAGE_ICON_DEVICE_VIDEO_MEDIUM ));
            break;
        }

        add(transferTypeIconLabel);
        // Column 0 has zero weight and no fill, so the icon keeps its natural size while the
        // middle column takes the extra width.
        mainPanelLayout.setConstraints(transferTypeIconLabel, 
                                       new SVGridBagConstraints(0, 0, 1, 1, 0, 0, new Insets(5, 5, 5, 5),
                                                              GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE));
    }
    

    /*
      Places the tooltip just below the element, at its left edge.
    */
    public Point getToolTipLocation(MouseEvent event) {
        // The event's own Point is reused and both coordinates are overwritten, so the mouse
        // position never affects where the tooltip appears. The y value is the height of the
        // component that received the event, in that component's coordinates.
        Point tooltipLocation = event.getPoint();
        tooltipLocation.x = 5;
        tooltipLocation.y = event.getComponent().getHeight();
        
        return tooltipLocation;
    }

	
	private void setupMiddlePanel() {
		GridBagLayout middlePanelLayout = new GridBagLayout();
		JPanel middlePanel = new JPanel(middlePanelLayout);
		middlePanel.setOpaque(false);

		SVStyleLabel titleLabel = 
			new SVStyleLabel(new SVNonConstantString(this.deviceStr),
                              SVStyle.FONT_BUTTON_BOLD, JLabel.LEFT);
		String toolTipString;
		if (direction == TransferElement.TRANSFER_DIRECTION_RECEIVING) {

			if (didTheLocalUserStartTheTransfer) {
				toolTipString = UIStrings.getStringWithTokenReplace(UIStrings.STRING_TRANSFER_STATUS_DETAIL_ELEMENT_YOU_ARE_READING,
						TOKEN_DEVICE_SIDE_PATH, this.deviceSidePath, TOKEN_TITLE, this.deviceStr);
			} else {
				toolTipString = UIStrings.getStringWithTokenReplace(UIStrings.STRING_TRANSFER_STATUS_DETAIL_ELEMENT_OTHER_IS_WRITING,
            			TOKEN_STARTED_BY, userStr, TOKEN_DEVICE_SIDE_PATH, this.deviceSidePath, TOKEN_TITLE, this.deviceStr);
			}
    		
		} else {

			if (didTheLocalUserStartTheTransfer) {
				toolTipString = UIStrings.getStringWithTokenReplace(UIStrings.STRING_TRANSFER_STATUS_DETAIL_ELEMENT_YOU_ARE_WRITING,
						TOKEN_DEVICE_SIDE_PATH, this.deviceSidePath, TOKEN_TITLE, this.deviceStr);
			} else {
				toolTipString = UIStrings.getStringWithTokenReplace(UIStrings.STRING_TRANSFER_STATUS_DETAIL_ELEMENT_OTHER_IS_READING,
						TOKEN_STARTED_BY, userStr, TOKEN_DEVICE_SIDE_PATH, this.deviceSidePath, TOKEN_TITLE, this.deviceStr);
			}
		}
		
		toolTipString = toolTipString.replace('/', '\\');

		SVStyleLabel startedByLabel = 
			new SVStyleLabel(new SVNonConstantString(this.userStr),
                             SVStyle.FONT_BUTTON_STANDARD, JLabel.LEFT);

        titleLabel.setOpaque(false);
        startedByLabel.setOpaque(false);

		  middlePanel.add(titleLabel);
		  middlePanel.add(startedByLabel);

		 // The title sits on row 0 and the user name on row 1. Both are anchored west with no
		 // fill, so the text stays left-aligned however wide the middle panel grows.
		 middlePanelLayout.setConstraints(titleLabel, 
										   new SVGridBagConstraints(0, 0, 1, 1, 100, 0, 
																	new Insets(0, 0, 0, 0),
																	GridBagConstraints.WEST,
																	GridBagConstraints.NONE));

		middlePanelLayout.setConstraints(startedByLabel,
										  new SVGridBagConstraints(0, 1, 1, 1, 100, 0,
																   new Insets(0, 0, 0, 0),
																   GridBagConstraints.WEST,
																   GridBagConstraints.NONE));

		add(middlePanel);
		// This is the only top-level column with non-zero weight and horizontal fill, so it
		// absorbs all of the row's extra width.
		mainPanelLayout.setConstraints(middlePanel,
										new SVGridBagConstraints(1, 0, 1, 1, 100, 0, new Insets(5, 5, 5, 5),
																  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL) );
	}

	private void setupRightPanel() {
		GridBagLayout rightPanelLayout = new GridBagLayout();
		JPanel rightPanel = new JPanel(rightPanelLayout);
		rightPanel.setOpaque(false);

	// The bar's range is 0 to 100, and both the bar and progressText are kept as fields because
	// the two update methods write to them after construction.
	progressBar = new JProgressBar(0, 100);
	progressText = new ProgressBarText(progressBar, true, AllianceUtils.isWesternDigitalAlliance());
	progressBar.setFont( SVStyle.getFont( SVStyle.FONT_BUTTON_BOLD )) ;

		 progressBar.setOpaque(false);

		// A new row starts with the duration text for 0 as the bar's string, which stays until the
		// first call to updateTimeProgress replaces it.
		progressBar.setString(ProgressBarText.getDurationString(0L));

		 SVStyleLabel directionLabel;
		 // Receiving pairs the back icon with the receiving text. Every other direction gets the
		 // next icon and the sending text.
		 if (direction == TransferElement.TRANSFER_DIRECTION_RECEIVING) {
			 directionLabel = 
				 new SVStyleLabel(ImageUtilities.IMAGE_ICON_BUTTON_BACK_MEDIUM,
                                   UIStrings.STRING_TRANSFER_STATUS_DETAIL_ELEMENT_RECEIVING,
                                  SVStyle.FONT_BUTTON_STANDARD, JLabel.RIGHT);
		 } else {
			 directionLabel = 
				 new SVStyleLabel(ImageUtilities.IMAGE_ICON_BUTTON_NEXT_MEDIUM,
                                   UIStrings.STRING_TRANSFER_STATUS_DETAIL_ELEMENT_SENDING,
                                   SVStyle.FONT_BUTTON_STANDARD, JLabel.RIGHT);
		 }

        directionLabel.setHorizontalTextPosition(SwingConstants.LEFT); // if icon was set, this will put icon to the right
        directionLabel.setOpaque(false);

        // The minimum and preferred sizes are both fixed at 100x50, and column 2 has zero weight
        // and no fill. So the right column keeps the same size in every row, whatever the length
        // of its label text.
        rightPanel.setMinimumSize(new Dimension(100, 50));
        rightPanel.setPreferredSize(new Dimension(100, 50));

        rightPanel.add(progressBar);
        rightPanel.add(directionLabel);

        // The bar is on row 0 and the direction label on row 1. Both are anchored east and fill
        // horizontally, so each spans the panel's full 100-pixel width.
        rightPanelLayout.setConstraints(progressBar, 
                                         new SVGridBagConstraints(0, 0, 1, 1, 100, 0, 
                                                                  new Insets(0, 0, 0, 0),
                                                                  GridBagConstraints.EAST,
                                                                  GridBagConstraints.HORIZONTAL));
        rightPanelLayout.setConstraints(directionLabel, 
                                        new SVGridBagConstraints(0, 1, 1, 1, 100, 0,
                                                                 new Insets(0, 0, 0, 0),
                                                                 GridBagConstraints.EAST,
                                                                 GridBagConstraints.HORIZONTAL));
        add(rightPanel);
        
       mainPanelLayout.setConstraints(rightPanel,
									  new SVGridBagConstraints(2, 0, 1, 1, 0, 0, new Insets(5, 5, 5, 5),
                                                                GridBagConstraints.EAST,
                                                              GridBagConstraints.NONE));
        
    }
    
    /**
     * Passes both values unchanged to progressText, which owns how they are shown on the bar.
     */
    public void updateFileProgress(long duration, double progressVal) {
    	progressText.updateFileProgress(duration, progressVal);
	}
    
    /**
     * Just update the progress bar's elapsed time label
     * @param progressVal
     */
    public void updateTimeProgress(long progressVal)
    {
        // Replaces only the bar's string with the formatted duration and leaves the bar's numeric
        // value alone. This bypasses progressText, so it can overwrite any text that progressText
        // set earlier.
        progressBar.setString(ProgressBarText.getDurationString(progressVal));
    }
}
