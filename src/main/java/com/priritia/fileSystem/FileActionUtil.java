/*
 * Checks lists of file actions for null entries and null files, and takes the first path segment
 * of a file identifier.
 */
package com.priritia.fileSystem;

import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FileActionUtil
{
   public static void verifyPririTiaFileActionList(List pririTiaFileActionList)
   {
      if(pririTiaFileActionList == null)
         throw new IllegalArgumentException("list of PririTiaFileAction objects cannot be null");
      for(int i=0; i < pririTiaFileActionList.size(); i++)
      {
         PririTiaFileAction mfa = (PririTiaFileAction)pririTiaFileActionList.get(i);
         if(mfa == null)
            throw new IllegalArgumentException("PririTiaFileAction objects cannot be null");
         if(mfa.getFile() == null)
            throw new IllegalArgumentException("PririTiaFileAction objects cannot have a null FileIdentifier");
      }
   }

   /**
    * Checks only when assertions are enabled. Always returning true lets callers write assert
    * assertPririTiaFileActionList(list), so the whole scan is skipped when assertions are off.
    */
   public static boolean assertPririTiaFileActionList(List pririTiaFileActionList)
   {
      assert(pririTiaFileActionList != null);
      for(int i=0; i < pririTiaFileActionList.size(); i++)
      {
         PririTiaFileAction mfa = (PririTiaFileAction)pririTiaFileActionList.get(i);
         assert(mfa != null);
         assert(mfa.getFile() != null);
      }
      return true;
   }

   public static String getParticipant(FileIdentifier fid)
   {
	   // StringUtils.split drops empty tokens, so /home/docs/a.txt yields home. A path made only
	   // of slashes gives an empty array, and index 0 then throws.
	   String[] participants = StringUtils.split(fid.getPathName(), '/');
	   return participants[0];
   }
}
