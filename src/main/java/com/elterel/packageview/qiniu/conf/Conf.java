/*
 * Two fixed strings: an upload host base address and a user-agent value.
 */
package com.elterel.packageview.qiniu.conf;

public class Conf {
	public static final  String UP_HOST = "http://up.qiniu.com";
	public static final String USER_AGENT = "qiniu android-sdk v6.0.0";

}
