/*
 * Builds a horizontal status strip of three clickable labels: an account-status upgrade link, an
 * alerts indicator and an online indicator, separated by two thin divider panels and pushed to the
 * right edge by a weighted spacer. The constructor registers the bar with the user authorization
 * agent, and close() must later remove that registration. Each authorization change recounts the
 * root user's notes into the alerts tooltip. Connection changes restyle the online label and
 * record the state that mouseClicked later uses to choose a dialog. mouseClicked routes each click
 * by comparing the event source with the three label fields.
 */
package lorlelin.webTop.client.gui35;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.UserItemUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.databaseObject.NoteComparator;
import lorlelin.webTop.client.gui3.c.PopupNoteDialog;
import lorlelin.webTop.client.gui3.d.AlertManagerDialog;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

/**
 * Info bar showing the account status, alert and online indicators.
 */

public class InfoBar extends SVRoundedGradientImagePanel
    implements AuthorizationChangeNotifyListener, MouseListener, HyperlinkListener {

  /**
   * Instance field initializers run after the super(...) call, so this reads the layout the
   * superclass constructor installed; the cast fails if that layout is not a GridBagLayout.
   */
  private GridBagLayout layout = (GridBagLayout) getLayout();

  private SVStyleLabel indicatorAlert;
  private SVStyleLabel indicatorOnline;
  private SVStyleLabel indicatorAccountStatus;

  /**
   * Number of notes on the root user as of the last updateAlertCount call.
   */
  private int alertCount;
  /**
   * Last value given to setOnlineIndicatorStatus, starting as true; mouseClicked reads it to
   * choose between the linked dialog and the offline help dialog.
   */
  private boolean userConnected;

  public InfoBar() {
    super(new GridBagLayout());

    setWatermark(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_INFOBAR_BACKDROP, 1313);

    //start with the idea that the user is connected
    userConnected = true;

    //Setup the buttons/indicators
    indicatorAlert = new SVStyleLabel(UIStrings.STRING_HOMEFRAME_BUTTONBAR_BUTTON_ALERTS,
                                  SVStyle.FONT_BUTTON_LARGE);
    // The helper also sets this label's text, tooltip, visibility and mouse listener from the root
    // user's current status, so only the other two labels get listeners below.
    indicatorAccountStatus = setupAccountStatusIndicator();
    indicatorOnline = new SVStyleLabel(UIStrings.STRING_INFOBAR_LINKED,
                                   SVStyle.FONT_BUTTON_LARGE);

    indicatorAlert.setAntiAliasing(true);
    indicatorAccountStatus.setAntiAliasing(true);
    indicatorOnline.setAntiAliasing(true);

    indicatorOnline.setForeground(SVStyle.getColor(SVStyle.COLOR_35_INDICATOR_TEXT_GOOD));

    indicatorAlert.setToolTipText(UIStrings.getString(
        UIStrings.STRING_HOMEFRAME_BUTTONBAR_TIP_ALERTS).toString());
    indicatorOnline.setToolTipText(UIStrings.getString(UIStrings.STRING_INFOBAR_LINKED_TOOLTIP).
                                   toString());

    //listen for mouse events
    indicatorAlert.addMouseListener(this);
    // The account status label already gets this listener inside setupAccountStatusIndicator.
    indicatorOnline.addMouseListener(this);

    indicatorAlert.setCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getCursor(
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_HAND_POINTER));
    indicatorOnline.setCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getCursor(
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_HAND_POINTER));

    // Registration comes before the first count, so any authorization change from here on also
    // refreshes the alert tooltip through notifyAuthorizationChanged.
    initDatabase();

    //initial alert count and tooltip
    updateAlertCount();

    //spacer
    JPanel leftSpacer = new JPanel();
    leftSpacer.setOpaque(false);

    //setup separators
    JPanel separator1 = new JPanel();
    // Two one-pixel right matte borders are nested, lighter outside and darker inside, drawing a
    // two-pixel line that matches the 2-pixel preferred width set next.
    separator1.setBorder(javax.swing.BorderFactory.createCompoundBorder(BorderFactory.
        createMatteBorder(0, 0, 0, 1, new Color(44, 123, 194)),
                    BorderFactory.createMatteBorder(0, 0, 0, 1,
        new Color(3,  82, 153))));
    separator1.setPreferredSize(new Dimension(2, 25));

    JPanel separator2 = new JPanel();
    // Same two-tone divider as separator1, placed between the alerts and online labels.
    separator2.setBorder(javax.swing.BorderFactory.createCompoundBorder(BorderFactory.
        createMatteBorder(0, 0, 0, 1, new Color(44, 123, 194)),
                    BorderFactory.createMatteBorder(0, 0, 0, 1,
        new Color(3, 82, 153))));
    separator2.setPreferredSize(new Dimension(2, 25));

    //arrange components
    this.add(leftSpacer);
    this.add(indicatorAccountStatus);
    this.add(separator1);
    this.add(indicatorAlert);
    this.add(separator2);
    this.add(indicatorOnline);

    //arrange constraints
    layout.setConstraints(leftSpacer,
                          new GridBagConstraints(0, 0, 1, 1, 100, 0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 21), 0, 0));
    layout.setConstraints(indicatorAccountStatus,
                          new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                 GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 21), 0, 0));

    layout.setConstraints(separator1,
                          new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                                 GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 21), 0, 0));

    layout.setConstraints(indicatorAlert,
                          new GridBagConstraints(2, 0, 1, 1, 0, 0,
                                                 GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 21), 0, 0));

    layout.setConstraints(separator2,
                          new GridBagConstraints(3, 0, 1, 1, 0, 0,
                                                 GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 21), 0, 0));

    // Every component gets a 21-pixel right inset, which gives the even spacing between labels and
    // dividers.
    layout.setConstraints(indicatorOnline,
                          new GridBagConstraints(4, 0, 1, 1, 0, 0,
                                                 GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 21), 0, 0));

    //set the infobar's minimum size to what is being rendered by the
    //preferred size.
    this.setMinimumSize(new Dimension(this.getPreferredSize().width, 52));

    setupAccountStatusIndicator();

  }

  public void close() {
    CommunicationFactory.getSingleton().
        getUserAuthorizationAgentSingleton().removeDataSetListener(this);
  }

  /**
   * Creates a new label on each call. Any of the five trial statuses gives the upgrade text with
   * the WD rollover for alliance "AWDNAS", or the buy-now text and rollover for other alliances;
   * otherwise it gets the upgrade text. The label shows when the user is limited or in trial,
   * except that trial under alliance "AWDMBOFFICE" hides it.
   */
  private SVStyleLabel setupAccountStatusIndicator() {

    SVStyleLabel indicator = new SVStyleLabel(UIStrings.STRING_BLANK,
                                              SVStyle.FONT_BUTTON_LARGE);
    indicator.setForeground(SVStyle.getColor(SVStyle.
        COLOR_35_INDICATOR_TEXT_NORMAL));

    // Default tooltip; every branch below replaces it.
    indicator.setToolTipText(UIStrings.getString(UIStrings.STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER).toString());

    indicator.addMouseListener(this);
    indicator.setCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getCursor(
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_HAND_POINTER));

    // Status is read once here, so later changes show only after updateTrialStatusIndicator runs.
    UserStatus userStatus = UserItemUtil.getStatusOfRootUser();

    //is user in trial mode
    if (userStatus.hasTrial30Status() || userStatus.hasTrial45Status() ||
        userStatus.hasTrial60Status() || userStatus.hasTrial90Status() ||
        userStatus.hasTrial365Status()) {
      if(SVStyle.getAlliance().equals("AWDNAS"))
      {
        indicator.setText(UIStrings.getString(UIStrings.
            STRING_HOMEFRAME_UPGRADE_LINK_TEXT).toString());
        indicator.setToolTipText(UIStrings.getString(UIStrings.STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER_WD).toString());
      }
      else
      {
        indicator.setText(UIStrings.getString(UIStrings.
            STRING_HOMEFRAME_UPGRADE_LINK_BUY_NOW_TEXT).toString());
        indicator.setToolTipText(UIStrings.getString(UIStrings.STRING_HOMEFRAME_UPGRADE_LINK_BUY_NOW_ROLLOVER).toString());
      }

    }
    else {
    indicator.setText(UIStrings.getString(UIStrings.
            STRING_HOMEFRAME_UPGRADE_LINK_TEXT).toString());
    indicator.setToolTipText(UIStrings.getString(UIStrings.STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER).toString());
    }

    // Repeats the five-status trial test above, this time to decide visibility.
    boolean isInAnyTrialMode = false;

     if (userStatus.hasTrial30Status() || userStatus.hasTrial45Status() ||
        userStatus.hasTrial60Status() || userStatus.hasTrial90Status() ||
        userStatus.hasTrial365Status()) {
       isInAnyTrialMode = true;
       }
     else {
       isInAnyTrialMode = false;
     }

    //show link when limited or in trial mode
    if (userStatus.hasLimitedStatus()|| isInAnyTrialMode) {
      indicator.setVisible(true);

      // Example: a user who is both limited and in trial under "AWDMBOFFICE" is hidden, because
      // this check looks only at trial mode.
      if(isInAnyTrialMode && (SVStyle.getAlliance().equals("AWDMBOFFICE")))
            indicator.setVisible(false);

    }
    else {
      indicator.setVisible(false);
    }

    // Fixing the minimum to the preferred size of the chosen text keeps GridBagLayout from
    // squeezing the label narrower than its text.
    indicator.setMinimumSize(indicator.getPreferredSize());

    return indicator;
  }

  /**
   * Refreshes the existing account status label instead of building a new one. The limited check
   * sets text and visibility first, and the trial block then overrides both. Example: limited and
   * in trial under a non-"AWDNAS", non-"AWDMBOFFICE" alliance ends with the buy-now text, visible.
   * Neither limited nor in trial hides the label and leaves its old text.
   */
  public void updateTrialStatusIndicator() {

    UserStatus userStatus = UserItemUtil.getStatusOfRootUser();

    boolean isLimited = userStatus.hasLimitedStatus();

    //is user in limited mode
    if (isLimited) {
        indicatorAccountStatus.setText(new SVNonConstantString(UIStrings.
                    STRING_HOMEFRAME_UPGRADE_LINK_TEXT).toString());

        indicatorAccountStatus.setToolTipText(UIStrings.getString(UIStrings.
                    STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER).toString());
    }

    // Visibility here depends on limited status alone; a trial status below can still turn it on
    // or off.
    indicatorAccountStatus.setVisible(isLimited);

    boolean isInAnyTrialMode = false;


     if (userStatus.hasTrial30Status() || userStatus.hasTrial45Status() ||
        userStatus.hasTrial60Status() || userStatus.hasTrial90Status() ||
        userStatus.hasTrial365Status()) {
       isInAnyTrialMode = true;
       }
     else {
       isInAnyTrialMode = false;
     }

    if (isInAnyTrialMode) {
        if(SVStyle.getAlliance().equals("AWDNAS"))
        {
            indicatorAccountStatus.setText(new SVNonConstantString(UIStrings.
            		STRING_HOMEFRAME_UPGRADE_LINK_TEXT).toString());
            indicatorAccountStatus.setToolTipText(UIStrings.getString(UIStrings.STRING_HOMEFRAME_UPGRADE_LINK_ROLLOVER_WD).toString());
        }
        else
        {
            indicatorAccountStatus.setText(new SVNonConstantString(UIStrings.
            		STRING_HOMEFRAME_UPGRADE_LINK_BUY_NOW_TEXT).toString());
            indicatorAccountStatus.setToolTipText(UIStrings.getString(UIStrings.STRING_HOMEFRAME_UPGRADE_LINK_BUY_NOW_ROLLOVER).toString());
        }

        // In trial under "AWDMBOFFICE" the label is hidden even when the user is also limited.
        if(SVStyle.getAlliance().equals("AWDMBOFFICE"))
            indicatorAccountStatus.setVisible(false);
        else
            indicatorAccountStatus.setVisible(true);
     }

  }

  /**
   * With no notes, the indicator is reset and PopupNoteDialog.destroySingleton() is called whatever isOn is.
   * With one or more notes, only isOn true changes anything; isOn false leaves the indicator as it
   * was.
   */
  public void updateNotesButton(boolean isOn) {

    List allUserNotes = AuthorizationUtil.getRootUser().getNotes();
    if (allUserNotes.size() < 1) {
      updateNotesButtonIndicator(false);
      PopupNoteDialog.destroySingleton();
    }
    else if (isOn) {

      updateNotesButtonIndicator(true);
      lorlelin.webTop.client.gui3.c.MessagingCenter.
          getMessagingCenterSingleton();
    }
  }

  /**
   * Changes only the alerts label's font and color, bold with the alert color when on and normal
   * otherwise; its text and tooltip stay as they are.
   */
  public void updateNotesButtonIndicator(boolean isOn) {

    if (isOn) {
      indicatorAlert.setFont(SVStyle.getFont(SVStyle.
                                             FONT_BUTTON_LARGE_BOLD));
      indicatorAlert.setForeground(SVStyle.getColor(SVStyle.
          COLOR_35_INDICATOR_TEXT_ALERT));

    }
    else {
      indicatorAlert.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_LARGE));
      indicatorAlert.setForeground(SVStyle.getColor(SVStyle.
          COLOR_35_INDICATOR_TEXT_NORMAL));

    }

  }

  /**
   * Called by the authorization agent this bar registered with in initDatabase.
   */
  public void notifyAuthorizationChanged() {
    updateAlertCount();
  }

  private void initDatabase() {
    CommunicationFactory.getSingleton().
        getUserAuthorizationAgentSingleton().addDataSetListener(this);
  }

  /**
   * The count is the size of the root user's note list. With zero notes the tooltip is the fixed
   * "disabled" string. Otherwise the count replaces the placeholder in the alerts tooltip
   * template, so three notes substitute "3". The substituted string is built even when the count
   * is zero, but it is used only in the else branch.
   */
  public void updateAlertCount() {
    List allMyNotesFromTheDatabase = AuthorizationUtil.getRootUser().getNotes();
    Collections.sort(allMyNotesFromTheDatabase, new NoteComparator());
    alertCount = allMyNotesFromTheDatabase.size();
    String alertString = UIStrings.getStringWithReplaceUsingStringID(UIStrings.
        STRING_HOMEFRAME_BUTTONBAR_TIP_ALERTS
        , Integer.toString(alertCount));

    if (alertCount == 0) {
      indicatorAlert.setToolTipText(UIStrings.getString(UIStrings.
          STRING_HOMEFRAME_BUTTONBAR_TIP_ALERTS_DISABLED).toString());
    }
    else {
      indicatorAlert.setToolTipText(alertString);
    }

  }

  /**
   * Only prints a trace line; the indicator is not touched.
   */
  public void resetNotesButtonIcon() {
    System.out.println("NO-OP: IndicatorBar::resetNotesButtonIcon()");
  }

  /**
   * Only prints a trace line.
   */
  public void actionPerformed(ActionEvent e) {
    System.out.println("NO-OP: IndicatorBar::actionPerformed()");
  }

  /**
   * Flashes at most once per batch of new notes: when the messaging center reports new notes, this
   * starts a flash and clears the flag, so the next check does nothing until the flag is set
   * again.
   */
  public void checkIfNoteButtonShouldFlash() {

    final lorlelin.webTop.client.gui3.c.MessagingCenter messagingCenterSingleton =
        lorlelin.webTop.client.gui3.c.MessagingCenter.
        getMessagingCenterSingleton();

    //should I make the note icon flash
    boolean resultOfCheck = messagingCenterSingleton.getWhetherNewNotesCameIn();

    if (resultOfCheck == true) {
      //yes, flash the notes indicator
      flashNotesIndicator();

      //turn off flag
      messagingCenterSingleton.clearNewNotesCameInFlag();
    }

  }

  /**
   * Runs on a separate thread so the half-second sleeps do not block the caller. It does two
   * off/on cycles of 500 ms each, about two seconds in total, and ends in the "on" state. Because
   * updateNotesButton(false) changes nothing when notes exist, the off steps reset the indicator
   * only when there are no notes.
   */
  private void flashNotesIndicator() {
    Thread thread = new Thread() {
      public void run() {

        int flashCount = 2;
        for (int i = 0; i < flashCount; i++) {
          updateNotesButton(false);
          try {
            Thread.sleep(500);
          }
          catch (InterruptedException ex) {
            // An interruption is only printed; the loop continues with the next step.
            ex.printStackTrace();
          }
          updateNotesButton(true);
          try {
            Thread.sleep(500);
          }
          catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }

      }
    };
    thread.start();
  }

  /**
   * Connected shows the linked text in the "good" color and normal font. Disconnected shows the
   * unlinked text in bold with the alert color. Each branch also sets the matching tooltip.
   */
  public void setOnlineIndicatorStatus(boolean connected)
  {
    userConnected = connected;

    //are we connected to the internet
    if (connected) {
      indicatorOnline.setForeground(SVStyle.getColor(SVStyle.COLOR_35_INDICATOR_TEXT_GOOD));
      indicatorOnline.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_LARGE));
      indicatorOnline.setText(UIStrings.getString(UIStrings.STRING_INFOBAR_LINKED).toString());
      indicatorOnline.setToolTipText(UIStrings.getString(UIStrings.
          STRING_INFOBAR_LINKED_TOOLTIP).
                                     toString());
    }
    else {
      indicatorOnline.setForeground(SVStyle.getColor(SVStyle.COLOR_35_INDICATOR_TEXT_ALERT));
      indicatorOnline.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_LARGE_BOLD));

      indicatorOnline.setText(UIStrings.getString(UIStrings.STRING_INFOBAR_UNLINKED).toString());
      indicatorOnline.setToolTipText(UIStrings.getString(UIStrings.
          STRING_INFOBAR_UNLINKED_TOOLTIP).
                                     toString());
    }

  }

  /**
   * Routes connection notifications into the same styling path as direct calls.
   */
  public void notifyIsConnected(boolean isConnected) {
    setOnlineIndicatorStatus(isConnected);
  }

  /**
   * Invoked when a mouse button has been pressed on a component.
   */
  public void mousePressed(java.awt.event.MouseEvent e) {
  }

  /**
   * Invoked when a mouse button has been released on a component.
   */
  public void mouseReleased(java.awt.event.MouseEvent e) {
  }

  /**
   * Invoked when the mouse enters a component.
   */
  public void mouseEntered(java.awt.event.MouseEvent e) {
  }

  /**
   * Invoked when the mouse exits a component.
   */
  public void mouseExited(java.awt.event.MouseEvent e) {
  }

  /**
   * Invoked when the mouse button has been clicked (pressed
   * and released) on a component.
   */
  public void mouseClicked(java.awt.event.MouseEvent event) {
    // Sources are matched by identity against the three label fields, so a click on any other
    // component that has this listener matches no branch and is ignored.
    if (event.getSource() == indicatorAlert) {
      AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.
                                       getTheAppUser().
                                       getTopLevelFrame()).setVisible(true);
    }
    else if (event.getSource() == indicatorAccountStatus) {
      Upsell.doUpsell(1);
    }
    else if (event.getSource() == indicatorOnline) {
      // Assigned only in the offline branch; the connected dialog uses string IDs directly.
      String message;
      if (userConnected) {

        SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.
                                       getTheAppUser().
                                       getTopLevelFrame(),
                                       UIStrings.STRING_INFOBAR_LINKED_TOOLTIP,
                                       UIStrings.STRING_INFOBAR_LINKED,
                                       -1);

      }
      else {
        // Replaces three tokens in the offline popup body with URLs looked up by key from
        // URLManager: firewall help, service status and general help.
        message = UIStrings.getStringWithTokenReplace(UIStrings.
            STRING_OFFLINE_INDICATOR_POPUP_BODY,
            "URL_HELP_FIREWALL",
            URLManager.getURL("URL_HELP_FIREWALL"),
            "PRIRITIA_SERVICE_STATUS", URLManager.getURL("URL_SERVICE_STATUS"),
            "PRIRITIA_SUPPORT_LINK", URLManager.getURL("URL_HELP"));
        // The bar itself is passed as the last argument; as a HyperlinkListener, its
        // hyperlinkUpdate opens any link activated in this body.
        SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.
                                       getTheAppUser().
                                       getTopLevelFrame(),
                                       new SVNonConstantString(message),
                                       SVStyle.COLOR_35_INDICATOR_TEXT_ALERT,
                                       UIStrings.STRING_OFFLINE_INDICATOR_POPUP_TITLE,
                                       -1, this);

      }
    }
  }

  /**
   * Only activation is handled; hover enter and exit events are ignored. The URL is printed and
   * then opened through the application user.
   */
  public void hyperlinkUpdate(HyperlinkEvent e) {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      System.out.println("URL:" + e.getURL().toString());
      lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(e.getURL().
          toString(), true);
    }
  }

}
