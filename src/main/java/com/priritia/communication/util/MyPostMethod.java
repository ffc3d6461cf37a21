package com.priritia.communication.util;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * A <code>PostMethod</code> that always uses UTF-8 as the content charset.
 */
class MyPostMethod extends PostMethod {

  public MyPostMethod(String string) {
    super(string);
  }

  /**
   * The charset in the Content-Type header is ignored; UTF-8 is returned for every request.
   */
  protected String getContentCharSet(Header contentheader) {
    return "UTF-8";
  }

}
