package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * <p>A hyperlink object, similar to a SVLabel but when clicked will redirect to a specified URL</p>
 */
public class SVHyperlink extends SVHTMLTextPane implements FocusListener, KeyListener, MouseListener {

    /**
     * Related object
     */
    private Object relatedObject;

    /**
     * Stays black only until the constructor loads the style colours.
     */
    private Color linkColor = Color.black;

    private Color linkHilightColor = Color.black;

    private String uRL;

    private boolean alwaysUnderlined;

    private boolean currentlyUnderlined;

    private String originalText;

    public Object getRelatedObject() {
        return relatedObject;
    }

    public SVHyperlink(SVNonConstantString string, SVNonConstantString urlString, Container parent) {
        this(string,  //text
                (MouseListener)null, //mouseListener
                parent,
                null //objectRelatedToHyperlink
                );

        // Set after delegating, because the delegated constructor clears uRL to null. Only these
        // two constructors set a URL and tooltip.
        this.uRL = urlString.getString();

        //add tool tip now we have the URL
        this.setToolTipText(this.uRL);
    }

    public SVHyperlink(SVStringID stringID, SVStringID urlStringID, Container parent) {
        this(stringID,  //text
                (MouseListener)null, //mouseListener
                parent,
                null //objectRelatedToHyperlink
                );

        this.uRL = UIStrings.getString(urlStringID).getString();

        //add tool tip now we have the URL
        this.setToolTipText(this.uRL);
    }

    public SVHyperlink(SVStringID stringID, MouseListener mouseListener, Container parent, Object relatedObject) {
        this(UIStrings.getString(stringID), mouseListener, parent, relatedObject);
    }

    public SVHyperlink(SVNonConstantString string, MouseListener mouseListener, Container parent, Object relatedObject) {
        this(string, mouseListener, parent, relatedObject, false);
    }

    /**
     * Creates a new instance of SVHyperlink.
     * Sets opaque to false and adds FocusListener and KeyListener
     * so that we can first give focus to an SVHyperlink control via the TAB key and then use the SPACE key to activate
     * the control.
     * If 'mouseListener' is not null then it is added as a MouseListener to this object
     * If 'parent' is not null then we add this object to it
     */
    public SVHyperlink(SVNonConstantString string, MouseListener mouseListener, Container parent, Object relatedObject, boolean alwaysUnderlinedIn) {
        // Must precede setText: setFont replaces the document, which would discard text set
        // earlier, and setText reads getFont.
        this.setFont(SVStyle.getFont(SVStyle.FONT_SHORTCUT_HYPERLINK));

        originalText = string.getString();
        // This first render uses the black default colours. The redraw below repeats it once the
        // style colours are set.
        setText(string.getString());

        this.relatedObject = relatedObject;

        this.setOpaque(false);

        this.addFocusListener(this);
        this.addKeyListener(this);

        this.uRL = null;

        //hyperlink should always allow clicking to activate
        this.addMouseListener(this);

        this.getCaret().setSelectionVisible(false);

        this.getCaret().setVisible(false);

        this.setEditable(false);

        this.alwaysUnderlined = alwaysUnderlinedIn;

        if (mouseListener != null)
            this.addMouseListener(mouseListener);
        if (parent != null)
            parent.add(this);

        this.linkColor = SVStyle.getColor(SVStyle.COLOR_HYPERTEXT);
        this.linkHilightColor = SVStyle.getColor(SVStyle.COLOR_HYPERTEXT_HILIGHT);

        // Renders again now that linkColor and linkHilightColor hold the style colours.
        redraw();

        setupCursor();
    }

