/*
 * Splits outgoing messages whose serialized size exceeds a threshold into segment messages
 * carrying f-total, f-total-size, f-seq-id and f-data, and reassembles them on receipt. When the
 * descriptor disables reliability, every outgoing message or segment is stamped with an increasing
 * ChannelProcessorMessageSequenceID. In that case the receiver drops late or duplicate ids and
 * discards a partly collected set when it detects a gap. Segments collect in the shared segments
 * list until the one with the last sequence number arrives; they are then concatenated and
 * deserialized back into the original message. The instance keeps the send counter, the expected
 * receive id and the pending segments between calls.
 */
package com.priritia.communication.channel.channelProcessor;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.channel.ChannelProcessor;
import com.priritia.communication.channel.ChannelProcessorDescriptor;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.Converter;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class provide the basic functionality of message fragmentation. 
 * It will check each outgoing message and divide it into different sub-messages 
 * if its size is larger than a give value. The number of incoming messages 
 * may be different with the number of outgoing messages because of fragmentation. 
 *
 * We use extra properties of message: "f-seq-id", "f-total", "f-total-size" and "f-data" for each 
 * sub-message.
 * 
 */
public class FragmentationChannelProcessor implements ChannelProcessor {
	
	private static Logger log = LoggerFactory.getLogger(CompressionChannelProcessor.class);
	
	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * The descriptor of the channel processor in XML configuration.
	 */
	private final ChannelProcessorDescriptor desc;
	
	/**
	 * indicate the sequence id of the next coming message
	 */
	private long nextToReceive;
	
	/**
	 * sequence ID of outgoing message
	 */
	private long seqenceId = 1;
	
	/**
	 * sub messages of current defragment procedure
	 */
	private List segments = null;
	
	/**
	 * This value is both the length of each segment and the size above which a message is split.
	 * It is taken from the descriptor when positive, otherwise it is 20000.
	 */
	private final int mimFragmentationSize;
	
	public FragmentationChannelProcessor(ChannelProcessorDescriptor desc) {
		super();
		this.desc = desc;
		segments = Collections.synchronizedList(new ArrayList());
		//initialized expect next to received message sequence id
		this.nextToReceive = nextId(seqenceId);
		if(desc.getMimFragmentationSize() > 0) {
			mimFragmentationSize = desc.getMimFragmentationSize();
		}
		else {
			mimFragmentationSize = 20000;
		}
	}

	public void init() throws Exception {
		log.debug("init of FragmentationChannelProcessor");		
	}
	
	/**
	 * The sequence check is only done when reliability is not enabled.
	 */
	public List processMessageReceiving(List messages) throws Exception {
		List results = new ArrayList(messages.size());
		for(Iterator it = messages.iterator(); it.hasNext();) {
			Message message = (Message)it.next();
			if(DEBUG) {
				log.debug("rev:"+message.toString());
			}
			
			if(!desc.isEnableReliability()) {
				// The attribute must be present, which requires the sending side to run with
				// reliability disabled as well.
				long seqID = message.getLongAttribute("ChannelProcessorMessageSequenceID");
				//late or duplicate message, just drop it
				if(nextToReceive > seqID) {
					// For example, if id 5 is expected and id 3 arrives, message 3 is skipped and
					// the expected id stays at 5.
					continue;
				}
				//correct sequence
				else if(nextToReceive == seqID) {
					this.nextToReceive = nextId(seqID);
				}
				//sequence missed, we will drop current list of segments firstly.
				else if(nextToReceive < seqID) {
					// If id 5 is expected and id 8 arrives, the expected id becomes 9 and pending
					// segments are discarded. Message 8 is also dropped if it is itself a segment,
					// because its set can no longer be complete.
					this.nextToReceive = nextId(seqID);
					if(!checkSegments(message)) {
						continue;
					}
				}
			}
			
			// Only segments carry f-total, so a message without it is passed through unchanged.
			if(message.getAttribute("f-total") == null) {
				results.add(message);
			}
			else {
				dealSegment(message, results);
			}
		}
		return results;
	}

	/**
	 * drop pending segments
	 * return true if the message is not a segment
	 */
	private boolean checkSegments(Message message) {
		// Pending segments are discarded whether or not the current message is a segment.
		boolean result = (message.getAttribute("f-total") == null);
		//clear all not completed sets
		this.segments.clear();
		return result;
	}

	
	/**
	 * Errors while assembling are only logged, so it can continue to  
	 * work to receive later messages.
	 */
	private void dealSegment(Message message, List results) throws Exception {
		// A set is handled only when its last segment arrives. For example, with f-total 3 and ids
		// 0, 1 and 2 all received, the list holds 3 entries and is assembled. If id 1 was lost,
		// the list holds 2, and the set is discarded without output.
		segments.add(message);
		int totalSegments = message.getIntegerAttribute("f-total");
		int seqId = message.getIntegerAttribute("f-seq-id");
		if(totalSegments == (seqId + 1)) {
			if(segments.size() == totalSegments) {
				try {
					assembleSegments(results);
				}
				catch(Exception e) {
					// A failed assembly produces no message, and the clear below still empties the
					// list so later sets start fresh.
					log.error(e);
				}
			}
			segments.clear();
		}
	}

