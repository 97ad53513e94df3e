package org.apache.ivy.ej;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.event.EventManager;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveEngine;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.core.sort.SortEngine;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;

/**
 * Resolve engine running the EJ semantic resolution: the root ivy file is parsed and processed by
 * {@link IvyEJHelper#parseAndProcessModuleDescriptor}, the resolution is configured by
 * {@link IvyEJHelper#configureForResolution(ModuleDescriptor)} and, in semantic mode, the fetched
 * dependencies are checked for cross configuration and direct conflicts.
 */
public class IvyEJResolveEngine extends ResolveEngine {

	private static final IvyEJModuleDescriptorParser PARSER = new IvyEJModuleDescriptorParser();

	private final IvySettings settings;

	/**
	 * Creates the engine.
	 *
	 * @param settings
	 *            the settings of the Ivy instance
	 * @param eventManager
	 *            the event manager of the Ivy instance
	 * @param sortEngine
	 *            the sort engine of the Ivy instance
	 */
	public IvyEJResolveEngine(IvySettings settings, EventManager eventManager, SortEngine sortEngine) {
		super(settings, eventManager, sortEngine);
		this.settings = settings;
	}

	/**
	 * Sets this engine on the Ivy instance unless it already has one, and registers the EJ ivy file
	 * parser once.
	 *
	 * @param ivy
	 *            the configured Ivy instance
	 */
	public static synchronized void install(Ivy ivy) {
		if (!(ivy.getResolveEngine() instanceof IvyEJResolveEngine)) {
			ivy.setResolveEngine(new IvyEJResolveEngine(ivy.getSettings(), ivy.getEventManager(), ivy.getSortEngine()));
		}
		ModuleDescriptorParserRegistry registry = ModuleDescriptorParserRegistry.getInstance();
		if (!Arrays.asList(registry.getParsers()).contains(PARSER)) {
			registry.addParser(PARSER);
		}
	}

	@Override
	public ResolveReport resolve(URL ivySource, ResolveOptions options) throws ParseException, IOException {
		ModuleDescriptor md = IvyEJHelper.parseAndProcessModuleDescriptor(this.settings, ivySource, options.isValidate());
		String revision = options.getRevision();
		if (revision == null && md.getResolvedModuleRevisionId().getRevision() == null) {
			revision = Ivy.getWorkingRevision();
		}
		if (revision != null) {
			md.setResolvedModuleRevisionId(ModuleRevisionId.newInstance(md.getModuleRevisionId(), revision));
		}
		return resolve(md, options);
	}

	@Override
	public ResolveReport resolve(ModuleDescriptor md, ResolveOptions options) throws ParseException, IOException {
		IvyEJHelper.configureForResolution(md);
		return super.resolve(md, options);
	}

	@Override
	public IvyNode[] getDependencies(ModuleDescriptor md, ResolveOptions options, ResolveReport report) {
		IvyNode[] nodes = super.getDependencies(md, options, report);
		if (IvyEJHelper.isSemanticResolutionModeEnabled()) {
			List<IvyNode> dependencies = Arrays.asList(nodes);
			IvyEJHelper.handleCrossConfConflicts(dependencies, options.getConfs(md));
			IvyEJHelper.ensureNoDirectConflicts(md, dependencies);
		}
		return nodes;
	}
}
