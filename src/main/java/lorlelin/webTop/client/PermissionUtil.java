/*
 * Defines integer permission indices and answers questions about them: which permissions apply to
 * each device type and which is its default, which category a permission falls into, and which
 * permissions a granted one already implies. The containedPermissions table is indexed by
 * permission index and drives the implication logic. That logic is used by the description
 * builder, the reverse lookup and the three enabled checks. Those checks fetch the grant for a
 * user and device through a TableSetManager, turn its grant-permission records into IDs, and test
 * the requested index against them, both directly and through one level of the table.
 */
package lorlelin.webTop.client;

import java.util.Vector;

import lorlelin.util.b.IntVector;
import lorlelin.webTop.client.databaseObject.GrantData;
import lorlelin.webTop.client.databaseObject.GrantPermissionData;
import lorlelin.webTop.client.databaseObject.NodeData;
import lorlelin.webTop.client.databaseObject.GrantTable;
import lorlelin.webTop.client.databaseObject.TableSetManager;
import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.GrantPermissionManager;
import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;

public class PermissionUtil
{
	public PermissionUtil()
	{
	}
	
	/**
	 * Each index below 12 doubles as a row number in containedPermissions, so these values must
	 * match that table's row order. Index 5 has a row there but no named constant.
	 */
	public static final int PERMISSION_INDEX_GENERAL_OWNER = 0;
	public static final int PERMISSION_INDEX_GENERAL_ADMIN = 1;
	public static final int PERMISSION_INDEX_GENERAL_ALL = 2;

	public static final int PERMISSION_INDEX_DESKTOP_CONTROL = 3;
	public static final int PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE = 4;
	public static final int PERMISSION_INDEX_DESKTOP_VIEW = 6;

	public static final int PERMISSION_INDEX_VIDEO_VIEW = 7;
	public static final int PERMISSION_INDEX_VIDEO_MOVE = 8;
	public static final int PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS = 9;
	public static final int PERMISSION_INDEX_FOLDER_READ = 10;
	public static final int PERMISSION_INDEX_FOLDER_READ_AND_WRITE = 11;
	
	/**
	 * This index lies beyond the containment table, so it contains nothing and is contained by
	 * nothing.
	 */
	public static final int PERMISSION_INDEX_GROUP_MEMBERSHIP = 80;

	String currentlyAuthenticatedUsername = null;
	int nodeID;
	
	/**
	 * Returns -1 for a device type not listed here; -1 matches no defined permission.
	 */
	public static int getDefaultPermission(int deviceType) 
	{
		switch (deviceType)
		{
			case 12:
				return PERMISSION_INDEX_VIDEO_VIEW;
			case 100:
				return PERMISSION_INDEX_GROUP_MEMBERSHIP;
			case 10:
				return PERMISSION_INDEX_DESKTOP_VIEW;
			case 11:
			case 14:
				return PERMISSION_INDEX_FOLDER_READ;
			}
		return -1;
	}

	/**
	 * After owner and admin, the type-specific permissions are listed from widest to narrowest,
	 * for example read-and-write before read. An unlisted type yields null rather than an empty
	 * array, so callers must check for it. No list includes PERMISSION_INDEX_GENERAL_ALL.
	 */
	public static int[] getApplicablePermissions(int deviceType) 
	{
		switch (deviceType)
		{
			case 12:
				int permissions3[] = {PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS, PERMISSION_INDEX_VIDEO_VIEW};
				return permissions3;
			case 100:
				int permissions4[] = {PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_GROUP_MEMBERSHIP};
				return permissions4;
			case 10:
				final int disabledIfRemoteDesktopAccessDisabled = PERMISSION_INDEX_DESKTOP_VIEW;
				int permissions2[] = {PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_DESKTOP_CONTROL, PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE, disabledIfRemoteDesktopAccessDisabled};
				return permissions2;
			case 11:
			case 14:
				int permissions[] = {PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_FOLDER_READ_AND_WRITE, PERMISSION_INDEX_FOLDER_READ};
				return permissions;
			}
		return null;
	}
  