	/**
	 * Rebuilds original messages from the pending list. It requires the first segment to have id 0
	 * and a total above 1, and each later segment to have the same total and the next consecutive
	 * id. When the last id is reached, the concatenated f-data bytes are deserialized into a
	 * Message.
	 */
	private void assembleSegments(List results) throws Exception {
		ByteArrayOutputStream baos = null;
		int segmentCount = 0;
		Message defragmentMessage;
		int seqNo = 0;
		boolean startDefragment = false;
		for(Iterator it = segments.iterator(); it.hasNext();) {
			Message message = (Message)it.next();
			int currentSegmentCount = message.getIntegerAttribute("f-total");
			int totalSize = message.getIntegerAttribute("f-total-size");
			int currentSeqNo = message.getIntegerAttribute("f-seq-id");
			byte[] segmentData = (byte[])message.getAttribute("f-data");
			if(!startDefragment) {
				startDefragment = true;
				segmentCount = currentSegmentCount;
				// The stream is sized from the sender's serialized length, so the appended f-data
				// bytes normally fit without growing it.
				baos = new ByteArrayOutputStream(totalSize+1);
				if(segmentCount <= 1 || currentSeqNo != 0) 
					throw new Exception("invalid segment message");
			}
			//check sequence on correctness
			else if(segmentCount != currentSegmentCount 
					|| currentSeqNo >= segmentCount 
					||currentSeqNo != (seqNo+1)) {
				throw new Exception("invlid segment message");
			}
			seqNo = currentSeqNo;
			
			if(DEBUG) {
				log.debug("Segmented message's segment id "+seqNo+
						", length:"+segmentData.length);
			}
			baos.write(segmentData);
			if((seqNo + 1) == segmentCount) {
				defragmentMessage = (Message)Converter.getObject(baos.toByteArray());
				results.add(defragmentMessage);
				// Resetting the state lets another complete set that follows in the list be
				// assembled in the same pass.
				baos.reset();
				startDefragment = false;
				seqNo = 0;
				segmentCount = 0;
			}
		}
	}

	public List processMessageSending(List messages) throws Exception {

		List results = new ArrayList(messages.size());
		for (int i = 0; i < messages.size(); i++) {
			Message message = (Message)messages.get(i);
			// A reported size of 0 or one above the threshold leads to serialization, which also
			// gives the exact byte count. A message already known to be small is passed on without
			// being serialized.
			int totalSize = message.getMessageSize();
			
			byte[] objectByteArray = null;
			if(totalSize == 0 || totalSize > mimFragmentationSize) {
				objectByteArray = Converter.getBytes(message);
				totalSize = objectByteArray.length;
			}
			if( totalSize > mimFragmentationSize) {
				// Here we will just break the message into different different segments.
				int segmentCount = totalSize / mimFragmentationSize;
				if(segmentCount*mimFragmentationSize < totalSize) {
					segmentCount++;
				}
				
				if(DEBUG) {
					log.debug("Message with Id:"+message.getMessageId()+
							" has segments:"+segmentCount+", total length:"+totalSize);
				}
				for(int seqNo = 0; seqNo < segmentCount; seqNo++) {
					int srcPos = seqNo*mimFragmentationSize;
					int length = mimFragmentationSize;
					if((seqNo+1)*mimFragmentationSize > totalSize) {
						// Only the final segment can be shorter: for seqNo 2 in that example,
						// 3*20000 > 45000, so its length is 45000 - 40000 = 5000.
						length = totalSize - seqNo*mimFragmentationSize;
					}
					byte[] segmentData = new byte[length];
					if(DEBUG) {
						log.debug("Segmented message's segment id "+seqNo+
								", length:"+length);
					}
					System.arraycopy(objectByteArray, srcPos, segmentData, 0, length);
					// Each segment copies the destinations, priority, source and source routing
					// agent so that it is delivered like the original, whose other attributes
					// travel inside f-data.
					Message segment = CommunicationFactory.getSingleton().createMessage();
					segment.setDestinations(message.getDestinations());
					segment.setPriority(message.getPriority());
					segment.setSource(message.getSource());
					RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
					if(sourceRoutingAgentId!=null) {
						CommunicationUtility.setSourceRoutingAgent(segment, sourceRoutingAgentId);
					}
					segment.addAttribute("f-total", segmentCount);
					segment.addAttribute("f-total-size", totalSize);
					segment.addAttribute("f-seq-id", seqNo);
					segment.addAttribute("f-data", segmentData);
					//This only works on unreliability of protocol level
					if(!desc.isEnableReliability()) {
						// Each segment takes its own sequence id, so the receiver sees the
						// segments of a set as consecutive ids.
						segment.addAttribute("ChannelProcessorMessageSequenceID", getNextSeqId());
					}
					if(DEBUG) {
						log.debug("send:"+segment.toString());
					}
					results.add(segment);
				}
			}
			else {
				if(!desc.isEnableReliability()) {
					message.addAttribute("ChannelProcessorMessageSequenceID", getNextSeqId());
				}
				results.add(message);
			}
		}
		
		return results;
	}

	/**
	 * Synchronized so that concurrent senders never share an id. After Long.MAX_VALUE the counter
	 * wraps to 1, skipping 0 and negative values, in the same way as nextId on the receiving side.
	 */
	private synchronized long getNextSeqId() {
		if(seqenceId == Long.MAX_VALUE) {
			seqenceId = 1;
		}
		else {
			seqenceId++;
		}
		return seqenceId;
	}

	/**
	 * Mirrors the wrap in getNextSeqId, so the expected id follows Long.MAX_VALUE with 1 instead
	 * of overflowing.
	 */
	private long nextId(long id) {
		if(id == Long.MAX_VALUE) {
			return 1;
		}
		else {
			return id+1;
		}
	}
}
