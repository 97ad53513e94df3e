package org.apache.ivy.ej;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.cache.RepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.ej.cache.LimitedServerAccessRepositoryCache;
import org.apache.ivy.ej.conflict.EJSemanticConflictManager;
import org.apache.ivy.ej.resolver.LimitedServerAccessResolver;
import org.apache.ivy.ej.version.VersionExpander;
import org.apache.ivy.plugins.conflict.ConflictManager;
import org.apache.ivy.plugins.conflict.StrictConflictException;
import org.apache.ivy.plugins.latest.ArtifactInfo;
import org.apache.ivy.plugins.latest.LatestStrategy;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;
import org.apache.ivy.plugins.parser.ParserSettings;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.version.VersionMatcher;
import org.apache.ivy.util.Message;
import org.apache.ivy.util.extendable.ExtendableItem;
import org.apache.ivy.util.extendable.UnmodifiableExtendableItem;

/**
 * Helper methods for the EJ semantic extensions of Ivy.
 */
public final class IvyEJHelper {

	private static final String CHECK_ORG_PATTERN = "[\\w\\d-_]+(\\.[\\w\\d-_]+)*";
	private static final String CHECK_MODULE_PATTERN = "[\\w-_]+";
	private static final String CHECK_REV_PATTERN = "\\d+\\.\\d+\\.\\d+(-RC\\d+)?";

	private IvyEJHelper() {
		// no instance
	}

	public static void checkOrganization(String organization) {
		// Null passes. Segments are dot-separated, so a leading, trailing or doubled dot fails.
		if (organization != null && !organization.matches(CHECK_ORG_PATTERN)) {
			throw new IllegalArgumentException(
					MessageFormat.format("Invalid organization {0} : allowed characters are A-Z, a-z, 0-9, ., _, -", //$NON-NLS-1$
							organization));
		}
	}

	public static void checkModule(String module) {
		if (module != null && !module.matches(CHECK_MODULE_PATTERN)) {
			throw new IllegalArgumentException(
					MessageFormat.format("Invalid name {0} : allowed characters are A-Z, a-z, 0-9, -, _", //$NON-NLS-1$
							module));
		}
	}

	public static void checkRevision(String revision) {
		if (revision != null && !revision.matches(CHECK_REV_PATTERN)) {
			throw new IllegalArgumentException(MessageFormat.format("Invalid revision {0}: should be a 3-digit format", //$NON-NLS-1$
					revision));
		}
	}

	/**
	 * The version is read from the IvyContext, not from the descriptor. Null organisation, name or
	 * revision pass the checks.
	 */
	public static void checkModuleInfo(ModuleDescriptor md) {
		ModuleRevisionId mrid = md.getModuleRevisionId();

		String ejNamespace = getEJNamespace(md.getExtraAttributesNamespaces());
		String ejVersion = (String) IvyContext.getContext().get(ejNamespace + ':' + EJConstants.ATTR_VERSION);

		if (ejNamespace != null && EJConstants.EJ_VERSION.equals(ejVersion)) {
			// check only for the 2.0.0 semantic version
			checkOrganization(mrid.getOrganisation());
			checkModule(mrid.getName());
			checkRevision(mrid.getRevision());
		}
	}

