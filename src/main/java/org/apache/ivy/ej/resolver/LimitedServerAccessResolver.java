/*
 * Wraps one DependencyResolver so that a dependency is first looked up in the repository cache and
 * the server is used only when needed. getDependency reads the cache through the delegate's
 * AbstractResolver lookup, reached by reflection. A cached release revision that fits a release
 * range goes to checkLatest without calling the delegate. Otherwise the delegate resolves, and the
 * cached copy is used if it throws ParseException or returns null. Ivy file lookup, download and
 * publish go straight to the delegate.
 */
package org.apache.ivy.ej.resolver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.report.DownloadReport;
import org.apache.ivy.core.resolve.DownloadOptions;
import org.apache.ivy.core.resolve.ResolveData;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.ej.IvyEJFunctional;
import org.apache.ivy.ej.version.VersionExpander;
import org.apache.ivy.plugins.resolver.AbstractResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.FileSystemResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.util.Message;

/**
 * A wrapper that prevents accessing the remote server if a copy of a non-changing artifact suitable
 * to satisfy the dependency is found in the repository cache.
 */
public class LimitedServerAccessResolver extends AbstractResolver {

	private final DependencyResolver delegate;
	
	/**
	 * Returns a consumer that adds each FileSystemResolver it receives to fs and any other
	 * resolver to nonFs, so both collections must support add.
	 */
	private static Consumer<DependencyResolver> dispatch(Collection<DependencyResolver> fs,
			Collection<DependencyResolver> nonFs) {
		return dr -> {
			if (dr instanceof FileSystemResolver) {
				fs.add(dr);
			} else {
				nonFs.add(dr);
			}
		};
     }
	

	/**
	 * Instantiates the wrapper around the resolver
	 */
	public LimitedServerAccessResolver(DependencyResolver resolver) {
		// Replace cache 
        Collections.singletonList(resolver)
                .stream()
                .flatMap(IvyEJFunctional.chainResolverFlattener())
                .forEach(IvyEJFunctional.configureResolverCache());
        
        this.delegate = resolver;
        this.setName(resolver.getName() + " (0-server)");
	}
	
	
	
	@Override
	public ResolvedModuleRevision getDependency(DependencyDescriptor dd, ResolveData data) throws ParseException {
		// The cached result already names this wrapper as its resolver, because findModuleInCache
		// below rewraps it.
		ResolvedModuleRevision cacheRmr = findModuleInCache(dd, data, true);
		ResolvedModuleRevision rmr = null;
				
		// A cached release satisfying a release range needs no server access
		if (cacheRmr != null && 
        		VersionExpander.isReleaseRevisionRange(dd.getDependencyRevisionId()) && 
        		VersionExpander.isReleaseRevision(cacheRmr.getId().getRevision())) {
			// The delegate is never called on this path; the inherited checkLatest gets the cached
			// revision and its result is returned as is.
			return checkLatest(dd, cacheRmr, data);
        }
		
		// Try a resolution, failing that use cached
		try {
			rmr = delegate.getDependency(dd, data);
			// Remote results are rewrapped like cached ones, so callers always see this wrapper as
			// the resolver.
			rmr = fixResolver(rmr);
		} 
		// Remote resolution failed, fallback to the cache resolution if one is found
		catch (ParseException ex) {
			// With no cached copy, the parse failure reaches the caller unchanged.
			if (cacheRmr == null) {
				throw ex;
			}
			Message.verbose(ex.getMessage(), ex);
			Message.warn("Using module found in cache " + cacheRmr.getId());
			rmr = cacheRmr;
		}
		
		// A null from the delegate also falls back to the cache, so null comes back only when
		// neither found the module.
		if (rmr == null) {
			rmr = cacheRmr; 
		}
		
		return rmr;
	}
	
	@Override
	public ResolvedResource findIvyFileRef(DependencyDescriptor dd, ResolveData data) {
		return delegate.findIvyFileRef(dd, data);
	}
	
	@Override
	public DownloadReport download(Artifact[] artifacts, DownloadOptions options) {
		return delegate.download(artifacts, options);
	}
	
	@Override
	public void publish(Artifact artifact, File src, boolean overwrite) throws IOException {
		delegate.publish(artifact, src, overwrite);
	}

	@Override
	public ResolvedModuleRevision findModuleInCache(DependencyDescriptor dd, 
			ResolveData data, boolean anyResolver) {
		// The cast throws ClassCastException when the delegate is not an AbstractResolver.
		ResolvedModuleRevision rmr = invokeFindModuleInCache((AbstractResolver) delegate, dd, data, anyResolver);
		return fixResolver(rmr);
	}

	/**
	 * Reaches the protected {@link AbstractResolver} lookup of the given resolver.
	 */
	private static ResolvedModuleRevision invokeFindModuleInCache(AbstractResolver resolver, DependencyDescriptor dd,
			ResolveData data, boolean anyResolver) {
		try {
			Method method = AbstractResolver.class.getDeclaredMethod("findModuleInCache", DependencyDescriptor.class,
					ResolveData.class, boolean.class);
			method.setAccessible(true);
			// Method.invoke dispatches virtually, so an override of findModuleInCache in the
			// delegate's own class runs instead of the AbstractResolver body.
			return (ResolvedModuleRevision) method.invoke(resolver, dd, data, anyResolver);
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the lookup arrive wrapped: runtime ones are rethrown as
			// they were, and checked ones become IllegalStateException.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Searches the delegate and the resolvers the chain flattener yields from it, and returns one
	 * whose name equals the given name, or null. A null name throws NullPointerException.
	 */
	public DependencyResolver findResolver(final String name) {
        return Collections.singletonList(delegate)
                .stream()
                .flatMap(IvyEJFunctional.chainResolverFlattener())
                .filter(r -> name.equals(r.getName()))
                .findAny()
                .orElse(null);
	}
	
	
	
	/**
	 * Rewraps the revision so that this resolver is reported as its resolver and artifact resolver.
	 */
	private ResolvedModuleRevision fixResolver(ResolvedModuleRevision rmr) {
		if (rmr != null) {
			// Descriptor, report and force flag are kept, and only the two resolver slots change
			// to this wrapper. A null input gives null.
			rmr = new ResolvedModuleRevision(this, this, rmr.getDescriptor(), rmr.getReport(), rmr.isForce());
		}
		return rmr;
	}
	
}
