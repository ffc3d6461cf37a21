/*
 * Encrypts the non-special attributes of outgoing messages with a secret key for the message's
 * source participant, and decrypts them on receipt, changing messages in place. When sending, an
 * attribute already wrapped, for example by compression, has its inner value serialized and
 * encrypted in place, and its compressed flag is kept. A plain value is serialized, encrypted and
 * wrapped. When receiving, the key for the same source is looked up, and only wrappers with the
 * encrypted flag set are touched. Compressed ones are left wrapped for the decompression step, and
 * the others are replaced by the original object.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.ChannelProcessor;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.Converter;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * <p>Title: EncryptionChannelProcessor</p>
 * <p>Description:
 * use secret key to encrypt/dycrypt data payload.</p>
 *
 */
public class EncryptionChannelProcessor implements ChannelProcessor {

	private static Logger log = LoggerFactory.getLogger(EncryptionChannelProcessor.class);
	private static final boolean DEBUG = log.isDebugEnabled();
	/**
	 * One SecurityAgent is created when the class loads and is shared by every instance for key
	 * generation, lookup, encryption and decryption.
	 */
	private static SecurityAgent securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();
	public void init() throws Exception {
		log.debug("init");

	}
	

	/**
	 * encrypt outgoing message
	 *
	 */
	public List processMessageSending(List messages) throws Exception {
		for (int i = 0; i < messages.size(); i++) {
			if(DEBUG) {
				log.debug("encrypt message");
			}
			ParticipantId pid = ((Message)messages.get(i)).getSource();
			// The key is chosen per source participant, and the receiving side fetches it with
			// getSecretKey using that same source id, so both ends must resolve the same key for a
			// given sender.
			SecretKey secretKey = securityAgent.generateSecretKey(pid, false);
			Message message = (Message)messages.get(i);
			for(Iterator it = message.getAttributeNames().iterator(); it.hasNext();) {
				String name = new String((String)it.next());
				if(!CommunicationUtility.isSpecialItem(name)) {
					Object val = message.getAttribute(name);
					if(val instanceof ChannelProcessorAttributeValue) {
						ChannelProcessorAttributeValue processedVal = (ChannelProcessorAttributeValue)val;
						// The inner value is serialized before encryption, so on receipt
						// Converter.getObject restores it to its earlier form, such as the
						// compressed byte array.
						byte[] data = securityAgent.encryptData(Converter.getBytes(processedVal.getAttrValue()), secretKey);
						processedVal.setAttrValue(data);
						processedVal.setIsEncrypted(true);
					}
					else {
						ChannelProcessorAttributeValue processedVal = new ChannelProcessorAttributeValue();
						byte[] data = securityAgent.encryptData(Converter.getBytes(val), secretKey);
						processedVal.setAttrValue(data);
						processedVal.setIsEncrypted(true);
						message.addAttribute(name, processedVal);
					}
				}
			}
		}
		return messages;
	}

	/**
	 * dycrypt incoming message
	 *
	 */
	public List processMessageReceiving(List messages) throws Exception {
		for (int i = 0; i < messages.size(); i++) {
			Message message = (Message)messages.get(i);
			if(DEBUG) {
				log.debug("decryypt message");
			}
			
			ParticipantId pid =  message.getSource();
			
			SecretKey secretKey = securityAgent.getSecretKey(pid);
			for(Iterator it = message.getAttributeNames().iterator(); it.hasNext();) {
				String name = (String)it.next();
				Object val = message.getAttribute(name);
				if(val instanceof ChannelProcessorAttributeValue) {
					ChannelProcessorAttributeValue processedVal = (ChannelProcessorAttributeValue)val;
					if(processedVal.getIsEncrypted()) {
						if(processedVal.getIsCompressed()) {
							// The decrypted object goes back into the same wrapper, and the
							// compressed flag stays set for the compression processor to act on.
							// The encrypted flag is not cleared here.
							processedVal.setAttrValue(
									(Serializable)Converter.getObject(
											securityAgent.decryptData((byte[])processedVal.getAttrValue(), secretKey)));
						}
						else {
							// With no compression involved, the wrapper is replaced by the
							// decrypted, deserialized value, which leaves the attribute as it was
							// before sending.
							message.addAttribute(name,(Serializable)Converter.getObject(securityAgent.decryptData(
									(byte[])processedVal.getAttrValue(), secretKey)));
							
						}
					}
				}
				
			}
		}
		return messages;
	}

}
