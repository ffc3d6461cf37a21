/*
 * Node-type scalability client that picks random user participants and authorizes itself as a
 * node. The constructor adds an authorization console command that acts only on lines meant for
 * this instance. That command runs authorization and then always calls releaseAuthorization.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.CollectionUtil;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;

/**
 * <p>Title: ScalabilityNode</p>
 * <p>Description: Scalability test tool, it is used by Node to do some perform testing</p>
 */
public class ScalabilityNode extends ScalabilityClient {

	private static transient Logger log = LoggerFactory.getLogger(ScalabilityNode.class);
	
	protected ScalabilityNode(int loadRow, String mainId) throws IOException {
		super(TYPE_NODE, loadRow, mainId);
		
		MethodConsoleListener listener = new MethodConsoleListener() {

			public void authorization(String line) {
				
				if (isForMe(line)) {
					try {
						ScalabilityNode.this.authorization();
					} finally {
						releaseAuthorization();
					}
				}
			}
		};
		console.addListener(listener);
	}

	public NodeItem getNodeItem() {
		return nodeItem;
	}
	
	/**
	 * isRemote is not used. Returns null when there are no user items, otherwise the participant
	 * id of a uniformly random user.
	 */
	protected ParticipantId generateParticipantId(boolean isRemote) {
		ParticipantId participantId = null;
		if(CollectionUtil.isEmpty(getUserItems())){			
			return participantId;			
		}
		int index = random.nextInt(getUserItems().size());
		UserItem userItem = (UserItem) getUserItems().get(index);
		participantId = CommunicationUtility.generateUserParticipantIdForScalabilityTest(userItem.getUserItemId());

		return participantId;
	}
	
	public synchronized void authorization() {

		// Initialises at most once successfully. The agent stays null after a missing node item or
		// an init failure, so a later call tries again.
		if (agent == null) {

			if (getNodeItem() == null) {

				log.error("Node item is empty!");
				return;
			}

			AuthorizationAgent agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
			try {
				AuthorizationRequest request = new AuthorizationRequest();
				request.setNodeId(getNodeItem().getNodeId());
				request.setAuthCode(getNodeItem().getAuthCode());
				agent.init(request); 
				// The field is set only after init returns, so a failed init never stores the
				// agent. Until here the local variable shadows the field.
				this.agent = agent;
			} catch (Exception e) {
				log.error("node:" + getNodeItem().getNodeName(), e);
			}
		}
	}
}
