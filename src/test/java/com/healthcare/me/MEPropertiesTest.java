/*
 * Checks three things: after init(null) MEProperties serves the shipped ME_DIRECTORY value, it
 * returns null for an unknown key, and it throws for a properties path that does not exist.
 */
package com.healthcare.me;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MEPropertiesTest {

	@Test
	void firstLookupLoadsMePropertiesFromTheClassPath() throws Exception {
		MEProperties.init(null);

		assertEquals("rules", MEProperties.getProperty("ME_DIRECTORY"));
		assertNull(MEProperties.getProperty("NO_SUCH_KEY"));
		assertThrows(Exception.class, () -> MEProperties.loadPropertiesFromPath("no/such/me.properties"));
	}
}