	/**
	 * Search in the specified collection if a node is a dependency of the specified ivyNode.
	 *
	 * @param ivyNode
	 *            the parent node
	 * @param collection
	 *            the collection in which the direct dependency must be searched
	 * @return the direct dependency ivyNode (null if not found)
	 */
	public static IvyNode findDirectDependency(IvyNode ivyNode, Collection<IvyNode> collection) {
		// This returns the first node, in iteration order, that holds a dependency descriptor from
		// ivyNode.
		for (IvyNode c : collection) {
			if (c.getDependencyDescriptor(ivyNode) != null) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Convert a collection of IvyNode to an array of IvyNodeArtifactInfo.
	 *
	 * @param conflicts
	 *            the conflicts to convert
	 * @return an array of conflicted ivyNode
	 */
	public static ArtifactInfo[] toArtifactInfo(Collection<IvyNode> conflicts) {
		// Input order is kept.
		return conflicts.stream().map(IvyNodeArtifactInfo::new).collect(Collectors.toList())
				.toArray(new ArtifactInfo[conflicts.size()]);
	}

	/**
	 * This returns the prefix of the first entry whose value is the EJ namespace URI, or null.
	 */
	public static final String getEJNamespace(Map<String, String> extraAttributes) {
		for (Map.Entry<String, String> entry : extraAttributes.entrySet()) {
			if (EJConstants.EJ_NS_URI.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Null ids or revisions that do not match VersionExpander.FORCE_PATTERN are never accepted;
	 * groups 1 to 3 are read as major, minor and patch. Perfect compares exact revision strings.
	 * Compatible needs the same major and a newer-or-equal minor.patch, so 1.2.3 accepts 1.2.5 and
	 * 1.4.0 but rejects 1.1.9 and 2.0.0. Equivalent needs the same major.minor, so 1.2.3 accepts
	 * 1.2.7 but rejects 1.3.0. GreaterOrEqual is a plain ordering, so 1.2.3 accepts 2.0.0 but
	 * rejects 1.2.2.
	 */
	private static boolean revisionSemverCompatible(final SemverMatchingRule resolutionMode,
			ModuleRevisionId askedMrid, ModuleRevisionId foundMrid) {

		boolean accept = false;

		if (askedMrid != null && foundMrid != null) {
			if (SemverMatchingRule.Perfect.equals(resolutionMode)) {
				String askedRevision = getExactRevision(askedMrid);
				accept = askedRevision != null && askedRevision.equals(getExactRevision(foundMrid));
			} else {
				Matcher askedMatcher = VersionExpander.FORCE_PATTERN.matcher(askedMrid.getRevision());
				Matcher foundMatcher = VersionExpander.FORCE_PATTERN.matcher(foundMrid.getRevision());
				if (askedMatcher.matches() && foundMatcher.matches()) {

					int askedMajor = Integer.parseInt(askedMatcher.group(1));
					int askedMinor = Integer.parseInt(askedMatcher.group(2));
					int askedPatch = Integer.parseInt(askedMatcher.group(3));

					int foundMajor = Integer.parseInt(foundMatcher.group(1));
					int foundMinor = Integer.parseInt(foundMatcher.group(2));
					int foundPatch = Integer.parseInt(foundMatcher.group(3));

					switch (resolutionMode) {
					case Compatible:
						accept = askedMajor == foundMajor;
						if (accept) {
							if (askedMinor == foundMinor) {
								accept = askedPatch <= foundPatch;
							} else {
								accept = askedMinor < foundMinor;
							}
						}
						break;
					case Equivalent:
						accept = askedMajor == foundMajor && askedMinor == foundMinor;
						if (accept) {
							accept = askedPatch <= foundPatch;
						}
						break;
					case GreaterOrEqual:
						accept = askedMajor == foundMajor;
						if (accept) {
							accept = askedMinor == foundMinor;
							if (accept) {
								accept = askedPatch <= foundPatch;
							} else {
								accept = askedMinor <= foundMinor;
							}
						} else {
							accept = askedMajor <= foundMajor;
						}
						break;
					default:
						accept = false;
						break;
					}
				}
			}
		}

		return accept;
	}

	/**
	 * Any item of another type throws.
	 */
	public static void setExtraAttribute(ExtendableItem item, String name, String value) {
		if (item instanceof UnmodifiableExtendableItem) {
			invokeSetExtraAttribute((UnmodifiableExtendableItem) item, name, value);
		} else {
			throw new IllegalArgumentException("The item is not modifiable"); //$NON-NLS-1$
		}
	}

	/**
	 * Reaches the protected {@link UnmodifiableExtendableItem} setter.
	 */
	private static void invokeSetExtraAttribute(UnmodifiableExtendableItem item, String name, String value) {
		try {
			Method method = UnmodifiableExtendableItem.class.getDeclaredMethod("setExtraAttribute", String.class, //$NON-NLS-1$
					String.class);
			method.setAccessible(true);
			method.invoke(item, name, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This is true only when the EJ namespace is declared and its version attribute is exactly
	 * "2.0.0".
	 */
	public static boolean isEJSemanticEnabled(ModuleDescriptor md) {
		if (md != null) {
			String ns = getEJNamespace(md.getExtraAttributesNamespaces());
			if (ns != null) {

				String version = md.getExtraAttribute(ns + ':' + EJConstants.ATTR_VERSION);

				return EJConstants.EJ_VERSION.equals(version);
			}
		}
		return false;
	}

	/**
	 * With no real callers, the nearest ancestor that has a descriptor decides, then the node's
	 * own descriptor. Otherwise one enabled caller is enough.
	 */
	public static boolean isEJSemanticEnabled(IvyNode node) {
		IvyNodeCallers.Caller[] callers = node.getAllRealCallers();

		if (callers.length == 0) {
			// check the root(node) or the parent
			IvyNode parent = getParent(node);
			ModuleDescriptor md = null;
			if (parent != null) {
				md = getModuleDescriptor(parent);
			}

			if (md == null) {
				md = node.getDescriptor();
			}

			return md != null && isEJSemanticEnabled(md);
		}

		return Arrays.asList(callers).parallelStream().anyMatch(c -> isEJSemanticEnabled(c.getModuleDescriptor()));
	}

	/**
	 * The sources are tried in order: the loaded module revision, then the resolved id with its
	 * exact revision applied, then the requested id. The result is never null when node.getId() is
	 * non-null.
	 */
	public static ModuleRevisionId getResolvedRevisionId(IvyNode node) {
		ModuleRevisionId mrid = null;

		if (node.getModuleRevision() != null) {
			// if possible retrieve from resolved information
			mrid = node.getModuleRevision().getId();
		}

		if (mrid == null) {
			// try the resolved id (maybe we are in download phase without module revision)
			mrid = node.getResolvedId();
			if (mrid != null) {
				mrid = getExactRevisionId(mrid);
			}
		}

		if (mrid == null) {
			// default: use the requested information
			mrid = node.getId();
		}

		return mrid;
	}

	public static void enableMatchingRuleExpansionMode() {
		IvyEJContext.withContext(c -> c.setMatchingRuleExpansionModeEnabled(true));
	}

	public static void disableMatchingRuleExpansionMode() {
		IvyEJContext.withContext(c -> c.setMatchingRuleExpansionModeEnabled(false));
	}

	public static boolean isMatchingRuleExpansionModeEnabled() {
		return IvyEJContext.read(IvyEJContext::isMatchingRuleExpansionModeEnabled);
	}

	public static DependencyDescriptor findDependency(ModuleDescriptor md, ModuleId id) {

		String organisation = id.getOrganisation();
		String name = id.getName();

		for (DependencyDescriptor dd : md.getDependencies()) {
			ModuleId ddId = dd.getDependencyId();
			String ddOrg = ddId.getOrganisation();
			String ddName = ddId.getName();
			if (Objects.equals(organisation, ddOrg) && Objects.equals(name, ddName)) {
				return dd;
			}
		}

		return null;
	}

	/**
	 * The exact-revision extra attribute, when present, replaces the revision. Otherwise the same
	 * instance is returned.
	 */
	public static ModuleRevisionId getExactRevisionId(ModuleRevisionId mrid) {
		String revision = mrid.getExtraAttribute(EJConstants.ATTR_EXACT_REVISION);
		if (revision == null) {
			return mrid;
		}

		return ModuleRevisionId.newInstance(mrid, revision);
	}

	private static String getExactRevision(ModuleRevisionId mrid) {
		String revision = mrid.getExtraAttribute(EJConstants.ATTR_EXACT_REVISION);
		if (revision == null) {
			revision = mrid.getRevision();
		}

		return revision;
	}

	public static boolean isSemanticResolutionModeEnabled() {
		return IvyEJContext.read(IvyEJContext::isSemanticEnabled);
	}

	/**
	 * The compatibility check runs first and may throw. Either the context flag or the descriptor
	 * can turn semantic resolution on.
	 */
	public static void configureForResolution(ModuleDescriptor md) {
		// check compatibility
		EJCompatibiliyHelper.checkCompatibility(md);

		if (isSemanticResolutionModeEnabled() || isEJSemanticEnabled(md)) {
			// ensure context (it can be enabled by module descriptor and has been configured
			// later by the settings)
			configureForResolution(IvyContext.getContext().getSettings());
		}
	}

	/**
	 * The flag is set before anything else. Each component is wrapped only if it is not already of
	 * the EJ type, so repeated calls do not nest wrappers.
	 */
	public static void configureForResolution(IvySettings settings) {

		IvyEJContext.withContext(c -> c.setSemanticEnabled(true));

		ConflictManager defaultConflictManager = settings.getDefaultConflictManager();
		// Ensure context semantic compatibility
		if (!(defaultConflictManager instanceof EJSemanticConflictManager)) {
			EJSemanticConflictManager conflictManager = new EJSemanticConflictManager();
			conflictManager.setSettings(settings);
			settings.setDefaultConflictManager(conflictManager);
		}

		configureLimitedServerAccess(settings);
	}

	public static void configureLimitedServerAccess(IvySettings settings) {
		final DependencyResolver defaultResolver = settings.getDefaultResolver();

		// The new resolver wraps the previous default and is set as the dictator resolver.
		if (!(defaultResolver instanceof LimitedServerAccessResolver)) {
			LimitedServerAccessResolver resolver = new LimitedServerAccessResolver(defaultResolver);
			resolver.setSettings(settings);
			settings.setDictatorResolver(resolver);
		}

		RepositoryCacheManager defaultCacheManager = settings.getDefaultRepositoryCacheManager();

		if (!(defaultCacheManager instanceof LimitedServerAccessRepositoryCache)) {
			LimitedServerAccessRepositoryCache cacheManager = new LimitedServerAccessRepositoryCache(
					defaultCacheManager);
			cacheManager.setSettings(settings);
			settings.setDefaultRepositoryCacheManager(cacheManager);
		}
	}

	/**
	 * The first node seeds the result and each further node is weighed against it. If the node's
	 * own rule accepts the current best, the latest strategy picks between the two. Otherwise the
	 * node wins only if the best's rule accepts it. If neither rule accepts the other, the method
	 * throws. An empty collection gives null.
	 */
	public static IvyNode findBestCompatible(LatestStrategy latestStrategy, Collection<IvyNode> nodes) {

		IvyNode best = null;

		for (IvyNode node : nodes) {
			if (best == null) {
				best = node;
			} else {
				if (IvyEJHelper.revisionCompatible(node, best)) {
					// The cast holds because toArtifactInfo wraps every node in an
					// IvyNodeArtifactInfo.
					IvyNodeArtifactInfo info = (IvyNodeArtifactInfo) latestStrategy
							.findLatest(IvyEJHelper.toArtifactInfo(Arrays.asList(best, node)), null);
					best = info.getNode();
				} else {
					if (IvyEJHelper.revisionCompatible(best, node)) {
						best = node;
					} else {
						throw new StrictConflictException(best, node);
					}
				}
			}
		}

		return best;
	}

	/**
	 * Only dependencies declared directly by the root are checked. A resolved revision other than
	 * the root's exact one must stay within the same major.minor with a patch no lower: declared
	 * 1.2.3 allows 1.2.5 but throws on 1.3.0 or 1.2.2.
	 */
	public static IvyNode checkConflictWithDirectDependency(IvyNode node) {

		IvyNode rootNode = node.getRoot();
		// search if the node is a direct dependency
		DependencyDescriptor dd = IvyEJHelper.findDependency(rootNode.getDescriptor(), node.getModuleId());

		if (dd != null) {
			ModuleRevisionId revisionId = getResolvedRevisionId(node);

			// find exact version requested by direct dependency
			ModuleRevisionId directRevisionId = getExactRevisionId(dd.getDependencyRevisionId());

			if (!sameRevisionId(revisionId, directRevisionId)) {
				if (!revisionSemverCompatible(SemverMatchingRule.Equivalent, directRevisionId, revisionId)) {
					throw new StrictConflictException(directRevisionId + " (needed by [" + rootNode //$NON-NLS-1$
							+ "]) conflicts with " + node + " (needed by " //$NON-NLS-1$ //$NON-NLS-2$
							+ Arrays.asList(node.getAllRealCallers()) + ")"); //$NON-NLS-1$
				}
			}
		}

		return node;
	}

	public static boolean isDefaultCompatible(VersionMatcher versionMatcher, IvyNode askedNode, IvyNode foundNode) {
		ModuleRevisionId askedRevision = askedNode.getId();
		ModuleRevisionId foundRevision = IvyEJHelper.getResolvedRevisionId(foundNode);
		// The requested id of the asked node is matched against the resolved id of the found node.
		return versionMatcher.accept(askedRevision, foundRevision);
	}

	private static boolean revisionCompatible(IvyNode askedNode, IvyNode foundNode) {
		// retrieve matching rule
		SemverMatchingRule compatMode = SemverMatchingRule.from(askedNode.getId());
		return revisionCompatible(compatMode, askedNode, foundNode);
	}

	/**
	 * The resolved id is preferred. When it is missing or still dynamic, the exact revision of the
	 * requested id is used, so a range is never compared.
	 */
	private static boolean revisionCompatible(SemverMatchingRule compatMode, IvyNode askedNode, IvyNode foundNode) {
		VersionMatcher vrm = IvyContext.getContext().getSettings().getVersionMatcher();

		ModuleRevisionId askedMrid = askedNode.getResolvedId();

		if (askedMrid == null || vrm.isDynamic(askedMrid)) {
			// get exact version defined in the module
			askedMrid = getExactRevisionId(askedNode.getId());
		}

		ModuleRevisionId foundMrid = foundNode.getResolvedId();

		if (foundMrid == null || vrm.isDynamic(foundMrid)) {
			// get exact version defined in the module
			foundMrid = getExactRevisionId(foundNode.getId());
		}

		return revisionSemverCompatible(compatMode, askedMrid, foundMrid);
	}

	/**
	 * The walk starts at the node itself and follows parents. It gives null if no node on the
	 * chain has a descriptor.
	 */
	public static ModuleDescriptor getModuleDescriptor(IvyNode node) {
		ModuleDescriptor md = null;

		IvyNode in = node;

		while (md == null && in != null) {
			md = in.getDescriptor();
			in = getParent(in);
		}

		return md;
	}

	/**
	 * The node of the node's first caller, null when it has none.
	 */
	private static IvyNode getParent(IvyNode node) {
		IvyNodeCallers.Caller[] callers = node.getAllCallers();
		return callers.length == 0 ? null : node.findNode(callers[0].getModuleRevisionId());
	}

	/**
	 * Handle cross configuration conflicts after complete resolution.
	 *
	 * @param dependencies
	 *            the last nodes after eviction
	 * @param confs
	 *            configurations of the module
	 * @return dependencies in input
	 */
	public static Collection<IvyNode> handleCrossConfConflicts(Collection<IvyNode> dependencies, String[] confs) {
		// check conflicts by configuration
		final Collection<IvyNode> notEvictedNodes = dependencies.stream()
				.filter(IvyEJFunctional.notCompletelyEvicted())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Among nodes still live, each group of same nodes keeps only its best compatible member.
		// All the others are evicted in every configuration. An incompatible pair throws
		// StrictConflictException here.
		notEvictedNodes
				.stream()
				.map(IvyEJFunctional.sameNodes(notEvictedNodes))
				.map(notBestCompatible())
				.flatMap(nodes -> nodes.stream())
				.forEach(
						node -> {
							for (String conf : confs) {
								node.markEvicted(conf, null, null, null);
							}
						});

		// a dependency can be partially evicted, for example: A->B1,B2
		// the evicted node is considered as completely evicted if it is
		// evicted for all caller configurations
		// to avoid inconsistencies, ensure the evicted state for each configuration

		for (IvyNode node : dependencies) {

			// check if the node is partially evicted
			boolean isPartiallyEvicted = false;
			for (String conf : confs) {
				if (node.isEvicted(conf)) {
					isPartiallyEvicted = true;
					break;
				}
			}

			// Example: a node evicted in "compile" but not in "runtime" is evicted in "runtime" as
			// well.
			if (isPartiallyEvicted) {
				for (String conf : confs) {
					if (!node.isEvicted(conf)) {
						// evict too the configuration
						node.markEvicted(conf, null, null, null);
					}
				}
			}
		}

		return dependencies;
	}

	/**
	 * The latest strategy is read once, when the function is built. A group of one yields an empty
	 * list.
	 */
	private static Function<Collection<IvyNode>, Collection<IvyNode>> notBestCompatible() {
		LatestStrategy latestStrategy = IvyContext.getContext().getSettings().getDefaultLatestStrategy();
		return conflicts -> conflicts
				.stream()
				.filter(node -> !node.equals(findBestCompatible(latestStrategy, conflicts)))
				.collect(Collectors.toList());
	}

	@SuppressWarnings("unused")
	private static Function<Collection<IvyNode>, IvyNode> bestCompatible() {
		LatestStrategy latestStrategy = IvyContext.getContext().getSettings().getDefaultLatestStrategy();
		return conflicts -> findBestCompatible(latestStrategy, conflicts);
	}

	/**
	 * Ensure that no conflict is created with direct dependencies.
	 */
	public static void ensureNoDirectConflicts(ModuleDescriptor md, List<IvyNode> dependencies) {

		// The check is skipped while matching rule expansion mode is on.
		if (IvyEJHelper.isEJSemanticEnabled(md) && !IvyEJHelper.isMatchingRuleExpansionModeEnabled()) {
			dependencies.stream().filter(IvyEJFunctional.notCompletelyEvicted())
					.forEach(IvyEJHelper::checkConflictWithDirectDependency);
		}
	}

	/**
	 * Check if two RevisionId are the same (value must be equals).
	 * 
	 * @param r1
	 *            the first RevisionId to compare
	 * @param r2
	 *            the second RevisionId to compare
	 * @return true if r1 and r2 are valid and same (with same organisation,
	 *         name, revision)
	 */
	public static boolean sameRevisionId(ModuleRevisionId r1, ModuleRevisionId r2) {
		// Null on either side gives false. Branch and extra attributes such as exact-revision are
		// ignored.
		boolean equals = r1 != null && r2 != null;
		if (equals) {
			equals = Objects.equals(r1.getOrganisation(), r2.getOrganisation());
		}

		if (equals) {
			equals = Objects.equals(r1.getName(), r2.getName());
		}

		if (equals) {
			equals = Objects.equals(r1.getRevision(), r2.getRevision());
		}

		return equals;
	}

	// System properties to overwrite the module id:
	// - when reading build module files for their module id, check the
	// following system properties ( "mmm.module.organisation",
	// "mmm.module.name", "mmm.module.revision")
	// - check that the parsed file is stored directly in the project root directory
	// - if yes, overwrite the parsed module id with the given values, otherwise, use the original one
	private static Path projectRootPath = null;

	/**
	 * Each property overrides its field on its own, and unset ones keep the parsed value.
	 */
	public static void substituteModuleId(ModuleDescriptor md, URL fileURL, ParserSettings settings) {
		Message.verbose("Checking for properties to overwrite module information...");

		String moduleOrg = System.getProperty("mmm.module.organisation");
		String moduleName = System.getProperty("mmm.module.name");
		String moduleRevision = System.getProperty("mmm.module.revision");

		if (moduleOrg == null && moduleName == null && moduleRevision == null) {
			Message.verbose("No properties to overwrite module information");
			return;
		}

		// getting project root path
		if (projectRootPath == null) {
			// the project root path is computed once from the base directory of the settings
			if (settings instanceof IvySettings) {
				projectRootPath = ((IvySettings) settings).getBaseDir().toPath();
			}
		}
		if (projectRootPath == null) {
			Message.verbose("Cannot get project root path, skipping module information overwriting");
			return;
		}

		// check if the parsed module is a build module file by checking if it is stored in the
		// project root directory
		try {
			Path moduleFilePath = Paths.get(fileURL.toURI());
			// Only a file placed directly in the project root is rewritten. Files in
			// subdirectories keep their id.
			if (!moduleFilePath.getParent().equals(projectRootPath)) {
				// the parsed module file is not a build module file
				return;
			}
		} catch (URISyntaxException | FileSystemNotFoundException | IllegalArgumentException e) {
			Message.warn(MessageFormat.format(
					"Invalid project root path (\"{0}\"), skipping module information overwriting", fileURL.getFile()));
			return;
		}

		// user has specified settings to overwrite module id
		if (moduleOrg != null || moduleName != null || moduleRevision != null) {
			Message.info(MessageFormat.format(
					"Overwrite module information in the build module file with organisation={0}, module={1}, revision={2}",
					moduleOrg, moduleName, moduleRevision));
			ModuleRevisionId mrid = md.getModuleRevisionId();
			String newModuleOrg = moduleOrg != null ? moduleOrg : mrid.getOrganisation();
			String newModuleName = moduleName != null ? moduleName : mrid.getName();
			String newModuleRevision = moduleRevision != null ? moduleRevision : mrid.getRevision();

			Message.info(
					MessageFormat.format("New module information are organisation={0}, module={1}, revision={2}",
							newModuleOrg, newModuleName, newModuleRevision));
			ModuleRevisionId newMrid = new ModuleRevisionId(new ModuleId(newModuleOrg, newModuleName),
					newModuleRevision);
			// Both the resolved and the declared id are replaced so they stay equal.
			md.setResolvedModuleRevisionId(newMrid);
			((DefaultModuleDescriptor) md).setModuleRevisionId(newMrid);
		}
	}
	
	/**
	 * Parse and process a module descriptor.
	 * Process customization 1: Overwrite module ID on demand of the user with system properties.
	 * Process customization 2: See {@link IvyEJHelper#checkModuleInfo}.
	 * @param settings instance of {@link ParserSettings}
	 * @param fileURL the file URL to parse
	 * @param validate whether the module descriptor must be validated
	 * @return the parsed {@link ModuleDescriptor} 
	 * @throws ParseException if something went wrong during the parsing of the module descriptor.
	 * @throws IOException if something went wrong during the accessing of the module descriptor.
	 */
	public static ModuleDescriptor parseAndProcessModuleDescriptor(ParserSettings settings, URL fileURL, boolean validate) throws ParseException, IOException {
		// The id is substituted before validation, so overriding values are checked too.
		ModuleDescriptor md = ModuleDescriptorParserRegistry.getInstance().parseDescriptor(settings, fileURL, validate);
		// customization 1
		substituteModuleId(md, fileURL, settings);
		// customization 2
		checkModuleInfo(md);
		return md;
	}
}
