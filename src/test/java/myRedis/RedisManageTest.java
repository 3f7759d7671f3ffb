/*
 * Runs RedisManage against live Redis servers: pools are created per host string, standalone or
 * cluster, and closePool in @AfterEach drops them all so each test starts with none. Borrows are
 * read from slot 0 of count4, and clients() counts the server's connections to check that nothing
 * stays open.
 */
package myRedis;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kylinPET.IIIlIlll1IllIl1l;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/** Needs .ci/services: Redis on 6379 (ACL user tester/secret, TLS on 6380) and a cluster on 7001-7003. */
public class RedisManageTest {
	static final String CLUSTER = "127.0.0.1:7001,127.0.0.1:7002";

	@AfterEach
	void closeAll() {
		RedisManage.closePool();
	}

	@Test
	void standalonePoolWarmsMinConnectionsOnce() {
		// Slot 0 of count4 rises once per borrow, so warming three minimum connections adds 3.
		long borrows = IIIlIlll1IllIl1l.count4.get(0);
		assertNull(RedisManage.createPool("127.0.0.1", 6379, null, null, false, 4, 3, true, true));
		assertTrue(RedisManage.poolOK("127.0.0.1"));
		assertEquals(borrows + 3, IIIlIlll1IllIl1l.count4.get(0));
		// a second call for the same host keeps the first pool: the wrong password is never tried
		assertNull(RedisManage.createPool("127.0.0.1", 6379, "wrong", null, false, 4, 3, true, true));
		assertEquals(borrows + 3, IIIlIlll1IllIl1l.count4.get(0));
	}

	@Test
	void minZeroBuildsNoPool() {
		assertNull(RedisManage.createPool("127.0.0.1", 6379, null, null, false, 4, 0, true, true));
		assertFalse(RedisManage.poolOK("127.0.0.1"));
	}

	@Test
	void poolThatCannotWarmReportsFailure() {
		// A wrong password and a closed port both fail while warming the one minimum connection,
		// so the error string comes back.
		assertTrue(RedisManage.createPool("127.0.0.1", 6379, "wrong", null, false, 4, 1, true, true)
				.startsWith("create pool failed! "));
		assertTrue(RedisManage.createPool("localhost", 6390, null, null, false, 4, 1, true, true)
				.startsWith("create pool failed! "));
	}

	@Test
	void aclUserAndTlsVariants() {
		// port, user, password, ssl: each a branch of createPool
		Object[][] variants = { { 6379, "tester", "secret", false }, { 6380, null, null, true },
				{ 6380, "tester", "secret", true } };
		for (Object[] v : variants) {
			// createPool takes the password before the user, hence v[2] ahead of v[1].
			assertNull(RedisManage.createPool("localhost", (Integer) v[0], (String) v[2], (String) v[1], (Boolean) v[3],
					2, 1, true, true));
			// Port 0 and no credentials still give a connection from the localhost pool,
			// authenticated as that pool's user.
			Jedis jedis = RedisManage.getJedis("localhost", 0, null, null, false);
			assertEquals(v[1] == null ? "default" : "tester", jedis.aclWhoAmI());
			RedisManage.closeJedis("localhost", jedis, false);
			RedisManage.closePool();
		}
		assertTrue(RedisManage.createPool("localhost", 6380, "wrong", null, true, 2, 1, true, true)
				.startsWith("create pool failed! "));
	}

	@Test
	void clusterWritesAndReadsEverySlot() {
		assertNull(RedisManage.createPool(CLUSTER, 7001, null, null, false, 4, 1, true, true));
		assertTrue(RedisManage.clusterOK(CLUSTER));
		// The cluster entry under this string does not count as a standalone pool.
		assertFalse(RedisManage.poolOK(CLUSTER));
		for (String key : new String[] { "a", "b", "c", "d" }) {
			assertEquals("OK", RedisManage.clusterSet(CLUSTER, key, key + "1"));
			assertEquals(key + "1", RedisManage.clusterGet(CLUSTER, key));
		}
	}

	@Test
	void clusterTokenWithoutPortTakesPortArgument() {
		// localhost has no port, so it takes 7003 from the port argument.
		assertNull(RedisManage.createPool("127.0.0.1,localhost", 7003, null, null, false, 4, 1, true, true));
		assertEquals("OK", RedisManage.clusterSet("127.0.0.1,localhost", "k", "v"));
	}

