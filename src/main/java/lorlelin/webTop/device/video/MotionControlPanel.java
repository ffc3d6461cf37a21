/*
 * Builds an AWT container of pan, tilt and zoom buttons and turns each button press into a motion
 * command for registered MotionListener objects. The constructor creates and names every button
 * and makes this panel their action listener, but none is shown until setSupportedMotions stores
 * which motions are supported and rebuilds the children. actionPerformed matches the pressed
 * button's name to a VideoMessageIds command, and notifyListeners sends it, always with
 * defaultValue, to each listener in the order they were added.
 */
package lorlelin.webTop.device.video;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * A Tilt, Pan and Zoom Control Panel
 * operates the positioning of a camera device
 */
public class MotionControlPanel extends Container implements ActionListener
{
  /**
   * Each button's name is set to one of these, and actionPerformed identifies the pressed button
   * by comparing against them, so the six must stay distinct.
   */
  public final static String BUTTON_NAME_PAN_NEG = "PanNeg";
  public final static String BUTTON_NAME_PAN_POS = "PanPos";
  public final static String BUTTON_NAME_TILT_NEG = "TiltNeg";
  public final static String BUTTON_NAME_TILT_POS = "TiltPos";
  public final static String BUTTON_NAME_ZOOM_NEG = "ZoomNeg";
  public final static String BUTTON_NAME_ZOOM_POS = "ZoomPos";
  Button panNegButton;
  Button panPosButton;
  Button tiltNegButton;
  Button tiltPosButton;
  Button zoomNegButton;
  Button zoomPosButton;
  Panel tiltButtonsPanel;

  public MotionControlPanel()
  {
    panNegButton = new Button("<");
    panPosButton = new Button(">");
    tiltNegButton = new Button("/\\");
    tiltPosButton = new Button("\\/");
    zoomNegButton = new Button("In");
    zoomPosButton = new Button("Out");

    // Set the names of the buttons.
    panNegButton.setName(BUTTON_NAME_PAN_NEG);
    panPosButton.setName(BUTTON_NAME_PAN_POS);
    tiltNegButton.setName(BUTTON_NAME_TILT_NEG);
    tiltPosButton.setName(BUTTON_NAME_TILT_POS);
    zoomNegButton.setName(BUTTON_NAME_ZOOM_NEG);
    zoomPosButton.setName(BUTTON_NAME_ZOOM_POS);

    // The two tilt buttons are stacked in a BorderLayout sub-panel so they take a single slot in
    // this container's FlowLayout, the up arrow above the down arrow.
    tiltButtonsPanel = new Panel();
    tiltButtonsPanel.setLayout(new BorderLayout());
    tiltButtonsPanel.add(tiltNegButton, BorderLayout.NORTH);
    tiltButtonsPanel.add(tiltPosButton, BorderLayout.SOUTH);

    panNegButton.addActionListener(this);
    panPosButton.addActionListener(this);
    tiltNegButton.addActionListener(this);
    tiltPosButton.addActionListener(this);
    zoomNegButton.addActionListener(this);
    zoomPosButton.addActionListener(this);

    FlowLayout layoutManager = new FlowLayout();
    this.setLayout(layoutManager);
  }

  /**
   * Clears and re-adds the children so that calling setSupportedMotions again replaces the
   * previous set of buttons rather than appending duplicates.
   */
  private void updateComponentView()
  {
    removeAll();
    addComponents();
    repaint();
    doLayout();
  }

  public void setSupportedMotions(boolean canPan, boolean canTilt,
    boolean canZoom)
  {
    System.out.println("Supported motions being set: " +
      canPan + ", " + canTilt + ", " + canZoom);
    supportsPan = canPan;
    supportsTilt = canTilt;
    supportsZoom = canZoom;
    updateComponentView();
  }

  private boolean supportsPan = false;
  private boolean supportsTilt = false;
  private boolean supportsZoom = false;

  /**
   * Adds left to right: left arrow, tilt stack, right arrow, then the zoom pair, so with every
   * motion enabled the tilt buttons sit between the pan arrows; with all three flags false the
   * panel stays empty.
   */
  private void addComponents()
  {
    if (supportsPan)
      add(panNegButton);
    if (supportsTilt)
      add(tiltButtonsPanel);
    if (supportsPan)
      add(panPosButton);
    if (supportsZoom)
    {
      add(zoomNegButton);
      add(zoomPosButton);
    }
  }

  /**
   * Returns null for any event source that is not an AWT Button, which actionPerformed treats as
   * nothing to do.
   */
  private String getButtonName(ActionEvent event)
  {
    Object source = event.getSource();
    if (source instanceof Button)
    {
      Button button = (Button)event.getSource();
      return button.getName();
    }
    return null;
  }

  public void actionPerformed(ActionEvent event)
  {
    // A name matching none of the six constants sends nothing.
    String name = getButtonName(event);
    if (name == null)
      return;
    if (name.equals(BUTTON_NAME_PAN_NEG))
      notifyListeners(VideoMessageIds.COMMAND_ID_DECREMENT_PAN,
        defaultValue);
    if (name.equals(BUTTON_NAME_PAN_POS))
      notifyListeners(VideoMessageIds.COMMAND_ID_INCREMENT_PAN,
        defaultValue);
    if (name.equals(BUTTON_NAME_TILT_NEG))
      notifyListeners(VideoMessageIds.COMMAND_ID_DECREMENT_TILT,
        defaultValue);
    if (name.equals(BUTTON_NAME_TILT_POS))
      notifyListeners(VideoMessageIds.COMMAND_ID_INCREMENT_TILT,
        defaultValue);
    if (name.equals(BUTTON_NAME_ZOOM_NEG))
      notifyListeners(VideoMessageIds.COMMAND_ID_DECREMENT_ZOOM,
        defaultValue);
    if (name.equals(BUTTON_NAME_ZOOM_POS))
      notifyListeners(VideoMessageIds.COMMAND_ID_INCREMENT_ZOOM,
        defaultValue);
  }

  // value sent with every motion command
  private int defaultValue = 100;

  // Event handling
  //	store listeners for the panel
  private Vector listeners = new Vector(10, 10);

  /**
   * Vector.addElement does not check for duplicates, so a listener added twice is notified twice
   * per press, and removeListener drops only the first occurrence.
   */
  public void addListener(MotionListener listener) {
    listeners.addElement(listener);
  }

  public void removeListener(MotionListener listener) {
    listeners.removeElement(listener);
  }

  /**
   * Called from actionPerformed, so each listener runs synchronously on the thread that delivered
   * the button event.
   */
  private void notifyListeners(int commandID, int value) {
    for (int i = 0; i < listeners.size(); i++) {
      MotionListener motionControllerListener =
        (MotionListener)listeners.elementAt(i);
      motionControllerListener.motionAction(commandID, value);
    }
  }
}
