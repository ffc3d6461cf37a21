/*
 * Compresses message attributes on the sending side and restores them on the receiving side,
 * changing each message in place and returning the same list. On send, every attribute that
 * CommunicationUtility does not mark as special is serialized, deflate-compressed and stored as a
 * ChannelProcessorAttributeValue with the compressed flag set. On receive, any wrapper with that
 * flag set is decompressed, deserialized and put back as the plain object. The receiving side keys
 * only on the wrapper type and flag, not on the attribute name.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.Message;
import com.priritia.communication.channel.ChannelProcessor;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.Converter;
import com.priritia.util.compression.DeflaterCompression;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class CompressionChannelProcessor implements ChannelProcessor {
	
	private static Logger log = LoggerFactory.getLogger(CompressionChannelProcessor.class);

	public void init() throws Exception {
		log.debug("init");		
	}

	public List processMessageReceiving(List messages) throws Exception {
		for (int i = 0; i < messages.size(); i++) {
			Message message = (Message)messages.get(i);
			for(Iterator it = message.getAttributeNames().iterator(); it.hasNext();) {
				String name = new String((String)it.next());
				Object val = message.getAttribute(name);
				if(val instanceof ChannelProcessorAttributeValue) {
					ChannelProcessorAttributeValue processedVal = (ChannelProcessorAttributeValue)val;
					if(processedVal.getIsCompressed()) {
						// The wrapped value must be a byte array at this point; with encryption
						// also in use, it is the byte array that EncryptionChannelProcessor
						// restored into the wrapper after decrypting.
						byte[] result = DeflaterCompression.decompress((byte[])processedVal.getAttrValue());
						// Replacing the wrapper with the deserialized object restores the
						// attribute exactly as it was before sending.
						message.addAttribute(name, (Serializable)Converter.getObject(result));
					}
				}
				
			}
		}
		return messages;
	}

	public List processMessageSending(List messages) throws Exception {
		for (int i = 0; i < messages.size(); i++) {
			Message message = (Message)messages.get(i);
			for(Iterator it = message.getAttributeNames().iterator(); it.hasNext();) {
				String name = new String((String)it.next());
				if(!CommunicationUtility.isSpecialItem(name)) {
					Object val = message.getAttribute(name);
					ChannelProcessorAttributeValue processedVal = new ChannelProcessorAttributeValue();
					// The whole value is serialized before compression, so a value that is already
					// a wrapper is nested inside a new one rather than merged with it.
					processedVal.setAttrValue(DeflaterCompression.compress(Converter.getBytes(val)));
					processedVal.setIsCompressed(true);
					message.addAttribute(name, processedVal);
				}
			}
		}
		return messages;
	}

}
