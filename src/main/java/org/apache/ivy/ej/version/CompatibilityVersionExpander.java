package org.apache.ivy.ej.version;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ivy.ej.EJConstants;
import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.ej.SemverMatchingRule;
import org.apache.ivy.util.Message;

/**
 * Expand revision ranges to exact revisions.
 *
 * It parses the requested revision (the ivy equivalent "&gt;=1.2.+&lt;&2.1" etc) and heuristically
 * decides what would be a suitable version in sense of <a href="http://semver.org/">Semantic
 * Versioning</a>.
 *
 */
public class CompatibilityVersionExpander implements VersionExpander {

	public static final CompatibilityVersionExpander INSTANCE = new CompatibilityVersionExpander();
	
	private static final String DELIM = "\\s*\\.\\s*";
	private static final String NUMBER = "\\d+";
	
	private static final Pattern BRACKET = Pattern.compile("[\\[\\]\\(\\)]");

	/**
	 * "[1.0,2.0]" gives lower "1.0" and upper "2.0". Both ends must be one of '[', ']', '(' or ')',
	 * so the exclusive "[1.0,2.0)" matches too.
	 */
	private static final Pattern BRACKET_RANGE = Pattern.compile(
			BRACKET.pattern() +
			"\\s*([^,]+)\\s*," +
			"\\s*(.+)\\s*" + BRACKET.pattern());

	/**
	 * "(,2.0]" gives an empty lower and upper "2.0". The empty lower parses to a Version with
	 * nothing set.
	 */
	private static final Pattern OPEN_LEFT = Pattern.compile(
			"\\(\\s*()\\s*,\\s*([^\\[\\]]+)\\s*" + BRACKET.pattern());
	
	/**
	 * "[1.0,)" gives lower "1.0" and an empty upper, and computeBounds marks the range as
	 * unbounded above.
	 */
	private static final Pattern OPEN_RIGHT = Pattern.compile(
			BRACKET.pattern() + 
			"\\s*([^\\[\\]]+)\\s*,\\s*()\\s*\\)");

	/**
	 * "1.2.+" gives "1.2.", which later parses to major 1, minor 2 and patch -1.
	 */
	private static final Pattern PLUS = Pattern.compile("(.*)\\+");
	
	
	
	/**
	 * -1 marks a component that is absent. "1.2" parses to major 1, minor 2 and patch -1.
	 */
	private static final class Version {
		int major = -1;
		int minor = -1;
		int patch = -1;
		
		
		boolean isSet() {
			return patch > -1 || minor > -1 || major > -1;
		}
	}
	
	private static final class Bounds {
		String lower;
		String upper;
		
		Version lowerVersion;
		Version upperVersion;
		boolean dynamic;
		boolean lowerExcludes;
		boolean upperUnbounded;

		boolean isLowerSet() {
			return (lowerVersion != null) && lowerVersion.isSet();
		}
		
		boolean isUpperSet() {
			return (lowerVersion != null) && lowerVersion.isSet();
		}
	}
	


	
	/**
	 * Keeps the leading run of digits, '+' and '.' and drops everything from the first other
	 * character, so "1.2.3-beta" becomes "1.2.3". A string that does not start with one of those
	 * characters comes back unchanged.
	 */
	private static String cleanRevision(String revision) {
		if (revision == null) {
			return revision;
		}
		return revision.replaceAll("^([\\d+\\.]+)([^\\d+\\.].*)*$", "$1");
	}
	
	/**
	 * Parse the version request expression into lower bound and upper bound.
	 */
	private static void computeBounds(Bounds bounds, String revision) {
		// A leading ']' marks an exclusive lower bound, as in "]1.2.3,2.0]".
		bounds.lowerExcludes = revision.matches("\\].+");
		
		Matcher matcher = BRACKET_RANGE.matcher(revision);
		if (!matcher.matches()) {
			matcher = OPEN_LEFT.matcher(revision);
			if (!matcher.matches()) {
				matcher = OPEN_RIGHT.matcher(revision);
				if (matcher.matches()) {
					bounds.upperUnbounded = true;
				}
			}
		}
		
		// Dynamic markers
		if (matcher.matches()) {
			bounds.dynamic = true;
			bounds.lower = matcher.group(1);
			bounds.upper = matcher.group(2);
		}
		
		// Plus should be tried in case the bracket ones fail
		if (bounds.lower == null) {
			// Tried only when no bracket form matched.
			matcher = PLUS.matcher(revision);
			if (matcher.matches()) {
				bounds.dynamic = true;
				bounds.lower = matcher.group(1);
			}
		}
		
		// Static version
		if (bounds.lower == null) {
			// Anything else is a static revision, with dynamic left false.
			bounds.lower = revision;
		}
		
		// Compute infos about the versions
		if (bounds.lower != null) {
			bounds.lower = cleanRevision(bounds.lower);
			bounds.lowerVersion = new Version();
			parseVersion(bounds.lowerVersion, bounds.lower);
		}
		if (bounds.upper != null) {
			bounds.upper = cleanRevision(bounds.upper);
			bounds.upperVersion = new Version();
			parseVersion(bounds.upperVersion, bounds.upper);
		}
	}
	
