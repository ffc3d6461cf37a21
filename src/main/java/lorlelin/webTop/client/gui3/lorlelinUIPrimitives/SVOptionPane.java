/*
 * Shows modal message, confirm and input dialogs on top of Swing's JOptionPane, styled with the
 * application's colours, fonts and icons. Most entry points resolve string IDs through UIStrings,
 * render the text as HTML in a read-only, transparent SVHTMLTextPane, and pass it to JOptionPane's
 * static show methods together with shared static buttons. Before each dialog the methods put the
 * option-pane and panel background colours into UIManager, a global default picked up by
 * components created after the call. The shared buttons close their dialog by setting themselves
 * as the pane's value, so showOptionDialog returns their index in the options array.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkListener;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Subclass whose constructor only adds the standard text colour. The static helpers below never
 * create it: they call JOptionPane's own static methods, which build plain JOptionPane instances.
 */
public class SVOptionPane extends JOptionPane
{
	public SVOptionPane(Object message,
						int messageType,
						int optionType,
						Icon icon,
						Object[] options,
						Object initialValue)
	{
		super(message, messageType, optionType, icon, options, initialValue);
		this.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
	}
	
	// Wenn der Button gedrueckt wird, soll den Optionpane geschlossen werden
	public static class SVStyleOptionPaneButton extends SVStyleButton
	{
		public SVStyleOptionPaneButton(SVStringID textID, int fontID, int iconID)
		{
			super(textID, fontID, iconID);
		}
		
		/**
		 * Space or Enter typed on the focused button closes the dialog like a click, after the
		 * inherited key handling has run.
		 */
		public void keyTyped(KeyEvent e)
		{
			super.keyTyped(e);
			
			if ((e.getKeyChar() == ' ') || (e.getKeyChar() == '\n'))
			{
				// Relies on the button sitting in a panel placed directly in the JOptionPane. With
				// any other parent chain the cast throws ClassCastException, and a button with
				// fewer than two ancestors throws NullPointerException.
				JOptionPane pane =
					(JOptionPane) getParent().getParent();
				// Setting the value fires JOptionPane's value property change, which hides the
				// dialog built by showOptionDialog. That method then returns this button's index
				// in the options array; for example, noButton in { yesButton, noButton } gives 1,
				// equal to NO_OPTION.
				pane.setValue(this);
			}
		}

		/**
		 * Runs the inherited click handling first, then closes the dialog the same way keyTyped
		 * does.
		 */
		public void mouseClicked(MouseEvent e)
		{
			super.mouseClicked(e);
			
			JOptionPane pane =
				(JOptionPane) getParent().getParent();
			pane.setValue(this);
		}
		
	}
	
	/**
	 * Four button instances shared by every dialog in this class. A Swing component has only one
	 * parent, so showing a dialog moves the button into it, and at any moment only one open dialog
	 * can hold a given button.
	 */
	private static SVStyleOptionPaneButton okButton;
	private static SVStyleOptionPaneButton cancelButton;
	private static SVStyleOptionPaneButton yesButton;
	private static SVStyleOptionPaneButton noButton;
	
	/**
	 * Runs once when the class is loaded, so the UIStrings, SVStyle and ImageUtilities constants
	 * must be usable by then. OK and Yes share the OK icon; Cancel and No share the decline icon.
	 */
	static
	{
		okButton = new SVStyleOptionPaneButton(UIStrings.STRING_OK,
										 SVStyle.FONT_BUTTON_STANDARD,
										 ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		cancelButton = new SVStyleOptionPaneButton(UIStrings.STRING_CANCEL,
												SVStyle.FONT_BUTTON_STANDARD,
												ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
		yesButton = new SVStyleOptionPaneButton(UIStrings.STRING_YES,
										 SVStyle.FONT_BUTTON_STANDARD,
										 ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		noButton = new SVStyleOptionPaneButton(UIStrings.STRING_NO,
										 SVStyle.FONT_BUTTON_STANDARD,
										 ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);		
	}
	
	public static void showMessageDialog(final Component parentComponent,
										  final SVStringID message)
	throws HeadlessException
	{
		// UIManager defaults are read when the option pane and its panels install their UI, so
		// these colours must be put before showOptionDialog builds the dialog.
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		SVHTMLTextPane textPane = new SVHTMLTextPane();
		textPane.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		final String text = UIStrings.getString(message).toString();
		textPane.setText(SVStyle.internationalizeText(text,
												true,
												false,
												SVStyle.FONT_DIALOG_STANDARD));
		// Transparent so the option pane background set above shows behind the text. The pane is
		// also read-only, and a null cursor makes it inherit its parent's cursor instead of
		// showing a text cursor.
		textPane.setOpaque(false);
		textPane.setEditable(false);
		textPane.setCursor(null);
		
		// Reacts only when the SHOWING_CHANGED bit is set and the pane has just become showing,
		// not when it was hidden. It fires again each time the pane is shown.
		textPane.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(final HierarchyEvent e)
			{
				if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) &&
					e.getComponent().isShowing())
				{
					// Sobald der Text angezeigt wird, das umgebende Fenster sichtbar machen
					SVHTMLTextPane textPane = (SVHTMLTextPane) e.getComponent();
					// A component that is showing lies inside a window, so this is the enclosing
					// dialog or applet returned by getTopLevelAncestor.
					Container cont = textPane.getTopLevelAncestor();
					cont.setVisible(true);
				}
			}
		});
		
