/*
 * Turns a file action into the cache entity that should hold its result: child-list actions get a
 * CachedDirectory, file-info actions a ChildItemCache, and file-data actions a CachedFile. A
 * single shared instance is reached through getInstance, and it keeps no other state.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

/**
 * A factory that creates cached entities for the various file action types
 */
public class CachedFileSystemEntityFactory {

   static CachedFileSystemEntityFactory myInstance = null;


   /**
    * Builds the instance on the first call and returns that same one on every later call.
    */
   static CachedFileSystemEntityFactory getInstance() {
      if (myInstance == null) {
         myInstance = new CachedFileSystemEntityFactory();
      }

      return myInstance;
   }

   DirectoryCache createEntityForFileAction(PririTiaFileAction fileAction, String cacheName) {
      DirectoryCache entity = null;

      // Every branch below builds its entity from the file's path name.
      assert (fileAction.getFile() != null && fileAction.getFile().getPathName() != null);

      //determine the interface
      if (fileAction.getFileActionType() == FileActionType.GETCHILDLISTRESPONSE_TYPE ||
              fileAction.getFileActionType() == FileActionType.GETCHILDLISTREQUEST_TYPE) {
         //create a FileSystemItem
         entity = new CachedDirectory(fileAction.getFile().getPathName(), cacheName);

      } else if (fileAction.getFileActionType() == FileActionType.GETFILEINFOREQUEST_TYPE ||
              fileAction.getFileActionType() == FileActionType.GETFILEINFORESPONSE_TYPE) {
         //create a directoryEntity
         entity = new ChildItemCache(fileAction.getFile().getPathName(), cacheName);
      } else if (fileAction.getFileActionType() == FileActionType.GETFILEDATARESPONSE_TYPE ||
              fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE) {
         //create a FileEntity
         FileHash fileHash = null;

         // Only a data request carries a current hash; a data response builds the CachedFile with
         // a null hash.
         if (fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE) {
            fileHash = ((GetFileDataRequest) fileAction).getCurrentHash();
         }

         entity = new CachedFile(fileAction.getFile().getPathName(), cacheName, fileHash);
      }

      // Stays null for any other action type, such as a delete request.
      return entity;
   }


}
