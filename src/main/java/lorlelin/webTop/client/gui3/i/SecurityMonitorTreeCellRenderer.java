/*
 * Renders each row of the security monitor's tree with one reused panel holding one label,
 * restyling that label on every call and putting the tooltip on the panel. The node's class picks
 * the branch: device nodes show the device icon, name and a tooltip naming the node the device is
 * on, plus a location for most device types. User nodes show a full name. Grant nodes show either
 * the granted device or the grantee user, with a tooltip naming the first transmit permission. Any
 * other value gets null. Because the same label is used for every row, a branch that skips a
 * setter leaves the previous row's value in place.
 */
package lorlelin.webTop.client.gui3.i;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Renders the custom tree cells in the SecurityMonitor dialog. 
 * <BR>
 * <BR>
 * @see SecurityMonitorDialog
 * 
 */
public class SecurityMonitorTreeCellRenderer extends JPanel implements TreeCellRenderer {

  // ***** PRIVATE FIELDS *****

  private SVStyleLabel label;

  // ***** CONSTRUCTOR METHODS *****

  public SecurityMonitorTreeCellRenderer() {
    // Zero horizontal and vertical gaps put no padding around the label, so the row is sized by
    // the label alone.
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // Left transparent so the tree's background colour shows behind each row.
    setOpaque(false);
    // This code creates a single label that would be used for all cells in the tree.
    label = new SVStyleLabel(
        SVStyle.FONT_SECURITY_MONITOR_TREE_TOP_LEVEL_NODES);
    // This label is the only child, and every call changes its icon, text, font and colour.
    add(label);
  }

  //***** PUBLIC METHODS ***** 

