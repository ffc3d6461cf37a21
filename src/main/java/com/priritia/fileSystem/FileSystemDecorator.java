/*
 * Base for layers stacked on another FileSystemInterface: outgoing actions pass down to the
 * supplier, and actions the supplier reports pass up to this layer's own listeners. The
 * constructor registers the layer with its supplier, so from then on it receives that supplier's
 * actions.
 */
package com.priritia.fileSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class FileSystemDecorator implements FileSystemInterface, FileActionListener
{
    protected final List listenerList = Collections.synchronizedList(new ArrayList());
    protected FileSystemInterface supplier = null;


    public FileSystemDecorator(FileSystemInterface fsi)
    {
        // With no supplier the layer registers nowhere, and sendFileActions drops every list.
        if(fsi == null)
            return;
        supplier = fsi;
        supplier.addFileActionListener(this);
    }

    public void addFileActionListener(FileActionListener fsl)
    {
        listenerList.add(fsl);
    }

    public void removeFileActionListener(FileActionListener fsl)
    {
        listenerList.remove(fsl);
    }

    public void sendFileActions(List fsal)
    {
        if(fsal == null || fsal.size() == 0)
            return;
        if(supplier == null)
            return;
        supplier.sendFileActions(fsal);
    }
    
    public void receiveFileActions(List fsal)
    {
        sendUpReceiveFileActions(fsal);
    }

    protected void sendUpReceiveFileActions(List fsal)
    {
        if(fsal == null || fsal.isEmpty())
            return;
        // Iterates over a copy, so a listener can add or remove listeners during delivery without
        // breaking this loop.
        Iterator iter = new ArrayList(listenerList).iterator();
        while(iter.hasNext())
        {
            FileActionListener fsl = (FileActionListener)(iter.next());
            fsl.receiveFileActions(fsal);
        }
    }
}
