/*
 * A JTextPane that always renders HTML. setFont turns the font, text colour, link colours and
 * bullet image into CSS rules, installs them on the HTML kit and swaps in a fresh document.
 * setText wraps plain text as HTML through SVStyle.internationalizeText. Because setFont replaces
 * the document, any text set before it is lost, so call setFont before setText.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class SVHTMLTextPane extends JTextPane
{
	public SVHTMLTextPane()
	{
		super();

		this.setEditorKit(new HTMLEditorKit());
		// The document is made by the kit so that it copies the kit's style sheet.
		HTMLDocument doc=(HTMLDocument)((HTMLEditorKit)getEditorKit()).createDefaultDocument(); 
		this.setDocument(doc);
	}
	
	/**
	 * Every Swing setFont call on this pane goes through here and picks up the standard text and
	 * hyperlink colours.
	 */
	public void setFont(Font font)
	{
		setFont(font, SVStyle.COLOR_35_STANDARD_TEXT, SVStyle.COLOR_HYPERTEXT);
	}

	public void setFont(Font font, int textColorID)
	{
		setFont(font, textColorID, SVStyle.COLOR_HYPERTEXT);
	}

	public void setFont(Font font, int textColorID, int hyperlinkColorID)
	{
		super.setFont(font);
		super.setForeground(SVStyle.getColor(textColorID));
		
		// Calls made before the HTML kit is installed only set the Swing font and colour.
		if(getEditorKit() instanceof HTMLEditorKit)
		{
			// set font in html source
			String style="body{font-size:"+font.getSize()+"pt;font-family:"+font.getFamily()+";color:"+SVStyle.getColorAsHexString(textColorID);
			// This is an exact comparison, so BOLD|ITALIC fonts get no bold weight.
			if(font.getStyle()==Font.BOLD)
				style+=";font-weight:bold";
			style+="}";

			style+="ul{list-style-image:url("+ImageUtilities.getImageURL(ImageUtilities.IMAGE_SMALL_BULLET_OFFWHITE)+")";
			style+="}";

			style+="a{font-size:"+font.getSize()+"pt;font-family:"+font.getFamily()+";color:"+SVStyle.getColorAsHexString(hyperlinkColorID);
			if(font.getStyle()==Font.BOLD)
				style+=";font-weight:bold";
			style+="}";

			// The hover colour is always red, whatever hyperlinkColorID is.
			style+="a:hover{font-size:"+font.getSize()+"pt;font-family:"+font.getFamily()+";color:"+SVStyle.getColorAsHexString(Color.red);
			if(font.getStyle()==Font.BOLD)
				style+=";font-weight:bold";
			style+="}";

			StyleSheet ss=loadStyleSheet(style);
			StyleSheet ssTotal=new StyleSheet();
			// HTMLEditorKit.setStyleSheet replaces the default sheet that all HTMLEditorKit
			// instances share. Other HTML panes' later documents get these rules too.
			ssTotal.addStyleSheet(ss);
			((HTMLEditorKit)getEditorKit()).setStyleSheet(ssTotal);

			// Only a newly created document copies the updated sheet, so the old document and its
			// text are replaced.
			HTMLDocument doc=(HTMLDocument)((HTMLEditorKit)getEditorKit()).createDefaultDocument();
			this.setDocument(doc);
		}
	}
    
    /**
     * Parses a CSS string into a new StyleSheet. If an IOException occurs, the trace is printed
     * and the partly filled sheet is still returned.
     */
    public StyleSheet loadStyleSheet(String string)
    {
    	StyleSheet s = new StyleSheet();
    	StringReader reader = new StringReader(string);
    	try
    	{
    		s.loadRules(reader, null);
    	}
	    catch (IOException e)
	    {
			e.printStackTrace();
		}
    	reader.close();
    	return s;
    }
	
	public void setText(String textIn)
	{
		// The prefix test is case-sensitive and needs more than six characters. So "<html><b>x" or
		// exactly "<HTML>" takes the plain-text path and gets wrapped again.
		if(textIn!=null && textIn.length()>6 && textIn.substring(0,6).equals("<HTML>"))
		{
			//already marked as html, so just replace fonts
			super.setText(SVStyle.internationalizeText(textIn, false, false, getFont()));
		}
		else
		{
			//not marked as html, so convert to html
			if(textIn==null)
			{
				//textIn is null
				super.setText(null);
			}
			else
			{
				//turn into html
				super.setText(SVStyle.internationalizeText(textIn, true, false, getFont()));
			}
		}
	}
}
