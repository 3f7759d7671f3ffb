// Stand-in for the IBM MQ client (no queue manager can be had here): an open queue.
package com.ibm.mq;

import java.util.LinkedList;
import java.util.List;

public class MQQueue extends MQDestination {
	MQQueue(MQQueueManager manager, LinkedList<MQMessage> queue) {
		super(manager, List.of(queue), queue, null);
	}
}