    /**
     * Sets the cursor for this control to be a hand pointer
     */
    private void setupCursor() {
        ImageIcon textcursor = ImageUtilities.getImageIcon(ImageUtilities.IMAGE_CURSOR_HAND_POINTER);
        // The hotspot (16,1) is the pixel of the image that marks the pointer position.
        Cursor custom = Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(),
                new Point(16, 1),
                "test2");
        this.setCursor(custom);
    }

    /**
     * Wraps the text in a DIV carrying the underline and colour for the current hover state
     */
    private String restyleText(String text) {
        StringBuffer sb = new StringBuffer(); //lots of appending, so use stringbuffer
        sb.append("<DIV style='");

        // Underline while hovered or when always underlined. The highlight colour is used only
        // while hovered.
        if (currentlyUnderlined || alwaysUnderlined) {
            //set underlined
            sb.append("text-decoration:underline;");
        }

        if (currentlyUnderlined) {
            //set colour either link colour or highlight colour
            sb.append("color:")
                    .append(SVStyle.getColorAsHexString(linkHilightColor));
        } else {
            sb.append("color:")
                    .append(SVStyle.getColorAsHexString(linkColor));
        }

        // Text is inserted as is. A null text is appended as the four letters "null".
        sb.append("'>")
                .append(text)
                .append("</DIV>");

        return sb.toString();
    }

    private void redraw() {
        // Always rebuilds from originalText, so text passed straight to setText is replaced on the
        // next hover or colour change.
        setText(originalText);
    }

    /**
     * Changes the underline state of all text
     */
    private void setUnderlineAll(boolean underline) {
        if (underline) {
            this.currentlyUnderlined = true;
        } else {
            this.currentlyUnderlined = false;
        }

        redraw();
    }

    /**
     * changes the hyperlink color and redraws the component
     */
    public void setLinkColor(Color colorIn) {
        linkColor = colorIn;
        // For example (100,0,0) becomes (142,0,0), since brighter() divides each component by 0.7
        // and caps it at 255.
        linkHilightColor = linkColor.brighter();
        redraw();
    }

    /** MouseListener Events **/

    /**
     * When the user hovers over the text, display as underlined
     */
    public void mouseEntered(MouseEvent e) {
        setUnderlineAll(true);
    }

    /**
     * When the user stops hovering over the text, display as not underlined
     */
    public void mouseExited(MouseEvent e) {
        setUnderlineAll(false);
    }

    /**
     * When the user clicks on the text, load the URL
     */
    public void mouseClicked(MouseEvent e) {
        // Without a URL a click does nothing here. Other mouse listeners still run.
        if (uRL != null)
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(uRL, true);
    }

    /**
     * ignores this event
     */
    public void mousePressed(MouseEvent e) {
    }

    /**
     * ignores this event
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Paints the component and, when it has focus, a dotted focus rectangle around it.
     */
    public void paint(Graphics g) {
        super.paint(g);

        if (isFocusOwner()) {
            //textcontrol is focused in application so we need to draw a focus rectangle
            Graphics2D g2d = (Graphics2D) g;
            // The dash array {1} draws one pixel on and one off, giving a dotted line.
            g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{1}, 1));
            FontMetrics fms = getFontMetrics(getFont());
            fms.getStringBounds(this.getText(), g2d);
            // Width and height minus one keep the right and bottom edges inside the component.
            g2d.drawRect(0, 0,
                    (int) getBounds().getWidth() - 1, (int) getBounds().getHeight() - 1);
        }
    }

    /**
     * When this component receives keyboard focus, it must repaint to show the dotted line rectangle
     * so that the user knows when the component has focus
     */
    public void focusGained(FocusEvent e) {
        repaint();
    }

    /**
     * When this component loses keyboard focus, it must repaint so that the dotted line rectangle
     * is no longer drawn
     */
    public void focusLost(FocusEvent e) {
        repaint();
        this.setSelectionEnd(0);
    }

    /**
     * We have to ignore this event so we can overload the keyTyped method
     */
    public void keyPressed(KeyEvent e) {
    }

    /**
     * We have to ignore this event so we can overload the keyTyped method
     */
    public void keyReleased(KeyEvent e) {
    }

    /**
     * If user presses <SPACE> or <ENTER> then treat this as a click event
     */
    public void keyTyped(KeyEvent e) {
        // Key codes VK_SPACE (32) and VK_ENTER (10) equal the characters ' ' and '\n', so they can
        // be compared with getKeyChar.
        if (e.getKeyChar() == KeyEvent.VK_SPACE || e.getKeyChar() == KeyEvent.VK_ENTER) {
            MouseListener[] mouseListeners = this.getMouseListeners();
            // This object is always one of the listeners, so its mouseClicked opens the URL along
            // with any added listener.
            if (mouseListeners.length > 0) {
                for (int i = 0; i < mouseListeners.length; i++) {
                    MouseListener mouseListener = mouseListeners[i];
                    // The synthetic event keeps the key event's id and carries the component's
                    // location in parent coordinates, with a click count of 1.
                    MouseEvent mouseEvent = new MouseEvent(e.getComponent(), e.getID(),
                            e.getWhen(), e.getModifiers(), this.getLocation().x, this.getLocation().y, 1, false);
                    mouseListener.mouseClicked(mouseEvent);
                }
            } else {
                if (uRL != null)
                    lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(uRL, true);
            }
        }
    }

    public void setText(String textIn) {
        String text;
        if (textIn != null && textIn.length() > 6 && textIn.substring(0, 6).equals("<HTML>")) {
            //already marked as html, so just replace fonts
            text = SVStyle.internationalizeText(textIn, false, false, getFont());
        } else {
            //not marked as html, so convert to html
            if (textIn == null) {
                //textIn is null
                text = null;
            } else {
                //turn into html
                text = SVStyle.internationalizeText(textIn, true, false, getFont());
            }
        }

        // Wrapping after conversion keeps the hover underline and colour on every text change.
        String styleText = restyleText(text);

        // styleText begins with "<DIV", so the superclass setText passes it through
        // internationalizeText again with conversion on.
        super.setText(styleText);
    }
}
