/*
 * Base for agents that fetch authorization data from a remote servlet and push changes back to it.
 * init serializes an AuthorizationRequest to XML with XStream, posts it over HTTPS with retries,
 * inflates and parses the reply, and hands each mapped object to processResponseObject before the
 * subclass caches user data. Changes are staged in a shared TransactionElements list.
 * commitTransaction strips relationships from copies of them, posts them through
 * updateAuthorization, resets the list and triggers local and remote change notifications on the
 * WorkDistributor. Subclasses supply the type, request fields, response handling and
 * authentication check, and getClone copies an agent by serializing it without its listeners.
 */
package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.dataObject.ClientDataObject;
import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.scalability.ScalabilityWatch;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.authorization.AuthorizationChange;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.compression.DeflaterCompression;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractAuthorizationAgent implements
		AuthorizationAgent, AuthorizationChangeNotifyListener, Serializable {

	protected AbstractAuthorizationAgent() {

	}

	public final static int TYPE_AUTHORIZATION_CHANGE_NOTIFICATION = 1;

	public final static String TYPE_AUTHORIZATION_SYSTEM_MESSAGE = "authrizationSystemMessageType";

	public final static String AUTHORIZATION_MESSAGE = "authorizationMessage";
	
	public static final String AUTHORIZATION_AGENT_TYPE = "authorizationType";

	private transient final static Log log = LogFactory
			.getLog(AbstractAuthorizationAgent.class);

	private static final boolean DEBUG = log.isDebugEnabled();

	/**
	 * Read from the priritia4 resource bundle with a default of 10; it bounds the attempts,
	 * counted from 1, in both getAuthorization and updateAuthorization.
	 */
	private static final int MAX_RETRY = ResourceUtilities.getResourceInt(
			"priritia4", "AuthorizationMaxRetry", 10);

	/**
	 * Every third failed attempt pauses for authorizationRetryWaitTime. With the defaults of 10
	 * attempts and 5000 ms, the pauses fall after attempts 3, 6 and 9, so a run of failures waits
	 * about 15 seconds before the tenth failure is thrown.
	 */
	private static final int MAX_CONTINUE_RETRY = 3; // when reached this, sleep
														// autorizationRetryWaitTime

	public static final long authorizationRetryWaitTime = ResourceUtilities
			.getResourceInt("priritia4", "AuthorizationRetryWaitTime", 5000);

	protected ConcurrentMap authorizationCacheUserKey = new ConcurrentHashMap();

	protected ConcurrentMap authorizationCacheNodeKey = new ConcurrentHashMap();

	/**
	 * getClone swaps this list for an empty one while serializing, so listeners are never written
	 * into the copy.
	 */
	protected List changeNotifyListeners = new ArrayList();

	/**
	 * Staging area for pending email, insert, update and delete elements; a successful
	 * commitTransaction sends it and then replaces it with a fresh instance, so committed elements
	 * are not sent again.
	 */
	private TransactionElements transactionElementList = new TransactionElements();

	protected Authentication authentication = new Authentication();

	public void addEmailElement(EmailElement email) {
		this.getTransactionElementList().addEmailElements(email);
	}

	/**
	 * Returns 0 instead of failing when the list was set to null through setTransactionElementList
	 * or holds no email elements.
	 */
	public int getEmailListSize() {
		if (this.getTransactionElementList() != null
				&& this.getTransactionElementList().getEmailElements() != null) {
			return this.getTransactionElementList().getEmailElements().size();
		} else {
			return 0;
		}
	}

	public TransactionElements getTransactionElementList() {
		return transactionElementList;
	}

	public void setTransactionElementList(
			TransactionElements transactionElementList) {
		this.transactionElementList = transactionElementList;
	}

	public void init(AuthorizationRequest request)
			throws PririTiaAuthorizationException {
		ScalabilityWatch watch = new ScalabilityWatch();
		watch.start();
		boolean success = false;
		Exception e = null;
		try {
			// The agent's type is written into the request before serialization, so it travels
			// with the XML; cacheUserInfomation runs only when getAuthorization returned without
			// throwing.
			request.setAuthorizationType(this.getType());
			this.getAuthorization(request);
			this.cacheUserInfomation(request);
			success = true;
		} catch (Exception ex) {
			log.error("init authorization failed! AuthorizationRequest:\n"
					+ request);
			e = ex;
		} finally {
			watch.stop();
		}

		// The scalability log always receives the outcome and the elapsed time; only after that is
		// a captured failure rethrown, wrapped.
		ScalabilityLogger.log("AUTHORIZATION", success, watch.getTime(), 1, e);
		if (e != null) {
			throw new PririTiaAuthorizationException(e);
		}
	}

	public void reload() throws PririTiaAuthorizationException {
	    // Starts from an empty request that the subclass fills through setRequest, then reruns the
	    // whole init path, so everything is fetched and cached again.
	    AuthorizationRequest request = new AuthorizationRequest();
	    setRequest(request);
	    init(request);
	}
	
	public abstract void setRequest(AuthorizationRequest request);

	public abstract int getType();

	public abstract void cacheUserInfomation(AuthorizationRequest request);

	protected abstract void setAuthorizationType(TransactionRequest request);

	public void addDataSetListener(AuthorizationChangeNotifyListener listener) {
		changeNotifyListeners.add(listener);
	}

	public void removeDataSetListener(AuthorizationChangeNotifyListener listener) {
		changeNotifyListeners.remove(listener);
	}

	/**
	 * Returns null for any type other than TYPE_USER_AUTH_AGENT (1) or TYPE_NODE_AUTH_AGENT (2).
	 */
	public static AuthorizationAgent createAuthorizationAgent(int type) {
		AbstractAuthorizationAgent auth = null;
		if (type == AuthorizationAgent.TYPE_USER_AUTH_AGENT) {
			auth = UserAuthorizationAgentImpl.createUserAuthorizationAgent();
		}

		if (type == AuthorizationAgent.TYPE_NODE_AUTH_AGENT) {
			auth = NodeAuthorizationAgentImpl.createNodeAuthorizationAgent();
		}

		return auth;
	}

	protected AuthorizationResponse getAuthorization(AuthorizationRequest req)
			throws Exception {
		AuthorizationResponse response = null;
		// The bracketed label of type, user id, node id, user name and auth code is attached to
		// the outer stopwatch when it ends in finally, whether or not the call succeeded.
		StringBuffer userInfoForStopWatch = new StringBuffer();
		userInfoForStopWatch.append("[");
		userInfoForStopWatch.append(req.getAuthorizationType());
		userInfoForStopWatch.append("]");
		userInfoForStopWatch.append("[");
		userInfoForStopWatch.append(req.getUserId());
		userInfoForStopWatch.append("]");
		userInfoForStopWatch.append("[");
		userInfoForStopWatch.append(req.getNodeId());
		userInfoForStopWatch.append("]");
		userInfoForStopWatch.append("[");
		userInfoForStopWatch.append(req.getUserName());
		userInfoForStopWatch.append("]");
		userInfoForStopWatch.append("[");
		userInfoForStopWatch.append(req.getAuthCode());
		userInfoForStopWatch.append("]");

		StopWatch authWatchAuthorization = new StopWatch("Authorization.1(init)");
		authWatchAuthorization.begin();
		try {
			StopWatch watchToXML = new StopWatch("Authorization.init.1(toXML)");
			watchToXML.begin();
			// ************************** Sending ***********************************
			String xmlContent = XStreamUtil.toXML(req);
			watchToXML.end("length:" + xmlContent.length());
			// The endpoint path and port are read from the priritia4 bundle on every call, so a
			// changed setting applies to the next request.
			String url = ResourceUtilities.getResourceString("priritia4",
					"AuthorizationUrlPath");
			int port = ResourceUtilities.getResourceInt("priritia4",
					"SecuredServletPort");
			Map parameters = new HashMap();
			parameters.put("Authorization", xmlContent);
			// Each attempt repeats the full post, inflate and parse; the first fully parsed reply
			// breaks out, and any exception along the way, including a null body, counts as a
			// failed attempt.
			for (int i = 1; i <= MAX_RETRY; i++) {
				try {
					byte[] responseData = HttpClientUtility.executeHttpsPost(
							url, port, parameters);
					if (responseData == null) {
						throw new PririTiaAuthorizationException(
								"response data is null.");
					}
					// ************************** receiving *******************************************
					String xmlResponse = new String(DeflaterCompression
							.decompress(responseData), "UTF-8");
					StopWatch watchFromXML = new StopWatch(
							"Authorization.init.2(FromXML)");
					watchFromXML.begin();
					response = (AuthorizationResponse) XStreamUtil
							.fromXML(xmlResponse);
					watchFromXML.end("length:" + xmlResponse.length());
					break;
				} catch (Exception e) {
					e.printStackTrace();
					// Failures before the last attempt are retried. Failure of attempt MAX_RETRY
					// is wrapped and escapes to the outer catch, which logs it and wraps it again.
					if (i < MAX_RETRY) {
						if (i % MAX_CONTINUE_RETRY == 0) {
							Thread.sleep(this.authorizationRetryWaitTime);
							if (DEBUG) {
								log.debug("retry getAuthorization...(later on sleep)" + i);
							}
						} else {
							if (DEBUG) {
								log.debug("retry getAuthorization..." + i);
							}
						}
					} else {
						throw new PririTiaAuthorizationException(e);
					}
				}
			}
		} catch (Exception e) {
			log.error("", e);
			throw new PririTiaAuthorizationException(e);
		} finally {
			authWatchAuthorization.end(userInfoForStopWatch.toString());
		}
		// A reply without mapped objects is treated as failed authentication; otherwise each
		// object goes to the subclass in list order before the response is returned.
		List mappedObjects = response.getMappedObjects();
		if (mappedObjects != null) {
			Iterator it = mappedObjects.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				this.processResponseObject(object);
			}
			return response;
		} else {
			throw new PririTiaAuthorizationException(
					"no grant information returned. your authentication information is wrong! rquest = "
							+ req);
		}
	}

	protected abstract void processResponseObject(Object object)
			throws Exception;

	protected abstract boolean verifyAuthenticationInformation();

	protected void setAuthenticationInformation(Authentication authentication) {
		this.authentication = authentication;
	}

	public Map commitTransaction() throws PririTiaAuthorizationException {
		return this.commitTransaction(false);
	}

	/**
	 * Returns null without sending or clearing the staged elements when the subclass rejects the
	 * authentication information. Otherwise the elements are replaced by relationship-free clones
	 * and sent, and the server's id map is returned. Any failure is logged and rethrown as a
	 * generic authorization exception, and the staged clones stay in place.
	 */
	public Map commitTransaction(boolean waitForTxnCompleted)
			throws PririTiaAuthorizationException {
		Map idMap = null;
		try {
			if (!verifyAuthenticationInformation()) {
				log
						.error(" No permission for this operation!");
				return null;
			}
			cutTheNoNecessaryObject();
			TransactionResponse response = null;
			response = updateAuthorization(waitForTxnCompleted);
			idMap = response.getIdMap();
		} catch (Exception ex) {
			log.error("Error occoured when update authorization! ", ex);
			throw new PririTiaAuthorizationException(
					"update authorization failed!");
		}
		// The reset happens only after a successful update, so a failed commit can be retried with
		// the same elements.
		this.transactionElementList = new TransactionElements();
		return idMap;
	}

	/**
	 * Replaces the insert, update and delete lists with clones whose relationships are removed, so
	 * the originals held by callers keep their relationships. A null or empty list becomes an
	 * empty list.
	 */
	public void cutTheNoNecessaryObject() {
		List clonedInsertList = new ArrayList();
		List clonedUpdateList = new ArrayList();
		List clonedDeleteList = new ArrayList();
		processCut(transactionElementList.getInsertElements(), clonedInsertList);
		processCut(transactionElementList.getUpdateElements(), clonedUpdateList);
		processCut(transactionElementList.getDeleteElements(), clonedDeleteList);
		transactionElementList.setInsertElements(clonedInsertList);
		transactionElementList.setUpdateElements(clonedUpdateList);
		transactionElementList.setDeleteElements(clonedDeleteList);
	}

	/**
	 * Every entry is cast to ClientDataObject, so any other element type raises
	 * ClassCastException; clones are appended in source order.
	 */
	private void processCut(List list, List cloneList) {
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				ClientDataObject clientObject = (ClientDataObject) list.get(i);
				ClientDataObject clonedObject = (ClientDataObject) clientObject
						.clone();
				clonedObject.removeRelationShip();
				cloneList.add(clonedObject);
			}
		} else {
			return;
		}
	}

	public TransactionResponse updateAuthorization(boolean waitForTxnCompleted)
			throws Exception {
		boolean success = false;
		Exception exception = null;
		ScalabilityWatch watch = new ScalabilityWatch();
		TransactionResponse response = null;
		TransactionRequest request = null;
		String xmlContent = null;
		String url = null;
		int port = 0;
		Map parameters = null;
		StringBuffer userInfoForStopWatch = new StringBuffer();
		StopWatch authWatch = new StopWatch("Authorization.2(update)");

		watch.start();
		authWatch.begin();
		try {
			url = ResourceUtilities.getResourceString("priritia4",
					"AuthorizationUrlPath");
			port = ResourceUtilities.getResourceInt("priritia4",
					"SecuredServletPort");

			// The request carries the authentication fields set by the subclass, then the whole
			// staging list as one element, then the agent's type.
			request = new TransactionRequest();
			setAuthenticationParameter(request);

			request.getTxnElements().add(this.transactionElementList);
			setAuthorizationType(request);

			userInfoForStopWatch.append("[");
			userInfoForStopWatch.append(request.getAuthorizationType());
			userInfoForStopWatch.append("]");
			userInfoForStopWatch.append("[");
			userInfoForStopWatch.append(request.getUserId());
			userInfoForStopWatch.append("]");
			userInfoForStopWatch.append("[");
			userInfoForStopWatch.append(request.getNodeId());
			userInfoForStopWatch.append("]");
			userInfoForStopWatch.append("[");
			userInfoForStopWatch.append(request.getUserName());
			userInfoForStopWatch.append("]");
			userInfoForStopWatch.append("[");
			userInfoForStopWatch.append(request.getAuthCode());
			userInfoForStopWatch.append("]");

			StopWatch watchToXML = new StopWatch("Authorization.update.1(toXML)");
			watchToXML.begin();
			// ************************** sending *****************************
			xmlContent = XStreamUtil.toXML(request);
			watchToXML.end("length:" + xmlContent.length());
			parameters = new HashMap();
			parameters.put("Authorization", xmlContent);

			// Uses the same retry scheme as getAuthorization, but a reply with response code 1
			// goes through processError. For error codes 0 to 2 processError throws inside the
			// try, so the server error becomes a retried attempt.
			for (int i = 1; i <= MAX_RETRY; i++) {
				try {
					byte[] responseData = HttpClientUtility.executeHttpsPost(
							url, port, parameters);
					if (responseData == null) {
						throw new PririTiaAuthorizationException(
								"response data is null.");
					}
					// ************************** receiving *******************************************
					String xmlResponse = new String(DeflaterCompression
							.decompress(responseData), "UTF-8");
					StopWatch watchFromXML = new StopWatch(
							"Authorization.update.2(fromXML)");
					watchFromXML.begin();
					response = (TransactionResponse) XStreamUtil
							.fromXML(xmlResponse);
					watchFromXML.end("length:" + xmlResponse.length());
					// response code 1 marks a server-side error
					if (response.getResponseCode() == 1) {
						processError(response);
					} else {
						success = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (i < MAX_RETRY) {
						if (i % MAX_CONTINUE_RETRY == 0) {
							Thread.sleep(this.authorizationRetryWaitTime);
							if (DEBUG) {
								log
										.debug("retry updateAuthorization...(later on sleep)"
												+ i);
							}
						} else {
							if (DEBUG) {
								log.debug("retry updateAuthorization..." + i);
							}
						}
						// Skips the notification and the return for this failed attempt.
						continue;
					} else {
						throw new PririTiaAuthorizationException(e);
					}
				}
				// Reached only after an attempt that did not throw; notification and return both
				// happen inside the loop.
				sendChangeNotification(response, waitForTxnCompleted);
				return response;
			}
		} catch (Exception ex) {
			log.error("", ex);
			exception = ex;
			throw new PririTiaAuthorizationException(ex);
		} finally {
			watch.stop();
			authWatch.end(userInfoForStopWatch.toString());
			// Logged in finally, so a scalability record is written for success and failure alike;
			// success is true only when the reply's response code was not 1.
			ScalabilityLogger.log("AUTHORIZATION-UPDATE", success, watch
					.getTime(), 1, exception);
		}
		// When MAX_RETRY is configured below 1 the loop never runs and null is returned.
		return response;
	}

	protected abstract void setAuthenticationParameter(TransactionRequest request);

	/**
	 * Notifies the process-wide agent of the same type obtained from CommunicationFactory, not
	 * necessarily this instance, so a clone that commits still refreshes the shared agent.
	 */
	private void notifyMyself() {
		int type = getType();
		if (type == AuthorizationAgent.TYPE_USER_AUTH_AGENT) {
			AbstractAuthorizationAgent authorizationAgent = (AbstractAuthorizationAgent) CommunicationFactory
					.getSingleton().getUserAuthorizationAgentSingleton();
			authorizationAgent.notifyAuthorizationChanged();
		}
		if (type == AuthorizationAgent.TYPE_NODE_AUTH_AGENT) {
			AbstractAuthorizationAgent authorizationAgent = (AbstractAuthorizationAgent) CommunicationFactory
					.getSingleton().getNodeAuthorizationAgentSingleton();
			authorizationAgent.notifyAuthorizationChanged();
		}
	}

	private void sendChangeNotification(
			final TransactionResponse response) {
		sendChangeNotification(response, false);
	}

	private void sendChangeNotification(
			final TransactionResponse response,
			boolean waitLocalTxnCompleted) {
		// With false, the local notification is queued on the WorkDistributor and the caller
		// returns at once; with true, it runs on the caller's thread before commitTransaction
		// returns.
		if (waitLocalTxnCompleted == false) {
			Runnable work = new Runnable() {
				public void run() {
					notifyMyself();
				}
			};
			WorkDistributor.getWorkDistributorSingleton().doWork(
					1, work);// notifyLocal
		} else {
			notifyMyself();
		}

		// The remote notifications always run asynchronously. Each sends one AuthorizationChange
		// of type 1 to the participant list that the server returned under the insert, update or
		// delete key of the id map.
		Runnable work = new Runnable() {
			public void run() {
				String discription = "there are some new folder shared to you.";
				AuthorizationChange change = new AuthorizationChange(
						1, discription);
				AuthorizationUtil.sendAuthorizationChange(change,
						(List) response.getIdMap().get(
								"grantedParticipants_insert"));
				discription = "there are some changes happened for your sharing resource.";
				change = new AuthorizationChange(
						1, discription);
				AuthorizationUtil.sendAuthorizationChange(change,
						(List) response.getIdMap().get(
								"grantedParticipants_update"));
				discription = "some of your sharing resources are cancelled.";
				change = new AuthorizationChange(
						1, discription);
				AuthorizationUtil.sendAuthorizationChange(change,
						(List) response.getIdMap().get(
								"grantedParticipants_DELETE"));
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(
				1, work);// changeNotification		
	}

	/**
	 * Maps error codes 0, 1 and 2 to a description and throws with the server's message; any other
	 * code returns without throwing.
	 */
	private void processError(TransactionResponse response)
			throws PririTiaAuthorizationException {
		int errorCode = response.getErrorCode();
		log.warn("Error code is : " + errorCode);
		String discription = null;
		switch (errorCode) {
		case 0:
			discription = " - ServerError: general error!";
			break;
		case 1:
			discription = " - ServerError: no permission error!";
			break;
		case 2:
			discription = " - ServerError: hibernate operation error!";
			break;
		default:
			break;
		}
		if (discription != null) {
			throw new PririTiaAuthorizationException(discription, response
					.getErrorMessage());
		}
	}

	protected abstract void updateCacheData(TransactionRequest request,
			TransactionResponse response);

	/**
	 * Deep-copies the agent by writing it to an in-memory object stream and reading it back. The
	 * method is synchronized, so no other synchronized call sees the temporarily emptied listener
	 * list.
	 */
	public synchronized AuthorizationAgent getClone()
			throws PririTiaAuthorizationException {

		AuthorizationAgent authorizationAgent = null;

		List changeNotifyListenersBackUp = changeNotifyListeners;

		ObjectOutputStream objectOutputStream = null;
		ObjectInputStream objectInputStream = null;

		try {
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();

			objectOutputStream = new ObjectOutputStream(byteOutputStream);
			// The copy starts with no listeners because an empty list is serialized in their
			// place; the originals are restored right after writeObject.
			changeNotifyListeners = new ArrayList();
			objectOutputStream.writeObject(this);
			changeNotifyListeners = changeNotifyListenersBackUp;

			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(
					byteOutputStream.toByteArray());
			objectInputStream = new ObjectInputStream(byteInputStream);
			authorizationAgent = (AuthorizationAgent) objectInputStream
					.readObject();
			// The subclass links the copy's client data objects back to the copy.
			this.setAuthorizaitonAgentIntoClientDataObject(authorizationAgent);
		} catch (Exception ex) {
			log.error("clone failed!", ex);
			throw new PririTiaAuthorizationException(ex);
		} finally {
			
			// Both streams are closed in finally whether or not the copy succeeded, and a close
			// failure is only logged.
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
			
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}

		return authorizationAgent;
	}

	protected abstract void setAuthorizaitonAgentIntoClientDataObject(
			AuthorizationAgent authorizationAgent);

}
