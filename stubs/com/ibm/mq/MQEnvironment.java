// Stand-in for the IBM MQ client (no queue manager can be had here): the process-wide settings.
package com.ibm.mq;

public class MQEnvironment {
	public static int CCSID = 819;
}
