/*
 * Turns a revision string into a RevisionExpansion whose constraint is a range derived from a
 * forced M.m.p revision and the configured SemverMatchingRule. Instances come only from the of
 * factories, since the constructor is private. expandRevision first sorts the revision into
 * pass-through, rejected or forced, then picks a range and can record the exact revision in the
 * caller's extra-attribute map.
 */
package org.apache.ivy.ej.version;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ivy.ej.EJConstants;
import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.ej.SemverMatchingRule;
import org.apache.ivy.util.Checks;

public class SemverMatchVersionExpander implements VersionExpander {
	
	public static VersionExpander of (SemverMatchingRule matchRule, boolean transitiveMode) {
		return new SemverMatchVersionExpander(matchRule, transitiveMode);
	}
	

	public static VersionExpander of (SemverMatchingRule matchRule) {
		return new SemverMatchVersionExpander(matchRule, IvyEJHelper.isMatchingRuleExpansionModeEnabled());
	}
	
	private static final Pattern FORBIDDEN_IN_REVISION = Pattern.compile("[\\(\\)\\[\\]\\+]");

	

	private final SemverMatchingRule matchRule;
	
	private final boolean transitiveMode;

	private SemverMatchVersionExpander(SemverMatchingRule matchRule, boolean transitiveMode) {
		this.matchRule = matchRule;
		this.transitiveMode = transitiveMode;
	}


	@Override
	public RevisionExpansion expandRevision(String namespace, Map<String, String> extraAttributes, String revision, String revisionConstraint) {
		Checks.checkNotNull(revision, "rev");
		Matcher matcher = VersionExpander.FORCE_PATTERN.matcher(revision);
		// Revisions not of the form M.m.p[-qualifier] pass through unchanged with the caller's
		// constraint, or are rejected when they contain a range or plus character.
		if (!matcher.matches()) {
			if (FORBIDDEN_IN_REVISION.matcher(revision).find()) {
				throw new IllegalArgumentException(
						MessageFormat.format("Expecting a fixed revision (M.m.p): got \"{0}\"",
								revision));
			} else {
				return RevisionExpansion.of(revision, revisionConstraint);
			}
		}
		String revConstraint;
		// Group 4 is the optional qualifier; its start and end are both -1 when it did not match,
		// so only a non-empty qualifier keeps the revision as its own constraint.
		if (matcher.groupCount() == 4 && matcher.start(4) < matcher.end(4)) {
			// Revision with a qualifier is forced as is
			revConstraint = revision;
		} else if (transitiveMode) {
			// For 1.2.3: Compatible gives [1.2.3-RC,2.0.0-RC[, GreaterOrEqual gives [1.2.3-RC,)
			// and Equivalent gives [1.2.3-RC,1.3.0-RC[. Outside transitive mode the range is
			// [1.2.3-RC,1.2.4-RC[.
			switch (matchRule) {
				case Compatible:
					revConstraint = MessageFormat.format(VersionExpander.RANGE_COMPATIBLE, revision,
							String.valueOf(Integer.valueOf(matcher.group(1)) + 1));
					break;
				case GreaterOrEqual:
					revConstraint = MessageFormat.format(VersionExpander.RANGE_GREATER_OR_EQUAL, revision);
					break;
				case Equivalent:
					revConstraint = MessageFormat.format(VersionExpander.RANGE_EQUIVALENT, revision, matcher.group(1),
							String.valueOf(Integer.valueOf(matcher.group(2)) + 1));
					break;
				default:
					revConstraint = revision;
			}
		} else {
			// Restrict the constraint to the given patch revision and its release candidates
			revConstraint = MessageFormat.format(VersionExpander.RANGE_PERFECT, matcher.group(0), matcher.group(1),
					matcher.group(2), String.valueOf(Integer.valueOf(matcher.group(3)) + 1));
		}
		// Force the selected revision
		if (namespace != null && extraAttributes != null) {
			// expose the exact revision as an extra attribute
			extraAttributes.put(namespace + ':' + EJConstants.ATTR_EXACT_REVISION, revision);
		}
		// A forced revision returns the computed constraint in both positions, unlike the
		// pass-through case.
		return RevisionExpansion.of(revConstraint, revConstraint);
	}

}
