/*
 * Builds failure responses for file actions. The response class is picked from the action's type
 * code. The exception comes either from the caller or from a PririTiaException built around a
 * message. An unrecognised action type gets a generic confirmation.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.exception.PririTiaException;

import java.util.ArrayList;

public class ResponseFactory {
	
	/**
	 * The message names the action's runtime class, e.g. "Not-support
	 * com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.UnsupportedFileAction file
	 * action".
	 */
	public static AbstractResponse getResponse( PririTiaFileAction request ) {
		String message = "Not-support " +
							request.getClass().getName() +
							" file action";

		return getResponse( request, message );
	}

	/**
	 * Wraps the message in a PririTiaException so every failure response carries an exception.
	 */
	public static AbstractResponse getResponse( PririTiaFileAction request, String message ) {
		Exception exception = new PririTiaException( message );

		return getResponse( request, exception );		
	}

	/**
	 * The response keeps the request's file and action ID, so the receiver can match it to its
	 * request.
	 */
	public static AbstractResponse getResponse( PririTiaFileAction request, Exception exception ) {
		
		int actionID = request.getActionID();
		FileIdentifier file = request.getFile();

		AbstractResponse response = null;

		// every response is built with the failure status code 1
		switch ( request.getFileActionType() ) {
			case FileActionType.GETFILEINFOREQUEST_TYPE:
				response = new GetFileInfoResponse( file, actionID, null, 1, exception );
				break;
			case FileActionType.GETCHILDLISTREQUEST_TYPE:
				// Child-list failures carry an empty list rather than null.
				response = new GetChildListResponse( file, actionID, new ArrayList(0), 1, exception );
				break;
			case FileActionType.GETFILEDATAREQUEST_TYPE:
				response = new GetFileDataResponse( file, actionID, null, 0L, 0, 1, exception );				
				break;
			// Any other type code lands here. For example, UnsupportedFileAction's 9999 gives a
			// ConfirmationResponse holding the "Not-support" exception.
			default:
				response = new ConfirmationResponse( file, actionID, 1, exception );								
		}

		return response;
	}

}