	public static boolean isAccessTypePermission(GrantPermissionData permissionData)
	{
		return isAccessTypePermission(permissionData.getPermissionID());
	}
	public static boolean isAccessTypePermission(int permissionID) 
	{
		boolean isAccessType = false;
		// Every listed case falls through to the single assignment. VIDEO_MOVE, GROUP_MEMBERSHIP,
		// index 5 and any unknown ID stay false.
		switch (permissionID)
		{
			case PERMISSION_INDEX_GENERAL_OWNER:
			case PERMISSION_INDEX_GENERAL_ADMIN:
			case PERMISSION_INDEX_GENERAL_ALL:

			case PERMISSION_INDEX_DESKTOP_CONTROL:
			case PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE:
			case PERMISSION_INDEX_DESKTOP_VIEW:
	 
			case PERMISSION_INDEX_FOLDER_READ:
			case PERMISSION_INDEX_FOLDER_READ_AND_WRITE:

			case PERMISSION_INDEX_VIDEO_VIEW:
			case PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS:
				isAccessType = true;
			}
		return isAccessType;
	}

	public static boolean isModifyTypePermission(GrantPermissionData permissionData)
	{
		return isModifyTypePermission(permissionData.getPermissionID());
	}

	public static boolean isModifyTypePermission(int permissionID) 
	{
		boolean isModifyType = false;
		// Same fall-through pattern, but DESKTOP_VIEW, VIDEO_VIEW and FOLDER_READ are left out, as
		// are VIDEO_MOVE and GROUP_MEMBERSHIP.
		switch (permissionID)
		{
			case PERMISSION_INDEX_GENERAL_OWNER:
			case PERMISSION_INDEX_GENERAL_ADMIN:
			case PERMISSION_INDEX_GENERAL_ALL:

			case PERMISSION_INDEX_DESKTOP_CONTROL:
			case PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE:

			case PERMISSION_INDEX_FOLDER_READ_AND_WRITE:

			case PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS:
				isModifyType = true;
			}
		return isModifyType;
	}

	public static boolean isAdminTypePermission(GrantPermissionData permissionData)
	{
		return isAdminTypePermission(permissionData.getPermissionID());
	}

	public static boolean isAdminTypePermission(int permissionID) 
	{
		boolean isAdminType = false;
		// Only owner and admin count as admin type.
		switch (permissionID)
		{
			case PERMISSION_INDEX_GENERAL_OWNER:
			case PERMISSION_INDEX_GENERAL_ADMIN:
				isAdminType = true;
			}
		return isAdminType;
	}

