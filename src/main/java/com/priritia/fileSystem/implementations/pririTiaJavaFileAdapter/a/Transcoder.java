/*
 * Declares how a file action and a parameter map become a transcoded response, with each
 * implementation naming itself by a type string.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a;

import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.util.Map;

public interface Transcoder {

    public static final String WDPHOTO_TRANSCODE_TYPE = "wd_photo_type";

    /**
     * abstract key
     */
    public static final String TRANSCODING_KEY_TYPE = "type";


    /**
     * paramMap is a raw Map, so its key and value types are not checked at compile time.
     */
    public AbstractResponse getTranscodedResponse(PririTiaFileAction fileAction,Map paramMap);

    public String getType();
}
