/*
 * A Swing push button drawn by SVStyleButtonUI that sends its own clicks instead of relying on the
 * stock button listeners. Init is the last step of every constructor, and it looks up text,
 * tooltip, icon and font by ID through UIStrings, ImageUtilities and SVStyle. processMouseEvent
 * and processKeyEvent set the model's pressed and rollover flags, send an ActionEvent straight to
 * the stored actionListener, flush pending repaints, and then hand the event on to Swing. The
 * invisibleDisabled flag blocks that input like a real disable while isEnabled stays true, and
 * releasing the mouse on a blocked button can open an explanation menu.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.RepaintManager;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * <p>Title: SVStyleButton</p>
 * <p>Description: button drawn by SVStyleButtonUI that handles its own mouse and key clicks</p>
 */
public class SVStyleButton extends JButton implements FocusListener,  MouseListener, MouseMotionListener, KeyListener  {
  private SVStringID tooltipID;
  private SVStringID textID;
  private int iconID, fontID;
  private SVStyleButtonUI buttonUI;
  /**
   * Text that SVWhyDisabledContextMenu shows when a blocked button is released; null (set by
   * clearDisabledExplanation) means no menu appears.
   */
  private String disabledExplanation = "";
  /**
   * Sentinel IDs meaning no string or no icon; Init skips the matching lookup when it sees them.
   */
  private static final SVStringID NO_STRING_ID = UIStrings.STRING_EMPTY;
  private static final int NO_ICON_ID = -1;
  /**
   * Blocks mouse, key and focus handling the same way a disabled button would, but isEnabled still
   * returns true.
   */
  private boolean invisibleDisabled;
  /**
   * Set on MOUSE_ENTERED and cleared on MOUSE_EXITED, so processMouseEvent can tell whether a
   * release happened over the button.
   */
  private boolean insideButton;

  public SVStyleButton(int fontIDIn){
    this.setText("");
    Init(fontIDIn, NO_STRING_ID, NO_STRING_ID, NO_ICON_ID);
  }

  public SVStyleButton(SVStringID textIDIn, int fontIDIn){
    Init(fontIDIn, textIDIn, NO_STRING_ID, NO_ICON_ID);
  }

  public SVStyleButton(SVStringID textIDIn, int fontIDIn, int iconIDIn){
    Init(fontIDIn, textIDIn, NO_STRING_ID, iconIDIn);
  }

  public SVStyleButton(SVNonConstantString textIn, int fontIDIn, int iconIDIn){
    this.setText(textIn.getString());
    Init(fontIDIn, NO_STRING_ID, NO_STRING_ID, iconIDIn);
  }

  public SVStyleButton(SVStringID textIDIn, SVStringID tooltipIDIn, int fontIDIn, int iconIDIn){
    Init( fontIDIn, textIDIn, tooltipIDIn, iconIDIn);
  }

  /**
   * Writes the actionListener field inherited from AbstractButton, which myMouseClicked and
   * processKeyEvent call directly. The button is added to the parent before Init styles it.
   */
  public SVStyleButton(SVStringID textIDIn, SVStringID tooltipIDIn, int fontIDIn, int iconIDIn, ActionListener actionListenerIn, JComponent parent){
    this.actionListener = actionListenerIn;

    if(parent != null)
      parent.add(this);

    Init( fontIDIn, textIDIn, tooltipIDIn, iconIDIn);
  }

  public SVStyleButton(SVStringID textIDIn, int fontIDIn, int iconIDIn, ActionListener actionListenerIn, JComponent parent ){
    this.actionListener = actionListenerIn;

    if(parent != null)
      parent.add(this);

    Init(fontIDIn, textIDIn, NO_STRING_ID, iconIDIn);
  }

  public SVStyleButton(SVNonConstantString textIn, int fontIDIn){
    this.setText(textIn.getString());
    Init(fontIDIn, NO_STRING_ID, NO_STRING_ID, NO_ICON_ID);
  }

  /**
   * Resizes after the style change so the layout uses the size of the new style.
   */
  public void setButtonStyle(int buttonStyleIn){
    buttonUI.setButtonStyle(buttonStyleIn);
    buttonUI.resize();
  }