	/**
	 * Builds a comma-separated list of display names for a grant, leaving out any granted
	 * permission that another granted permission already contains.
	 */
	public static String getPermissionDescription(GrantData grantData)
	{
		if (grantData == null)
		{
			return "";
		}

		String preStr = "";
		String postStr = "";
		String separatorStr = ", ";
		String permissionStr = "";
   
		StringBuffer buffer = new StringBuffer(200);
		buffer.append(preStr);

		Vector grantPermissions = grantData.getGrantPermissions();

		IntVector 
		   	grantIDs = new IntVector(10, 10);
			
			// Build the list.  If any of them are redundant leave them so for now.
			
			for (int i = 0; i < grantPermissions.size(); i++)
			{
				GrantPermissionData grantPermissionData = (GrantPermissionData)grantPermissions.elementAt(i);
				grantIDs.add(grantPermissionData.getPermissionID());
			}
			
			// Generate a list of all contained permissions.
			
			int allContainedPermissions[] = null;
			// Builds the union of the contained rows of every granted ID. Each row already lists
			// everything reachable below it, so one pass is enough.
			for (int i = 0; i < grantIDs.size(); i++)
			{
				int grantID = grantIDs.getInt(i);
				int containedPermissions[] = getContainedPermissions(grantID);
				allContainedPermissions = IntVector.addArray(containedPermissions, allContainedPermissions);
			}

			// -1 is not a defined permission index, so it can mark dropped entries in place
			// without shifting later positions.
			final int IGNORE_REDUNDANT_PERMISSION = -1;

			for (int i = 0; i < grantIDs.size(); i++)
			{
				int grantID = grantIDs.getInt(i);
				// Example: with grants OWNER, FOLDER_READ_AND_WRITE and FOLDER_READ, OWNER's row
				// holds both folder indices and FOLDER_READ_AND_WRITE's row holds FOLDER_READ.
				// Both folder entries are marked, and only the owner name is printed. No row
				// contains its own index, so a repeated ID is dropped only if another granted
				// permission contains it.
				if (IntVector.indexOf(grantID, allContainedPermissions) != -1)
				{
					// Redundant permission found!
					grantIDs.setInt(IGNORE_REDUNDANT_PERMISSION, i);
				}
			}

			boolean isFirstItem = true;
			for (int i = 0; i < grantIDs.size(); i++)
			{
				int grantID = grantIDs.getInt(i);
				if (grantID != IGNORE_REDUNDANT_PERMISSION)
				{
  					// The separator goes before every printed name except the first, so dropped
  					// entries never leave a stray comma.
  					if (isFirstItem == false)
					{
						buffer.append(separatorStr);
					}
					buffer.append(PermissionUtil.getPermissionName(grantID));
  					isFirstItem = false;
				}
			}

		buffer.append(postStr);

		return buffer.toString();
	}

	public static String getPermissionName(int permissionIndex)
	{
		// Starts from STRING_EMPTY, so index 5, negative values and any unlisted index resolve to
		// whatever text UIStrings holds for that ID.
		SVStringID stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_EMPTY;
		switch (permissionIndex)
		{
			case PERMISSION_INDEX_GENERAL_OWNER:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_OWNER;
				break;
			case PERMISSION_INDEX_GENERAL_ADMIN:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_ADMINISTRATOR;
				break;
			case PERMISSION_INDEX_GENERAL_ALL:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_ALL;
				break;
			case PERMISSION_INDEX_DESKTOP_CONTROL:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_DESKTOP_CONTROL;
				break;
			case PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_DESKTOP_VIEW_AND_MOUSE_MOVE;
				break;
			case PERMISSION_INDEX_DESKTOP_VIEW:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_DESKTOP_VIEW;
				break;
			case PERMISSION_INDEX_VIDEO_VIEW:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_VIDEO_VIEW;
				break;
			case PERMISSION_INDEX_VIDEO_MOVE:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_VIDEO_MOVE;
				break;
			case PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_VIDEO_CHANGE_SETTINGS;
				break;
			case PERMISSION_INDEX_FOLDER_READ:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_FOLDER_READ;
				break;
			case PERMISSION_INDEX_FOLDER_READ_AND_WRITE:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_FOLDER_READ_AND_WRITE;
				break;
			case PERMISSION_INDEX_GROUP_MEMBERSHIP:
				stringID = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS_GROUP_MEMBERSHIP;
				break;
			}
	
		return lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(stringID).toString();
	}

