/*
 * Checks UpdateChecker: latestVersion reads tag_name from a JSON body and drops a leading v, and
 * isNewer compares version strings by number, not as text.
 */
package io.github.obteren.locatortrust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void readsTheTagWithoutItsLeadingV() {
        assertEquals("1.2.0", UpdateChecker.latestVersion("{\"tag_name\": \"v1.2.0\", \"name\": \"v\"}"));
        assertEquals("1.2.0", UpdateChecker.latestVersion("{\"tag_name\": \"1.2.0\"}"));
    }

    @Test
    void comparesByVersionRulesNotAsText() {
        var running = new UpdateChecker("1.9.0", () -> null);
        // 1.10.0 is newer because 10 > 9, though as text 1.1 sorts before 1.9.
        assertTrue(running.isNewer("1.10.0"));
        assertFalse(running.isNewer("1.9.0"));
        assertFalse(running.isNewer("1.8.10"));
    }
}
