// Stand-in for the IBM MQ client (no queue manager can be had here): the constants that the code uses, with the real client's values.
package com.ibm.mq.constants;

public interface CMQC {
	int MQCC_FAILED = 2;
	int MQRC_NO_MSG_AVAILABLE = 2033;
	int MQRC_SYNCPOINT_LIMIT_REACHED = 2024;
	int MQRC_PROPERTY_NOT_AVAILABLE = 2471;
	String CHANNEL_PROPERTY = "channel";
	String HOST_NAME_PROPERTY = "hostname";
	String PASSWORD_PROPERTY = "password";
	String PORT_PROPERTY = "port";
	String USER_ID_PROPERTY = "userID";
	String USE_MQCSP_AUTHENTICATION_PROPERTY = "Use MQCSP authentication";
	int MQTOPIC_OPEN_AS_SUBSCRIPTION = 1;
	int MQTOPIC_OPEN_AS_PUBLICATION = 2;
	int MQGMO_WAIT = 1;
	int MQGMO_FAIL_IF_QUIESCING = 8192;
	int MQGMO_SYNCPOINT = 2;
	int MQWI_UNLIMITED = -1;
	int MQMO_MATCH_MSG_ID = 1;
	int MQMO_MATCH_CORREL_ID = 2;
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_OUTPUT = 16;
	int MQPER_NOT_PERSISTENT = 0;
}