	/**
	 * Row i lists every permission implied by permission i, already flattened. For example, OWNER
	 * lists all eleven indices from 1 to 11, including 5, and DESKTOP_CONTROL lists both narrower
	 * desktop permissions. Keep the rows in index order and keep them flattened, because
	 * getIsPermissionEnabled and getPermissionDescription follow only one level.
	 */
	private static int containedPermissions[][] = 
		{
			// PERMISSION_INDEX_GENERAL_OWNER
			{
				PERMISSION_INDEX_GENERAL_ADMIN	, 
				PERMISSION_INDEX_GENERAL_ALL, 
				PERMISSION_INDEX_DESKTOP_CONTROL, 
				PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE    , 
				5,
				PERMISSION_INDEX_DESKTOP_VIEW   ,
				PERMISSION_INDEX_VIDEO_VIEW, 
				PERMISSION_INDEX_VIDEO_MOVE   , 
				PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS, 
				PERMISSION_INDEX_FOLDER_READ, 
				PERMISSION_INDEX_FOLDER_READ_AND_WRITE
				},
			// PERMISSION_INDEX_GENERAL_ADMIN
			{
				PERMISSION_INDEX_GENERAL_ALL, 
				PERMISSION_INDEX_DESKTOP_CONTROL, 
				PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE    , 
				5,
				PERMISSION_INDEX_DESKTOP_VIEW   ,
				PERMISSION_INDEX_VIDEO_VIEW, 
				PERMISSION_INDEX_VIDEO_MOVE   , 
				PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS, 
				PERMISSION_INDEX_FOLDER_READ, 
				PERMISSION_INDEX_FOLDER_READ_AND_WRITE

				},
			// PERMISSION_INDEX_GENERAL_ALL
			{
				PERMISSION_INDEX_DESKTOP_CONTROL, 
				PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE    , 
				5,
				PERMISSION_INDEX_DESKTOP_VIEW   ,
				PERMISSION_INDEX_VIDEO_VIEW, 
				PERMISSION_INDEX_VIDEO_MOVE   , 
				PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS, 
				PERMISSION_INDEX_FOLDER_READ, 
				PERMISSION_INDEX_FOLDER_READ_AND_WRITE
				},
			// PERMISSION_INDEX_DESKTOP_CONTROL
			{
				PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE   ,
				PERMISSION_INDEX_DESKTOP_VIEW                    
				},
			// PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE
			{
				PERMISSION_INDEX_DESKTOP_VIEW                    
				},
			// 5
			{},
				
			// PERMISSION_INDEX_DESKTOP_VIEW
			{},
			// PERMISSION_INDEX_VIDEO_VIEW
			{}, 
			// PERMISSION_INDEX_VIDEO_MOVE
			{},
			// PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS
			{PERMISSION_INDEX_VIDEO_VIEW
		   	},	 
			// PERMISSION_INDEX_FOLDER_READ
			{}, 
			// PERMISSION_INDEX_FOLDER_READ_AND_WRITE
			{PERMISSION_INDEX_FOLDER_READ  }
		};

	public static int[] getContainedPermissions(int permissionIndex)
	{
		// Permissions outside the table (e.g. group membership) contain nothing.
		if (permissionIndex < 0 || permissionIndex >= containedPermissions.length)
		{
			return new int[0];
		}
		int containedPermissionArray[] = containedPermissions[permissionIndex];
		// This is the table row itself rather than a copy, so callers must not modify the array.
		return containedPermissionArray;
	}
	
	/**
	 * The reverse of {@link #getContainedPermissions(int)}: returns the permissions that contain the given one.
	 */
	public static int[] getContainingPermissions(int permissionIndex)
	{
		// Example: for FOLDER_READ (10) the scan finds it in rows 0, 1, 2 and 11 and returns {0,
		// 1, 2, 11}. For an index that no row lists, such as GROUP_MEMBERSHIP, nothing is added.
		IntVector containingPermissions = new IntVector(10,10);

		for (int i = 0; i < PermissionUtil.containedPermissions.length; i++)
		{
			int containedPermissionArray[] = containedPermissions[i];
			for (int j = 0; j < containedPermissionArray.length; j++)
			{
				final int containingPermissionIndex = containedPermissionArray[j];
				if (containingPermissionIndex == permissionIndex)
				{
					// The row number i is the containing permission, since the rows are indexed by
					// permission.
					containingPermissions.add(i);
				}
			}
		}
		
		return containingPermissions.getArray();
	}
	
