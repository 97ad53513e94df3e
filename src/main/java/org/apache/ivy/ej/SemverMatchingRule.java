package org.apache.ivy.ej;

import java.text.MessageFormat;

import org.apache.ivy.core.module.id.ModuleRevisionId;

/**
 * Semantic versioning matching rules, as written in the {@code match} extra attribute.
 */
public enum SemverMatchingRule {

	/**
	 * Only the exact revision.
	 */
	Perfect("perfect"), //$NON-NLS-1$

	/**
	 * Same major, newer or equal minor.patch (the default rule).
	 */
	Compatible("compatible"), //$NON-NLS-1$

	/**
	 * Same major.minor, newer or equal patch.
	 */
	Equivalent("equivalent"), //$NON-NLS-1$

	/**
	 * Newer or equal revision.
	 */
	GreaterOrEqual("greaterOrEqual"); //$NON-NLS-1$

	/**
	 * Value of the {@code match} extra attribute.
	 */
	public final String displayName;

	private SemverMatchingRule(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Reads the matching rule of a module revision id.
	 *
	 * @param mrid
	 *            the module revision id
	 * @return the rule named by its {@code match} extra attribute, {@link #Compatible} when it has
	 *         none
	 * @throws IllegalArgumentException
	 *             when the attribute names no rule
	 */
	public static SemverMatchingRule from(ModuleRevisionId mrid) {
		String match = mrid.getExtraAttribute(EJConstants.ATTR_MATCH);
		if (match == null) {
			return Compatible;
		}
		for (SemverMatchingRule rule : values()) {
			if (rule.displayName.equals(match)) {
				return rule;
			}
		}
		throw new IllegalArgumentException(MessageFormat.format("Unknown matching rule {0}", match)); //$NON-NLS-1$
	}
}
