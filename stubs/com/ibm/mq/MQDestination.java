// Stand-in for the IBM MQ client (no queue manager can be had here): put, get and close on a queue or topic held in memory.
package com.ibm.mq;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import com.ibm.mq.constants.CMQC;

public abstract class MQDestination {
	private static final AtomicLong lastId = new AtomicLong();
	// where a put goes, where a get reads, and the list that the read one leaves when closed
	private final List<LinkedList<MQMessage>> targets;
	private final LinkedList<MQMessage> source;
	private final List<LinkedList<MQMessage>> subscriptions;
	private final MQQueueManager manager;

	MQDestination(MQQueueManager manager, List<LinkedList<MQMessage>> targets, LinkedList<MQMessage> source,
			List<LinkedList<MQMessage>> subscriptions) {
		this.targets = targets;
		this.source = source;
		this.subscriptions = subscriptions;
		this.manager = manager;
	}

	/**
	 * options is ignored: every put reaches the target lists at once, unlike the real client,
	 * which honours put options such as syncpoint.
	 */
	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		message.messageId = Arrays.copyOf(message.messageId, 24);
		message.correlationId = Arrays.copyOf(message.correlationId, 24);
		if (Arrays.equals(message.messageId, new byte[24]))
			message.messageId = Arrays.copyOf(("ID" + System.nanoTime() + "." + lastId.incrementAndGet()).getBytes(), 24);
		synchronized (MQQueueManager.LOCK) {
			for (LinkedList<MQMessage> queue : targets) {
				MQMessage copy = new MQMessage();
				copy.copyFrom(message);
				queue.add(copy);
			}
			MQQueueManager.LOCK.notifyAll();
		}
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		boolean wait = (options.options & CMQC.MQGMO_WAIT) != 0;
		boolean syncpoint = (options.options & CMQC.MQGMO_SYNCPOINT) != 0;
		long end = System.currentTimeMillis() + (wait ? options.waitInterval : 0);
		synchronized (MQQueueManager.LOCK) {
			if (syncpoint && manager.uncommitted >= MQQueueManager.MAX_UNCOMMITTED)
				throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_SYNCPOINT_LIMIT_REACHED, this);
			while (true) {
				// Expiry is never checked, so messages never expire here, unlike a real queue
				// manager, which does not return expired messages.
				for (Iterator<MQMessage> it = source.iterator(); it.hasNext();) {
					MQMessage next = it.next();
					if (matches(options.matchOptions & CMQC.MQMO_MATCH_MSG_ID, message.messageId, next.messageId)
							&& matches(options.matchOptions & CMQC.MQMO_MATCH_CORREL_ID, message.correlationId, next.correlationId)) {
						it.remove();
						if (syncpoint)
							manager.uncommitted++;
						message.copyFrom(next);
						return;
					}
				}
				long left = end - System.currentTimeMillis();
				if (!wait || (options.waitInterval != CMQC.MQWI_UNLIMITED && left <= 0))
					throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, this);
				try {
					MQQueueManager.LOCK.wait(options.waitInterval == CMQC.MQWI_UNLIMITED ? 0 : left);
				} catch (InterruptedException e) {
					throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, this);
				}
			}
		}
	}

	// an all-zero ID, or no match option, matches any message
	private static boolean matches(int option, byte[] wanted, byte[] id) {
		wanted = Arrays.copyOf(wanted, 24);
		return option == 0 || Arrays.equals(wanted, new byte[24]) || Arrays.equals(wanted, id);
	}

	public void close() throws MQException {
		if (subscriptions != null) {
			synchronized (MQQueueManager.LOCK) {
				subscriptions.removeIf(queue -> queue == source);
			}
		}
	}
}
