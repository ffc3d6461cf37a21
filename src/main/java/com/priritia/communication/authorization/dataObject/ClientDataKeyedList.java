package com.priritia.communication.authorization.dataObject;

import java.util.List;

/**
 * A list of ClientDataObjects that can also be looked up by id
 */
public interface ClientDataKeyedList extends List{

    /**
     * Look up an element by key in the list
     *
     * @param key ClientDataObject id
     *
     * @return ClientDataObject found
     */
    public ClientDataObject get(Long key);

}
