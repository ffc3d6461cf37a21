/*
 * Keeps one TriggerWorker per distinct agent and reconciles that set against each incoming list.
 * receiveTriggerInfoUpdate first adds and removes workers, then pushes the period to every worker,
 * so newly created ones get it as well. All changes to the worker list happen in methods
 * synchronized on this manager.
 */
package lorlelin.communication.systemalert.client.a;

import java.util.Vector;

public class TriggerWorkerManager{
	private Vector triggerWorkers = null; 
	private TriggerResultListener triggerResultListener = null;

	public TriggerWorkerManager(TriggerResultListener triggerResultListenerL){
		triggerResultListener = triggerResultListenerL;
		triggerWorkers = new Vector();
	}
	
	public void terminate(){
		removeAllWorkers();
	}
	
	public void receiveTriggerInfoUpdate(Vector triggerInfos, int triggerPeriod){
		doTriggerInfoUpdate(triggerInfos);
		doTriggerPeriodUpdate(triggerPeriod);
	}
	
	private synchronized void doTriggerPeriodUpdate(int triggerPeriod){
		TriggerWorker triggerWorker = null;
		for(int i = 0; i < triggerWorkers.size(); i++){
			triggerWorker = (TriggerWorker)triggerWorkers.elementAt(i);
			triggerWorker.setTriggerPeriod(triggerPeriod);
		}
	}
	
	private synchronized void removeAllWorkers(){
		TriggerWorker triggerWorker = null;
		for(int i = 0; i < triggerWorkers.size(); i++){
			try{
				triggerWorker = (TriggerWorker)triggerWorkers.elementAt(i);
				triggerWorker.terminate();
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		// Workers are terminated before the list is cleared, so none keeps polling after losing
		// its reference.
		triggerWorkers.removeAllElements();
	}
	
	 
	private synchronized void doTriggerInfoUpdate(Vector triggerInfosUpdate) {
		// A null list stops and drops every worker; an empty list has the same effect through the
		// loops below.
		if(triggerInfosUpdate == null){
			removeAllWorkers();
			return;				
		}
		
		TriggerWorker triggerWorker = null;
		TriggerInfo triggerInfo = null;
		
		boolean isExist = false;
		
		// The first pass removes workers whose agent is absent from the update, matched with
		// TriggerInfo.compare, which ignores order.
		for(int i = 0; i < triggerWorkers.size(); i++){
			try{
				triggerWorker = (TriggerWorker)triggerWorkers.elementAt(i);
				isExist = false;
				
				for(int j = 0; j < triggerInfosUpdate.size(); j++){
					triggerInfo = (TriggerInfo)triggerInfosUpdate.elementAt(j);
					
					if(TriggerInfo.compare(triggerWorker.getTriggerInfo(), triggerInfo)){
						isExist = true;
						break;
					}
				}
				
				if(!isExist){
					triggerWorker.terminate();
					triggerWorkers.removeElementAt(i);
					// Steps back after the removal so the element shifted into slot i is not
					// skipped.
					i--;
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		
		// The second pass starts a worker for each info that no worker matches. Duplicate infos
		// get one worker, since later entries find the worker just added.
		for(int i = 0; i < triggerInfosUpdate.size(); i++){
			try{
				triggerInfo = (TriggerInfo)triggerInfosUpdate.elementAt(i);
				isExist = false;
				
				for(int j = 0; j < triggerWorkers.size(); j++){
					triggerWorker = (TriggerWorker)triggerWorkers.elementAt(j);
					
					if(TriggerInfo.compare(triggerWorker.getTriggerInfo(), triggerInfo)){
						isExist = true;
						break;
					}
				}
				
				if(!isExist){
					triggerWorker = new TriggerWorker(triggerInfo, triggerResultListener);
					triggerWorkers.addElement(triggerWorker);
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
		
	}
	
	
}
