package org.apache.ivy.ej.cache;

import java.io.File;
import java.text.ParseException;

import org.apache.ivy.core.cache.ArtifactOrigin;
import org.apache.ivy.core.cache.CacheDownloadOptions;
import org.apache.ivy.core.cache.CacheMetadataOptions;
import org.apache.ivy.core.cache.CacheResourceOptions;
import org.apache.ivy.core.cache.DefaultRepositoryCacheManager;
import org.apache.ivy.core.cache.ModuleDescriptorWriter;
import org.apache.ivy.core.cache.RepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.IvySettingsAware;
import org.apache.ivy.plugins.repository.ArtifactResourceResolver;
import org.apache.ivy.plugins.repository.Repository;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.repository.ResourceDownloader;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;

/**
 * A wrapper that prevents accessing the remote server if a copy of a non-changing artifact suitable
 * to satisfy the dependency is found in the cache.
 */
public class LimitedServerAccessRepositoryCache implements RepositoryCacheManager, IvySettingsAware {
	
	private final DefaultRepositoryCacheManager delegate;

	/**
	 * Instantiates the wrapper around the delegate.
	 */
	public LimitedServerAccessRepositoryCache(RepositoryCacheManager cacheManager) {
		// The delegate must be a DefaultRepositoryCacheManager. The cast below throws
		// ClassCastException for any other implementation, so construction fails.
		this.delegate = (DefaultRepositoryCacheManager) cacheManager;
		
		// force a huge TTL to avoid costly calls to remote server in case the modules are changing
		delegate.setDefaultTTL(Long.MAX_VALUE);
	}
	
	@Override
	public void setSettings(IvySettings settings) {
		delegate.setSettings(settings);
	}
	
	@Override
	public String getName() {
		// The suffix tells the wrapper apart from the delegate in names and messages.
		return delegate.getName() + " (0-server)";
	}
	
	@Override
	public void saveResolvers(ModuleDescriptor md, String metadataResolverName,
			String artifactResolverName) {
		delegate.saveResolvers(md, metadataResolverName, artifactResolverName);
	}
	
	@Override
	public ArtifactOrigin getSavedArtifactOrigin(Artifact artifact) {
		return delegate.getSavedArtifactOrigin(artifact);
	}
	
	@Override
	public ResolvedModuleRevision findModuleInCache(DependencyDescriptor dd, ModuleRevisionId requestedRevisionId,
			CacheMetadataOptions options, String expectedResolver) {
		// Metadata lookups run with the TTL check off and no expected resolver. A cached descriptor
		// is then accepted however old it is and whichever resolver stored it.
		return delegate.findModuleInCache(dd, requestedRevisionId, metadataOptions(options), null);
	}

	@Override
	public ArtifactDownloadReport download(Artifact artifact, ArtifactResourceResolver resourceResolver,
			ResourceDownloader resourceDownloader, CacheDownloadOptions options) {
		// Artifact downloads pass the caller's options through unchanged. Only metadata and
		// repository-resource options are rewritten.
		return delegate.download(artifact, resourceResolver, resourceDownloader, options);
	}


	@Override
	public ArtifactDownloadReport downloadRepositoryResource(Resource res, String name, String type, String ext,
			CacheResourceOptions options, Repository repository) {
		return delegate.downloadRepositoryResource(res, name, type, ext, resourceOptions(options), repository);
	}

	@Override
	public ResolvedModuleRevision cacheModuleDescriptor(DependencyResolver resolver, ResolvedResource mdRef,
			DependencyDescriptor dd, Artifact moduleArtifact, ResourceDownloader downloader,
			CacheMetadataOptions options) throws ParseException {
		return delegate.cacheModuleDescriptor(resolver, mdRef, dd, moduleArtifact, downloader,
				metadataOptions(options));
	}

	@Override
	public void originalToCachedModuleDescriptor(DependencyResolver origin, ResolvedResource orig,
			Artifact requestedMetadataArtifact, ResolvedModuleRevision rmr, ModuleDescriptorWriter writer) {
		delegate.originalToCachedModuleDescriptor(origin, orig, requestedMetadataArtifact, rmr, writer);
	}

	@Override
	public void clean() {
		delegate.clean();
	}

	@Override
	@Deprecated
	public void saveResolvedRevision(ModuleRevisionId dynamicMrid, String revision) {
		delegate.saveResolvedRevision(dynamicMrid, revision);
	}
	
	@Override
	public void saveResolvedRevision(String resolverName, ModuleRevisionId dynamicMrid, String revision) {
		delegate.saveResolvedRevision(resolverName, dynamicMrid, revision);
		// The revision is saved under the given resolver name and again under a null name. Lookups
		// here pass no expected resolver and read the latter, so both entries are stored.
		delegate.saveResolvedRevision(null, dynamicMrid, revision);
	}








	/**
	 * Builds a fresh object, so the caller's options are never modified. The TTL check is forced
	 * off. Any option not copied here keeps its CacheMetadataOptions default.
	 */
	private static CacheMetadataOptions metadataOptions(CacheMetadataOptions options) {
		CacheMetadataOptions newOptions = new CacheMetadataOptions();
		
		newOptions.setChangingMatcherName(options.getChangingMatcherName());
		newOptions.setChangingPattern(options.getChangingPattern());
		newOptions.setCheckmodified(options.isCheckmodified());
		newOptions.setCheckTTL(false);
		newOptions.setForce(options.isForce());
		newOptions.setListener(options.getListener());
		newOptions.setNamespace(options.getNamespace());
		newOptions.setUseCacheOnly(options.isUseCacheOnly());
		newOptions.setValidate(options.isValidate());
		
		return newOptions;
	}
	
	/**
	 * Only force and listener are carried over. A TTL of Long.MAX_VALUE keeps a cached resource
	 * from ever expiring. Every other setting takes its CacheResourceOptions default.
	 */
	private static CacheResourceOptions resourceOptions(CacheResourceOptions options) {
		CacheResourceOptions newOptions = new CacheResourceOptions();
		
		newOptions.setForce(options.isForce());
		newOptions.setListener(options.getListener());
		
		newOptions.setTtl(Long.MAX_VALUE);
		
		return newOptions;
	}
	
		
	public File getArchiveFileInCache(Artifact artifact) {
		return delegate.getArchiveFileInCache(artifact);
	}

	public File getIvyFileInCache(ModuleRevisionId moduleRevision) {
		return delegate.getIvyFileInCache(moduleRevision);
	}

	public String getArchivePathInCache(Artifact artifact) {
		return delegate.getArchivePathInCache(artifact);
	}

	public String getArchivePathInCache(Artifact artifact, ArtifactOrigin origin) {
		return delegate.getArchivePathInCache(artifact, origin);
	}
}
