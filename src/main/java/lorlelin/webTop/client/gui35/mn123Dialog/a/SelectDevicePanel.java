/*
 * Wizard step that lists the devices of one type that the root user holds a grant for, lets the
 * user pick one, and then either records it for sharing or opens it. initialize rebuilds the panel
 * each time it runs: it turns off the progress button, creates the layout, builds the list, fills
 * it from the root user's grants and preselects the first entry. Selection changes and double
 * clicks drive the wizard's progress button, and process reads the current selection. Opening a
 * device first checks for a pending upgrade and then for an unaccepted invitation before handing
 * the device to the app user. When an upgrade blocks the device, the owner gets a note through a
 * cloned authorization agent.
 */
package lorlelin.webTop.client.gui35.mn123Dialog.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHorizontallyRestrictedJPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardStep;

/**
 * The panel serves as its own main panel and listens to its own list. The constructor only stores
 * its arguments, so no components exist until initialize runs.
 */
public class SelectDevicePanel extends SVRoundedGradientImagePanel
  implements ActionListener, MouseListener, ListSelectionListener, WizardStep
{
  public static final int TYPE_UNDEFINED = 0;
  /**
   * getFromDatabaseAllDevicesOfGivenType compares these codes with equality, not as bit flags.
   * Passing 3 therefore matches only devices whose type is exactly 3, not drives and videos
   * together.
   */
  public static final int TYPE_DRIVE = 1;
  public static final int TYPE_VIDEO = 2;
  public static final int TYPE_DESKTOP = 4;
  private static final String TOKEN_PRICING_URL = "PRICING_URL";
  private JList list;
  private int deviceType;
  private SVRoundedGradientImagePanel mainPanel;
  private GridBagLayout mainPanelLayout;
  private JScrollPane scrollPane;
  private WizardDialog wizardDialog;
  /**
   * A processType of 2 makes process store the selection for sharing. Any other value opens the
   * device and completes the wizard.
   */
  private int processType;
  /**
   * initialize sets this from the wizard payload each time it runs, but openDevice reads the
   * payload's agent directly instead of this field.
   */
  private AuthorizationAgent authorizationAgent;

  public SelectDevicePanel(WizardDialog wizardDialogIn, int deviceTypeIn, int processTypeIn)
  {
    super(null);
    this.wizardDialog = wizardDialogIn;
    this.deviceType = deviceTypeIn;
    this.processType = processTypeIn;
  }

  private void setupMainPanel()
  {
    // mainPanel and this are the same component, so initialize must already have installed
    // mainPanelLayout as this panel's layout.
    this.mainPanel = this;
    this.mainPanel.setOpaque(false);
    this.mainPanel.setWatermark(ImageUtilities.IMAGE_TEXTURE_CRINKLY_PAPER, 1313);

    setupScrollPane();
  }

  private void setupScrollPane()
  {
    // A fresh model is made on each call, so running initialize again starts from an empty list
    // instead of adding the same devices a second time.
    DefaultListModel listModel = new DefaultListModel();
    lorlelin.webTop.client.gui3.e.a.DeviceListCellRenderer listRenderer = new lorlelin.webTop.client.gui3.e.a.DeviceListCellRenderer();

    this.list = new JList(listModel);
    this.list.setCellRenderer(listRenderer);
    this.list.addListSelectionListener(this);
    this.list.addMouseListener(this);
    // Single selection mode means getSelectedValue in process always refers to one device.
    this.list.setSelectionMode(0);
    this.list.setFixedCellHeight(18);
    this.list.setDragEnabled(false);

    GridBagLayout scrollPanelLayout = new GridBagLayout();
    SVHorizontallyRestrictedJPanel scrollPanel = new SVHorizontallyRestrictedJPanel(scrollPanelLayout);

    scrollPanel.add(this.list);
    scrollPanelLayout.setConstraints(this.list, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(2, 2, 2, 2), 18, 1));

    // The list sits inside a width-restricted panel inside the scroll pane. The vertical scroll
    // bar is always shown and the horizontal one only as needed.
    this.scrollPane = new JScrollPane(scrollPanel, 22, 30);
    this.scrollPane.getViewport().setBackground(SVStyle.getColor(SVStyle.COLOR_SCROLLPANE_BACKGROUND));

    this.scrollPane.setVerticalScrollBar(new SVScrollBar(1));
    this.scrollPane.setHorizontalScrollBar(new SVScrollBar(0));

    scrollPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_SCROLLPANE_BACKGROUND));
    this.scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

    this.mainPanel.add(this.scrollPane);

    // This uses mainPanelLayout, which initialize creates before calling setupMainPanel. If this
    // ran earlier, it would throw a NullPointerException.
    this.mainPanelLayout.setConstraints(this.scrollPane, new SVGridBagConstraints(0, 1, 1, 1, 100, 100, new Insets(0, 0, 0, 0), 15, 1));
  }

  /**
   * Walks the root user's grants and keeps those that pass the permission 1 check and whose device
   * type equals deviceType. Each match goes into both the returned Vector and the list model.
   * Example: grants for a drive, a video and a second drive with deviceType 1 give two entries, in
   * grant order. The list must already exist, and the parameter shadows the field.
   */
  private Vector getFromDatabaseAllDevicesOfGivenType(int deviceType)
  {
    List grants = AuthorizationUtil.getRootUser().getGrants();
    // The Vector starts with capacity 0 and grows by one for each device added.
    Vector allDevicesOfGivenType = new Vector(0, 1);
    for (int i = 0; i < grants.size(); i++)
    {
      GrantItem grantItem = (GrantItem)grants.get(i);
      if (AuthorizationUtil.isPermissionEnabled(grantItem, 1))
      {
        DeviceItem deviceItem = grantItem.getDeviceItem();

        if (deviceItem.getType().intValue() == deviceType)
        {
          allDevicesOfGivenType.addElement(deviceItem);
          ((DefaultListModel)this.list.getModel()).addElement(deviceItem);
        }
      }
    }
    return allDevicesOfGivenType;
  }

  public void actionPerformed(ActionEvent e)
  {
  }

  public void mouseClicked(MouseEvent e)
  {
    // A double click asks the wizard to move on, as pressing the progress button would. A single
    // click only changes the selection.
    if (e.getClickCount() == 2)
      this.wizardDialog.attemptToProgress();
  }

  public void valueChanged(ListSelectionEvent e)
  {
    Object selectedValue = this.list.getSelectedValue();

    // The progress button follows whether anything is selected, so it turns off when the selection
    // is cleared.
    if (selectedValue == null)
    {
      this.wizardDialog.setProgressButtonEnabled(false);
    }
    else
    {
      this.wizardDialog.setProgressButtonEnabled(true);
    }
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void insertActionButtons()
  {
  }

  public void initialize()
  {
    // The button is turned off first and comes back on only through valueChanged once an entry is
    // selected.
    this.wizardDialog.setProgressButtonEnabled(false);

    this.mainPanelLayout = new GridBagLayout();
    setLayout(this.mainPanelLayout);

    // Removes the components from any earlier initialize before the scroll pane is added again.
    removeAll();
    this.authorizationAgent = this.wizardDialog.getWizardPayload().getAuthorizationAgent();

    setupMainPanel();

    // This must run after setupMainPanel, which creates the list that it fills. The returned
    // Vector is not kept.
    getFromDatabaseAllDevicesOfGivenType(this.deviceType);

    // Selecting the first entry fires valueChanged, which enables the progress button. An empty
    // list leaves the button off.
    if (this.list.getModel().getSize() > 0)
      this.list.setSelectedIndex(0);
  }

  public void process()
  {
    Object selectedValue = this.list.getSelectedValue();
    // Precondition: an entry is selected. valueChanged keeps the progress button off while nothing
    // is selected.
    DeviceItem deviceData = (DeviceItem)selectedValue;

    if (this.processType == 2)
    {
      this.wizardDialog.getWizardPayload().setDeviceToShare(deviceData);
    }
    else
    {
      openDevice(deviceData);
      // The wizard is marked completed whatever openDevice did, including when it only showed a
      // dialog.
      this.wizardDialog.getWizardPayload().setWizardCompleted(true);
    }
  }

  public void openDevice(DeviceItem deviceData)
  {
    // The upgrade check comes first. Only a device that needs no upgrade has its grant looked up
    // through the payload's agent.
    if (!DeviceItemUtil.isUpgradeNeededNow(deviceData))
    {
      AuthorizationAgent transactionAuthAgent = this.wizardDialog.getWizardPayload().getAuthorizationAgent();
      ClientDeviceItem deviceItem = (ClientDeviceItem)transactionAuthAgent.getLocalReference(deviceData);

      // Finds the root user's grant for the local copy of the device. If the grant is not
      // accepted, the user gets the invitation prompt instead of the device opening.
      ClientGrantItem grantItem = (ClientGrantItem)GrantItemUtil.findGrant((UserItem)transactionAuthAgent.getRootDataObject(), deviceItem);
      if (!grantItem.isAccepted())
      {
        int choice = SVOptionPane.showConfirmDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE, 2, 3);

        // Only a result of 0 opens the alert manager for this grant. Any other answer returns
        // without opening the device.
        if (choice == 0)
        {
          lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grantItem).setVisible(true);
        }
      }
      else
      {
        lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice((ClientDeviceItem)deviceData);
      }
    }
    else
    {
      // The owner is notified before the message is shown. The boolean result is ignored, so the
      // upgrade message still appears if the note fails.
      sendSomeoneTriedToUseYourDeviceNote(deviceData.getNode().getOwner());

      String deviceType = DeviceItemUtil.getDeviceTypeName(deviceData);

      // DEVICE_TYPE in the message is replaced with the device's type name before the text is
      // internationalized.
      SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), new SVNonConstantString(SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_OWNER_NEEDS_TO_UPGRADE_MESSAGE, "DEVICE_TYPE", deviceType), true, false)), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_OWNER_NEEDS_TO_UPGRADE_TITLE, -1);
    }
  }

  /**
   * Creates a note for the device owner in a clone of the user authorization agent and commits the
   * clone. PRICING_URL in the note text is replaced with this user's annual pricing URL. Returns
   * true after the commit, and false if any step throws an authorization exception.
   */
  private boolean sendSomeoneTriedToUseYourDeviceNote(UserItem recipientIn)
  {
    String annualURL = Upsell.getThisUsersAnnualPricingURL();
    try
    {
      // Using a clone keeps the note in its own transaction, apart from the wizard payload's
      // agent.
      AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
      ClientUserItem recipient = (ClientUserItem)transactionAuthAgent.getLocalReference(recipientIn);

      NoteUtil.transactionCreateNote(recipient, 1000, 2000, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_UPGRADE_USER_TRIED_TO_USE_YOUR_SHARE, "PRICING_URL", annualURL).toString(), "", 1000);

      transactionAuthAgent.commitTransaction();

      return true;
    }
    catch (PririTiaAuthorizationException ex) {
    }
    return false;
  }
}
