/*
 * Checks SemverMatchingRule.from: an id with no match attribute gives Compatible, a known display
 * name gives its rule, and an unknown name throws with that name in the message.
 */
package org.apache.ivy.ej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.junit.Test;

public class SemverMatchingRuleTest {

	private static ModuleRevisionId withMatch(String match) {
		// Puts the rule name under the extra attribute key ej:match.
		return ModuleRevisionId.newInstance("acme", "c", "1.0.0", Collections.singletonMap("ej:match", match));
	}

	@Test
	public void ruleIsReadFromTheMatchAttribute() {
		assertEquals(SemverMatchingRule.Compatible, SemverMatchingRule.from(ModuleRevisionId.newInstance("acme", "c", "1.0.0")));
		assertEquals(SemverMatchingRule.GreaterOrEqual, SemverMatchingRule.from(withMatch("greaterOrEqual")));
		try {
			SemverMatchingRule.from(withMatch("loose"));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown matching rule loose", e.getMessage());
		}
	}
}
