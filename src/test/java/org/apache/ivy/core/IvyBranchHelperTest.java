/*
 * Checks IvyBranchHelper.getBranch: normally a blank branch or the text "null" becomes null, while
 * with the legacy-mode property set to TRUE every value comes back as given.
 */
package org.apache.ivy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class IvyBranchHelperTest {

	@After
	public void tearDown() {
		// The property is JVM-wide, so it must not leak into later tests.
		System.clearProperty(IvyBranchHelper.IVY_BRANCH_LEGACY_MODE);
	}

	@Test
	public void emptyBranchIsNullOutsideLegacyMode() {
		assertEquals("dev", IvyBranchHelper.getBranch("dev"));
		assertNull(IvyBranchHelper.getBranch("  "));
		assertNull(IvyBranchHelper.getBranch("null"));
	}

	@Test
	public void legacyModeKeepsTheMaterialBranch() {
		System.setProperty(IvyBranchHelper.IVY_BRANCH_LEGACY_MODE, "TRUE");
		assertEquals("dev", IvyBranchHelper.getBranch("dev"));
		assertEquals("  ", IvyBranchHelper.getBranch("  "));
		assertEquals("null", IvyBranchHelper.getBranch("null"));
	}
}
