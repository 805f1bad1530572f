/*
 * Checks the engine pool's lending rules. A pool of two hands out two distinct engines and refuses
 * a third with an "Exhausted" error. It rejects null and engines it did not create, and takes back
 * its own engine so the next get returns it.
 */
package com.healthcare.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MEPoolTest {
	@TempDir
	Path dir;

	@Test
	void poolLendsEachEngineOnceAndTakesBackOnlyItsOwn() throws Exception {
		String props = TestSettings.write(dir, "DATABASE_INSERT", "N");
		MEPool pool = new MEPool("test", 2, props);

		ProcessProviderMeasures first = pool.get();
		ProcessProviderMeasures second = pool.get();
		assertNotSame(first, second);
		assertEquals(0, pool.getAvailableCount());
		assertTrue(assertThrows(Exception.class, pool::get).getMessage().contains("Exhausted"));

		assertThrows(Exception.class, () -> pool.release(null));
		ProcessProviderMeasures foreign = new ProcessProviderMeasures(props);
		// An engine built outside the pool is refused, and the available count stays at zero after
		// both refusals.
		assertThrows(Exception.class, () -> pool.release(foreign));
		assertEquals(0, pool.getAvailableCount());

		assertTrue(pool.release(second));
		assertEquals(1, pool.getAvailableCount());
		assertEquals(second, pool.get());
	}
}