  private void Init(int fontIDIn, SVStringID textIDIn, SVStringID tooltipIDIn, int iconIDIn){


    // Without an image loader the icon is dropped and iconID is stored as NO_ICON_ID, so getIconID
    // returns -1.
    if(!ImageUtilities.isImageLoaderSetup())
      iconIDIn = NO_ICON_ID;

    this.setOpaque(true);
    this.setBorder(null);
    this.setBorderPainted(false);
    this.setDoubleBuffered(true);

    //  Set the native focus listener for this new button.
    this.addFocusListener(this);
    //  Set the mouse listener for this object.
    this.addMouseListener(this);

    this.addMouseMotionListener(this);
    this.addKeyListener(this);
    this.setFocusable(true);

    insideButton = false;
    this.fontID = fontIDIn;
    this.textID = textIDIn;
    this.tooltipID = tooltipIDIn;
    this.iconID = iconIDIn;

    // The constructors that pass NO_STRING_ID keep whatever text they set before calling Init.
    if(textIDIn != NO_STRING_ID)
      setText(UIStrings.getString(textID).getString());

    if(tooltipIDIn != NO_STRING_ID)
      setToolTipText(UIStrings.getString(tooltipID).getString());

    if(iconID != NO_ICON_ID)
      setIcon(ImageUtilities.getImageIcon(iconID));

    this.setFont(SVStyle.getFontWithChangedNameForGivenLocale(SVStyle.getFont(fontIDIn), SVStyle.getLocale()));

    // The UI delegate is created last, after the text, icon and font are already in place.
    buttonUI = new SVStyleButtonUI(this, 2);
    setUI(buttonUI);
  }

  public void setFont(int fontIDIn){
    setFont(SVStyle.getFont(fontIDIn));
  }

  public void setInvisibleDisabled(boolean invisibleDisabledIn){
    invisibleDisabled = invisibleDisabledIn;
  }

  public boolean isInvisibleDisabled(){
    return invisibleDisabled;
  }

  public void clearDisabledExplanation(){
    disabledExplanation = null;
  }

  public void setDisabledExplanation(String disabledExplanationIn){
    disabledExplanation = disabledExplanationIn;
  }

  public void setDisabledExplanation(SVStringID disabledExplanationIDIn){
    // Unlike the String overload, this one resolves the ID through UIStrings first.
    disabledExplanation = UIStrings.getString(disabledExplanationIDIn).toString();
  }

  public String getDisabledExplanation(){
    return disabledExplanation;
  }

  public SVStringID getTextID(){
    return textID;
  }

  public SVStringID getTooltipID(){
    return tooltipID;
  }

  public int getIconID(){
    return iconID;
  }

  public int getFontID(){
    return fontID;
  }

  /**
   * This is reached through super.processMouseEvent even on a blocked button, because that call
   * sits outside the enabled check there.
   */
  @Override
  public void mouseReleased(MouseEvent ev) {
    if(!isEnabled() || invisibleDisabled)
      if(disabledExplanation != null && disabledExplanation != "")
        new SVWhyDisabledContextMenu(ev.getComponent(), disabledExplanation);
  }

  /**
   * Only a left-button release on an enabled, unblocked button with a listener produces an
   * ACTION_PERFORMED event with an empty command.
   */
  public void myMouseClicked(MouseEvent e){
    if(!isEnabled() || invisibleDisabled)
      return;
    if(actionListener != null)
      if(e.getButton() == MouseEvent.BUTTON1){
        //  Send an action command to our listener.
        ActionEvent buttonClick = new ActionEvent(
          e.getSource(),
          ActionEvent.ACTION_PERFORMED,
          "",
          e.getWhen(),
          e.getModifiers());
        actionListener.actionPerformed(buttonClick);
      }
  }

  /**
   * Swing calls this when the look and feel is refreshed. Installing a new SVStyleButtonUI over
   * the one super.updateUI chose keeps the custom drawing.
   */
  public void updateUI() {
    super.updateUI();

    buttonUI = new SVStyleButtonUI(this, 2);
    setUI(buttonUI);
  }



  /**
   * Draws the focused look at once through getGraphics. The isShowing check avoids drawing when
   * the component isn't on screen.
   */
  public void focusGained(FocusEvent e) {
    //  Set the focus UI
    if(!isEnabled() || invisibleDisabled)
       return;
    if(isShowing()){
      buttonUI.update(getGraphics(), this);
    }
  }

  public void focusLost(FocusEvent e) {
    //  Set the unfocused UI
    if(!isEnabled() || invisibleDisabled)
      return;
    if(isShowing())
      if(isShowing())
        buttonUI.update(getGraphics(), this);
  }

  /**
   * The requested rectangle is ignored; the whole button is redrawn synchronously through the UI
   * delegate.
   */
  public void paintImmediately(int x, int y, int w, int h ){
    if(isShowing())
      buttonUI.update(getGraphics(), this);
  }

  public void keyReleased(KeyEvent e){

  }

  public void keyTyped(KeyEvent e){

  }

  public void keyPressed(KeyEvent e){

  }

  public void setMinimumWidth(int minimumWidthIn){
    buttonUI.setMinimumWidth(minimumWidthIn);
  }

  /**
   * These size setters go to the UI delegate instead of JComponent, so Swing's size queries fall
   * through to the delegate.
   */
  public void setMinimumSize(Dimension minimumSizeIn){
    buttonUI.setMinimumSize(minimumSizeIn);
  }

