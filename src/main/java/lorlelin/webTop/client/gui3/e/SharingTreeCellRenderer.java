/*
 * Renders every row of the sharing tree with one reused panel that holds an icon, a main label and
 * an additional-info label laid out left to right. getTreeCellRendererComponent picks a branch by
 * node type (device, user or grant). It sets text, fonts, colours, icon enabled state and tooltip,
 * and records in paintCode which gradient paintComponent should later draw behind the row. Label
 * width comes from getMinimumLabelWidth, which measures every node in the model so that the info
 * column lines up. Because the panel and paintCode carry over from one row to the next, each
 * branch has to set every property it relies on.
 */
package lorlelin.webTop.client.gui3.e;

import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * This class controls how the sharing tree is shown.
 */
public class SharingTreeCellRenderer extends JPanel implements TreeCellRenderer {
 
	/**
	 * Written by getTreeCellRendererComponent and read by the next paintComponent call, so it
	 * describes only the row most recently configured.
	 */
	int paintCode = -1; // 1 = needs upgrade highlight, 2 = normal highlight, 3 = disabled highlight, -1 = none
	/**
	 * Extra pixels added to each measured width; for example, 120 px of text plus a 16 px icon
	 * gives 120 + 16 + 35 = 171.
	 */
	public static final int ADDITIONAL_INFO_BUFFER = 35;
	/**
	 * Token in the located-on tooltip template that is replaced with the displayable location.
	 */
	private static final String TOKEN_LOCATION = "LOCATION";
		
	private JLabel       icon;
	private SVStyleLabel label;
	private SVStyleLabel additionalInfo;
	
	/**
	 * Used both when drawing and when measuring device text, so the measured widths match the text
	 * actually shown.
	 */
	private static final String deviceNodeStr = " - "; // separates the node name and device name
	private Border emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		
	/**
	 * A left-aligned flow with a 2 px horizontal gap and no vertical gap. The panel is not opaque,
	 * so the tree background shows through unless paintComponent fills a gradient.
	 */
	public SharingTreeCellRenderer() {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		setOpaque(false);
		
		icon = new JLabel();
		label = new SVStyleLabel(SVStyle.FONT_SHARING_TREE_TOP_LEVEL_NODES);
		additionalInfo = new SVStyleLabel(SVStyle.FONT_SHARING_TREE_TOP_LEVEL_NODES);
		
		icon.setOpaque(false);	
		
		add(icon);
		add(label);
		add(additionalInfo);
	}
	
	/**
	 * Synchronized because one panel instance serves every row. Values that are not recognised
	 * node types get null back instead of a component.
	 */
	public synchronized Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Undoes the setVisible(false) that a placeholder device row may have left on the shared
		// panel.
		setVisible(true);
		label.setForeground(Color.black);
		additionalInfo.setForeground(Color.black);
		
