/*
 * Shows a small window with a status line, a percentage label and a progress bar for an update
 * check, plus Cancel and OK buttons. Callers drive it through setStatus and setProgress, and
 * afterwards poll isDone, isCancelled and isNoUpdatesNeeded. OK stays disabled until the status
 * becomes done or no-updates. Cancel and the window's close button both ask for confirmation
 * before the frame marks itself cancelled and disposes.
 */
package lorlelin.webTop.client.autoUpdate;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class UpdateProgressFrame extends JFrame implements ActionListener, WindowListener{	
    /**
     * Last value passed to setStatus; starts as checking, matching the status label's initial
     * text.
     */
    private int status = STATUS_CHECKING;
	/**
	 * Status codes accepted by setStatus; any other value is stored but changes nothing on screen.
	 */
	public static final int STATUS_CHECKING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_NO_UPDATES = 2;
	public static final int STATUS_DONE = 3;
	
	private String titleStr;
	
	/**
	 * Localized texts looked up once in the constructor and reused by setStatus on each status
	 * change.
	 */
	private String statusStrChecking;
	private String statusStrNoUpdates;
	private String statusStrDownloading;
	private String statusStrDone;
	
    SVStyleLabel statusLabel;
    SVStyleLabel progressLabel;
    JProgressBar progressBar;
    
    SVStyleButton buttonOK;
    SVStyleButton buttonCancel;
    
    // we are done when either cancel or OK are pressed
    private boolean isDone = false;
    /**
     * Set only together with isDone, so isCancelled being true always implies isDone is true.
     */
    private boolean isCancelled = false;
    
    /**
     * Builds the layout, sizes and centers the window and registers itself as listener; the frame
     * is not made visible here, so the caller must show it.
     */
    public UpdateProgressFrame(){
    	super();  
    	      
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // so we can capture a window click and handle it gracefully
        
        titleStr = UIStrings.getString(UIStrings.STRING_UPDATE_PROGRESS_TITLE).getString();
        
        statusStrChecking = UIStrings.getString(UIStrings.STRING_UPDATE_PROGRESS_STATUS_CHECKING).getString();
        statusStrNoUpdates = UIStrings.getString(UIStrings.STRING_UPDATE_PROGRESS_STATUS_NO_UPDATES).getString();
        statusStrDownloading = UIStrings.getString(UIStrings.STRING_UPDATE_PROGRESS_STATUS_DOWNLOADING).getString();
        statusStrDone = UIStrings.getString(UIStrings.STRING_UPDATE_PROGRESS_STATUS_DONE).getString();
        
        // set the icon and the title of the window
        setIconImage(SVStyle.getApplicationIcon());      	
        setTitle(titleStr);
        
        // The label starts from the checking string key; setStatus later replaces it with plain
        // text.
        statusLabel = new SVStyleLabel(
    			UIStrings.STRING_UPDATE_PROGRESS_STATUS_CHECKING, SVStyle.FONT_BUTTON_STANDARD);
        
        progressLabel = new SVStyleLabel(new SVNonConstantString("|"), SVStyle.FONT_BUTTON_STANDARD);
        
        statusLabel.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
        progressLabel.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
        
        // Range 0 to 100, so the values given to setProgress are percentages.
        progressBar = new JProgressBar(0, 100);
        
        buttonCancel = new SVStyleButton(
    			UIStrings.getString(UIStrings.STRING_CANCEL), SVStyle.FONT_BUTTON_STANDARD); 
		
        buttonOK = new SVStyleButton(
    			UIStrings.getString(UIStrings.STRING_OK), SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL); 
        // Disabled until setStatus reaches done or no-updates, so OK cannot end the dialog while a
        // check or download is still in progress.
        buttonOK.setEnabled(false);
        
        Container contents = getContentPane();
        GridBagLayout mainPanelLayout = new GridBagLayout();     
        SVRoundedGradientImagePanel mainPanel =  new SVRoundedGradientImagePanel(mainPanelLayout);
        mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5,SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		contents.add(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		
		GridBagConstraints gbc = lorlelin.ui.support.GridBagUtil.getDefaultConstraints();
		
    	// status and progress
        int indexY = 0;
        // Rows 0 to 2 span both columns; the buttons then share row 3, Cancel in column 0 and OK
        // in column 1, each anchored to the right edge of its cell.
        lorlelin.ui.support.GridBagUtil.addComponent(statusLabel, mainPanel, gbc, 0, indexY++, 2, 1);
        lorlelin.ui.support.GridBagUtil.addComponent(progressLabel, mainPanel, gbc, 0, indexY++, 2, 1);
        lorlelin.ui.support.GridBagUtil.addComponent(progressBar, mainPanel, gbc, 0, indexY++, 2, 1);
        
        // now the OK button
        gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.EAST;
        lorlelin.ui.support.GridBagUtil.addComponent(buttonCancel, mainPanel, gbc, 0, indexY, 1, 1);
        lorlelin.ui.support.GridBagUtil.addComponent(buttonOK, mainPanel, gbc, 1, indexY++, 1, 1);
        
        // let the first column take up the extra width
        lorlelin.ui.support.GridBagUtil.setColumnWeight(mainPanel, 0, 1.0);

        // lastly, set the frame size automatically
		lorlelin.ui.support.GridBagUtil.setColumnMinWidth(mainPanel, 0, 300);	
    	// pack runs after all the layout settings so the computed size reflects them.
    	pack();
    	
    	// account for the extra height of the title bar
        setSize(getWidth(), getHeight() + 22);     
        
        // center the window
        ComponentStyles.centerFrame(this);  
        
        // add listeners
        this.buttonOK.addActionListener(this);
        this.buttonCancel.addActionListener(this);
        this.addWindowListener(this);
        
        // not resizeable
        setResizable(false);
    }
	
	/**
	 * Set only by the no-updates status and never cleared, so it stays true even if another status
	 * is set later.
	 */
	boolean noUpdatesNeeded = false;
	public boolean isNoUpdatesNeeded(){
		return this.noUpdatesNeeded;
	}
    
	public boolean isDone(){
		return isDone;
	}
	
	public boolean isCancelled(){
		return isCancelled;
	}
	
	/**
	 * OK finishes the dialog at once without cancelling; Cancel goes through the confirmation
	 * dialog. Both checks run for every event, but a source can match only one button.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == buttonOK) {
			this.isDone = true;
			this.dispose();
	    }
		
		if (e.getSource() == buttonCancel) {
			doCancelWithConfirmation();
	    }	
	}
	
	// confirm that the user wants to quit
	private void doCancelWithConfirmation(){
		// Only OK_OPTION cancels; choosing Cancel, closing the confirmation dialog or any other
		// result leaves this frame open and its flags unchanged.
		int decision = SVOptionPane.showConfirmDialog(getContentPane(),
				UIStrings.STRING_WIZARD_MANAGER_QUIT_BODY,
				UIStrings.STRING_WIZARD_MANAGER_QUIT_TITLE, 
				JOptionPane.OK_CANCEL_OPTION,
				-1);
		switch(decision){
			case JOptionPane.OK_OPTION:
				doCancelWithoutConfirmation();
			return;
			case JOptionPane.CANCEL_OPTION:
			return;
			default:				
			return;
		}
	}

	/**
	 * Public so a caller can end the dialog without asking the user; both flags are set before
	 * disposing so pollers see a finished, cancelled state.
	 */
	public void doCancelWithoutConfirmation(){		
		this.isDone = true;
		this.isCancelled = true;
		this.dispose();
	}
	
	/**
	 * Each case sets the label text and, where fitting, the bar: checking resets it to 0,
	 * downloading leaves it as it is, and done or no-updates fill it to 100 and enable OK.
	 */
	public void setStatus(int status){
		this.status = status;
		
		switch(this.status){
		case STATUS_CHECKING:
			setProgress(0);
            statusLabel.setText(statusStrChecking);
		break;
		case STATUS_DOWNLOADING:		
            statusLabel.setText(statusStrDownloading);
		break;
		case STATUS_DONE:
			setProgress(100);
			buttonOK.setEnabled(true);
			statusLabel.setText(statusStrDone);
		break;
		case STATUS_NO_UPDATES:
			this.noUpdatesNeeded = true;
			setProgress(100);
			buttonOK.setEnabled(true);
			statusLabel.setText(statusStrNoUpdates);
		break;
		default:
		break;
		}
	}

	/**
	 * Because the default close operation does nothing, this is the only response to the window's
	 * close button, and it asks for confirmation just like Cancel.
	 */
	public void windowClosing(WindowEvent e) {
		doCancelWithConfirmation();	
	}

	/**
	 * The remaining window events need no handling.
	 */
	public void windowClosed(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
	
	/**
	 * For example 42 puts the bar at 42 and the label at 42%; the bar's model keeps values within
	 * 0 to 100 while the label shows the number as given.
	 */
	public void setProgress(int percent){
		this.progressBar.setValue(percent);
		this.progressLabel.setText("" + percent + "%");
	}
}