  /**
   * Returns this panel, with its label set up for the given tree node, or null
   * if the node is not a SecurityMonitor tree node.
   * 
   */
  public Component getTreeCellRendererComponent(final JTree treeArg,
      final Object valueArg, final boolean selectedArg,
      final boolean expandedArg, final boolean leafArg, final int row,
      final boolean hasFocusArg) {

    // Make sure that we are visible.
    setVisible(true);

    // Check to make sure our node is valid.
    if (valueArg instanceof DeviceTreeNode) {

      // This is a DeviceTreeNode.

      label.setForeground(SVStyle
          .getColor(SVStyle.COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MAJOR));

      final DeviceTreeNode oNode = (DeviceTreeNode) valueArg;

      // Passing null drops any earlier fixed size, so the label's size is worked out again from
      // its new text and icon.
      label.setPreferredSize(null);

      // A device node with no data, such as the tree root from the no-argument constructor, keeps
      // the icon, text and tooltip left from the last row rendered.
      if (oNode.getAssociatedDeviceData() != null) {

        // Render the icon.
        label.setIcon(ImageUtilities
            .getSmallDeviceIcon(oNode
                .getAssociatedDeviceData()));

        // Render the text.
        label.setText(oNode.getAssociatedDeviceData().getName());

        label.setFont(SVStyle.FONT_SECURITY_MONITOR_TREE_TOP_LEVEL_NODES);

        String stringForMyNode = null;
        final DeviceItem deviceData = oNode
            .getAssociatedDeviceData();
        // The numeric type only chooses which tooltip form is built below.
        final int deviceType = deviceData.getType();

        // Device types 10 and 12 get a tooltip without the location line.
        if ((deviceType != 10)
            && (deviceType != 12)) {
          stringForMyNode = "<BODY>" + "&nbsp;&nbsp; "
              + UIStrings.getString(UIStrings.STRING_LOCATED_ON) + " <B>"
              + deviceData.getNode().getNodeName() + "</B>" + "<BR>&nbsp; "
              + UIStrings.getString(UIStrings.STRING_SECURITY_MONITOR_TREE_CELL_RENDERER_AT)
              + " <B>"
              + DeviceItemUtil.getDisplayableLocationStr(deviceData)
              + "</B></BODY>" + "&nbsp;";
          // Even rows get one trailing space, so the tooltips of two adjacent rows never match
          // exactly. For example, row 4 ends in an extra space and row 5 does not.
          if ((row % 2) == 0) {
            stringForMyNode = stringForMyNode + " ";
          }
        } else {
          stringForMyNode = "<BODY>" + "&nbsp;&nbsp; "
              + UIStrings.getString(UIStrings.STRING_LOCATED_ON) + " <B>"
              + deviceData.getNode().getNodeName() + "</B>&nbsp;</BODY>";
          if ((row % 2) == 0) {
            stringForMyNode = stringForMyNode + " ";
          }
        }

        // The finished HTML goes through the style helper before it becomes the panel's tooltip.
        stringForMyNode = SVStyle.internationalizeText(stringForMyNode, true,
            false);
        setToolTipText(stringForMyNode);
      }

      // This panel is returned even when the node has no device data.
      return this;

    } else if (valueArg instanceof UserTreeNode) {

      // This is a UserTreeNode.

      label.setForeground(SVStyle
          .getColor(SVStyle.COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MAJOR));

      final UserTreeNode oNode = (UserTreeNode) valueArg;

      // Only the label is guarded. The tooltip below is built outside this check from the same
      // user data.
      if (oNode.getAssociatedUserData() != null) {

        // Render the icon.
        label.setIcon(null);

        // Render the text.
        label.setText(UserItemUtil.getFullName(oNode
            .getAssociatedUserData()));

        label.setFont(SVStyle.FONT_SECURITY_MONITOR_TREE_TOP_LEVEL_NODES);
      }

      String stringForMyNode = null;
      stringForMyNode = UserItemUtil.getFullName(oNode
          .getAssociatedUserData());

      stringForMyNode = SVStyle.internationalizeText(stringForMyNode, true,
          false);
      setToolTipText(stringForMyNode);

      // The returned panel is shared, so the tree paints it at once for this row before the next
      // call changes it.
      return this;

    } else if (valueArg instanceof GrantTreeNode) {

      // This is a GrantTreeNode.

      label.setForeground(SVStyle
          .getColor(SVStyle.COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MINOR));

      final GrantTreeNode oNode = (GrantTreeNode) valueArg;
      String stringForMyNode = null;

      if (oNode.getAssociatedGrantData() != null) {

        // A grant node whose aspect is NOT_DEFINED, or any other value, gets only the foreground
        // colour set here. Its text, icon and tooltip stay from the prior row.
        if (oNode.getWhichAspectToRender() == GrantTreeNode.DEVICE) {

          // Render the icon.
          label
              .setIcon(ImageUtilities.getSmallDeviceIcon(oNode
                  .getAssociatedGrantData().getDeviceItem()));

          // Render the text.
          label
              .setText(oNode.getAssociatedGrantData()
                  .getDeviceItem().getName());

          label.setFont(SVStyle.FONT_SECURITY_MONITOR_TREE_OTHER_NODES);

          // Only the first transmit permission code is shown. The list must be non-empty, and its
          // first element must be an Integer, or the cast and get fail.
          final List permissionCodes = oNode
              .getAssociatedGrantData().getTransmitPermissionCodes();

          final String permissionDescription = AuthorizationUtil
              .getPermissionName((Integer) permissionCodes.get(0));

          stringForMyNode = "<BODY>" + "&nbsp; "
              + UIStrings.getString(UIStrings.STRING_PERMISSIONS) + "<B>"
              + permissionDescription + "</B>&nbsp;</BODY>";
          if ((row % 2) == 0) {
            stringForMyNode = stringForMyNode + " ";
          }

          stringForMyNode = SVStyle.internationalizeText(stringForMyNode, true,
              false);
          setToolTipText(stringForMyNode);
        } else if (oNode.getWhichAspectToRender() == GrantTreeNode.USER) {

          // Render the icon.
          label.setIcon(null);

          // Render the text.
          label.setText(UserItemUtil.getFullName(oNode
              .getAssociatedGrantData().getUserItem()));

          // The device and user cases both use the smaller font meant for nodes below the top
          // level, which sets them apart from device rows.
          label.setFont(SVStyle.FONT_SECURITY_MONITOR_TREE_OTHER_NODES);

          final List permissionCodes = oNode
              .getAssociatedGrantData().getTransmitPermissionCodes();

          final String permissionDescription = AuthorizationUtil
              .getPermissionName((Integer) permissionCodes.get(0));

          stringForMyNode = "<BODY>" + "&nbsp; "
              + UIStrings.getString(UIStrings.STRING_PERMISSIONS) + " <B>"
              + permissionDescription + "</B>&nbsp;</BODY>";
          if ((row % 2) == 0) {
            stringForMyNode = stringForMyNode + " ";
          }
          stringForMyNode = SVStyle.internationalizeText(stringForMyNode, true,
              false);
          setToolTipText(stringForMyNode);
        }

      }

      // Returned for every grant node, whether or not it has grant data.
      return this;

    } else {
      // The value passed in is not a SecurityMonitor tree node.  Refuse to render it.
      
      return null;
      
    }

  }

}