  public void setMaximumSize(Dimension maximumSizeIn){
    buttonUI.setMaximumSize(maximumSizeIn);
  }

  public void setSize(int width, int height){
    super.setSize(width, height);
  }

  public void setBounds(int x, int y, int width, int height){
    super.setBounds(x, y, width, height);
  }

  public void setPreferredSize(Dimension preferredSize){
    buttonUI.setPreferredSize(preferredSize);
  }

  public void mouseEntered(MouseEvent e){}

  public void mouseExited(MouseEvent e){}

  public void mouseClicked(MouseEvent e){}

  /**
   * Space works like a press: KEY_PRESSED arms the model and KEY_RELEASED fires the action. Enter
   * fires on KEY_PRESSED alone. Any other key only triggers the repaint flush.
   * super.processKeyEvent runs in every case, so KeyListeners still get the event.
   */
  protected void processKeyEvent(KeyEvent e) {
    if(isEnabled() && !invisibleDisabled) {
      if (e.getKeyChar() == ' ') {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
          this.getModel().setPressed(true);
          this.getModel().setRollover(true);
        }
        else if (e.getID() == KeyEvent.KEY_RELEASED) {
          this.getModel().setPressed(false);
          this.getModel().setRollover(false);
          ActionEvent buttonClick = new ActionEvent(
            e.getSource(),
            ActionEvent.ACTION_PERFORMED,
            "",
            e.getWhen(),
            e.getModifiers());
          actionListener.actionPerformed(buttonClick);
        }
      }
      else if (e.getKeyChar() == '\n') {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
          this.getModel().setPressed(false);
          this.getModel().setRollover(false);

          ActionEvent buttonClick = new ActionEvent(
            e.getSource(),
            ActionEvent.ACTION_PERFORMED,
            "",
            e.getWhen(),
            e.getModifiers());
          actionListener.actionPerformed(buttonClick);
        }
      }
      // Flushes pending repaints now so the pressed or released look appears before the next event
      // is handled.
      if(isShowing())
        RepaintManager.currentManager(this).paintDirtyRegions();
    }
    super.processKeyEvent(e);
  }

  /**
   * Only left-button or NOBUTTON events are handled, and enter and exit events carry NOBUTTON. For
   * example, press inside, drag out (MOUSE_EXITED clears insideButton and rollover), then release:
   * the pressed flag clears, but no action fires.
   */
  protected void processMouseEvent(MouseEvent e) {
    if(isEnabled() && !invisibleDisabled && ( e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.NOBUTTON))
    {
      if (e.getID() == MouseEvent.MOUSE_ENTERED)
      {
        this.getModel().setRollover(true);
        insideButton = true;
      }
      else if (e.getID() == MouseEvent.MOUSE_EXITED)
      {
        this.getModel().setRollover(false);
        insideButton = false;
      }
      else if (e.getID() == MouseEvent.MOUSE_PRESSED)
      {
        this.getModel().setPressed(true);
        // A click moves keyboard focus to the button, which triggers focusGained's redraw.
        if(isShowing()) this.requestFocus();
      }
      else if (e.getID() == MouseEvent.MOUSE_RELEASED)
      {
        this.getModel().setPressed(false);

        // only a release inside the button counts as a click
        if(insideButton)
          myMouseClicked(e);
      }
      if(isShowing())
        RepaintManager.currentManager(this).paintDirtyRegions();
    }
    super.processMouseEvent(e);
  }

  public void mousePressed(MouseEvent e){}

  public void mouseDragged(MouseEvent e){}

  public void mouseMoved(MouseEvent e){}

  public static void main(String[] args) {
  }

  public void setText(String textIn){
    // When no UI delegate exists yet, the text is set without resizing; the resize, revalidate and
    // repaint happen only once buttonUI is present.
    if(!this.getText().equals("") && buttonUI == null)
      System.out.println("NO BUTTON UI!");
    super.setText(textIn);
    if(buttonUI != null) {
      buttonUI.resize();
      this.revalidate();
      this.repaint();
    }
  }


  @Override
  public void setToolTipText(String text) {
    // The check is case-sensitive and needs text longer than the tag itself. "<HTML>Hi" passes
    // through with flags (false, false), while "<html>Hi" or exactly "<HTML>" goes to the last
    // branch with (true, false).
    final String HTML_BEGINNING = "<HTML>";
    if(text != null && text.length() > HTML_BEGINNING.length() && text.substring(0, HTML_BEGINNING.length()).equals(HTML_BEGINNING)) {
      // if the tool tip starts with <HTML> then the tool tip is already formatted.
      super.setToolTipText(SVStyle.internationalizeText(text, false, false));
    }
    else if (text == null) {
      // remove the tool tip
      super.setToolTipText(null);
    }
    else {
      super.setToolTipText(SVStyle.internationalizeText(text, true, false));
    }
  }
}