		// With an options array, JOptionPane shows these buttons instead of the ones implied by
		// YES_NO_OPTION, so only OK appears, and it also takes the initial focus.
		final SVStyleButton[] buttons = { okButton };

		
		// A null title gives an untitled dialog. The explicit large information icon replaces the
		// default for PLAIN_MESSAGE, which would otherwise show no icon. The returned index is
		// ignored.
		JOptionPane.showOptionDialog(parentComponent,
									 textPane,
									 null,
									 JOptionPane.YES_NO_OPTION,
									 JOptionPane.PLAIN_MESSAGE,
									 ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE),
									 buttons,
									 buttons[0]);			
	}
	
	
	/**
	 * Same steps as the SVStringID overload above, but the caller supplies the text directly
	 * instead of an ID.
	 */
	public static void showMessageDialog(final Component parentComponent,
										  final String message)
	throws HeadlessException
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		
		text.setText(SVStyle.internationalizeText(message,
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		text.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(final HierarchyEvent e)
			{
				if (((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) &&
					e.getComponent().isShowing())
				{
					// Sobald der Text angezeigt wird, das umgebende Fenster sichtbar machen
					SVHTMLTextPane textPane = (SVHTMLTextPane) e.getComponent();
					Container cont = textPane.getTopLevelAncestor();
					cont.setVisible(true);
				}
			}
		});
		
		final SVStyleButton[] buttons = { okButton };
		
		JOptionPane.showOptionDialog(parentComponent,
									 text,
									 null,
									 JOptionPane.YES_NO_OPTION,
									 JOptionPane.PLAIN_MESSAGE,
									 ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE),
									 buttons,
									 buttons[0]);			
	}	
	
	// Normaler Dialog mit jeder Nachricht
	public static void showMessageDialog(final Component parentComponent, final SVNonConstantString message, final SVStringID titleID, final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Resolves the title ID through UIStrings and passes on the message's getString() text.
		// The colours put above are put again by the method this call reaches.
		showMessageDialog(parentComponent, message.getString(), UIStrings.getString(titleID).toString(), messageType);
	}
	
	// Dialog mit gegebener Farbe für den HyperText
	public static void showMessageDialog(final Component parentComponent,
											 final SVNonConstantString message,
											 final int hyperlinkColorID,
											 final SVStringID titleID,
											 final int messageType,
											 final HyperlinkListener listener)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Resolves the title ID and forwards the caller's hyperlink colour ID and listener along
		// with the message's getString() text.
		showMessageDialog(parentComponent, message.getString(), hyperlinkColorID, UIStrings.getString(titleID).toString(), messageType, listener);
	}
	
	
	// Dialog entspretchend dem Fehlerart, jeder String
	public static void showMessageDialog(final Component parentComponent,
										  final SVNonConstantString message,
										  final SVStringID titleID,
										  final int messageType,
										  final HyperlinkListener listener)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Resolves the title ID to text and forwards it with the message's getString() text and
		// the listener.
		showMessageDialog(parentComponent, message.getString(), UIStrings.getString(titleID).toString(), messageType, listener);
	}
	
	// Normal Dialog, nur Konstante Nachricht
	public static void showMessageDialog(final Component parentComponent,
										  final SVStringID message,
										  final SVStringID titleID,
										  final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Forwards to the overload that takes the message ID and a ready title string.
		showMessageDialog(parentComponent, message, UIStrings.getString(titleID).toString(), messageType);
	}
	
	// Normal Dialog, nur Konstante Nachricht
	public static void showMessageDialog(final Component parentComponent,
										  final SVStringID message,
										  final SVStringID titleID,
										  final int messageType,
										  final HyperlinkListener listener)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Forwards to the overload that takes the message ID, a ready title string and the
		// hyperlink listener.
		showMessageDialog(parentComponent, message, UIStrings.getString(titleID).toString(), messageType, listener);
	}
	
	// Standard HTML Dialog, mit Grafik inside
	public static void showMessageDialog(final Component parentComponent,
										  final SVStringID message,
										  final String title,
										  final int messageType,
										  final HyperlinkListener listener)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(UIStrings.getString(message).toString(),
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));

		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		// A JEditorPane fires hyperlink events only while it is not editable, so the
		// setEditable(false) above is what lets this listener receive link clicks.
		text.addHyperlinkListener(listener);
		
		final SVStyleButton[] buttons = { okButton };
		
		// messageType only selects the look-and-feel styling here, because the explicit icon is
		// always the large information icon, even for error or warning types.
		JOptionPane.showOptionDialog(parentComponent,
									 text,
									 title,
									 JOptionPane.YES_NO_OPTION,
									 messageType,
									 ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE),
									 buttons,
									 buttons[0]);
	}
	
	// Normal Dialog, nur Konstante Nachricht
	public static void showMessageDialog(final Component parentComponent,
										  final SVStringID message,
										  final String title,
										  final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Same steps as the listener overload above, without link handling.
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(UIStrings.getString(message).toString(),
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		final SVStyleButton[] buttons = { okButton };
		
		JOptionPane.showOptionDialog(parentComponent,
									 text,
									 title,
									 JOptionPane.YES_NO_OPTION,
									 messageType,
									 ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE),
									 buttons,
									 buttons[0]);
	}
	
	// Normal Dialog, mit Standard-Hyperlinkfarbe
	public static void showMessageDialog(final Component parentComponent,
										  final String message,
										  final String title,
										  final int messageType,
										  final HyperlinkListener listener)
	{
		// Fills in the application's default hyperlink colour ID and delegates to the overload
		// below.
		SVOptionPane.showMessageDialog(parentComponent, message, SVStyle.COLOR_HYPERTEXT, title, messageType, listener);
	}	

	
	// Normal Dialog, mit gegebener Hyperlinkfarbe
	public static void showMessageDialog(final Component parentComponent,
										  final String message,
										  final int hyperlinkColorID,
										  final String title,
										  final int messageType,
										  final HyperlinkListener listener)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		// This setFont overload also receives the standard text colour ID and the caller's
		// hyperlink colour ID, so links in the HTML take the colour chosen by the caller.
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD),
					 SVStyle.COLOR_35_STANDARD_TEXT,
					 hyperlinkColorID);
		text.setText(SVStyle.internationalizeText(message,
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		text.addHyperlinkListener(listener);
		// Any exception while showing, such as a HeadlessException when no display is available,
		// is printed and the method simply returns.
		try
		{
			final SVStyleButton[] buttons = { okButton };
			
			// Icon nur, wenn der ImageLoader bereit ist
			Icon icon = null;
			// If the image loader has not been set up, the icon stays null and JOptionPane falls
			// back to the default icon for messageType.
			if(ImageUtilities.isImageLoaderSetup())
				icon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE);
			
			JOptionPane.showOptionDialog(parentComponent,
										 text,
										 title,
										 JOptionPane.YES_NO_OPTION,
										 messageType,
										 icon,
										 buttons,
										 buttons[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Normal Dialog, jeder String
	public static void showMessageDialog(final Component parentComponent,
										  final String message,
										  final String title,
										  final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(message,
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		try
		{
			// Same single OK button and guarded icon as the hyperlink overload, without the link
			// colour or listener.
			final SVStyleButton[] buttons = { okButton };
			
			// Icon nur, wenn der ImageLoader bereit ist
			Icon icon = null;
			if(ImageUtilities.isImageLoaderSetup())
				icon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE);
			
			JOptionPane.showOptionDialog(parentComponent,
										 text,
										 title,
										 JOptionPane.YES_NO_OPTION,
										 messageType,
										 icon,
										 buttons,
										 buttons[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Nutzt messagePanel als Inhalt des OptionPane-Dialogs
	 */
	public static void showMessageDialog(final Component parentComponent,
										  final JComponent messagePanel,
										  final String title,
										  final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		try
		{
			final SVStyleButton[] buttons = { okButton };
			
			// Icon nur, wenn der ImageLoader bereit ist
			Icon icon = null;
			if(ImageUtilities.isImageLoaderSetup())
				icon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE);
			
			// The caller's component is shown as it is, without the text-pane styling that the
			// string overloads apply.
			JOptionPane.showOptionDialog(parentComponent,
										 messagePanel,
										 title,
										 JOptionPane.YES_NO_OPTION,
										 messageType,
										 icon,
										 buttons,
										 buttons[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the caller's component with Yes and No buttons and returns the clicked button's index:
	 * 0 for Yes, 1 for No, and -1 (CLOSED_OPTION) when the window is closed.
	 */
	public static int showConfirmDialog(final Component parentComponent,
										  final JComponent messagePanel,
										  final String title,
										  final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Stays 0 if showing throws, the same value that a Yes click returns.
		int result = 0;
		try
		{
			final SVStyleButton[] buttons = { yesButton, noButton };
			
			// Icon nur, wenn der ImageLoader bereit ist
			Icon icon = null;
			if(ImageUtilities.isImageLoaderSetup())
				icon = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE);
			
			result = JOptionPane.showOptionDialog(parentComponent,
										 messagePanel,
										 title,
										 JOptionPane.YES_NO_OPTION,
										 messageType,
										 icon,
										 buttons,
										 buttons[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public static void showScrollableMessageDialog(final Component parentComponent,
										  final SVNonConstantString message,
										  final SVStringID titleID,
										  final int messageType)
	{
		// Resolves the title ID and forwards the message's getString() text to the String overload
		// below.
		showScrollableMessageDialog(parentComponent, message.getString(), UIStrings.getString(titleID).toString(), messageType);
	}
	
	public static void showScrollableMessageDialog(final Component parentComponent,
			  final String message,
			  final String title,
			  final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));

		SVHTMLTextPane text = new SVHTMLTextPane();
		JScrollPane scrollPane = new JScrollPane(text);
		// A fixed 400 by 300 preferred size stops long messages from growing the dialog; text
		// beyond that area is reached by scrolling.
		scrollPane.setPreferredSize(new Dimension(400, 300));
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(message,
							   true,
							   false,
							   SVStyle.FONT_DIALOG_STANDARD));
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		try
		{
			final SVStyleButton[] buttons = { okButton };

			// The scroll pane, not the text pane, is passed as the dialog's message, so the text
			// scrolls inside the dialog.
			JOptionPane.showOptionDialog(parentComponent,
						 scrollPane,
						 title,
						 JOptionPane.YES_NO_OPTION,
						 messageType,
						 ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_LARGE),
						 buttons,
						 buttons[0]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static int showConfirmDialog(final Component parentComponent, final SVStringID messageID, final SVStringID titleID, final int optionType, final int messageType)
	{
		// Resolves both IDs to text and delegates to the String overload, which chooses the
		// buttons from optionType.
		return showConfirmDialog(parentComponent, UIStrings.getString(messageID).toString(), UIStrings.getString(titleID).toString(), optionType, messageType);
	}
	
	public static int showConfirmDialog(final Component parentComponent, final SVStringID messageID, final SVStringID titleID, final int optionType)
	{
		// Uses QUESTION_MESSAGE as the message type.
		return showConfirmDialog(parentComponent, messageID, titleID, optionType, JOptionPane.QUESTION_MESSAGE);
	}
	
	public static int showConfirmDialog(final Component parentComponent, final SVNonConstantString message, final SVStringID titleID, final int optionType, final int messageType)
	{
		// Uses the message's toString() result as the dialog text and resolves the title ID.
		return showConfirmDialog(parentComponent, message.toString(), UIStrings.getString(titleID).toString(), optionType, messageType);
	}
	
	public static int showConfirmDialog(final Component parentComponent, final SVNonConstantString message, final SVStringID titleID, final int optionType)
	{
		return showConfirmDialog(parentComponent, message.toString(), UIStrings.getString(titleID).toString(), optionType, JOptionPane.QUESTION_MESSAGE);
	}
	
	/**
	 * The caller supplies the buttons. defaultButton must be a valid index into buttons, or the
	 * lookup throws ArrayIndexOutOfBoundsException. The result is the clicked button's index, or
	 * -1 when the window is closed. The dialog closes on a button only if that button sets the
	 * pane's value, as SVStyleOptionPaneButton does.
	 */
	public static int showConfirmDialog(final Component parentComponent, final SVStringID message, final String title, final int optionType, final SVStyleButton[] buttons, final int defaultButton, final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(UIStrings.getString(message).toString(),
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		
		// Unlike the message helpers, confirm dialogs use the large question icon.
		return JOptionPane.showOptionDialog(parentComponent,
											text,
											title,
											optionType,
											messageType,
											ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE),
											buttons,
											buttons[defaultButton]);
	}
	
	public static int showConfirmDialog(final Component parentComponent, final SVStringID message, final String title, final int optionType, final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(UIStrings.getString(message).toString(),
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		// YES_NO_OPTION and OK_CANCEL_OPTION get the shared styled buttons. Because the options
		// array holds them at indexes 0 and 1, the returned index matches YES_OPTION/NO_OPTION or
		// OK_OPTION/CANCEL_OPTION.
		if(optionType == JOptionPane.YES_NO_OPTION)
		{
			final SVStyleButton[] buttons = { yesButton, noButton };
			return JOptionPane.showOptionDialog(parentComponent,
					text,
					title,
					optionType,
					messageType,
					ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE),
					buttons,
					buttons[0]);
		}
		else if(optionType == JOptionPane.OK_CANCEL_OPTION)
		{
			final SVStyleButton[] buttons = { okButton, cancelButton };
			return JOptionPane.showOptionDialog(parentComponent,
					text,
					title,
					optionType,
					messageType,
					ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE),
					buttons,
					buttons[0]);
		}
		else
		{
		// Any other option type, such as YES_NO_CANCEL_OPTION, falls back to Swing's own buttons
		// and the default icon for messageType, and returns the standard JOptionPane constants.
		return JOptionPane.showConfirmDialog(parentComponent,
											text,
											title,
											optionType,
											messageType);
		}
	}
	
	/**
	 * Same button choice as the ID overload, for text the caller already has.
	 */
	public static int showConfirmDialog(final Component parentComponent, final String message, final String title, final int optionType, final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(message,
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		if(optionType == JOptionPane.YES_NO_OPTION)
		{
			final SVStyleButton[] buttons = { yesButton, noButton };
			return JOptionPane.showOptionDialog(parentComponent,
					text,
					title,
					optionType,
					messageType,
					ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE),
					buttons,
					buttons[0]);
		}
		else if(optionType == JOptionPane.OK_CANCEL_OPTION)
		{
			final SVStyleButton[] buttons = { okButton, cancelButton };
			return JOptionPane.showOptionDialog(parentComponent,
					text,
					title,
					optionType,
					messageType,
					ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_QUESTION_LARGE),
					buttons,
					buttons[0]);
		}
		else
		{
		return JOptionPane.showConfirmDialog(parentComponent,
											text,
											title,
											optionType,
											messageType);
		}
	}	
	
	
	public static Object showInputDialog(final Component parentComponent, final SVStringID messageID, final SVStringID titleID, final int messageType)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Passes a null icon, choices and initial value, so JOptionPane shows a free text field
		// and returns the typed String, or null when the dialog is cancelled or closed.
		return showInputDialog(parentComponent, UIStrings.getString(messageID).toString(), UIStrings.getString(titleID).toString(), messageType, null, null, null);
	}
	
	public static Object showInputDialog(final Component parentComponent, final SVStringID messageID, final SVStringID titleID, final int messageType, final Icon icon, final Object[] selectionValues, final Object initialSelectionValue)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		// Resolves both IDs to text and forwards the icon, choices and initial selection
		// unchanged.
		return showInputDialog(parentComponent, UIStrings.getString(messageID).toString(), UIStrings.getString(titleID).toString(), messageType, icon, selectionValues, initialSelectionValue);
	}
	
	public static Object showInputDialog(final Component parentComponent, final String message, final String title, final int messageType, final Icon icon, final Object[] selectionValues, final Object initialSelectionValue)
	{
		UIManager.put("OptionPane.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		UIManager.put("Panel.background", SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		
		SVHTMLTextPane text = new SVHTMLTextPane();
		text.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		text.setText(SVStyle.internationalizeText(message,
												  true,
												  false,
												  SVStyle.FONT_DIALOG_STANDARD));
		
		text.setOpaque(false);
		text.setEditable(false);
		text.setCursor(null);
		
		// With selectionValues, JOptionPane shows a choice component and returns the chosen
		// object. The buttons here are Swing's own, not the shared styled ones, and cancelling
		// returns null.
		return JOptionPane.showInputDialog(parentComponent,
										   text,
										   title,
										   messageType,
										   icon,
										   selectionValues,
										   initialSelectionValue);
	}
}
