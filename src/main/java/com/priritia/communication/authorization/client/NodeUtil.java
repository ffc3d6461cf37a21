/*
 * Answers questions about a node: whether it is reached over the LAN, whether it is this machine,
 * whether the root user owns it, and whether it holds devices exempt from upgrade. LAN status
 * comes either from the participant manager's connection record, keyed by a participant id
 * generated from the node id, or from the LAN detection manager. Local identity comes from the
 * node authorization agent's root object or, failing that, from the user app communicator's node
 * id.
 */
package com.priritia.communication.authorization.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.channel.ConnectionInfo;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.util.CommunicationUtility;

import java.util.Iterator;

import lorlelin.webTop.client.apps.main.UserAppCommunicator;
import lorlelin.webTop.device.disksharing.diskClient.nas.LanDetectionManager;

public class NodeUtil {
  /**
   * 判断节点是否通过局域网连接；出现任何异常时返回false
   * @param node NodeItem
   * @return boolean
   */
  public static boolean isNodeOnLAN(NodeItem node) {
    // Any Throwable, including one from a missing connection record, yields false, so a node whose
    // connection cannot be determined counts as not on the LAN.
    try {
      // 得到所连接的类型
      int connectionType = getNodeConnectionType(node);
      // 连接类型5表示局域网连接
      return connectionType == ParticipantManager.TYPE_ACTIVE_CONNECTION_TCP_LAN;
    } catch (Throwable ex) {
      return false;
    }
  }

  public static int getNodeConnectionType(NodeItem node)
      throws Exception {
    // Exceptions propagate to the caller; if no connection record is returned, reading its type
    // throws and isNodeOnLAN reports false.
    ParticipantId remoteParticipantId = CommunicationUtility.
        generateNodeParticipantId(node.getNodeId());

    ParticipantManager participantManager = CommunicationFactory.
        getSingleton().getParticipantManagerSingleton();
    ConnectionInfo connectionInfo = participantManager.
        getNodeConnectionInformation(remoteParticipantId);
    int connectionType = connectionInfo.getConnectionType();

    return connectionType;
  }
  /**
   * 判断NAS设备是否在局域网内
   *
   * @param node NodeItem
   * @return boolean
   */
  public static boolean isNASNodeOnLAN(NodeItem node) {
    // Uses the LAN detection manager instead of the participant connection type, so its answer can
    // differ from isNodeOnLAN.
    return LanDetectionManager.getSingleton().isNodeOnLAN(node);
  }

  /**
   * 判断一个节点是否是本地节点
   *
   * @param node NodeItem
   * @return boolean
   */
  public static boolean isNodeLocal(NodeItem node) {
    long localComputerNodeID = -1;

    AuthorizationAgent authAgent = CommunicationFactory.getSingleton().
        getNodeAuthorizationAgentSingleton();
    Object obj = authAgent.getRootDataObject();
    // The agent's root object is used when it is a node; any other root object falls back to the
    // communicator's node id.
    if (obj instanceof NodeItem) {
      localComputerNodeID = ( (NodeItem) obj).getNodeId();
    }
    else {
      localComputerNodeID = UserAppCommunicator.getSingleton().getNodeID( -1);
    }

    return(node.getNodeId().longValue() == localComputerNodeID); //检测是否是与节点的本地ID相匹配
  }

  /**
   * 检测是否是根用户的节点
   *
   * @param node NodeItem
   * @return boolean
   */
  public static boolean isOwnedByRootUser(NodeItem node) {
    if (node == null) {
      // A null node, as getLocalNodeForUser can return, is treated as not owned.
      return false;
    }

    return(node.getOwner().equals(AuthorizationUtil.getRootUser()));
  }

  /**
   * 得到当前用户节点上的本地节点
   * @return NodeItem
   */
  public static NodeItem getLocalNodeForUser() {
    // Unlike isNodeLocal, the id always comes from the communicator, and only the root user's
    // nodes are searched; null is returned when none matches.
    long localComputerNodeID = UserAppCommunicator.getSingleton().getNodeID(-1);

    // 得到root用户
    ClientUserItem userItem = AuthorizationUtil.getRootUser();
    Iterator iterator = userItem.getNodes().iterator();
    while (iterator.hasNext()) {
      NodeItem node = (NodeItem) iterator.next();
      if (node.getNodeId().longValue() == localComputerNodeID) {
        return node;
      }
    }
    return null;
  }
  /**
   * 根用户是否拥有本地节点
   * @return boolean
   */
  public static boolean isLocalNodeOwnedByRootUser() {
    // When the root user has no node matching the local id, the null passed on makes this return
    // false.
    return(NodeUtil.isOwnedByRootUser(NodeUtil.getLocalNodeForUser()));
  }
  /**
   * 检测是否在局域网内的MioNet版NAS
   *
   * @param node NodeItem
   * @return boolean
   */
  public static boolean isPririTiaDisabledNasOnLAN(NodeItem node) {
    // Both parts must hold: the node is one of the four listed NAS kinds, and LAN detection
    // reports it on the LAN.
    return ( (node.isNAS_4NC() || node.isNAS_NG() || node.isNAS_3G() ||
              node.isNAS_HP() ) &&
            LanDetectionManager.getSingleton().
            isNodeOnLAN(node));
  }
  public static boolean isConnected(NodeItem node) {
  return true;
  }
  /**
   * 判断节点是否包含不允许升级的设备
   *
   * @param nodeData NodeItem
   * @return boolean
   */
  public static boolean containsUpgradeImmuneDevice(NodeItem nodeData) {
    // Nas节点不允许升级
    if (nodeData.isNAS()) {
      // A NAS node counts as exempt before its devices are inspected.
      return true;
    }

    // 判断节点设备是否是不能升级的设备
    Iterator itr = nodeData.getDeviceItems().iterator();
    while (itr.hasNext()) {
      DeviceItem deviceData = (DeviceItem) itr.next();
      // The first device flagged by DeviceItemUtil ends the scan; a node with no devices yields
      // false.
      if (DeviceItemUtil.isUpgradeNeedImmune(deviceData)) {
        return true;
      }
    }

    return false;
  }
}