	/**
	 * Interpret version as a number removing the leading zeros.
	 */
	private static int parseNumber(String numberStr) {
		// Leading zeros are stripped but one digit is kept: "007" gives 7 and "000" gives 0. A
		// value beyond int range throws NumberFormatException.
		return Integer.valueOf(numberStr.replaceAll("^0+(\\d+)", "$1"));
	}
	
	/**
	 * Parse revision string.
	 * @todo Ignore postfixes like -beta.3 or whatever.
	 */
	private static void parseVersion(Version version, String revision) {
		// Reads up to three numbers separated by dots, with spaces allowed around each dot.
		// Reading stops at the first non-numeric token, so "1.x.3" sets only major 1.
		try (Scanner scanner = new Scanner(revision)) {
			scanner.useDelimiter(DELIM);
			if (scanner.hasNext(NUMBER)) {
				version.major = parseNumber(scanner.next(NUMBER));
				
				if (scanner.hasNext(NUMBER)) {
					version.minor = parseNumber(scanner.next(NUMBER));
					
					if (scanner.hasNext(NUMBER)) {
						version.patch = parseNumber(scanner.next(NUMBER));
					}
				}
			}
		}
	}
	
	/**
	 * Is it a "perfect" matching version? That is neither major nor minor are dynamic.
	 */
	private static boolean isPerfectMatch(Bounds bounds) {
		// With no upper bound, a perfect match must be static. With one, the bounds may differ
		// only by one in patch, for example lower 1.2.3 and upper 1.2.4.
		boolean result = bounds.isLowerSet();
		if (result) {
			if (bounds.upperVersion == null) {
				result = !bounds.dynamic;
			} else {
				result = 
						bounds.upperVersion.major == bounds.lowerVersion.major &&
						bounds.upperVersion.minor == bounds.lowerVersion.minor &&
						bounds.upperVersion.patch == bounds.lowerVersion.patch + 1;
			}
		}
		return result;
	}
	
	/**
	 * Is it the equivalence match (~1.2) which also matches 1.2.
	 */
	private static boolean isEquivalentMatch(Bounds bounds) {
		// A dynamic lower bound with at least a minor counts as equivalent, as in "1.2.+". So does
		// an upper bound one minor higher in the same major, as in "[1.2,1.3[".
		boolean result = bounds.isLowerSet() && bounds.dynamic && 
				(bounds.upperVersion == null || bounds.upperVersion.isSet());
		if (result) {
			if (bounds.upperVersion == null) {
				result = bounds.lowerVersion.minor > -1;
			}
			else {
				result = 
						bounds.upperVersion.major == bounds.lowerVersion.major &&
						bounds.upperVersion.minor == bounds.lowerVersion.minor + 1;
			}
		}
		return result;
	}
	
	/**
	 * Is it an open above match.
	 */
	private static boolean isGreater(Bounds bounds) {
		// True for an open-right range such as "[1.0,)". Also true for a dynamic request whose
		// lower bound holds no number, such as "+".
		boolean result = bounds.lowerVersion != null && bounds.dynamic &&
				((bounds.upperUnbounded) ||
					((bounds.upperVersion == null || !bounds.upperVersion.isSet())));
		if (result) {
			result = !bounds.lowerVersion.isSet() || bounds.upperUnbounded;
		}
		
		return result;
	}

