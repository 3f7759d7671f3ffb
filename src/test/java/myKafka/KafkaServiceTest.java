/*
 * Runs KafkaService against a live broker: one instance produces, another subscribes with its own
 * group to a topic unique to the test instance, and the poll helper retries until records arrive,
 * checking the result list and the record and byte counters.
 */
package myKafka;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kylinPET.IIIlIlll1IllIl1l;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Needs .ci/services: Kafka's broker on 127.0.0.1:9092. */
public class KafkaServiceTest {
	static final String SERVERS = "127.0.0.1:9092";
	final String topic = "t" + System.nanoTime();
	final KafkaService producer = new KafkaService();
	final KafkaService consumer = new KafkaService();

	@AfterEach
	void finish() {
		producer.finish();
		consumer.finish();
	}

	void subscribe() {
		assertTrue(consumer.isConsumer());
		// A group named after the fresh topic has no committed offsets, so earliest makes it read
		// from the first record.
		consumer.createConsumer("g" + topic, SERVERS, 100, 1000, 10000, "earliest", true);
		assertFalse(consumer.isConsumer());
		consumer.subscribe(new ArrayList<String>(List.of(topic)));
	}

	void produce(String... messages) throws Exception {
		producer.createProducer(SERVERS);
		for (String message : messages)
			producer.send(topic, message);
	}

	// polls until something comes or 30 s pass
	ArrayList<String> poll(boolean dealContent, int maxRecords) {
		long records = IIIlIlll1IllIl1l.count2.get();
		for (int i = 0; i < 30; i++) {
			ArrayList<String> result = consumer.pool(1000, dealContent, maxRecords);
			// A change in count2 also ends the wait, since pool can count records yet give null.
			if (result != null || IIIlIlll1IllIl1l.count2.get() != records)
				return result;
		}
		return fail("nothing polled");
	}

	@Test
	void producedMessagesComeBackWithTheirLengthsCounted() throws Exception {
		produce("hello", "world");
		// later calls keep the first producer, even with a server that is not there
		producer.createProducer("127.0.0.1:1");
		producer.send(topic, "third");
		subscribe();
		long bytes = IIIlIlll1IllIl1l.bytes3.get();
		ArrayList<String> all = new ArrayList<String>();
		while (all.size() < 3)
			all.addAll(poll(true, 100));
		assertEquals(List.of("hello", "world", "third"), all);
		// Each record adds its length plus the length of Message: 3 × 7 + 5 + 5 + 5 = 36.
		assertEquals(bytes + 3 * "Message".length() + 15, IIIlIlll1IllIl1l.bytes3.get());
	}

	@Test
	void contentLeftOutGivesOnePerRecord() throws Exception {
		produce("a");
		subscribe();
		// With dealContent false the one record comes back as 1 rather than as its content.
		assertEquals(List.of("1"), poll(false, 100));
	}

	@Test
	void largeBatchesAreOnlyCounted() throws Exception {
		produce("abc", "de");
		subscribe();
		long records = IIIlIlll1IllIl1l.count2.get(), bytes = IIIlIlll1IllIl1l.bytes3.get();
		while (IIIlIlll1IllIl1l.count2.get() < records + 2)
			assertNull(poll(true, 10000));
		assertEquals(bytes + 2 * "Message".length() + 5, IIIlIlll1IllIl1l.bytes3.get());
	}

	@Test
	void nothingPolledGivesNull() {
		subscribe();
		assertNull(consumer.pool(1000, true, 100));
	}

	@Test
	void finishClosesProducerAndConsumer() throws Exception {
		produce();
		subscribe();
		producer.finish();
		consumer.finish();
		assertThrows(IllegalStateException.class, () -> producer.send(topic, "x"));
		assertThrows(IllegalStateException.class, () -> consumer.pool(1000, true, 100));
	}

	// run twice: in the project's root, where there is no kafka.txt, and in src/test/kafka, whose kafka.txt says syn=true
	@Test
	void sendFollowsKafkaTxt() throws Exception {
		// 2 MiB is over the producer's default max.request.size of 1 MiB, so the send fails; with
		// syn=true the send waits for its result and so throws ExecutionException, otherwise the
		// call returns without it.
		String tooLarge = "x".repeat(2 * 1024 * 1024);
		if (new File("kafka.txt").exists())
			assertThrows(ExecutionException.class, () -> produce(tooLarge));
		else
			produce(tooLarge);
	}
}