	@Test
	void pooledConnectionRunsCommandsAndGoesBack() {
		RedisManage.createPool("127.0.0.1", 6379, null, null, false, 2, 1, true, true);
		long borrows = IIIlIlll1IllIl1l.count4.get(0);
		Jedis jedis = RedisManage.getJedis("127.0.0.1", 6379, null, null, false);
		assertEquals(borrows + 1, IIIlIlll1IllIl1l.count4.get(0));
		jedis.del("h");
		// hset returns the 2 fields it added; hdel below returns 2 because f3 never existed.
		assertEquals(2L, RedisManage.hset(jedis, "h", Map.of("f1", "1", "f2", "2")));
		assertEquals(1L, RedisManage.expire(jedis, "h", 60));
		assertEquals(2L, RedisManage.hdel(jedis, "h", new String[] { "f1", "f2", "f3" }));
		RedisManage.closeJedis("127.0.0.1", jedis, false);
		// the pool lends the returned connection again rather than opening its second one
		assertSame(jedis, RedisManage.getJedis("127.0.0.1", 6379, null, null, false));
	}

	@Test
	void directConnectionAuthenticatesAndClosesOnlyWhenFinished() {
		// No pool exists in this test, so getJedis opens its own connection with the ACL user and
		// password.
		Jedis jedis = RedisManage.getJedis("127.0.0.1", 6379, "secret", "tester", false);
		assertEquals("tester", jedis.aclWhoAmI());
		RedisManage.closeJedis("127.0.0.1", jedis, false);
		// The false flag hands the connection back without closing it; true closes it.
		assertTrue(jedis.isConnected());
		RedisManage.closeJedis("127.0.0.1", jedis, true);
		assertFalse(jedis.isConnected());
		Jedis tls = RedisManage.getJedis("localhost", 6380, "secret", "tester", true);
		assertEquals("tester", tls.aclWhoAmI());
		RedisManage.closeJedis("localhost", tls, true);
	}

	@Test
	void borrowFromAnExhaustedPoolDoesNotBlockOtherPools() throws Exception {
		RedisManage.createPool("127.0.0.1", 6379, null, null, false, 1, 1, true, true);
		RedisManage.createPool("localhost", 6379, null, null, false, 1, 1, true, true);
		Jedis only = RedisManage.getJedis("127.0.0.1", 6379, null, null, false);
		ExecutorService waiter = Executors.newSingleThreadExecutor();
		// The pool's single connection is lent out, so this borrow waits; the sleep lets it start
		// waiting.
		Future<Jedis> waiting = waiter.submit(() -> RedisManage.getJedis("127.0.0.1", 6379, null, null, false));
		Thread.sleep(300);
		try {
			// The localhost pool must lend within 3 s while the other pool has a waiter, which
			// fails if a wait on one pool holds up the others.
			Jedis other = assertTimeoutPreemptively(Duration.ofSeconds(3), () -> RedisManage.getJedis("localhost", 6379, null, null, false));
			RedisManage.closeJedis("localhost", other, false);
		} finally {
			RedisManage.closeJedis("127.0.0.1", only, false);
			// Returning only first frees the connection the waiter gets, so waiting.get() cannot
			// block for good.
			RedisManage.closeJedis("127.0.0.1", waiting.get(), false);
			waiter.shutdown();
		}
	}

	@Test
	void concurrentCreatesLeaveNoConnectionOpenAfterClosePool() throws Exception {
		long before = clients();
		ExecutorService threads = Executors.newFixedThreadPool(8);
		CountDownLatch go = new CountDownLatch(1);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			results.add(threads.submit(() -> {
				go.await();
				// Eight threads released at once race to create the same host's pool; each must
				// get null.
				return RedisManage.createPool("127.0.0.1", 6379, null, null, false, 4, 2, true, true);
			}));
		}
		go.countDown();
		for (Future<String> result : results)
			assertNull(result.get());
		threads.shutdown();
		RedisManage.closePool();
		// Waits up to 2 s for the server to drop closed connections before comparing.
		for (int i = 0; i < 20 && clients() > before; i++)
			Thread.sleep(100);
		assertEquals(before, clients());
	}

	static long clients() {
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// One line per client; the counting connection appears in both counts, so it cancels
			// out.
			return jedis.clientList().lines().count();
		}
	}

	@Test
	void closePoolClearsPoolsAndClusters() {
		RedisManage.createPool("127.0.0.1", 6379, null, null, false, 4, 1, true, true);
		RedisManage.createPool(CLUSTER, 7001, null, null, false, 4, 1, true, true);
		RedisManage.closePool();
		assertFalse(RedisManage.poolOK("127.0.0.1"));
		assertFalse(RedisManage.clusterOK(CLUSTER));
		// After closePool the same host can get a new pool.
		assertNull(RedisManage.createPool("127.0.0.1", 6379, null, null, false, 4, 1, true, true));
		assertTrue(RedisManage.poolOK("127.0.0.1"));
	}
}
