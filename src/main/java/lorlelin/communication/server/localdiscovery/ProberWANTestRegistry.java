/*
 * Keeps one process-wide registry, created on first use, that holds at most MAX_NUM (one) object
 * at a time. add reports whether the object holds a slot, and remove frees it. Objects are matched
 * by hashCode, not equals, so two distinct objects with equal hash codes count as the same entry.
 */
package lorlelin.communication.server.localdiscovery;

import java.util.Vector;

public class ProberWANTestRegistry {
	
	private Vector registry = null;
	private static final int MAX_NUM = 1;
	private static ProberWANTestRegistry reg = null;
	
	public ProberWANTestRegistry() {
		registry = new Vector(4, 4);
	}
	
	/**
	 * Returns true if the object is already registered or was just added, and false for null or
	 * when the registry is full.
	 */
	public static boolean add(Object object) {
		return get().addObject(object);
	}
	
	public static void remove(Object object) {
		get().removeObject(object);
	}
	
	private static ProberWANTestRegistry get() {
		if (reg == null) {
			reg = new ProberWANTestRegistry();
		}
		return reg;
	}
	
	public synchronized boolean addObject(Object object) {
		if (object == null) {
			return false;
		}
		
		for (int i=0; i<registry.size(); i++) {
			if ( registry.elementAt(i).hashCode() == object.hashCode() ) {
				return true;
			}
		}
		
		if (registry.size() < MAX_NUM) {
			registry.addElement(object);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Removes only the first entry with a matching hash code; an object not in the registry
	 * changes nothing.
	 */
	public synchronized void removeObject(Object object) {
		for (int i=0; i<registry.size(); i++) {
			if (object.hashCode() == registry.elementAt(i).hashCode()) {
				registry.removeElementAt(i);
				return;
			}
		}
	}
	
	private static void desc() {
		get().print();
	}
	
	/**
	 * Casts every entry to LocalConnectionInfo, so it expects only such objects to have been
	 * added.
	 */
	private synchronized void print() {
		System.out.println("reg: " + registry.size());
		LocalConnectionInfo info = null;
		for (int i=0; i<registry.size(); i++) {
			info = (LocalConnectionInfo) registry.elementAt(i);
			System.out.println(i + ": " + info.getUserID() + ":" + info.getCanID());
		}
	}
	
	/**
	 * If the three infos have distinct hash codes, only info1 holds the slot until it is removed.
	 * After that, info3 takes the slot and info1 is refused.
	 */
	public static void main(String args[]) {
		LocalConnectionInfo info1 = new LocalConnectionInfo(101, 200);
		LocalConnectionInfo info2 = new LocalConnectionInfo(102, 200);
		LocalConnectionInfo info3 = new LocalConnectionInfo(103, 200);
		
		add(info1);
		desc();
		
		add(info2);
		desc();
		
		add(info3);
		desc();
		
		add(info1);
		desc();
		
		add(info2);
		desc();
		
		add(info3);
		desc();
		
		System.out.println("  test a ---");
		remove(info1);
		desc();
		
		add(info3);
		desc();
		
		add(info1);
		desc();
		
		System.out.println("  test b ---");
		remove(info1);
		desc();
		
		remove(info2);
		desc();
		
		remove(info3);
		desc();
	}
}
