package org.apache.ivy.ej;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ExtraInfoHolder;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.ej.version.CompatibilityVersionExpander;
import org.apache.ivy.ej.version.RevisionExpansion;
import org.apache.ivy.ej.version.VersionExpander;
import org.apache.ivy.util.Message;

/**
 * Helper to provide compatibility with the current MicroEJ Dependency
 * Resolution using extra attributes.
 */
public final class EJCompatibiliyHelper {

	/**
	 * Match a double-quoted attribute value (escaped double quotes allowed):
	 * - 1st group: attribute value without double quotes
	 */
	private static final Pattern XML_ATTRIBUTE_VALUE_PATTERN = Pattern.compile("\"(([^\"]|(?<=\\\\)\")+)\""); //$NON-NLS-1$
	/**
	 * Match a dependency tag with at least one attribute:
	 * - 1st group: all the attributes of the dependency tag
	 */
	private static final Pattern DEPENDENCY_PATTERN = Pattern
			.compile("<dependency\\s*((\\s*[^\\s]+=" + XML_ATTRIBUTE_VALUE_PATTERN.pattern() + ")+)\\s*/?>"); //$NON-NLS-1$//$NON-NLS-2$
	/**
	 * Match an ivy module tag with at least one attribute:
	 * - 1st group: all the attributes of the ivy-module tag
	 */
	private static final Pattern IVY_MODULE_PATTERN = Pattern
			.compile("<ivy-module\\s*((\\s*[^\\s]+=" + XML_ATTRIBUTE_VALUE_PATTERN.pattern() + ")+)\\s*>"); //$NON-NLS-1$//$NON-NLS-2$
	/**
	 * Captures whatever prefix the file binds to EJ_NS_URI, which need not be EJ_NS.
	 */
	private static final Pattern EJ_NS_PATTERN = Pattern.compile(String.format("xmlns:([^\\s]+)=\"%s\"", EJConstants.EJ_NS_URI)); //$NON-NLS-1$
	private static final Pattern ORG_PATTERN = Pattern.compile("org=" + XML_ATTRIBUTE_VALUE_PATTERN.pattern()); //$NON-NLS-1$
	private static final Pattern NAME_PATTERN = Pattern.compile("name=" + XML_ATTRIBUTE_VALUE_PATTERN.pattern()); //$NON-NLS-1$
	private static final Pattern REV_PATTERN = Pattern.compile("rev=" + XML_ATTRIBUTE_VALUE_PATTERN.pattern()); //$NON-NLS-1$

	private EJCompatibiliyHelper() {
		// Only static helper methods
	}

	/**
	 * Converts search module only if EJ compatibility is enabled.
	 *
	 * @param md
	 *            the searched module
	 * @return compatible searched module
	 */
	public static ModuleDescriptor checkCompatibility(ModuleDescriptor md) {
		// No-op when neither mode is enabled; md is returned untouched.
		if (!IvyEJHelper.isSemanticResolutionModeEnabled() && !IvyEJHelper.isMatchingRuleExpansionModeEnabled()) {
			return md;
		}

		// Conversion mutates the descriptor in place, which needs DefaultModuleDescriptor's
		// setters.
		if (!(md instanceof DefaultModuleDescriptor)) {
			throw new IllegalArgumentException("The provided module is not convertible"); //$NON-NLS-1$
		}
		DefaultModuleDescriptor dmd = (DefaultModuleDescriptor) md;
		String ejNs = IvyEJHelper.getEJNamespace(md.getExtraAttributesNamespaces());
		// Declare the default namespace when missing
		if (ejNs == null) {
			ejNs = EJConstants.EJ_NS;
			dmd.addExtraAttributeNamespace(ejNs, EJConstants.EJ_NS_URI);
		}
		String versionAttr = ejNs + ':' + EJConstants.ATTR_VERSION;
		// Forces EJ_VERSION on both the revision id and the extra infos, whatever value was there
		// before.
		if (!EJConstants.EJ_VERSION.equals(md.getExtraAttribute(versionAttr))) {
			// Alter module descriptor to remove cohabitation with the two
			// resolutions
			IvyEJHelper.setExtraAttribute(dmd.getModuleRevisionId(), versionAttr, EJConstants.EJ_VERSION);
			dmd.addExtraInfo(new ExtraInfoHolder(versionAttr, EJConstants.EJ_VERSION));
		}

		VersionExpander expander = CompatibilityVersionExpander.INSTANCE;

		for (DependencyDescriptor dd : dmd.getDependencies()) {
			// If already extended skip it (no need to double convert)
			expand(dd, ejNs, expander);
		}

		return md;
	}

