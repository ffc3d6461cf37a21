package com.priritia.communication.authorization.dataObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List implementation that keeps an id index of its ClientDataObjects.
 */
public class ClientDataKeyedListImpl extends ArrayList implements ClientDataKeyedList{

    /**
     * Id index kept beside the list. Adding an element whose id is already present replaces the
     * earlier entry, so lookup returns the latest one.
     */
    private HashMap map = new HashMap();

    /**
       * Look up an  ClientDataObject in the list by id
       *
       * @param key ClientDataObject id
       *
       * @return ClientDataObject found
       */
  public ClientDataObject get(Long key){
    // This overload is chosen only for a Long argument; an int still goes to the positional get.
    // Unknown ids give null.
    return (ClientDataObject)map.get(key);
  }

  /**
   * Insert the element at the index and index it by id
   */
  public void add(int index, Object element){
    super.add(index, element);
    map.put (((ClientDataObject)element).getId(), element);
  }

  /**
   * Append the element and index it by id
   */
  public boolean add(Object element){
    // Indexes first, so an element that is not a ClientDataObject fails the cast before the list
    // changes.
    map.put (((ClientDataObject)element).getId(), element);
    return super.add(element);
  }

  /**
   * Clear the list and the id index
   */
  public void clear(){
    super.clear();
    map.clear();
  }

  /**
   * Override the clone method. We will put all of the objects into the new list.
   * @return Object
   */
  public Object clone(){
    // Rebuilt through add so the copy gets its own index; the elements are shared, not copied.
    ClientDataKeyedList newList = new ClientDataKeyedListImpl();
    for (int i=0; i<this.size(); i++){
      newList.add(this.get(i));
    }
    return newList;
  }

  /**
   * Remove the element at the index and drop it from the id index
   */
  public Object remove(int index){
    Object newObject = super.remove(index);
    map.remove(((ClientDataObject)newObject).getId());
    return newObject;
  }

  /**
   * Replace the element at the index and index the new one by id
   */
  public Object set(int index, Object element){
    Object oObject = super.set(index, element);
    map.put (((ClientDataObject)element).getId(), element);
    return oObject;
  }
}
