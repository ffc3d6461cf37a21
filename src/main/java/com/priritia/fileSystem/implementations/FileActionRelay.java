/*
 * Sits between a supplier file system and its own listeners. Outgoing action lists go through a
 * Java serialization round trip and then down to the supplier. Incoming lists from the supplier go
 * through the same round trip and then out to every registered listener.
 */
package com.priritia.fileSystem.implementations;

import com.priritia.fileSystem.FileActionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Vector;

public class FileActionRelay implements com.priritia.fileSystem.FileSystemInterface, FileActionListener {

    private com.priritia.fileSystem.FileSystemInterface supplier = null;
    private Vector listeners = new Vector(4);

    public FileActionRelay(com.priritia.fileSystem.FileSystemInterface supplier) {
        this.supplier = supplier;
        // Registering here is what routes the supplier's received actions into receiveFileActions
        // and from there to this relay's listeners.
        supplier.addFileActionListener(this);
    }
    
    public void addFileActionListener(FileActionListener fileActionListener) {
        listeners.add(fileActionListener);
    }

    public void removeFileActionListener(FileActionListener fileActionListener) {
        // Vector accepts duplicates, so a listener added twice is called twice per batch, and this
        // call removes only one of those entries.
        if (listeners.contains(fileActionListener)) {
            listeners.remove(fileActionListener);
        }
    }

    public void sendFileActions(List fileActions) {
        doSerializationWork(fileActions);
        supplier.sendFileActions(fileActions);
    }

    public void receiveFileActions(List fileActions) {
        doSerializationWork(fileActions);
        sendToAllListeners(fileActions);
    }

    /**
     * The deserialized copy is discarded and callers go on forwarding the original list. Any
     * failure, such as an element that cannot be serialized, is only printed, so forwarding still
     * happens.
     */
    private void doSerializationWork(Object obj) {
        try {
            // create a byte array storage to serialize to
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64000);

            // wrap the byte array with an objectoutput stream
            ObjectOutputStream oos = new ObjectOutputStream(bos);

            // serialize the object
            oos.writeObject(obj);
            oos.flush();

            // obtain the byte array
            byte[] data = bos.toByteArray();
            bos.close();

            // now wrap the byte array with an object input stream.
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bis);

            // now deserialize.
            ois.readObject();
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendToAllListeners(List fileActions) {
        for (int index=0; index < listeners.size(); index++) {
            FileActionListener fileActionListener = (FileActionListener) listeners.get(index);
            fileActionListener.receiveFileActions(fileActions);
        }
    }
}
