/*
 * Runs one pass over the Redis, Kafka and IBM MQ wrappers in turn, printing what each call returns
 * and stopping at the first check that fails. Redis gets a standalone pool, a cluster and a direct
 * connection, and after closePool neither may be reported as up. Kafka sends the text and polls
 * until it comes back. MQ sends it to a queue and then a topic and reads it back with its IDs and
 * properties; the shared counters are printed last.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ibm.mq.IBMMQService;
import kylinPET.IIIlIlll1IllIl1l;
import myKafka.KafkaService;
import myRedis.RedisManage;
import redis.clients.jedis.Jedis;

/**
 * Does the calling program's part once for every service: Redis, Kafka and IBM MQ on its stand-in.
 * Arguments: redisHost redisPort clusterNodes kafkaServers kafkaTopic mqManager mqQueue mqTopic text.
 * Exits non-zero when a call fails.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String host = args[0], cluster = args[2], text = args[8];
		int port = Integer.parseInt(args[1]);

		// check counts a null result from createPool as success, so any returned string means the
		// pool could not be built.
		check(RedisManage.createPool(host, port, null, null, false, 4, 2, true, true) == null && RedisManage.poolOK(host), "createPool");
		check(RedisManage.createPool(cluster, port, null, null, false, 4, 1, true, true) == null && RedisManage.clusterOK(cluster), "cluster");
		RedisManage.clusterSet(cluster, "example", text);
		System.out.println("clusterGet: " + RedisManage.clusterGet(cluster, "example"));
		Jedis jedis = RedisManage.getJedis(host, port, null, null, false);
		System.out.println("hset: " + RedisManage.hset(jedis, "example", Map.of("text", text)) + ", expire: "
				+ RedisManage.expire(jedis, "example", 60) + ", hdel: " + RedisManage.hdel(jedis, "example", new String[] { "text" }));
		RedisManage.closeJedis(host, jedis, false);
		RedisManage.closePool();
		check(!RedisManage.poolOK(host) && !RedisManage.clusterOK(cluster), "closePool");

		KafkaService kafka = new KafkaService();
		kafka.createProducer(args[3]);
		kafka.send(args[4], text);
		kafka.createConsumer("example", args[3], 100, 1000, 10000, "earliest", true);
		kafka.subscribe(new ArrayList<String>(List.of(args[4])));
		ArrayList<String> polled = null;
		// Up to 30 polls of 1000 ms each; a null result means nothing came yet, so the loop stops
		// at the first non-null list.
		for (int i = 0; i < 30 && polled == null; i++)
			polled = kafka.pool(1000, true, 100);
		System.out.println("polled: " + polled);
		check(polled != null && polled.contains(text), "pool");
		kafka.finish();

		IBMMQService.setCCSID("1208");
		IBMMQService sender = new IBMMQService(1), receiver = new IBMMQService(2);
		ConcurrentHashMap<String, String> replacements = new ConcurrentHashMap<String, String>(Map.of("user", "example"));
		for (IBMMQService service : new IBMMQService[] { sender, receiver })
			service.createMQQueueManager(replacements, "127.0.0.1", "1414", "DEV.APP.SVRCONN", null, null, null, args[5]);
		check(!sender.isNull(), "connect");
		for (int type = 0; type < 2; type++) {
			String name = args[6 + type];
			// The receiver opens before the sender so that, for type 1, its subscription already
			// exists when the publication is put; a topic hands a message only to subscriptions
			// open at that moment.
			receiver.createReceiveQueue_Topic(type, name);
			sender.createSendQueue_Topic(type, name);
			// The {user} placeholder is filled from replacements, where it is example, and the
			// receive spec asks for from and count to be written back into the same map.
			sender.sendMessage(replacements, "from|{user}|0|count|3|1", text.getBytes(), type, "MSG" + type, "COR" + type, 600, 5, false);
			// One-element array that doReceive fills with the received length.
			int[] length = new int[1];
			byte[] data = receiver.doReceive(true, length, 1000, type, "from|0|count|1", replacements, null, null, true, true);
			System.out.println("doReceive " + name + ": " + new String(data) + " (" + length[0] + " bytes), messageId "
					+ replacements.get("messageId").trim() + ", correlationId " + replacements.get("correlationId").trim()
					+ ", from " + replacements.get("from") + ", count " + replacements.get("count"));
			check(text.equals(new String(data)), "doReceive " + name);
		}
		sender.finishReset();
		receiver.finishReset();

		// count4 and millis4 print all 16 of their slots.
		System.out.println("counters: inc1 " + IIIlIlll1IllIl1l.count1 + ", inc2 " + IIIlIlll1IllIl1l.count2 + ", inc3 "
				+ IIIlIlll1IllIl1l.bytes3 + ", inc4 " + IIIlIlll1IllIl1l.count4 + " times " + IIIlIlll1IllIl1l.millis4
				+ " ms, inc8 " + IIIlIlll1IllIl1l.count8);
	}

	static void check(boolean ok, String call) {
		if (!ok)
			throw new IllegalStateException(call + " failed");
	}
}
