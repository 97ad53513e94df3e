package org.apache.ivy.ej.version;

import java.text.MessageFormat;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.util.Message;

/**
 * Expand a revision into a revision constraint
 */
public interface VersionExpander {
	
	/**
	 * The pattern for a release version: x.y.z
	 */
	public static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	/**
	 * The pattern to detect revision range compliant with EJ release strategy
	 */
	public static final Pattern RELEASE_RANGE_PATTERN = Pattern
			.compile("\\[(\\d+)\\.(\\d+)\\.(\\d+)-RC,(\\d+)\\.(\\d+)\\.(\\d+)-RC\\[");

	/**
	 * The pattern to detect a forced revision x.y.z with an optional qualifier
	 */
	public static final Pattern FORCE_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(\\-.+)?");

	/**
	 * The snapshot pattern for version
	 */
	public static final Pattern SNAPSHOT_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\-RC(.+)");

	/**
	 * The predicate matching snapshot versions
	 */
	static final Predicate<String> SNAPSHOT_VERSION_MATCHER = SNAPSHOT_PATTERN.asPredicate();

	/**
	 * The revision range for compatible matching rule
	 */
	public static final String RANGE_COMPATIBLE = "[{0}-RC,{1}.0.0-RC[";

	/**
	 * The revision range for greater or equal matching rule
	 */
	public static final String RANGE_GREATER_OR_EQUAL = "[{0}-RC,)";

	/**
	 * The revision range for equivalent matching rule
	 */
	public static final String RANGE_EQUIVALENT = "[{0}-RC,{1}.{2}.0-RC[";

	/**
	 * The revision range for perfect matching rule
	 */
	public static final String RANGE_PERFECT = "[{0}-RC,{1}.{2}.{3}-RC[";


	/**
	 * Implementations may write into extraAttributes, so a non-null map must accept puts.
	 */
	RevisionExpansion expandRevision (String namespace, Map<String, String> extraAttributes, String revision, String revisionConstraint);


	/**
	 * <p>
	 * Return true if the {@link ModuleRevisionId} match the pattern: [a.b.x-RC,a.b.y-RC[ ( note the
	 * last character: a single bracket)
	 * </p>
	 * <p>
	 * and then {@literal x = y - 1}
	 * </p>
	 *
	 * @param dependencyRevisionId the {@link ModuleRevisionId} to check.
	 * @return true if the {@link ModuleRevisionId} match the pattern: [a.b.x-RC,a.b.y-RC[ ( note the
	 *         last character: a single bracket)
	 */
	static boolean isReleaseRevisionRange(ModuleRevisionId dependencyRevisionId) {
		// Only a half-open range ending in '[' matches; an inclusive ']' end gives false.
		Matcher matcher = RELEASE_RANGE_PATTERN.matcher(dependencyRevisionId.getRevision());
		boolean result = false;
		if (matcher.matches()) {
			// Major and minor are compared as text, so "01" and "1" differ. Example:
			// [1.2.3-RC,1.2.4-RC[ is a release range; [1.2.3-RC,1.3.0-RC[ is not.
			result = matcher.group(1).equals(matcher.group(4));
			if (result) {
				result = matcher.group(2).equals(matcher.group(5));
			}
			if (result) {
				// Patch numbers beyond int range throw NumberFormatException; this is logged and
				// treated as not a release range.
				try {
					result = Integer.valueOf(matcher.group(3)) + 1 == Integer.valueOf(matcher.group(6));
				} catch (Throwable ex) {
					Message.verbose(ex.getMessage());
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Return true if the revision match the pattern: x.y.z
	 *
	 * @param revision the revision to check
	 * @return true if the revision match the pattern: x.y.z
	 */
	static boolean isReleaseRevision(String revision) {
		// Null yields false; matches() needs the whole string, so 1.2.3-RC1 is not a release
		// revision.
		return revision != null && VERSION_PATTERN.matcher(revision).matches();
	}

	/**
	 * Compute the equivalent revision range: [x.y.z-RC,x.(y+1).0-RC[ from revision x.y.z
	 *
	 * @param revision the revision from which compute the equivalent revision range.
	 * @return the equivalent revision range: [x.y.z-RC,x.(y+1).0-RC[
	 */
	static String getEquivalentRevisionRange(String revision) {
		// Example: 1.2.3 gives [1.2.3-RC,1.3.0-RC[. Anything but a bare x.y.z, including a
		// qualified revision, throws IllegalArgumentException.
		Matcher matcher = VERSION_PATTERN.matcher(revision);
		if (!matcher.matches()) {
			throw new IllegalArgumentException(
					MessageFormat.format("Invalid revision expects: {0}", VERSION_PATTERN.pattern()));
		}
		return MessageFormat.format(RANGE_EQUIVALENT, matcher.group(0), matcher.group(1),
				String.valueOf(Integer.parseInt(matcher.group(2)) + 1));
	}
}
