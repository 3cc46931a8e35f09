/*
 * Stand-in for the panel platform: the applications of the panel.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.appmodel;

import com.bje.cp.sys.config.CPConfigurable;

public interface ApplicationManager {

	public static final Integer EVENT_APPLICATION_CREATED = new Integer(1);
	public static final Integer EVENT_APPLICATION_DELETING = new Integer(2);
	public static final Integer EVENT_APPLICATION_STOPPING = new Integer(3);

	public ApplicationService getApplication(String type, int instanceId);

	/** 0 always, 1 singleton, 2 multiple */
	public CPConfigurable[] getApplications(int instanceType);

	public ApplicationService[] getApplications(String type);

	public ApplicationService[] getAllApplications();

	public int getInstanceType(String type);

	/** returns the instance id given to the new application */
	public int createApplication(String type, int instanceId) throws Exception;

	public void deleteApplication(String type, int instanceId) throws Exception;

	public void deleteAllApplications() throws Exception;
}
