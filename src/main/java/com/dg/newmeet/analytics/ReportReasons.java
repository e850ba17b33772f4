/*
 * String constants typed as Object, usable as values in event data maps.
 */
package com.dg.newmeet.analytics;

public class ReportReasons {

  public final static Object SERVER_ERROR = "server_error";

  public final static Object AUTO_CLOSE = "auto_close";

  public final static Object USER_CANCEL = "user_cancel";
}
