package lorlelin.webTop.device.disksharing.util.diskDataOperations;

import lorlelin.webTop.device.disksharing.cache.DiskData;

/**
 * Carries one batch query's inputs and outputs; -1 marks a version not yet set.
 */
public class DiskDataGroupQueryResult {

    public DiskData[] diskDatas = null;         //in: should be filled with all the necessary data (deviceIDs and fileIDs at least)
    
    public int referenceVersion = -1;           //in: the versionNumber based on which this query is made
    public int versionNumberUponCompletion = -1;//out
    
}