	/**
	 * Takes a bounds description and computes the matching revision
	 */
	private static String getLowerRevision(Bounds bounds) {
		// Always yields major.minor.patch. Missing parts become 0 and a missing major becomes 1,
		// so "1.2." gives "1.2.0". An exclusive lower bound raises the patch by one, so
		// "]1.2.3,2.0]" gives "1.2.4".
		int major = 0, minor = 0, patch = 0;
		if (bounds.lowerVersion == null) {
			if (bounds.upperVersion != null) {
				major = Math.max(bounds.upperVersion.major - 1, 1);
			}
		} else {
			major = (bounds.lowerVersion.major < 0) ? 1 : bounds.lowerVersion.major;
			minor = Math.max(bounds.lowerVersion.minor, 0);
			patch = Math.max(bounds.lowerVersion.patch, 0);
		}
		
		if (bounds.lowerExcludes) {
			++patch;
		}
		
		return String.format("%d.%d.%d", major, minor, patch);
	}

	/**
	 * Based on the bounds, check which matching rule fits the best.
	 * @todo Thought: think about using a range spec instead or saving both strategy and range spec.
	 */
	private static SemverMatchingRule getMatchingRule(
			Bounds bounds, 
			SemverMatchingRule defaultRule) {
		// The rules are tried in order: Perfect, then GreaterOrEqual, then Equivalent. The first
		// that holds wins, and if none holds defaultRule is returned.
		SemverMatchingRule matchingRule = defaultRule;
		
		if (isPerfectMatch(bounds)) {
			matchingRule = SemverMatchingRule.Perfect;
		} else if (isGreater(bounds)) {
			matchingRule = SemverMatchingRule.GreaterOrEqual;
		} else if (isEquivalentMatch(bounds)) {
			matchingRule = SemverMatchingRule.Equivalent;
		}

		return matchingRule;
	}
	
	// Implement version resolution
	
	@Override
	public RevisionExpansion expandRevision(
			String namespace,
			Map<String, String> extraAttributes,
			String revisionToExpand, 
			String revisionConstraint) {
		
		// Compatible stays the rule when a constraint matches none of the checks. revisionToExpand
		// must not be null when a constraint is given, because equals is called on it.
		SemverMatchingRule matchingRule = SemverMatchingRule.Compatible;
		String revision;

		boolean semverExpansion = true;
		// Have a version request?
		if (revisionConstraint != null && !revisionToExpand.equals(revisionConstraint)) {
			// The revision fixes the lower revision, while the constraint alone chooses the
			// matching rule.
			Bounds bounds = new Bounds();
			Bounds constraintBounds = new Bounds();
			
			// Analyze revision to expand and constraint
			computeBounds(bounds, revisionToExpand);
			computeBounds(constraintBounds, revisionConstraint);
			
			// Return the resolved revision and matching strategy
			matchingRule = getMatchingRule(constraintBounds, matchingRule);
			revision = getLowerRevision(bounds);
		} else {
			revision = revisionToExpand;
			if (revisionConstraint == null) {
				revisionConstraint = revision;
			}
			
			semverExpansion = false;
			
			// Only do expansion if it is deliberately requested
			if (!IvyEJHelper.isMatchingRuleExpansionModeEnabled()) {
				// An unconstrained or identical request is matched Perfect unless expansion mode
				// is on. With expansion mode on, it keeps Compatible.
				matchingRule = SemverMatchingRule.Perfect;
			}
		}
		
		// Save the computed extra attribute
		if (namespace != null && extraAttributes != null) {
			// Stored under "<namespace>:match". Nothing is written when the namespace or the map
			// is null.
			extraAttributes.put(namespace + ':' + EJConstants.ATTR_MATCH,
					matchingRule.displayName);
		}
		
		Message.debug(MessageFormat.format("\t[1 -> 2] {0}#{3} interpreted as {1}#{2}",
				revisionToExpand, revision, matchingRule.displayName, 
				revisionConstraint == null ? "" : revisionConstraint));
		
		// Do the semver revision expansion
		if (semverExpansion) {
			// The computed lower revision is expanded once more by the chosen rule's expander,
			// with no constraint.
			return SemverMatchVersionExpander
					.of(matchingRule)
					.expandRevision(namespace, extraAttributes, revision, null);
		}
		// Non selective expansions
		else {
			// Save exact revision to be returned
			if (namespace != null && extraAttributes != null) {
				extraAttributes.put(namespace + ':' + EJConstants.ATTR_EXACT_REVISION,
						revision);
			}

			// Return the assembled resolved revision object
			return RevisionExpansion.of(revision, revisionConstraint);
		}
	}
	
}
