/*
 * Holds the Box client credentials and the cloud type string, which BoxCloudProvider also uses as
 * its authority. It also holds the sign-up page, the root path and two public logging switches, of
 * which DBG gates the account log in the login task.
 */
package com.melrolia.cloudagent2.node.box;

public class BoxCloudConstants {

	public static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";

	public static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

	public static final String BOX_CLOUD_TYPE="com.melrolia.cloudagent2.node.box";

	public static final String REGISTER_PAGE="https://app.box.com/signup/personal";

	public static final String ROOT_PATH="/";

	public static boolean VER = true;

	public static boolean DBG = true;

}
