package com.priritia.communication.channel;

import com.priritia.util.ResourceUtilities;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This class describes the ChannelProcessor settings. The
 * ChannelProcessorDescriptor contains attributes and configuration properties
 * for the ChannelProcessors.
 * 
 */

public class ChannelProcessorDescriptor
    implements Packable, Serializable {
	
    /**
     * A fixed value keeps Java serialization compatible between builds as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 6141055215168876509L;

    private boolean enableCompression;

    private boolean enableEncryption;

    private boolean enableFragmentation;

    private boolean enableReliability;
    
    private boolean enableRegenerateSecretKey;

    private long fragmentationTimeout;

    private int mimCompressionSize;

    private int mimFragmentationSize;

    private int slidingWindowSize;

    private int slidingWindowTimeout;
    
    private int retransmitInterval;

    /**
     * Returns a new instance on every call, read from the resource file, so callers may change it
     * without affecting anyone else.
     */
    public static ChannelProcessorDescriptor getDefaultDescriptor() {
        return new ChannelProcessorDescriptor();
    }
    
    /**
     * Constructor.
     */
    public ChannelProcessorDescriptor() {
        // Every setting comes from the "priritia4_channel" resource. The peer receives this
        // descriptor in the handshake, so both ends build their processors from the same values.
        enableCompression = ResourceUtilities.getResourceBoolean("priritia4_channel", "enableCompression");
        enableEncryption = ResourceUtilities.getResourceBoolean("priritia4_channel", "enableEncryption");
        enableFragmentation = ResourceUtilities.getResourceBoolean("priritia4_channel", "enableFragmentation");
        enableReliability = ResourceUtilities.getResourceBoolean("priritia4_channel", "enableReliability");
        fragmentationTimeout = ResourceUtilities.getResourceInt("priritia4_channel", "fragmentationTimeout");
        mimCompressionSize = ResourceUtilities.getResourceInt("priritia4_channel", "mimCompressionSize");        
        mimFragmentationSize = ResourceUtilities.getResourceInt("priritia4_channel", "mimFragmentationSize");
        slidingWindowSize = ResourceUtilities.getResourceInt("priritia4_channel", "slidingWindowSize");
        slidingWindowTimeout = ResourceUtilities.getResourceInt("priritia4_channel", "slidingWindowTimeout");
        retransmitInterval = ResourceUtilities.getResourceInt("priritia4_channel", "retransmitInterval");        
        enableRegenerateSecretKey = ResourceUtilities.getResourceBoolean("priritia4_channel", "enableRegenerateSecretKey");        
    }

    /**
     * Returns compression enabled.
     * @return Compression enabled.
     */
    public boolean isEnableCompression() {
        return enableCompression;
    }

    /**
     * Returns encryption enabled.
     * @return Encryption enabled.
     */
    public boolean isEnableEncryption() {
        return enableEncryption;
    }

    /**
     * Returns fragmentation enabled.
     * @return Fragmentation enabled.
     */
    public boolean isEnableFragmentation() {
        return enableFragmentation;
    }

    /**
     * Returns reliability enabled.
     * @return Reliability enabled.
     */
    public boolean isEnableReliability() {
        return enableReliability;
    }

    /**
     * Returns fragmentation timeout.
     * @return Fragmentation timeout.
     */
    public long getFragmentationTimeout() {
        return fragmentationTimeout;
    }

    /**
     * Returns the minimum message size from which the message will be
     * compressed.
     * @return Minimum message size from which the message will be compressed.
     */
    public int getMimCompressionSize() {
        return mimCompressionSize;
    }

    /**
     * Returns the minimum message size from which the message will be
     * fragmented.
     * @return Minimum message size from which the message will be fragmented.
     */
    public int getMimFragmentationSize() {
        return mimFragmentationSize;
    }

    /**
     * Returns the sliding window size used in the reliable channel processor.
     * @return Sliding window size.
     */
    public int getSlidingWindowSize() {
        return slidingWindowSize;
    }

    /**
     * Returns the sliding window timeout.
     * @return Sliding window timeout.
     */
    public int getSlidingWindowTimeout() {
        return slidingWindowTimeout;
    }

    /**
     * Sets enable compression property.
     * @param enableCompression
     *            <code>true</code> if compression is enabled.
     */
    public void setEnableCompression(boolean enableCompression) {
        this.enableCompression = enableCompression;
    }

    /**
     * Sets enable encryption property.
     * @param enableEncryption
     *            <code>true</code> if encryption is enabled.
     */
    public void setEnableEncryption(boolean enableEncryption) {
        this.enableEncryption = enableEncryption;
    }

    /**
     * Sets enable fragmentation property.
     * @param enableFragmentation
     *            <code>true</code> if fragmentation is enabled.
     */
    public void setEnableFragmentation(boolean enableFragmentation) {
        this.enableFragmentation = enableFragmentation;
    }

    /**
     * Sets enable reliability property.
     * @param enableReliability
     *            <code>true</code> if reliability is enabled.
     */
    public void setEnableReliability(boolean enableReliability) {
        this.enableReliability = enableReliability;
    }

    /**
     * Sets fragmentation timeout.
     * @param fragmentationTimeout
     *            Fragmentation timeout.
     */
    public void setFragmentationTimeout(long fragmentationTimeout) {
        this.fragmentationTimeout = fragmentationTimeout;
    }

    /**
     * Sets the minimum message size from which the message will be compressed.
     * @param mimCompressionSize
     *            Minimum message size from which the message will be compressed.
     */
    public void setMimCompressionSize(int mimCompressionSize) {
        this.mimCompressionSize = mimCompressionSize;
    }

    /**
     * Sets the minimum message size from which the message will be fragmented.
     * @param mimFragmentationSize
     *            Minimum message size from which the message will be
     *            fragmented.
     */
    public void setMimFragmentationSize(int mimFragmentationSize) {
        this.mimFragmentationSize = mimFragmentationSize;
    }

    /**
     * Sets sliding window size.
     * @param slidingWindowSize
     *            Sliding window size.
     */
    public void setSlidingWindowSize(int slidingWindowSize) {
        this.slidingWindowSize = slidingWindowSize;
    }

    /**
     * Sets sliding window timeout.
     * @param slidingWindowTimeout
     *            Sliding window timeout.
     */
    public void setSlidingWindowTimeout(int slidingWindowTimeout) {
        this.slidingWindowTimeout = slidingWindowTimeout;
    }
    
    

    /**
     * Gets retransmit interval. 
     */
    public int getRetransmitInterval() {
        return retransmitInterval;
    }
    
    /**
     * Set retransmit interval.
     */
    public void setRetransmitInterval(int retransmitInterval) {
        this.retransmitInterval = retransmitInterval;
    }

    /**
     * Returns a string representing this object.
     * @return String representing this object.
     */
    public String toString() {
        // Lists every field by reflection, so new fields appear automatically.
        return ToStringBuilder.reflectionToString(this);
    }

	/**
	 * @return Returns <code>true</code> if the Encryption secret key is to be
	 *         regenerated and <code>false</code> otherwise.
	 */
	public boolean isEnableRegenerateSecretKey() {
		return enableRegenerateSecretKey;
	}
	
	/**
	 * @param enableRegenerateSecretKey
	 *            Sets option to regenerate Encryption secret keys.
	 */
	public void setEnableRegenerateSecretKey(boolean enableRegenerateSecretKey) {
		this.enableRegenerateSecretKey = enableRegenerateSecretKey;
	}

    /**
     * The packed form is positional: five booleans, one long, then five ints. getFrom must read
     * them in exactly this order. A new field must be added at the same position in both methods,
     * on both peers.
     */
    public void addTo(PackedClass packed) {
    	
    		packed.addBoolean(enableCompression);
    		packed.addBoolean(enableEncryption);
    		packed.addBoolean(enableFragmentation);
    		packed.addBoolean(enableReliability);
    		packed.addBoolean(enableRegenerateSecretKey);
    		packed.addLong(fragmentationTimeout);
    		packed.addInt(mimCompressionSize);
    		packed.addInt(mimFragmentationSize);
    		packed.addInt(slidingWindowSize);
    		packed.addInt(slidingWindowTimeout);
    		packed.addInt(retransmitInterval);

   }

   /**
    * Mirror of addTo. Reading in any other order silently assigns values to the wrong fields.
    */
   public void getFrom(PackedClass packed) {
    		enableCompression = packed.getBoolean();
    		enableEncryption = packed.getBoolean();
            enableFragmentation = packed.getBoolean();
            enableReliability = packed.getBoolean();
            enableRegenerateSecretKey = packed.getBoolean();
            fragmentationTimeout = packed.getLong();
            mimCompressionSize = packed.getInt();
            mimFragmentationSize = packed.getInt();  
            slidingWindowSize= packed.getInt();
            slidingWindowTimeout= packed.getInt();
            retransmitInterval= packed.getInt();
    }
}