	/**
	 * Rewrites only the first dependency tag whose org and name equal the given ones; later
	 * duplicates keep their old rev. The revision is cut to major.minor.patch: "1.2.3-RC1" becomes
	 * "1.2.3", while "1.2" does not match and is written unchanged.
	 */
	public static final void replaceRevision(String ns, String fileLocation, StringBuilder content, String org, String name,
			String newRevision, SemverMatchingRule matchRule) {
		Matcher matcher = DEPENDENCY_PATTERN.matcher(content);
		// The matcher's offsets refer to content before the edit, so the break right after the
		// replacement is required.
		while (matcher.find()) {
			String dependency = matcher.group();
			Matcher orgMatcher = ORG_PATTERN.matcher(dependency);
			if (orgMatcher.find() && orgMatcher.group(1).equals(org)) {
				Matcher nameMatcher = NAME_PATTERN.matcher(dependency);
				if (nameMatcher.find() && nameMatcher.group(1).equals(name)) {
					Matcher revMatcher = REV_PATTERN.matcher(dependency);
					StringBuilder newDependency = new StringBuilder();
					if (revMatcher.find()) {
						Message.info(MessageFormat.format("Setting revision {1} -> {0} for {2}#{3} in {4}", //$NON-NLS-1$
								newRevision, revMatcher.group(1), org, name, fileLocation));
						// Keeps text up to the opening quote of the old value; end(1) + 1 then
						// skips the old closing quote, which was already re-added before the match
						// attribute.
						newDependency.append(dependency.substring(0, revMatcher.start(1)));
						newDependency.append(newRevision.replaceAll("^(\\d+\\.\\d+\\.\\d+)(-.+)?$", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
						newDependency.append('"');
						addMatchRule(dependency, ns, matchRule, newDependency);
						newDependency.append(dependency.substring(revMatcher.end(1) + 1));
					} else {
						Message.warn(MessageFormat.format("No revision set for {0}#{1} in {2}. Adding rev={3}", org, name, //$NON-NLS-1$
								fileLocation, newRevision));
						// nameMatcher.end() is just past the name value's closing quote, so the
						// new rev is inserted directly after the name attribute.
						newDependency.append(dependency.substring(0, nameMatcher.end()));
						newDependency.append(' ');
						newDependency.append("rev=\""); //$NON-NLS-1$
						newDependency.append(newRevision.replaceAll("^(\\d+\\.\\d+\\.\\d+)(-.+)?$", "$1")); //$NON-NLS-1$ //$NON-NLS-2$
						newDependency.append('"');
						addMatchRule(dependency, ns, matchRule, newDependency);
						newDependency.append(dependency.substring(nameMatcher.end()));
					}
					content.replace(matcher.start(), matcher.end(), newDependency.toString());
					break;
				}
			}
		}

	}

	/**
	 * Adds the namespace declaration, if missing, and the version attribute to the ivy-module tag.
	 * An existing version value is kept even if it differs from EJ_VERSION. Insertion is after the
	 * last attribute, before '>'.
	 */
	public static final void addSemanticInformations(String fileLocation, StringBuilder content) {
		Matcher ivyModuleMatcher = IVY_MODULE_PATTERN.matcher(content);
		if (ivyModuleMatcher.find()) {
			String attributes = ivyModuleMatcher.group(1);
			Matcher ejNsMatcher = EJ_NS_PATTERN.matcher(attributes);
			String ejNs = null;
			String ejVersion = null;
			if (ejNsMatcher.find()) {
				ejNs = ejNsMatcher.group(1);
				// The prefix read from the file goes into the regex unquoted.
				Matcher ejVersionMatcher = Pattern
						.compile(String.format("%s:%s=%s", ejNs, EJConstants.ATTR_VERSION, //$NON-NLS-1$
								XML_ATTRIBUTE_VALUE_PATTERN.pattern()))
						.matcher(attributes);
				if (ejVersionMatcher.find()) {
					ejVersion = ejVersionMatcher.group(1);
				}
			}
			if (ejVersion == null) {
				StringBuilder toAdd = new StringBuilder();
				if (ejNs == null) {
					ejNs = EJConstants.EJ_NS;
					toAdd.append(" xmlns:"); //$NON-NLS-1$
					toAdd.append(ejNs);
					toAdd.append('=');
					toAdd.append('"');
					toAdd.append(EJConstants.EJ_NS_URI);
					toAdd.append('"');
				}
				toAdd.append(' ');
				toAdd.append(ejNs);
				toAdd.append(':');
				toAdd.append(EJConstants.ATTR_VERSION);
				toAdd.append('=');
				toAdd.append('"');
				toAdd.append(EJConstants.EJ_VERSION);
				toAdd.append('"');
				content.insert(ivyModuleMatcher.end(1), toAdd);
			}
		} else {
			// Should never happen
			Message.warn("Unable to add MicroEJ Module Manager informations: invalid module content"); //$NON-NLS-1$
		}

	}

	private static void addMatchRule(CharSequence dependency, String ns, SemverMatchingRule matchRule,
			StringBuilder newDependency) {
		// Compatible and null write nothing; an attribute already present in the original tag is
		// left as it is.
		if (matchRule != null && !SemverMatchingRule.Compatible.equals(matchRule)) {
			// Using a different matching rule
			String matchRulePattern = String.format("%s:%s=%s", ns, EJConstants.ATTR_MATCH, //$NON-NLS-1$
					XML_ATTRIBUTE_VALUE_PATTERN.pattern());
			Matcher matchRuleMatcher = Pattern.compile(matchRulePattern).matcher(dependency);
			if (!matchRuleMatcher.find()) {
				// No matching rule set, add it
				newDependency.append(' ');
				newDependency.append(ns);
				newDependency.append(':');
				newDependency.append(EJConstants.ATTR_MATCH);
				newDependency.append('=');
				newDependency.append('"');
				newDependency.append(matchRule.displayName);
				newDependency.append('"');
			}
		}
	}

	/**
	 * Convert {@link DependencyDescriptor} to be ready for resolution and
	 * compatibility with legacy mode.
	 *
	 * @param dd the dependency to convert
	 * @param ns the MicroEJ namespace
	 * @param expander the revision expander
	 */
	private static void expand(DependencyDescriptor dd, String ns, VersionExpander expander) {
		// Mutable copy handed to the expander; whatever it holds afterwards is put on both new
		// ids.
		ModuleRevisionId mrid = dd.getDependencyRevisionId();
		Map<String, String> qualifiedExtraAttributes = new LinkedHashMap<>(mrid.getQualifiedExtraAttributes());

		// Check if must be converted
		String matchAttr = ns + ':' + EJConstants.ATTR_MATCH;
		String exactMatchAttr = ns + ':' + EJConstants.ATTR_EXACT_REVISION;
		// A dependency that already has match or exact-revision is left alone, so converting the
		// same descriptor twice changes nothing.
		if (qualifiedExtraAttributes.containsKey(matchAttr) || qualifiedExtraAttributes.containsKey(exactMatchAttr)) {
			// Skip already converted
			return;
		}

		String revConstraint = null;
		// revConstraint stays null when the dependency has no dynamic constraint.
		ModuleRevisionId dynamicId = dd.getDynamicConstraintDependencyRevisionId();
		if (dynamicId != null) {
			revConstraint = dynamicId.getRevision();
		}

		RevisionExpansion newRev = expander.expandRevision(ns, qualifiedExtraAttributes, mrid.getRevision(), revConstraint);
		ModuleRevisionId newMrid = ModuleRevisionId.newInstance(mrid.getOrganisation(), mrid.getName(), mrid.getBranch(),
				newRev.getRevision(), qualifiedExtraAttributes);
		ModuleRevisionId newDynamicId = ModuleRevisionId.newInstance(mrid.getOrganisation(), mrid.getName(), mrid.getBranch(),
				newRev.getConstraint(), qualifiedExtraAttributes, false);
		// The fixed id gets the expanded revision, the dynamic id the expanded constraint; both
		// are replaced together.
		setRevisionField(dd, "revId", newMrid); //$NON-NLS-1$
		setRevisionField(dd, "dynamicRevId", newDynamicId); //$NON-NLS-1$
	}

	/**
	 * Sets a private revision id field of {@link DefaultDependencyDescriptor}.
	 */
	private static void setRevisionField(DependencyDescriptor dd, String name, ModuleRevisionId value) {
		try {
			Field field = DefaultDependencyDescriptor.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(dd, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
