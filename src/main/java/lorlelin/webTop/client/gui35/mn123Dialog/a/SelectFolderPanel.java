package lorlelin.webTop.client.gui35.mn123Dialog.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVVerticallyResizingFlowLayoutJPanel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.sharingDialogs.selectFolder.SelectFolderTree;
import lorlelin.webTop.client.gui3.sharingDialogs.selectFolder.NavigatorCellRenderer;
import lorlelin.webTop.client.gui3.sharingDialogs.selectFolder.NavigatorTreeNode;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardStep;

/**
 * The constructor only stores its arguments, so components exist only after initialize.
 * selectedNodePath keeps its value until the next mouse release.
 */
public class SelectFolderPanel extends SVRoundedGradientImagePanel
  implements MouseListener, HyperlinkListener, TreeSelectionListener, WizardStep
{
  private static final String TOKEN_PRICING_URL = "PRICING_URL";
  private SelectFolderTree tree;
  private GridBagLayout mainPanelLayout;
  private SVVerticallyResizingFlowLayoutJPanel shortcutsPanel;
  private GridBagLayout treePanelLayout;
  private JPanel treePanel;
  private WizardDialog wizardDialog;
  /**
   * Only mouseReleased sets this. A null value means no folder was picked, and process then does
   * nothing.
   */
  private TreePath selectedNodePath;
  /**
   * A processType of 2 stores the folder for sharing. Any other value opens the folder and
   * completes the wizard.
   */
  private int processType;
  /**
   * Hyperlink events from this pane open the terms of use page.
   */
  private SVHTMLTextPane termsOfUseLabel;

  public SelectFolderPanel(WizardDialog wizardDialogIn, int processTypeIn)
  {
    super(null);
    this.wizardDialog = wizardDialogIn;
    this.processType = processTypeIn;
  }

  private void setupMainPanel()
  {
    // Both setup methods add components with constraints from mainPanelLayout, so initialize must
    // create that layout before calling this.
    setOpaque(false);

    setupShortcutsPanel();
    setupTreePanel();
  }

  private void setupShortcutsPanel()
  {
    // Placed in grid cell 0,0, to the left of the tree column. Nothing is added to it here.
    this.shortcutsPanel = new SVVerticallyResizingFlowLayoutJPanel(0, 0, 5);
    add(this.shortcutsPanel);

    this.mainPanelLayout.setConstraints(this.shortcutsPanel, new SVGridBagConstraints(0, 0));
  }

  private void setupTreePanel()
  {
    this.treePanelLayout = new GridBagLayout();
    this.treePanel = new JPanel(this.treePanelLayout);

    this.termsOfUseLabel = new SVHTMLTextPane();
    this.termsOfUseLabel.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_SMALL), SVStyle.COLOR_35_STANDARD_TEXT, SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK);
    // The notice text comes from a string resource and is shown as HTML, so links in it reach
    // hyperlinkUpdate.
    this.termsOfUseLabel.setText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_RESPECT_COPYRIGHTS).toString());
    // Read-only and unfocusable, so the notice behaves like a label whose links still fire events.
    this.termsOfUseLabel.setEditable(false);
    this.termsOfUseLabel.setOpaque(false);
    this.termsOfUseLabel.addHyperlinkListener(this);
    this.termsOfUseLabel.setFocusable(false);
    this.termsOfUseLabel.setBorder(null);

    // Tree events come to this panel. Mouse releases drive the choice of folder, while the tree
    // selection listener does nothing.
    this.tree = SelectFolderTree.createFolderNavigator();
    this.tree.addMouseListener(this);
    this.tree.addTreeSelectionListener(this);
    this.tree.setOpaque(false);
    this.tree.setCellRenderer(new NavigatorCellRenderer());

    this.treePanel.add(this.tree);
    this.treePanelLayout.setConstraints(this.tree, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(0, 0, 0, 0), 13, 1));

    this.treePanel.setOpaque(false);

    // Both scroll bars appear only as needed. The tree panel is transparent, so the white viewport
    // shows through it.
    JScrollPane treeScrollPane = new JScrollPane(this.treePanel, 20, 30);

    treeScrollPane.setVerticalScrollBar(new SVScrollBar(1));
    treeScrollPane.setHorizontalScrollBar(new SVScrollBar(0));

    treeScrollPane.getViewport().setBackground(Color.white);
    treeScrollPane.setBorder(BorderFactory.createBevelBorder(1));

    add(treeScrollPane);
    add(this.termsOfUseLabel);

    // The tree takes column 1, row 0 with full weight, so it absorbs any extra space. The notice
    // below it in row 1 has zero weight and a bottom inset of 10.
    this.mainPanelLayout.setConstraints(treeScrollPane, new SVGridBagConstraints(1, 0, 1, 1, 100, 100, new Insets(0, 0, 0, 0), 13, 1));

    this.mainPanelLayout.setConstraints(this.termsOfUseLabel, new SVGridBagConstraints(1, 1, 1, 1, 0, 0, new Insets(0, 0, 10, 0), 17, 2));
  }

  /**
   * Only the mouse sets selectedNodePath, because valueChanged does nothing. Keyboard moves in the
   * tree do not change what process uses. A release over empty space sets the path to null and
   * disables the progress button.
   */
  public void mouseReleased(MouseEvent e)
  {
    // Takes the path under the release point, not the tree's selection model. A release on a row
    // therefore sets what process uses, even if the tree selection is different.
    this.selectedNodePath = this.tree.getPathForLocation(e.getPoint().x, e.getPoint().y);

    if (this.selectedNodePath != null)
    {
      NavigatorTreeNode treeNode = (NavigatorTreeNode)this.selectedNodePath.getLastPathComponent();
      lorlelin.webTop.client.gui3.sharingDialogs.selectFolder.NavigatorNode treeNodeAdapter = treeNode.getNavigatorNode();

      // If the path's node has no navigator node, the button stays as it was.
      if (treeNodeAdapter != null)
      {
        // Only a node of type 48 turns progress on. Every other node type turns it off.
        if (treeNodeAdapter.getType() == 48)
          this.wizardDialog.setProgressButtonEnabled(true);
        else
          this.wizardDialog.setProgressButtonEnabled(false);
      }
    }
    else
    {
      this.wizardDialog.setProgressButtonEnabled(false);
    }
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void valueChanged(TreeSelectionEvent e)
  {
  }

  public void insertActionButtons()
  {
    System.out.println("SelectFolderStep:insertActionButtons() ==> NOOP");
  }

  public void initialize()
  {
    // Stays off until a mouse release picks a node of type 48.
    this.wizardDialog.setProgressButtonEnabled(false);

    this.mainPanelLayout = new GridBagLayout();
    setLayout(this.mainPanelLayout);

    // Removes the components from any earlier initialize so the tree and notice are not added
    // twice.
    removeAll();

    setupMainPanel();
  }

  public void process()
  {
    // Repeats the checks made in mouseReleased. A stale path or a non-folder path does nothing
    // here, and the payload and completed flag stay untouched.
    if (this.selectedNodePath != null)
    {
      NavigatorTreeNode treeNode = (NavigatorTreeNode)this.selectedNodePath.getLastPathComponent();
      lorlelin.webTop.client.gui3.sharingDialogs.selectFolder.NavigatorNode treeNodeAdapter = treeNode.getNavigatorNode();

      if ((treeNodeAdapter != null) && (treeNodeAdapter.getType() == 48))
      {
        // The item comes from the same payload agent that openDevice later uses to look up the
        // grant.
        ClientDeviceItem selectedFolder = (ClientDeviceItem)treeNodeAdapter.getOrCreateDeviceItem(this.wizardDialog.getWizardPayload().getAuthorizationAgent());

        if (this.processType == 2)
        {
          this.wizardDialog.getWizardPayload().setDeviceToShare(selectedFolder);
        }
        else
        {
          openDevice(selectedFolder);
          // Set after openDevice returns, even when it only showed a prompt or a warning.
          this.wizardDialog.getWizardPayload().setWizardCompleted(true);
        }
      }
    }
  }

  public void openDevice(DeviceItem deviceData)
  {
    // The upgrade check comes first. Only a device that needs no upgrade reaches the grant and NAS
    // checks.
    if (!DeviceItemUtil.isUpgradeNeededNow(deviceData))
    {
      AuthorizationAgent transactionAuthAgent = this.wizardDialog.getWizardPayload().getAuthorizationAgent();
      ClientDeviceItem deviceItem = (ClientDeviceItem)transactionAuthAgent.getLocalReference(deviceData);

      ClientGrantItem grantItem = (ClientGrantItem)GrantItemUtil.findGrant((UserItem)transactionAuthAgent.getRootDataObject(), deviceItem);
      // An unaccepted grant leads to the invitation prompt. Only a result of 0 opens the alert
      // manager, and the device is not opened either way.
      if (!grantItem.isAccepted())
      {
        int choice = SVOptionPane.showConfirmDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_MESSAGE, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NEED_TO_ACCEPT_INVITATION_TITLE, 2, 3);

        if (choice == 0)
        {
          lorlelin.webTop.client.gui3.d.AlertManagerDialog.getAlertManagerDialogSingleton(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), grantItem).setVisible(true);
        }
      }
      else
      {
        // When the grant is accepted but the node is reported as a disabled NAS on the LAN, a
        // warning appears over this panel and the method returns without opening the device.
        if (NodeUtil.isPririTiaDisabledNasOnLAN(deviceData.getNode()))
        {
          SVOptionPane.showMessageDialog(this, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_ID_SHARESPACE_WARNING, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_APPLICATION_TITLE, -1);

          return;
        }

        lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openDevice((ClientDeviceItem)deviceData);
      }
    }
    else
    {
      // The owner is cast to the client user type before being notified. The boolean result is
      // ignored, so the upgrade message appears even if the note failed.
      sendSomeoneTriedToUseYourDeviceNote((ClientUserItem)deviceData.getNode().getOwner());

      String deviceType = DeviceItemUtil.getDeviceTypeName(deviceData);

      // DEVICE_TYPE in the message is replaced with the device's type name.
      SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(), new SVNonConstantString(SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_OWNER_NEEDS_TO_UPGRADE_MESSAGE, "DEVICE_TYPE", deviceType), true, false)), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_OWNER_NEEDS_TO_UPGRADE_TITLE, -1);
    }
  }

  /**
   * Builds a note for the owner in a cloned user authorization agent, fills PRICING_URL with this
   * user's annual pricing URL and commits the clone. Returns true after the commit, and false when
   * an authorization exception is thrown.
   */
  private boolean sendSomeoneTriedToUseYourDeviceNote(UserItem recipientIn)
  {
    String annualURL = Upsell.getThisUsersAnnualPricingURL();
    try
    {
      // The clone keeps the note's transaction apart from the wizard payload's agent.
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

  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only activation events count, not hover enter or exit, and only when they come from the
    // notice. Any activated link opens the terms of use URL, whatever its own target.
    if ((e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && (e.getSource() == this.termsOfUseLabel))
      lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_TERMS_OF_USE"), true);
  }
}
