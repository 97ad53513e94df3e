package org.apache.ivy.ej;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ivy.core.cache.RepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.ej.cache.LimitedServerAccessRepositoryCache;
import org.apache.ivy.plugins.resolver.AbstractResolver;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.version.VersionMatcher;
import org.apache.ivy.util.Message;

/**
 * Helper for {@link Iterable} and {@link Stream} operations. Avoid useless code
 * and inner structures creations.
 */
public final class IvyEJFunctional {

	private IvyEJFunctional() {
		// Static only
	}

	/**
	 * Helper to filter only not compatible in {@link Stream#filter(Predicate)}.
	 *
	 * @param versionMatcher
	 * @param foundNode
	 * @return negative {@link Predicate} for nodes
	 */
	public static final Predicate<IvyNode> notDefaultCompatible(VersionMatcher versionMatcher, IvyNode foundNode) {
		// Exact negation of defaultCompatible.
		return n -> !IvyEJHelper.isDefaultCompatible(versionMatcher, n, foundNode);
	}

	/**
	 * Helper to filter only compatible in {@link Stream#filter(Predicate)}.
	 *
	 * @param versionMatcher
	 * @param foundNode
	 * @return positive {@link Predicate} for nodes
	 */
	public static final Predicate<IvyNode> defaultCompatible(VersionMatcher versionMatcher, IvyNode foundNode) {
		return n -> IvyEJHelper.isDefaultCompatible(versionMatcher, n, foundNode);
	}

	/**
	 * Helper to get resolved revision id.
	 *
	 * @return mapping function for nodes
	 */
	public static final Function<IvyNode, ModuleRevisionId> resolvedRevisionId() {
		return node -> IvyEJHelper.getResolvedRevisionId(node);
	}

	/**
	 * Helper to filter with {@link Collection#contains}.
	 *
	 * @param collection
	 * @return positive {@link Predicate} for nodes
	 */
	public static final <X, Y extends X> Predicate<X> in(Collection<Y> collection) {
		// Membership follows the collection's own contains, usually equals. Y extends X lets a
		// collection of a subtype filter a wider stream.
		return x -> collection.contains(x);
	}

	/**
	 * Helper to filter with NOT {@link Collection#contains}.
	 *
	 * @param collection
	 * @return negative {@link Predicate} for nodes
	 */
	public static final <X, Y extends X> Predicate<X> notIn(Collection<Y> collection) {
		return x -> !collection.contains(x);
	}

	/**
	 * Helper to filter with {@link IvyEJHelper#isEJSemanticEnabled(IvyNode)}.
	 *
	 * @return positive {@link Predicate} for nodes
	 */
	public static final Predicate<IvyNode> nodeSemanticEnabled() {
		return n -> IvyEJHelper.isEJSemanticEnabled(n);
	}

	/**
	 * Helper to filter with {@link IvyEJHelper#isEJSemanticEnabled(ModuleDescriptor)}
	 * .
	 *
	 * @return positive {@link Predicate} for {@link ModuleDescriptor}
	 */
	public static final Predicate<ModuleDescriptor> moduleSemanticEnabled() {
		return md -> IvyEJHelper.isEJSemanticEnabled(md);
	}

	/**
	 * Keep nodes that are not evicted in the given configuration and have no
	 * problem.
	 *
	 * @param conf
	 * @return filter for usable {@link IvyNode}
	 */
	public static final Predicate<IvyNode> notEvictedAndNoProblem(String conf) {
		// Eviction is checked for one configuration only; compare notCompletelyEvicted.
		return n -> !n.isEvicted(conf) && !n.hasProblem();
	}

	/**
	 * Helper to flatten {@link ChainResolver}.
	 *
	 * @return {@link Stream} of {@link DependencyResolver}
	 */
	public static final Function<DependencyResolver, Stream<DependencyResolver>> chainResolverFlattener() {
		// Recursive: nested chains are expanded depth-first in declaration order. Chain resolvers
		// themselves are never emitted, only their leaf resolvers.
		return r -> {
			if (r instanceof ChainResolver) {
				List<DependencyResolver> list = new LinkedList<>();
				((ChainResolver) r).getResolvers().stream()
						.flatMap(IvyEJFunctional.chainResolverFlattener())
						.forEach(list::add);
				return list.stream();
			} else {
				return Collections.singletonList(r).stream();
			}
		};
	}

	/**
	 * Configure MicroEJ semantic resolver cache. Wrap resolver cache within a
	 * semantic aware cache.
	 *
	 * @return consumer for {@link DependencyResolver}
	 */
	public static final Consumer<DependencyResolver> configureResolverCache() {
		return resolver -> {
			// Only AbstractResolver exposes setRepositoryCacheManager; other resolvers just get a
			// warning and keep their cache.
			if (resolver instanceof AbstractResolver) {
				RepositoryCacheManager defaultCache = resolver.getRepositoryCacheManager();
				// avoid two time configuration
				if (!(defaultCache instanceof LimitedServerAccessRepositoryCache)) {
					Message.info("Configure microej module manager semantic cache for " + resolver.getName() + " resolver."); //$NON-NLS-1$ //$NON-NLS-2$
					AbstractResolver r = (AbstractResolver) resolver;
					// The wrapper keeps the previous cache as its delegate; the instanceof check
					// above prevents wrapping a wrapper when applied twice.
					r.setRepositoryCacheManager(new LimitedServerAccessRepositoryCache(defaultCache));
				}

			} else {
				Message.warn(resolver.getName() + " cannot be configure for microej module manager semantic"); //$NON-NLS-1$
			}
		};
	}

	/**
	 * Gets in list only {@link IvyNode} referring to the same module.
	 *
	 * @param nodes list to find similar {@code ModuleId}
	 * @return a {@link Function} for mapping the {@link IvyNode}
	 */
	public static Function<IvyNode, Collection<IvyNode>> sameNodes(Collection<IvyNode> nodes) {
		// Scans the whole collection on each call. The result includes n1 itself when n1 is in
		// nodes.
		return (n1) -> nodes.stream()
				.filter(n2 -> n1.getModuleId().equals(n2.getModuleId()))
				.collect(Collectors.toList());
	}

	/**
	 * Looks across all configurations and ignores problems, unlike notEvictedAndNoProblem.
	 */
	public static Predicate<IvyNode> notCompletelyEvicted() {
		return n -> !n.isCompletelyEvicted();
	}
}