	/**
	 * True when the permission is granted outright or is contained by any granted permission. One
	 * level of lookup suffices because the table rows are flattened. If the user has no grant for
	 * the device, the result is false.
	 */
	public static boolean getIsPermissionEnabled(UserData userData, DeviceData deviceData, int permissionIndex, TableSetManager tableSetManager)
	{
		int 
			directlyContainedPermissions[] = getDirectlyContainedPermissions(userData	, deviceData, tableSetManager);
			
		if (directlyContainedPermissions == null)
		{
			return false;
		}
			
		int index = IntVector.indexOf(permissionIndex, directlyContainedPermissions);
		if (index != -1)
		{
			return true;
		}

		// Example: a grant holding only DESKTOP_CONTROL enables DESKTOP_VIEW here, because row 3
		// lists index 6.
		for (int i = 0; i < directlyContainedPermissions.length; i++)
		{
			int directlyContainedPermission = directlyContainedPermissions[i];
			int 
				indirectlyContainedPermissions[] = getContainedPermissions(directlyContainedPermission);
			index = IntVector.indexOf(permissionIndex, indirectlyContainedPermissions);
			if (index != -1)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Only an exact match among the granted IDs counts; a permission that is implied only by a
	 * broader grant returns false.
	 */
	public static boolean getIsPermissionDirectlyEnabled(UserData userData, DeviceData deviceData, int permissionIndex, TableSetManager tableSetManager)
	{
		int 
			directlyContainedPermissions[] = getDirectlyContainedPermissions(userData	, deviceData, tableSetManager);
			
		if (directlyContainedPermissions == null)
		{
			return false;
		}
			
		int index = IntVector.indexOf(permissionIndex, directlyContainedPermissions);
		if (index != -1)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * True only when some granted permission contains the given one; being granted itself is not
	 * enough. With a grant of DESKTOP_CONTROL, DESKTOP_VIEW is indirectly but not directly
	 * enabled, and DESKTOP_CONTROL is directly but not indirectly enabled.
	 */
	public static boolean getIsPermissionIndirectlyEnabled(UserData userData, DeviceData deviceData, int permissionIndex, TableSetManager tableSetManager)
	{
		int 
			directlyContainedPermissions[] = getDirectlyContainedPermissions(userData	, deviceData, tableSetManager);

		if (directlyContainedPermissions == null)
		{
			return false;
		}

		for (int i = 0; i < directlyContainedPermissions.length; i++)
		{
			int directlyContainedPermission = directlyContainedPermissions[i];
			int 
				indirectlyContainedPermissions[] = getContainedPermissions(directlyContainedPermission);
			final int index = IntVector.indexOf(permissionIndex, indirectlyContainedPermissions);
			if (index != -1)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns null when the grant table has no grant for this user and device, and callers treat
	 * that as no permissions. A grant with no permission records gives an empty array, which also
	 * makes every check return false.
	 */
	private static int[] getDirectlyContainedPermissions(UserData userData, DeviceData deviceData, 
		TableSetManager tableSetManager)
	{
		GrantTable grantManager = tableSetManager.getGrantManager();
		GrantData grantData = grantManager.find(userData, deviceData);
		
		if (grantData == null)
		{
			return null;
		}
		
		GrantPermissionManager grantPermissionManager = tableSetManager.getGrantPermissionManager();
		Vector grantPermissionVector = grantPermissionManager.find(grantData);
		final int size = grantPermissionVector.size();
		// The IDs keep the order of the vector returned by the grant-permission manager.
		int permissionCodes[] = new int[size];
		for (int i = 0; i < size; i++)
		{
			GrantPermissionData  grantPermissionData = (GrantPermissionData)grantPermissionVector.elementAt(i);
			permissionCodes[i] = grantPermissionData.getPermissionID();
		}

		return permissionCodes;
	}
	
	public static boolean getIsCurrentUserNodeOwner(NodeData nodeData)
	{
		// Compares against the root user's item ID from TableSetManager, so this answers for the
		// root user rather than for a given user.
		int currentUserItemID = TableSetManager.getRootUserItemID();
		return (nodeData.getOwnerData().getInstanceID() == currentUserItemID);
	}
	
	public static boolean getIsNodeOwner(int userItemID, NodeData nodeData)
	{
		// Same test as above, but against a user item ID that the caller supplies.
		return (nodeData.getOwnerData().getInstanceID() == userItemID);
	}
  }
