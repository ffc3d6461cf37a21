/*
 * Builds one instance of each file-action request and response type and round-trips each through
 * its own PackedClass by calling pack and then unpack, casting the result back to the original
 * type. The test has no assertions, so it fails only if a call throws or a cast fails. The file
 * info response built in the second step is reused as each of the eleven child entries of the
 * child list response. Its modified time is printed before and after the round trip for comparison
 * by eye.
 */
package com.priritia.util.performance;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class PackedClassTest extends TestCase
{
	
	public void testPackedClass()
	{
		SessionIdentifier session = new SessionIdentifier("JOE_S_0001", "JOE_S");
		// The same session backs both the file and the folder identifiers used by every request
		// below.
		FileIdentifier file = new FileIdentifier(session,"dddd1:\\temp\\mionetfileaction\\V11\\V21\\test.txt", "*.img");

		// do GetFileInfoRequest
		
		FileIdentifier folder = new FileIdentifier(session,"dddd1:\\temp\\mionetfileaction\\V11\\V21", "*.*");		
		PackedClass packedAction1 = new PackedClass();
		GetFileInfoRequest req = new GetFileInfoRequest(file);
		packedAction1.pack(req);
		// The unpacked object replaces the original reference, so any later use sees the
		// round-tripped copy; a wrong runtime type fails here with a ClassCastException.
		req = (GetFileInfoRequest)packedAction1.unpack(); 		

		// do GetFileInfoResponse ...
		PackedClass packedAction2 = new PackedClass();
		GetFileInfoResponse resp = new GetFileInfoResponse();
		resp.setFile(file);
		resp.setHidden(false);
		
		// Times are relative to now: modified and access are 1000 ms earlier, and created is 5000
		// ms earlier.
		resp.setModifiedTime(System.currentTimeMillis() - (1000));
		resp.setCreatedTime(System.currentTimeMillis() - (5000));
		resp.setAccessTime(System.currentTimeMillis() - 1000);
		
		System.out.println("getModifiedTime() :" + resp.getModifiedTime());
		
		
		resp.setReadOnly(true);
		resp.setSize(123456);
		resp.setSystem(false);
		
		// A raw Map with five string pairs gives the response a non-empty name-value section to
		// carry through the round trip.
		Map nameValues = new HashMap();
		nameValues.put("key1", "value1");
		nameValues.put("key2", "value2");
		nameValues.put("key3", "value3");
		nameValues.put("key4", "value4");
		nameValues.put("key5", "value5");
		resp.setNameValuePairs(nameValues);
		
		packedAction2.pack(resp);
		resp = (GetFileInfoResponse)packedAction2.unpack(); 		
		
		System.out.println("Unpacked: getModifiedTime() :" + resp.getModifiedTime());

		// do GetChildListRequest ...
		PackedClass packedAction3 = new PackedClass();
		// Short.MAX_VALUE - 2 evaluates to the int 32765, which is near the top of the short
		// range.
		GetChildListRequest clReq = new GetChildListRequest(folder,"*.*",0,Short.MAX_VALUE - 2,(short)1);
		packedAction3.pack(clReq);
		clReq = (GetChildListRequest)packedAction3.unpack(); 
				
		// do GetChildListResponse ...
		PackedClass packedAction4 = new PackedClass();
		// The same response object is added eleven times, so every element of the list is one
		// shared instance.
		List childList = new ArrayList();
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
		childList.add(resp);
				
		// An Exception is passed alongside the child list, so this round trip also carries a
		// Throwable.
		GetChildListResponse clresp = 
			new GetChildListResponse(folder,101,childList,0,new Exception("an annoying error"));
		packedAction4.pack(clresp);
		clresp = (GetChildListResponse)packedAction4.unpack();		
		
		// do GetFileDataRequest
		PackedClass packedAction5 = new PackedClass();		
		GetFileDataRequest fdreq = new GetFileDataRequest(file,100,16384,new FileHash()); 
		packedAction5.pack(fdreq);
		fdreq = (GetFileDataRequest)packedAction5.unpack();
		
		// do GetFileDataResponse
		PackedClass packedAction6 = new PackedClass();
		// The buffer holds 12300 bytes, all set to 0xfe, and the same count is passed to the
		// constructor below.
		byte[] data = new byte[12300];
		Arrays.fill(data,(byte)0xfe);
		GetFileDataResponse fdresp = new GetFileDataResponse(file, 102, data, 101, 12300, 0);
		packedAction6.pack(fdresp);
		fdresp = (GetFileDataResponse)packedAction6.unpack();		
		
	}

    public static void main(String[] args) {
    	junit.textui.TestRunner.run(PackedClassTest.class);
    }
}
