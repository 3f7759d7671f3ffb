// Stand-in for the IBM MQ client (no queue manager can be had here): get options, with the real defaults.
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public class MQGetMessageOptions {
	public int options = 0;
	public int waitInterval = 0;
	public int matchOptions = CMQC.MQMO_MATCH_MSG_ID | CMQC.MQMO_MATCH_CORREL_ID;
}
