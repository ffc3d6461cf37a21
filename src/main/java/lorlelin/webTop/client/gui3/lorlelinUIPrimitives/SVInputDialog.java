/*
 * Input dialog that shows a question label above a one-line text pane, with OK and Cancel buttons,
 * and records how it was closed in returnCode. Every constructor runs init(), which builds the
 * panels, binds ESC and F1 on the root pane, makes OK the default button, then packs and centers
 * the window. The five-argument constructors then apply modality, title, question and default
 * text, and call show(). When the dialog is modal, show() blocks, so once construction returns the
 * caller reads getReturnCode() and getAnswerText(). The OK button and an Enter release in the
 * answer pane set RETURN_OK; Cancel and ESC leave RETURN_CANCEL.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Description:
 * SVInputDialog is a lorlelin-style JOption pane.
 *
 */
public class SVInputDialog
	extends SVRigidMinimumJDialog
	implements ActionListener, KeyListener
{
	/**
	 * Values of returnCode. init() starts returnCode at RETURN_CANCEL, and only terminateOK
	 * changes it, so every close path except terminateOK reports cancel.
	 */
	public static final int RETURN_CANCEL 			= 0;
	public static final int RETURN_OK 				= 1;

	private SVRoundedGradientImagePanel	mainPanel;
	private GridBagLayout				mainPanelLayout;
	private GridBagLayout				questionPanelLayout;
	private JPanel						questionPanel;
	private SVStyleLabel				questionLabel;
	private SVHTMLTextPane				answerPane;
	private JPanel						buttonPanel;
	private SVStyleButton				buttonOK;
	private SVStyleButton				buttonCancel;
	private String						questionLabelText;
	private String						defaultText;

	private int returnCode;


	public SVInputDialog (Frame ownerIn)
	{
		// The parent receives an empty title, modal true and a 300 by 200 dimension. These
		// owner-only constructors just build the dialog, so the caller must set the texts and show
		// it.
		super(ownerIn, "", true, new Dimension(300, 200), UserPreferences.NAME_NAS_INPUT_DIALOG);
		init();
	}


	public SVInputDialog (Dialog ownerIn)
	{
		super(ownerIn, "", true, new Dimension(300, 200), UserPreferences.NAME_NAS_INPUT_DIALOG);
		init();
	}


	/**
	 * modalityIn replaces the true passed to the parent. show() runs last so the dialog is fully
	 * set up first. With modalityIn true, the constructor returns only after the dialog has been
	 * disposed.
	 */
	public SVInputDialog (Dialog ownerIn, boolean modalityIn, String titleIn, String questionIn, String defaultTextIn)
	{
		super(ownerIn, "", true, new Dimension(300, 200), UserPreferences.NAME_NAS_INPUT_DIALOG);
		init(modalityIn, titleIn, questionIn, defaultTextIn);
		show();
	}


	public SVInputDialog (Frame ownerIn, boolean modalityIn, String titleIn, String questionIn, String defaultTextIn)
	{
		super(ownerIn, "", true, new Dimension(300, 200), UserPreferences.NAME_NAS_INPUT_DIALOG);
		init(modalityIn, titleIn, questionIn, defaultTextIn);
		show();
	}


	private void init (boolean modalityIn, String titleIn, String questionIn, String defaultTextIn)
	{
		// init() must run first because setQuestionText and setDefaultText write to questionLabel
		// and answerPane, which it creates.
		init();

		setModal(modalityIn);
		setTitle(titleIn);
		setQuestionText(questionIn);
		setDefaultText(defaultTextIn);
	}


	private void init ()
	{
		// Defaults
		returnCode = RETURN_CANCEL;

		// Definitions
		setRememberSizeAndPosition(false);
		setResizable(false);
		questionLabelText	= UIStrings.getString(UIStrings.STRING_BLANK).toString();
		defaultText			= UIStrings.getString(UIStrings.STRING_BLANK).toString();

		// Setup GUI
		setupMainPanel();

		// Add Actions:
        setupHelpAction();      // F1
        setupCancelAction();    // ESC

		// buttonOK exists only after setupMainPanel has run, so the default button can only be set
		// after that call.
		getRootPane().setDefaultButton(buttonOK);
		pack();
		ComponentStyles.centerFrame(this);

		// Setting both ends to 0 leaves the caret at the start with nothing selected.
		answerPane.setSelectionStart(0);
		answerPane.setSelectionEnd(0);
	}


    /**
     * Close the dialog when user pushes the escape key
     */
    public void setupCancelAction()
    {
        final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // WHEN_IN_FOCUSED_WINDOW makes ESC work whichever child has focus. The action only
        // disposes, so returnCode keeps the RETURN_CANCEL set in init.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);
        AbstractAction abstractAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { dispose(); } };
        getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
    }


    /**
     * Open the help panel if the user pushes F1
     */
    public void setupHelpAction()
    {
        final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
        // Uses the same window-wide binding as ESC, but the dialog stays open while help is
        // opened.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);
        AbstractAction abstractAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { AppRegistry.getTheAppUser().openHelp(); } };
        getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
    }


	private void setupMainPanel ()
	{
		mainPanelLayout 	= new GridBagLayout();
		mainPanel			= new SVRoundedGradientImagePanel(mainPanelLayout, 20);
		mainPanel.setGradient(SwingConstants.NORTH, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		// mainPanelLayout and mainPanel must exist before both helpers run, because each helper
		// adds its panel to mainPanel and sets constraints on mainPanelLayout. Grid positions, not
		// call order, decide where the panels sit.
		setupButtonPanel();
		setupQuestionPanel();

		setContentPane(mainPanel);
	}


	private void setupQuestionPanel ()
	{
		questionPanelLayout = new GridBagLayout();
		questionPanel = new JPanel(questionPanelLayout);
		questionPanel.setOpaque(false);

		// Construct
		questionLabel	= new SVStyleLabel(new SVNonConstantString(questionLabelText), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		answerPane		= new SVHTMLTextPane ();

		// Attributes
		questionLabel.setFocusable(false);
		answerPane.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD), SVStyle.COLOR_QUICK_HELP_TEXT);
		answerPane.setText(defaultText);
		// Sends key releases in the answer pane to keyReleased, where Enter confirms the dialog.
		answerPane.addKeyListener(this);
		JScrollPane scrollPane = new JScrollPane(answerPane);
		scrollPane.setFocusable(false);

		// Embed
		questionPanel.add(questionLabel);
		questionPanel.add(scrollPane);

		// Place
		questionPanelLayout.setConstraints(questionLabel, new     GridBagConstraints(0, 0, 1, 1, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 0), 0, 0));
		// The label above has weighty 100 and fills both ways, so it takes any spare height. The
		// scroll pane has weighty 0 and fills only horizontally, so the answer field keeps its
		// preferred height below the label.
		questionPanelLayout.setConstraints(scrollPane, new     GridBagConstraints(0, 1, 1, 1, 100, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

		mainPanel.add(questionPanel);
		mainPanelLayout.setConstraints(questionPanel,             new     GridBagConstraints(0, 0, 1, 1, 100, 100, GridBagConstraints.NORTHWEST,   GridBagConstraints.BOTH,    new Insets(5,   5,   5, 5), 0, 0));
	}


	private void setupButtonPanel ()
	{
		// Layout
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
		// Right-aligned, with 5-pixel gaps between buttons and no gap above or below.
		buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);

		// Construct
		buttonOK     = new SVStyleButton(UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_OK,      SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		buttonCancel = new SVStyleButton(UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_CANCEL,  SVStyle.FONT_BUTTON_STANDARD, lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

		// Listeners
		buttonOK.addActionListener(this);
		// Both buttons report to actionPerformed, which tells them apart by comparing the event
		// source.
		buttonCancel.addActionListener(this);

		// Embed
		buttonPanel.add(buttonOK);
		buttonPanel.add(buttonCancel);

		// Place
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(buttonPanel,  new SVGridBagConstraints(0, 1, 1, 1, 100, 0,    new Insets(15, 5, 5, 5),GridBagConstraints.SOUTHEAST, 2));
	}


	public void setModal(boolean modalIn)
	{
		super.setModal(modalIn);

	}


	public void setTitle(String titleIn)
	{
		super.setTitle(titleIn);
	}


	public void setQuestionText(String questionLabelTextIn)
	{
		questionLabelText = questionLabelTextIn;
		// pack() resizes the window to the preferred size of the new label text.
		questionLabel.setText(questionLabelText);
		pack();
	}


	public void setDefaultText(String defaultTextIn)
	{
		defaultText = defaultTextIn;
		answerPane.setText(defaultText);
		pack();

		// Selecting the default text from its start lets the user's first keystroke replace it.
		answerPane.setSelectionStart(0);
		answerPane.setSelectionEnd(defaultText.length() + 1);
	}


	public String getAnswerText()
	{
		HTMLDocument doc = (HTMLDocument)answerPane.getDocument();

		try {

			// getText returns the document's characters without any HTML markup.
			String s = doc.getText(0, doc.getLength());

			// Get rid of leading and trailing whitespaces
			s = s.trim();
			// Get rid of new lines, carriage returns, tabs etc.
			s = s.replaceAll("[\\r\\n\\t]", "");

			// Trimming runs before the removal, so tabs and line breaks inside the text are
			// dropped as well. For example, "  a\tb\n " becomes "a\tb" after trim and then "ab".
			return s;

		} catch (BadLocationException e) {
			e.printStackTrace();
			// If the read fails, the stack trace is printed and an empty answer is returned, which
			// looks the same as a blank entry.
			return "";
		}
	}

	private void terminateOK ()
	{
		// returnCode is set before dispose, so it already reads RETURN_OK when a blocked modal
		// show() returns.
		returnCode = RETURN_OK;
		dispose();
	}


	private void terminateCancel ()
	{
		returnCode = RETURN_CANCEL;
		dispose();
	}


	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == buttonOK)
			terminateOK();

		else if (e.getSource() == buttonCancel)
			terminateCancel();
	}


	public int getReturnCode ()
	{
		return returnCode;
	}


	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
		// A released key whose char is '\n' closes the dialog as OK. Any line break left in the
		// text is removed later by getAnswerText.
		if (e.getKeyChar() == '\n')
			terminateOK();
	}

	public void keyTyped(KeyEvent e)
	{

	}

}
