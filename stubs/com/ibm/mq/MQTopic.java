// Stand-in for the IBM MQ client (no queue manager can be had here): a topic opened for publication or as a subscription.
package com.ibm.mq;

import java.util.LinkedList;
import java.util.List;

public class MQTopic extends MQDestination {
	MQTopic(MQQueueManager manager, List<LinkedList<MQMessage>> subscriptions, LinkedList<MQMessage> subscription) {
		super(manager, subscriptions, subscription, subscriptions);
	}
}
