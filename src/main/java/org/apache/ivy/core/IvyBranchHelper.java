package org.apache.ivy.core;

/**
 * Helper for branch feature.
 */
public final class IvyBranchHelper {

	public static final String IVY_BRANCH_LEGACY_MODE = "ivy.branch.legacy.mode"; //$NON-NLS-1$
	private static final String TRUE_AS_STRING = Boolean.TRUE.toString();

	private IvyBranchHelper() {
		// Only static methods
	}

	/**
	 * Check if the system property enabling the branch legacy mode is set.
	 *
	 * @return true if system property {@code ivy.branch.legacy.mode} is defined to true, false otherwise
	 */
	public static boolean useIvyBranchLegacyMode() {
		String branchLegacyMode = System.getProperty(IVY_BRANCH_LEGACY_MODE);
		// Case-insensitive "true"; unset or any other value means false.
		return branchLegacyMode != null && branchLegacyMode.equalsIgnoreCase(TRUE_AS_STRING);
	}

	/**
	 * Return branch string value from {@code modulebranch} attribute of module descriptor.
	 * <ul>
	 * <li>{@code null} value is returned when branch is {@code null}, empty or {@code "null"},</li>
	 * <li>the branch value is returned otherwise,</li>
	 * <li>but material branch value is returned when system property {@code ivy.branch.legacy.mode} is defined to true.</li>
	 * </ul>
	 *
	 * @param branch the value of the {@code modulebranch} attribute
	 * @return branch value from module descriptor
	 */
	public static String getBranch(String branch) {
		// Example: "  " and " null " give null, but are returned unchanged, untrimmed, in legacy
		// mode; "dev" is always returned as is.
		if (branch == null) {
			// The branch value is not defined
			return null;
		} else if (branch.trim().isEmpty() || branch.trim().equals("null")) { //$NON-NLS-1$
			// "ivy.branch.legacy.mode" defined to true, returning material branch
			return useIvyBranchLegacyMode() ? branch : null;
		} else {
			// The branch value is not empty
			return branch;
		}
	}
}
