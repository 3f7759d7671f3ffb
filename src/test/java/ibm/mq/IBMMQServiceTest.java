/*
 * Exercises IBMMQService on the in-memory queue manager: each test connects a receiver and a
 * sender to a fresh queue or topic, sends, and checks what doReceive returns, the IDs and
 * properties it writes into a map, and the shared counters. The @AfterEach finishReset calls also
 * run after tests that never connected.
 */
package ibm.mq;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kylinPET.IIIlIlll1IllIl1l;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;

/** Runs on the IBM MQ stand-in in stubs/. */
public class IBMMQServiceTest {
	/**
	 * The stub keeps queues for the whole JVM, keyed by manager and queue name, so a name from
	 * nanoTime stops messages left by one test from reaching another.
	 */
	final String queue = "Q" + System.nanoTime();
	final IBMMQService sender = new IBMMQService(1);
	final IBMMQService receiver = new IBMMQService(2);
	final ConcurrentHashMap<String, String> replacements = new ConcurrentHashMap<String, String>();
	final int[] length = new int[1];

	@AfterEach
	void finish() {
		sender.finishReset();
		receiver.finishReset();
	}

	void connect(int type) throws Exception {
		for (IBMMQService service : new IBMMQService[] { receiver, sender })
			service.createMQQueueManager(replacements, "127.0.0.1", "1414", "DEV.APP.SVRCONN", "mqcsp", "app", "pw", "QM1");
		receiver.createReceiveQueue_Topic(type, queue);
		sender.createSendQueue_Topic(type, queue);
	}

	void send(String data, String messageId, String correlationId) throws Exception {
		sender.sendMessage(replacements, null, data.getBytes(), 0, messageId, correlationId, 0, 0, false);
	}

	String receive(String correlationId, String messageId, int timeout) throws Exception {
		return new String(receiver.doReceive(true, length, timeout, 0, null, replacements, correlationId, messageId, true, false));
	}

	@Test
	void ccsidIgnoresNullAndNonNumeric() {
		IBMMQService.setCCSID("1208");
		IBMMQService.setCCSID(null);
		IBMMQService.setCCSID("utf8");
		// Only the first call takes effect: null and a non-numeric value leave 1208 in place.
		assertEquals(1208, MQEnvironment.CCSID);
	}

	@Test
	void nonNumericPortThrowsBeforeConnecting() {
		assertThrows(NumberFormatException.class,
				() -> sender.createMQQueueManager(replacements, "127.0.0.1", "x", "CH", null, null, null, "QM1"));
		assertTrue(sender.isNull());
	}

	@Test
	void queueRoundTripCarriesIdsAndTypedProperties() throws Exception {
		assertTrue(sender.isNull());
		connect(0);
		assertFalse(sender.isNull());
		replacements.put("n", "7");
		// The spec is a run of name, value and type code triples, codes 0 to 6 being string, int,
		// boolean, long, float, double and object as the assertion below shows; with n = 7,
		// s{n}|v{n}|0 becomes string property s7 with value v7.
		sender.sendMessage(replacements, "s{n}|v{n}|0|i|{n}|1|b|TRUE|2|l|9|3|f|1.5|4|d|2.5|5|o|obj|6", "hello".getBytes(), 0,
				" MID1 ", "CID1", 100, 5, true);
		long received = IIIlIlll1IllIl1l.count1.get(), bytes = IIIlIlll1IllIl1l.bytes3.get();
		ConcurrentHashMap<String, String> got = new ConcurrentHashMap<String, String>();
		// The receive spec pairs each name with its type code, and values come back as strings, so
		// TRUE returns as true.
		byte[] data = receiver.doReceive(true, length, 1000, 0, "s7|0|i|1|b|2|l|3|f|4|d|5|o|6", got, null, null, true, true);
		assertEquals("hello", new String(data));
		assertEquals(5, length[0]);
		// trim drops the spaces given around MID1 and any NUL padding of the 24-byte ID.
		assertEquals("MID1", got.remove("messageId").trim());
		assertEquals("CID1", got.remove("correlationId").trim());
		assertEquals(Map.of("s7", "v7", "i", "7", "b", "true", "l", "9", "f", "1.5", "d", "2.5", "o", "obj"), got);
		assertEquals(received + 1, IIIlIlll1IllIl1l.count1.get());
		assertEquals(bytes + 5, IIIlIlll1IllIl1l.bytes3.get());
	}

	@Test
	void receivesCommitSoTheUnitOfWorkNeverFills() throws Exception {
		connect(0);
		// 10000 is a queue manager's default limit of uncommitted messages
		for (int i = 0; i <= 10000; i++) {
			send("m", null, null);
			receive(null, null, 0);
		}
	}

	@Test
	void publicationReachesTopicSubscriber() throws Exception {
		connect(1);
		sender.sendMessage(replacements, null, "news".getBytes(), 1, null, null, 0, 0, false);
		assertEquals("news", new String(receiver.doReceive(true, length, 1000, 1, null, replacements, null, null, false, false)));
	}

	@Test
	void correlationIdFilterWinsOverMessageId() throws Exception {
		connect(0);
		send("a", "MID-A", "CID-A");
		send("b", "MID-B", "CID-B");
		// Asked for CID-B and MID-A together, the receive returns b, so the message ID is not
		// applied when a correlation ID is given.
		assertEquals("b", receive("CID-B", "MID-A", 1000));
		assertEquals("MID-B", replacements.get("messageId").trim());
		assertEquals("a", receive(null, "MID-A", 1000));
	}

	@Test
	void filterThatMatchesNothingThrowsAfterTimeout() throws Exception {
		connect(0);
		send("a", null, "CID-A");
		long start = System.currentTimeMillis();
		assertThrows(MQException.class, () -> receive("CID-X", null, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// The failed filtered get left a on the queue.
		assertEquals("a", receive(null, null, 0));
	}

	@Test
	void withoutDataOnlyTheLengthIsSet() throws Exception {
		connect(0);
		send("abcdef", null, null);
		assertNull(receiver.doReceive(false, length, 1000, 0, null, replacements, null, null, false, false));
		assertEquals(6, length[0]);
	}

	@Test
	void malformedPropertiesFailTheSend() throws Exception {
		connect(0);
		// k|v lacks the type code that a full triple needs.
		assertThrows(Exception.class, () -> sender.sendMessage(replacements, "k|v", "x".getBytes(), 0, null, null, 0, 0, false));
	}

	@Test
	void finishResetDisconnectsOnce() throws Exception {
		connect(0);
		long disconnects = IIIlIlll1IllIl1l.count8.get();
		sender.finishReset();
		assertEquals(disconnects + 1, IIIlIlll1IllIl1l.count8.get());
	}
}
