/*
 * Holds process-wide counters that other code bumps through the static inc methods; each update is
 * one atomic add, so concurrent callers lose no counts.
 */
package kylinPET;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * 统计计数器：每个 inc 方法累加到自己的静态总数，多线程同时调用也保持准确。
 */
public class IIIlIlll1IllIl1l {
	public static final AtomicLong count1 = new AtomicLong();
	public static final AtomicLong count2 = new AtomicLong();
	public static final AtomicLong bytes3 = new AtomicLong();
	// inc4 的每个槽位：次数和累计毫秒
	public static final AtomicLongArray count4 = new AtomicLongArray(16);
	public static final AtomicLongArray millis4 = new AtomicLongArray(16);
	public static final AtomicLong count8 = new AtomicLong();

	public static void inc1() {
		count1.incrementAndGet();
	}

	public static void inc2() {
		count2.incrementAndGet();
	}

	public static void inc3(int bytes) {
		bytes3.addAndGet(bytes);
	}

	/**
	 * slot must be 0 to 15 or the call throws; the count rises before the millis, so a reader in
	 * between can see one without the other.
	 */
	public static void inc4(int slot, long millis) {
		count4.incrementAndGet(slot);
		millis4.addAndGet(slot, millis);
	}

	public static void inc8() {
		count8.incrementAndGet();
	}
}
