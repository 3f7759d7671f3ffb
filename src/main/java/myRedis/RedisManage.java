/*
 * Keeps process-wide registries of Jedis connection pools and cluster clients, keyed by the
 * address string, so callers create a pool once and then borrow connections by the same string.
 * createPool sends any address containing a comma to createClusterPool, and anything else becomes
 * a single-node pool warmed up to min connections. getJedis falls back to a fresh, caller-owned
 * connection when no pool is registered, and closeJedis must get the same ip so it can tell pooled
 * from standalone connections. closePool empties both maps, after which pools can be created
 * again.
 */
package myRedis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import kylinPET.IIIlIlll1IllIl1l;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.log4j.Logger;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisManage {
	static Logger logger = Logger.getLogger(RedisManage.class);
	/**
	 * Keyed by the ip string alone, so two calls with the same host but different ports share one
	 * pool.
	 */
	private static HashMap<String, JedisPool> poolMap = new HashMap<String, JedisPool>();
	/**
	 * Keyed by the whole comma-separated string, so "a:1,b:2" and "b:2,a:1" become two separate
	 * cluster clients.
	 */
	private static HashMap<String, JedisCluster> clusterMap = new HashMap<String, JedisCluster>();

	/**
	 * Returns null on success, when the address is already registered, or when min is 0; only
	 * failures give a non-null message.
	 */
	public static String createPool(String ip, int port, String password,
			String user, boolean ssl, int max, int min, boolean testOnBorrow, boolean testOnReturn) {
		JedisPool jedisPool = null;
		JedisCluster jedisCluster = null;
		boolean bCluster = false;
		JedisPoolConfig jedisPoolConfig;
		// The password is masked in this log line.
		logger.error(ip + "," + port + "," + "******" + ", " + user);
		if (ip.contains(",")) {
			bCluster = true;
			synchronized (clusterMap) {
				jedisCluster = clusterMap.get(ip);
				if (jedisCluster != null) {
					return null;
				}
			}
		} else {
			logger.error("create Pool ");
			synchronized (poolMap) {
				jedisPool = poolMap.get(ip);
				if (jedisPool != null) {
					return null;
				}
			}
		}
		try {
			if (bCluster) {
				logger.error("createClusterPool ");
				return createClusterPool(ip, port, password, user, ssl, max,
						min, testOnBorrow, testOnReturn);
			}
			// With min 0 nothing is created or registered, so poolOK stays false and getJedis
			// keeps opening standalone connections.
			if (min == 0) {
				return null;
			}
			jedisPoolConfig = new JedisPoolConfig();
			jedisPoolConfig.setMaxTotal(max);
			jedisPoolConfig.setMaxIdle(min);
			// A borrow from an exhausted pool blocks for up to ten minutes; 10000 is the connect
			// and socket timeout in ms.
			jedisPoolConfig.setMaxWaitMillis(10 * 60 * 1000);
			jedisPoolConfig.setTestOnBorrow(testOnBorrow);
			jedisPoolConfig.setTestOnReturn(testOnReturn);
			if (ssl) {
				// An empty password means no AUTH; a user is sent only together with a password.
				if (password == null || password.length() == 0) {
					jedisPool = new JedisPool(jedisPoolConfig, ip, port, 10000,
							ssl);
				} else if (user == null || user.length() == 0) {
					jedisPool = new JedisPool(jedisPoolConfig, ip, port, 10000,
							password, ssl);

				} else {
					jedisPool = new JedisPool(jedisPoolConfig, ip, port, 10000,
							user, password, ssl);

				}
			} else {
				if (password == null || password.length() == 0) {
					jedisPool = new JedisPool(jedisPoolConfig, ip, port, 10000);
				} else if (user == null || user.length() == 0) {
					jedisPool = new JedisPool(jedisPoolConfig, ip, port, 10000,
							password);

				} else {
					jedisPool = new JedisPool(jedisPoolConfig, ip, port, 10000,
							user, password);

				}
			}
			// The pool is registered before warm-up, so if warm-up throws, the pool stays in
			// poolMap and an error string is still returned. A pool that another thread registered
			// first for the same ip wins, and this one is closed.
			synchronized (poolMap) {
				if (poolMap.get(ip) != null) {
					jedisPool.close();
					return null;
				}
				poolMap.put(ip, jedisPool);
			}
			int k;
			// borrow and return min connections to warm up the pool
			Jedis connections[] = new Jedis[min];
			try {
				// All min connections are held at once, so the pool must open min distinct
				// connections and keep them idle, since maxIdle is min.
				for (k = 0; k < min; k++) {
					long start = System.currentTimeMillis();
					connections[k] = jedisPool.getResource();
					IIIlIlll1IllIl1l.inc4(0,
							System.currentTimeMillis() - start);
				}
			} finally {
				// Stops at the first null slot; if the second of three borrows throws, only
				// connections[0] is returned.
				for (k = 0; k < min && connections[k] != null; k++) {
					connections[k].close();
				}
			}
		} catch (Exception e) {
			// Error is caught too, so even an out-of-memory failure comes back as a message rather
			// than propagating.
			return "create pool failed! " + e.getLocalizedMessage();
		} catch (Error e) {
			return "create pool error! " + e.getLocalizedMessage();
		}

		return null;
	}

	private static String createClusterPool(String ip, int port,
			String password, String user, boolean ssl, int max, int min,
			boolean testOnBorrow, boolean testOnReturn) {
		try {
			StringTokenizer st = new StringTokenizer(ip, ",");
			// 添加集群的服务节点Set集合
			Set<HostAndPort> hostAndPortsSet = new HashSet<HostAndPort>();
			// 添加节点
			while (st.hasMoreTokens()) {
				String sHost = st.nextToken();
				// "h1:7000,h2" with port 6379 yields h1:7000 and h2:6379; a token starting with
				// ":" has loc 0 and is used whole as the host.
				int loc = sHost.indexOf(":");
				if (loc > 0) {
					// A non-numeric port throws NumberFormatException, which becomes the "failed"
					// message below.
					hostAndPortsSet.add(new HostAndPort(sHost.substring(0,
							loc), Integer.valueOf(sHost.substring(loc + 1))));
				} else {
					hostAndPortsSet.add(new HostAndPort(sHost, port));
				}
			}

			GenericObjectPoolConfig jedisPoolConfig = new GenericObjectPoolConfig();
			jedisPoolConfig.setMaxTotal(max);
			jedisPoolConfig.setMaxIdle(min);
			jedisPoolConfig.setMaxWaitMillis(10 * 60 * 1000);

			jedisPoolConfig.setTestOnBorrow(testOnBorrow);
			jedisPoolConfig.setTestOnReturn(testOnReturn);
			// 构造连接池
			JedisCluster jedisCluster = null;
			if (ssl) {
				if (password == null || password.length() == 0) {
					// The arguments are connect timeout 10000 ms, socket timeout 120000 ms, 5
					// attempts and client name "redisClient", with the final true enabling SSL.
					jedisCluster = new JedisCluster(hostAndPortsSet, 10000,
							120000, 5, password, "redisClient",
							jedisPoolConfig, true);

				} else if (user == null || user.length() == 0) {
					jedisCluster = new JedisCluster(hostAndPortsSet, 10000,
							120000, 5, password, "redisClient",
							jedisPoolConfig, true);
				} else {
					jedisCluster = new JedisCluster(hostAndPortsSet, 10000,
							120000, 5, user, password, "redisClient",
							jedisPoolConfig, true);

				}
			} else {
				if (password == null || password.length() == 0) {
					// Without SSL and password, only the 10000 ms timeout is given and the library
					// defaults apply to the rest.
					jedisCluster = new JedisCluster(hostAndPortsSet, 10000,
							jedisPoolConfig);

				} else if (user == null || user.length() == 0) {
					jedisCluster = new JedisCluster(hostAndPortsSet, 10000,
							120000, 5, password, jedisPoolConfig);
				} else {
					jedisCluster = new JedisCluster(hostAndPortsSet, 10000,
							120000, 5, user, password, "redisClient",
							jedisPoolConfig);

				}
			}

			synchronized (clusterMap) {
				if (clusterMap.get(ip) != null) {
					jedisCluster.close();
					return null;
				}
				clusterMap.put(ip, jedisCluster);
			}

		} catch (Exception e) {
			return "create cluster pool failed! " + e.getLocalizedMessage();
		} catch (Error e) {
			return "create cluster pool error! " + e.getLocalizedMessage();
		}
		return null;
	}

	/**
	 * Reports only whether a pool is registered, not whether its server is reachable.
	 */
	public static boolean poolOK(String ip) {
		if (poolMap.get(ip) != null)
			return true;
		return false;
	}

	public static boolean clusterOK(String ip) {
		if (clusterMap.get(ip) != null)
			return true;
		return false;
	}

	/**
	 * Requires clusterOK(ip) to be true; otherwise get returns null and this throws
	 * NullPointerException.
	 */
	public static String clusterSet(String ip, String key, String value) {
		return clusterMap.get(ip).set(key, value);
	}

	public static String clusterGet(String ip, String key) {
		return clusterMap.get(ip).get(key);
	}

	/**
	 * When no pool is registered, each call opens a new authenticated connection that the caller
	 * owns and must release through closeJedis.
	 */
	public static Jedis getJedis(String ip, int port, String password,
			String user, boolean ssl) {
		Jedis jedis = null;
		if (poolMap.get(ip) == null) {
			jedis = new Jedis(ip, port, 10000, ssl);
			try {
				if (password != null && password.length() > 0) {
					if (user != null && user.length() > 0) {
						jedis.auth(user, password);
					} else {
						jedis.auth(password);
					}
				}
			} catch (RuntimeException e) {
				// Closing before rethrowing keeps a failed AUTH from leaving an open socket
				// behind.
				jedis.close();
				throw e;
			}
			return jedis;

		}
		JedisPool jedisPool;
		synchronized (poolMap) {
			jedisPool = poolMap.get(ip);
		}
		// the borrow waits outside the lock, so an exhausted pool holds up no other pool
		long start = System.currentTimeMillis();
		jedis = jedisPool.getResource();
		IIIlIlll1IllIl1l.inc4(0,
				System.currentTimeMillis() - start);
		return jedis;
	}

	public static Long expire(Jedis jedis, String key, int seconds) {
		return jedis.expire(key, seconds);
	}

	public static Long hset(Jedis jedis, String key, Map<String, String> map) {
		return jedis.hset(key, map);
	}

	public static Long hdel(Jedis jedis, String key, String[] keys) {
		return jedis.hdel(key, keys);
	}

	/**
	 * A pooled connection's close returns it to its pool; a standalone one is disconnected only
	 * when finish is true, so a caller can keep reusing it between calls.
	 */
	public static void closeJedis(String ip, Jedis jedis, boolean finish) {
		if (poolMap.get(ip) != null) {
			jedis.close();
		} else if (finish) {
			jedis.disconnect();
		}
	}

	public static void closePool() {
		synchronized (poolMap) {
			if (poolMap.size() > 0) {
				Iterator<Map.Entry<String, JedisPool>> iter = poolMap.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, JedisPool> entity = iter.next();
					try {
						// Failures while closing are ignored so every remaining pool is still
						// closed and the map is still cleared.
						entity.getValue().close();
					} catch (Exception e) {

					} catch (Error e) {

					}
				}
				poolMap.clear();
			}
		}
		synchronized (clusterMap) {
			if (clusterMap.size() > 0) {
				Iterator<Map.Entry<String, JedisCluster>> iter = clusterMap.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, JedisCluster> entity = iter.next();
					try {
						entity.getValue().close();
					} catch (Exception e) {

					} catch (Error e) {

					}
				}
				clusterMap.clear();
			}
		}
	}
}
