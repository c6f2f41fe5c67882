package com.melrolia.cloudagent2.node.googledrive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collection;
import java.util.Collections;

/**
 * Both values are read once, when the class loads, so the system properties must be set before
 * that.
 */
public class GoogleDriveCloudConstants {

	/**
	 * A single scope, DriveScopes.DRIVE.
	 */
	public static final Collection<String> SCOPES = Collections.singletonList(DriveScopes.DRIVE);

	/** Drive API root the clients are built with; the system property points it at a stand-in. */
	public static final String ROOT_URL = System.getProperty("googledrive.root.url", Drive.DEFAULT_ROOT_URL);

	/** Host of the streaming links; the system property points it at a stand-in. */
	public static final String HOST_URL = System.getProperty("googledrive.host.url", "http://googledrive.com/host/");
}
