/*
 * Checks how CompatibilityVersionExpander turns a revision and its legacy constraint into a
 * semantic range. The range is used as both the new revision and the new constraint, and the
 * expander adds ej:match and ej:exact-revision to the map. Matching-rule expansion mode is global;
 * clearing the context after each test lets the next test start with it off.
 */
package org.apache.ivy.ej.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.apache.ivy.ej.IvyEJContext;
import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.ej.SemverMatchingRule;
import org.junit.After;
import org.junit.Test;

public class VersionExpansionTest {

	@After
	public void tearDown() {
		IvyEJContext.clear();
	}

	/**
	 * Expands with the compatibility expander and checks the range, the match rule and the exact
	 * revision that it writes.
	 */
	private static void assertExpansion(String rev, String constraint, String range, String match, String exact) {
		Map<String, String> attributes = new HashMap<>();
		// The prefix ej names the keys the expander writes into the map.
		RevisionExpansion expansion = CompatibilityVersionExpander.INSTANCE.expandRevision("ej", attributes, rev,
				constraint);
		assertEquals(range, expansion.getRevision());
		assertEquals(range, expansion.getConstraint());
		assertEquals(match, attributes.get("ej:match"));
		assertEquals(exact, attributes.get("ej:exact-revision"));
	}

	@Test
	public void legacyConstraintsGiveSemanticRanges() {
		IvyEJHelper.enableMatchingRuleExpansionMode();
		// In expansion mode 1.2.+ widens to the next minor, [1.2.0-RC,1.3.0-RC[, while [1.0,)
		// keeps an open upper bound and gets greaterOrEqual.
		assertExpansion("1.2.0", "1.2.+", "[1.2.0-RC,1.3.0-RC[", "equivalent", "1.2.0");
		assertExpansion("1.0.0", "[1.0,2.0[", "[1.0.0-RC,2.0.0-RC[", "compatible", "1.0.0");
		assertExpansion("1.0.0", "[1.0,)", "[1.0.0-RC,)", "greaterOrEqual", "1.0.0");
		assertExpansion("1.2.0", "[1.2,1.3)", "[1.2.0-RC,1.3.0-RC[", "equivalent", "1.2.0");
	}

	@Test
	public void rangeBoundsOfOneThousandAndMoreHaveNoGrouping() {
		// 999 plus one is written 1000, with no separator; this first case runs outside expansion
		// mode, so only the patch moves.
		assertExpansion("1.0.999", "1.0.+", "[1.0.999-RC,1.0.1000-RC[", "equivalent", "1.0.999");
		IvyEJHelper.enableMatchingRuleExpansionMode();
		assertExpansion("999.0.0", "999.+", "[999.0.0-RC,1000.0.0-RC[", "compatible", "999.0.0");
		assertExpansion("1.999.0", "1.999.+", "[1.999.0-RC,1.1000.0-RC[", "equivalent", "1.999.0");
	}

	@Test
	public void constraintOutsideExpansionModeKeepsThePatch() {
		// Outside expansion mode the same 1.2.+ stops at the next patch.
		assertExpansion("1.2.0", "1.2.+", "[1.2.0-RC,1.2.1-RC[", "equivalent", "1.2.0");
	}

	@Test
	public void staticRevisionIsPerfectOutsideExpansionModeAndCompatibleInIt() {
		// With no constraint the range is the revision itself, and only the rule depends on the
		// mode.
		assertExpansion("1.2.3", null, "1.2.3", "perfect", "1.2.3");
		IvyEJHelper.enableMatchingRuleExpansionMode();
		assertExpansion("1.2.3", null, "1.2.3", "compatible", "1.2.3");
	}

	@Test
	public void semverExpanderTakesOnlyFixedRevisions() {
		VersionExpander expander = SemverMatchVersionExpander.of(SemverMatchingRule.Compatible, true);
		// A qualified fixed revision and a latest keyword pass through unchanged, while a range
		// throws.
		assertEquals("1.2.3-RC1", expander.expandRevision(null, null, "1.2.3-RC1", null).getRevision());
		assertEquals("latest.integration", expander.expandRevision(null, null, "latest.integration", null).getRevision());
		try {
			expander.expandRevision(null, null, "[1.0,2.0[", null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Expecting a fixed revision (M.m.p): got \"[1.0,2.0[\"", e.getMessage());
		}
	}
}
