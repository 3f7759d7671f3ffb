// Stand-in for the IBM MQ client and queue manager (no queue manager can be had here): managers are shared by name
// within the JVM, holding their queues and each topic's subscriptions in memory; nothing is sent over a network.
// Each connection counts its gets under syncpoint up to the limit of uncommitted messages; commit clears the count.
package com.ibm.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import com.ibm.mq.constants.CMQC;

public class MQQueueManager {
	static final Object LOCK = new Object();
	// keyed by manager name and queue name, or manager name and topic string
	private static final HashMap<String, LinkedList<MQMessage>> queues = new HashMap<String, LinkedList<MQMessage>>();
	private static final HashMap<String, List<LinkedList<MQMessage>>> topics = new HashMap<String, List<LinkedList<MQMessage>>>();
	// a queue manager's default MaxUncommittedMsgs
	static final int MAX_UNCOMMITTED = 10000;
	private final String name;
	// messages got under syncpoint since the last commit
	int uncommitted;

	public MQQueueManager(String name, Hashtable properties) throws MQException {
		this.name = name;
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		synchronized (LOCK) {
			return new MQQueue(this, queues.computeIfAbsent(name + "\0" + queueName, k -> new LinkedList<MQMessage>()));
		}
	}

	public MQTopic accessTopic(String topicString, String topicObject, int openAs, int openOptions) throws MQException {
		synchronized (LOCK) {
			List<LinkedList<MQMessage>> subscriptions = topics.computeIfAbsent(name + "\0" + topicString,
					k -> new ArrayList<LinkedList<MQMessage>>());
			LinkedList<MQMessage> subscription = null;
			if (openAs == CMQC.MQTOPIC_OPEN_AS_SUBSCRIPTION) {
				subscription = new LinkedList<MQMessage>();
				subscriptions.add(subscription);
			}
			return new MQTopic(this, subscriptions, subscription);
		}
	}

	public void commit() throws MQException {
		synchronized (LOCK) {
			uncommitted = 0;
		}
	}

	// as on a real queue manager, a disconnect commits the unit of work
	public void disconnect() throws MQException {
		commit();
	}
}
