package com.priritia.fileSystem;

import java.util.List;

//	This is an object that that listens to a filesystem layer.

public interface FileActionListener
{
   /**
    * Called with actions from the layer below. The listeners shown read only the first element to
    * identify the list.
    */
   public void receiveFileActions(List pririTiaFileActionList);
}