		if (value instanceof DeviceTreeNode) { // renders a device overview node
			DeviceTreeNode cast = (DeviceTreeNode) value;
						
			// A device node without an item is a placeholder: the panel is hidden and emptied, so
			// the tree keeps its structure but shows nothing for that row.
			if (cast.getAssociatedDeviceItem() == null) {
				setBorder(emptyBorder);
				setOpaque(false);				
				setVisible(false); // this effectively hides the node, but preserves node heirarchy
				icon.setIcon(null);
				label.setIcon(null);
				label.setText("");
				additionalInfo.setText("");
				
				return this;
			}
			
			icon.setIcon(ImageUtilities.getSmallDeviceIcon(cast.getAssociatedDeviceItem()));
			DeviceItem deviceData = cast.getAssociatedDeviceItem();
			
			// Builds text such as "Office - Printer" followed by a state suffix, for example " ("
			// + offline text + ")" when the state is 2.
			String textStr = new StringBuffer().append(deviceData.getNode().getNodeName()).append(deviceNodeStr).append(deviceData.getName()).toString();
			String stateString = getStateString(cast.getState());
			
			label.setText(new StringBuffer().append(textStr).append(stateString).toString());
			// Every label gets the widest width found in the whole tree, so the additional-info
			// labels start at the same x position. Only the height comes from the label's own
			// preferred size.
			label.setPreferredSize(new Dimension(getMinimumLabelWidth(tree), label.getPreferredSize().height));
			additionalInfo.setText("");
			
			label.setFont(SVStyle.FONT_SHARING_TREE_TOP_LEVEL_NODES);
			additionalInfo.setFont(SVStyle.FONT_SHARING_TREE_ADDITIONAL_INFO);
			
			if (selected) {
				setBorder(emptyBorder);
				setOpaque(false);
				
				label.setForeground(Color.white);
				additionalInfo.setForeground(Color.white);

				// State 16 selects the upgrade gradient (paintCode 1); any other selected state
				// uses the normal selection gradient (2).
				if (cast.getState() == 16) { // device needs an upgrade
					paintCode = 1;
				} else {
					paintCode = 2;
				}
			} else {
				// Unselected rows draw no gradient; state 16 is shown only through the upgrade
				// text colour.
				paintCode = -1;
				if (cast.getState() == 16) {
					label.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
					additionalInfo.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
				} else {
					label.setForeground(Color.black);
					additionalInfo.setForeground(Color.black);
				}
				setBorder(emptyBorder);
				setOpaque(false);
			}
			
			// The icon appears enabled only for state 0; every other state, including 16, greys it
			// out.
			if (cast.getState() == 0) { // device available
				icon.setEnabled(true);
			} else {
				icon.setEnabled(false);
			}
			 
			// Without a location the tooltip names only the device; with one it names the node's
			// computer and the displayable location.
			if (deviceData.getLocationStr() == null) {
				setToolTipText(SVStyle.internationalizeText(UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_DEVICE, "DEVICE", deviceData.getName()), true, false));
			} else {
				setToolTipText(SVStyle.internationalizeText(UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_LOCATED_ON, "COMPUTER", deviceData.getNode().getNodeName(), TOKEN_LOCATION, DeviceItemUtil.getDisplayableLocationStr(deviceData)), true, false));
			} 
			
			return this;
		}
		else if (value instanceof UserTreeNode) { // renders a user overview node
			UserTreeNode cast = (UserTreeNode) value;
			 			 
			icon.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_PERSON_SMALL));			
			UserItem userData = cast.getAssociatedUserItem();			
			// A user node with no item shows the not-shared text framed as "- ... -".
			String textStr = (userData != null) ? UserItemUtil.getFullName(userData) : new StringBuffer().append("- ").append(UIStrings.getString(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_NOT_SHARED).toString()).append(" -").toString();
			
			label.setText(textStr);
			label.setPreferredSize(new Dimension(getMinimumLabelWidth(tree), label.getPreferredSize().height));
			additionalInfo.setText("");
						
			label.setFont(SVStyle.FONT_SHARING_TREE_TOP_LEVEL_NODES);
			additionalInfo.setFont(SVStyle.FONT_SHARING_TREE_ADDITIONAL_INFO);
						
			if (selected) {
				setBorder(emptyBorder);
				setOpaque(false);
				
				label.setForeground(Color.white);
				additionalInfo.setForeground(Color.white);

				if (cast.getState() == 16) {
					paintCode = 1;
				} else {
					paintCode = 2;
				}
			} else {
				paintCode = -1;
				if (cast.getState() == 16) {
					label.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
					additionalInfo.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
				} else {
					label.setForeground(Color.black);
					additionalInfo.setForeground(Color.black);
				}
				setBorder(emptyBorder);
				setOpaque(false);
			}
			
			// The person icon is greyed out unless the user's status is above the basic service
			// level.
			if (UserItemUtil.getStatus(cast.getAssociatedUserItem()).hasMoreThanBasicServiceLevel()) {
				icon.setEnabled(true);
			} else {
				icon.setEnabled(false);
			}
			 
			if (userData == null) {
				// An empty string leaves the row without visible tooltip text.
				setToolTipText(""); // there will just be no tool tip
			} else {
				// The user name is wrapped in HTML bold tags before being passed through
				// internationalizeText.
				setToolTipText(SVStyle.internationalizeText(new StringBuffer().append(UIStrings.getString(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_USERNAME).toString()).append(" <B>").append(userData.getUserName()).append("</B>").toString(), true, false));
			}
			
			return this;
		} 
		else if (value instanceof GrantTreeNode) { // renders an actual share
			GrantTreeNode cast = (GrantTreeNode) value;
			 			
			// Only a grant node that has a grant item reconfigures the panel.
			if (cast.getAssociatedGrantItem() != null) { // grant node
				GrantItem grantItem = cast.getAssociatedGrantItem();
				// Unaccepted grants get two spaces and the not-yet-accepted text appended to the
				// permission description.
				String infoStr = GrantItemUtil.getTransmitPermissionDescription(grantItem);
				if (!grantItem.isAccepted()) {
					infoStr = new StringBuffer().append(infoStr).append("  ").append(UIStrings.getString(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_NOT_YET_ACCEPTED).toString()).toString();
				}
				
				label.setPreferredSize(new Dimension(getMinimumLabelWidth(tree), label.getPreferredSize().height));

				// Aspect 0 shows the grant from the device side, with a device icon and "node -
				// device" text. Aspect 1 shows it from the user side, with the person icon and the
				// user's full name.
				if (cast.getWhichAspectToRender() == 0) { // device aspect
					icon.setIcon(ImageUtilities.getSmallDeviceIcon(cast.getAssociatedGrantItem().getDeviceItem()));
					label.setText(getGrantAsDeviceString(cast));
					label.setForeground(getDeviceColor(grantItem.getDeviceItem()));
					additionalInfo.setText(infoStr);
					
					DeviceItem deviceData = cast.getAssociatedGrantItem().getDeviceItem();
					if (deviceData.getLocationStr() == null) {
						setToolTipText(SVStyle.internationalizeText(UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_DEVICE, "DEVICE", deviceData.getName()), true, false));
					} else {
						setToolTipText(SVStyle.internationalizeText(UIStrings.getStringWithTokenReplace(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_LOCATED_ON, "COMPUTER", deviceData.getNode().getNodeName(), TOKEN_LOCATION, DeviceItemUtil.getDisplayableLocationStr(deviceData)), true, false));
					} 
				} else if (cast.getWhichAspectToRender() == 1) { // user aspect
					icon.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_PERSON_SMALL));
					label.setText(getGrantAsUserString(cast));
					additionalInfo.setText(infoStr);
					
					// This tooltip puts a colon before the bold name, while the user-node tooltip
					// uses only a space.
					setToolTipText(SVStyle.internationalizeText(new StringBuffer().append(UIStrings.getString(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_USERNAME).toString()).append(": <B>").append(cast.getAssociatedGrantItem().getUserItem().getUserName()).append("</B>").toString(), true, false));			
				}
				
				// Grant rows use the other-nodes font, which sets them apart from the top-level
				// device and user rows.
				label.setFont(SVStyle.FONT_SHARING_TREE_OTHER_NODES);
				additionalInfo.setFont(SVStyle.FONT_SHARING_TREE_ADDITIONAL_INFO);
				
				if (selected) {
					setBorder(emptyBorder);
					setOpaque(false);
					
					label.setForeground(Color.white);
					additionalInfo.setForeground(Color.white);

					if (cast.getState() == 16) {
						paintCode = 1;
					} else {
						paintCode = 2;
					}
				} else {
					paintCode = -1;
					if (cast.getState() == 16) {
						label.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
						additionalInfo.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE));
					} else {
						label.setForeground(Color.black);
						additionalInfo.setForeground(Color.black);
					}
					setBorder(emptyBorder);
					setOpaque(false);
				}
				
				// In the user aspect the icon is greyed out when the granted device needs an
				// upgrade now. In the device aspect it is enabled only in state 0, as for device
				// nodes.
				if (cast.getWhichAspectToRender() == 1) {
					if (!DeviceItemUtil.isUpgradeNeededNow(cast.getAssociatedGrantItem().getDeviceItem())) {
						icon.setEnabled(true);
					} else {
						icon.setEnabled(false);
					}
				} else {
					if (cast.getState() == 0) {
						icon.setEnabled(true);
					} else {
						icon.setEnabled(false);
					}
				}
			} 	
			
			return this;
		} 
		else {
			return null;
		}
	}
		
	/**
	 * Produces the same node-plus-device-plus-state text as the device-node branch, so rendering
	 * and measuring agree.
	 */
	private String getGrantAsDeviceString(GrantTreeNode grantTreeCell) {
		String stateString = getStateString(grantTreeCell.getState());
		DeviceItem deviceData = grantTreeCell.getAssociatedGrantItem().getDeviceItem();
		
		String text = new StringBuffer().append(deviceData.getNode().getNodeName()).append(deviceNodeStr).append(deviceData.getName()).toString();
		return new StringBuffer().append(text).append(stateString).toString();
	}
	
	private String getGrantAsUserString(GrantTreeNode grantTreeCell) {
		return UserItemUtil.getFullName(grantTreeCell.getAssociatedGrantItem().getUserItem());
	}
	
	/**
	 * Walks the whole model breadth-first from the root, rebuilds each node's label text, and
	 * returns the largest width found. Each width is the text width plus the icon width plus
	 * ADDITIONAL_INFO_BUFFER. It runs once for each rendered row, so its cost grows with tree
	 * size. The root must be a DefaultMutableTreeNode or the cast fails.
	 */
	private int getMinimumLabelWidth(JTree tree) {
		int minimumWidth = 0;
		int labelWidth = 0;
		String string = "";
		Enumeration enumeration = ((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration();
		Object element = null;
		
		while (enumeration.hasMoreElements()) {
			string = "";
			element = enumeration.nextElement();
			
			// The root, placeholder devices and unrecognised nodes are measured as empty text, so
			// they contribute only the icon width and the buffer.
			if (element != tree.getModel().getRoot()) { // the root adds no text, only the icon and buffer
				if (element instanceof GrantTreeNode) {
					GrantTreeNode cast = (GrantTreeNode) element;
					if (cast.getWhichAspectToRender() == 0) {
						string = getGrantAsDeviceString(cast);
					} else if (cast.getWhichAspectToRender() == 1) {
						string = getGrantAsUserString(cast);
					}
				} else if (element instanceof DeviceTreeNode && ((DeviceTreeNode) element).getAssociatedDeviceItem() != null) {
					DeviceTreeNode cast = (DeviceTreeNode) element;

					DeviceItem deviceData = cast.getAssociatedDeviceItem();
					String textStr = new StringBuffer().append(deviceData.getNode().getNodeName()).append(deviceNodeStr).append(deviceData.getName()).toString();
					String stateString = getStateString(cast.getState());
					
					string = new StringBuffer().append(textStr).append(stateString).toString();
				} else if (element instanceof UserTreeNode) {
					UserTreeNode cast = (UserTreeNode) element;
				 			 
					UserItem userData = cast.getAssociatedUserItem();			
					string = (userData != null) ? UserItemUtil.getFullName(userData) : new StringBuffer().append("- ").append(UIStrings.getString(UIStrings.STRING_SHARING_TAB_TREE_CELL_RENDERER_NOT_SHARED).toString()).append(" -").toString();
				}
			}
			
			// Measured in the label's font and with the shared icon as they stand when this is
			// called, which can be values left over from the previous row.
			labelWidth = getFontMetrics(label.getFont()).stringWidth(string);
			
			if (icon.getIcon() != null) {
				labelWidth += icon.getIcon().getIconWidth();
			}
			labelWidth += ADDITIONAL_INFO_BUFFER;
			if (labelWidth > minimumWidth) {
				minimumWidth = labelWidth;
			}
		}
		
		return minimumWidth;
	}
	
	/**
	 * Same measurement restricted to grant nodes. It returns 0 when the tree has no grant nodes,
	 * and it reads the shared icon's width without checking for null.
	 */
	private int getMinimumGrantLabelWidth(JTree tree) {
		int minimumWidth = 0;
		int labelWidth = 0;
		String string = "";
		Enumeration enumeration = ((DefaultMutableTreeNode)tree.getModel().getRoot()).breadthFirstEnumeration();
		Object element = null;
		
		while (enumeration.hasMoreElements()) {
			element = enumeration.nextElement();
			if (element instanceof GrantTreeNode) {
				string = "";
				GrantTreeNode cast = (GrantTreeNode) element;
				if (cast.getWhichAspectToRender() == 0) {
					string = getGrantAsDeviceString(cast);
				} else if (cast.getWhichAspectToRender() == 1) {
					string = getGrantAsUserString(cast);
				}
				labelWidth = getFontMetrics(label.getFont()).stringWidth(string) + icon.getIcon().getIconWidth() + ADDITIONAL_INFO_BUFFER;
				if (labelWidth > minimumWidth) {
					minimumWidth = labelWidth;
				}
			}
		}
		
		return minimumWidth;
	}
	
	/**
	 * RGB colours: dark red for high priority, black for medium, green for low.
	 */
	private static Color priorityHighColor = new Color(128, 0, 0);
	private static Color priorityMediumColor = new Color(0, 0, 0);
	private static Color priorityLowColor = new Color(0, 128, 0);
	
	/**
	 * Only a priority of exactly 100 is high and exactly 0 is low; any other value, such as 50 or
	 * 101, gets the medium colour.
	 */
	private static Color getDeviceColor(DeviceItem deviceData) {
		int priority = deviceData.getPriorityAttribute();
		if (priority == 100) { // high priority
			return priorityHighColor;
		} else if (priority == 0) { // low priority
			return priorityLowColor;
		} else {
			return priorityMediumColor;
		}
	}
	
	/**
	 * States 1, 2, 4 and 8 map to a bracketed suffix with a leading space. State 0 and any other
	 * value, such as 16 or 3, return an empty string, so those rows show no suffix.
	 */
	private String getStateString(int state) {
		String stateString = "";
		
		switch (state) {
			case 0: // available
				stateString = "";
				break;
			case 1: // connecting
				stateString = new StringBuffer().append(" (").append(UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_CONNECTING)).append(")").toString();
				break;
			case 2: // offline
				stateString = new StringBuffer().append(" (").append(UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_OFFLINE)).append(")").toString();
				break;
			case 4: // pending
				stateString = new StringBuffer().append(" (").append(UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_PENDING)).append(")").toString();
				break;
			case 8: // failed to mount
				stateString = new StringBuffer().append(" (").append(UIStrings.getString(UIStrings.STRING_DEVICE_STATUS_FAILED_MOUNT)).append(")").toString();
				break;
			default:
				break;
		}
		
		return stateString;
	}
	
	/**
	 * Fills the panel's full size from the local origin with a vertical gradient, from the top
	 * colour at y = 0 to the bottom colour at the panel height. No gradient is drawn when
	 * paintCode is -1.
	 */
	public void paintComponent(Graphics g) {
		GradientPaint gp = null;
		Rectangle rect = getBounds();
		
		if (paintCode == 1) {
			gp = new GradientPaint(0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP), 0, rect.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM));
		} else if (paintCode == 2) { 
			gp = new GradientPaint(0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_TOP), 0, rect.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT_BOTTOM));
		} else if (paintCode == 3) {
			gp = new GradientPaint(0, 0, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_TOP), 0, rect.height, SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM));
		}
		
		if (gp != null) {
			Graphics2D g2D = (Graphics2D) g;
			g2D.setPaint(gp);
			g2D.fillRect(0, 0, rect.width, rect.height);
		}
		
		// Called after the fill so the icon and labels are painted over the gradient.
		super.paintComponent(g);
	}
}
