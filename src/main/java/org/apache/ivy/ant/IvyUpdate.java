/*
 * Resolves the module's direct dependencies with the MicroEJ semantic engine and writes the ivy
 * file back with each declared revision replaced by the resolved one. prepareAndCheck turns on
 * matching-rule expansion and installs the engine before the inherited setup runs. doExecute then
 * takes the resolve report and stops if anything is unresolved. It builds a descriptor of the
 * chosen revisions and edits the source file's text with regular expressions, leaving its layout
 * unchanged. Nested keep elements pin modules to their exact declared revision instead of the
 * resolved one.
 */
package org.apache.ivy.ant;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.ej.EJCompatibiliyHelper;
import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.ej.IvyEJResolveEngine;
import org.apache.ivy.ej.SemverMatchingRule;
import org.apache.ivy.util.FileUtil;
import org.apache.tools.ant.BuildException;

/**
 * Ivy Update Task.
 * <p>
 * This Ivy task performs semantic resolution, may update library versions and
 * stores the result in a file. Java properties are not set.
 * </p>
 */
public class IvyUpdate extends IvyPostResolveTask {

	/**
	 * Ivy Update Exception.
	 */
	public static class UnresolvedDependenciesException extends BuildException {

		/**
		 * Serial version UID.
		 */
		private static final long serialVersionUID = -8258432999256558333L;

		/**
		 * Carried with the exception so a caller that catches it can inspect the unresolved nodes.
		 */
		private final ResolveReport report;

		public UnresolvedDependenciesException(String message, ResolveReport report) {
			super(message);
			this.report = report;
		}

		public ResolveReport getReport() {
			return report;
		}

	}

	private File dest;
	private List<Keep> keeps = new ArrayList<>();

	/**
	 * Sets the destination file where the module description with updated and resolved
	 * libraries version should be output.
	 *
	 * @param dest The destination file.
	 */
	public void setToFile(File dest) {
		this.dest = dest;
	}

	public static class Keep {
		private String org;
		private String module;

		public void setOrg(String org) {
			this.org = org;
		}

		public void setModule(String module) {
			this.module = module;
		}

	}

	/**
	 * Ant calls this once for each nested keep element; the Keep is added to the list before its
	 * setters run.
	 */
	public Keep createKeep() {
		Keep k = new Keep();
		keeps.add(k);
		return k;
	}

	@Override
	public void doExecute() throws BuildException {
		prepareAndCheck();

		// With no toFile attribute, the source ivy file is overwritten in place.
		if (dest == null) {
			dest = getFile();
		}

		// Only a directory is rejected; an existing regular file is replaced.
		if (dest.exists() && dest.isDirectory()) {
			throw new BuildException(
					MessageFormat.format("The destination file ''{0}'' already exist and is a folder", dest.getAbsolutePath()));
		}

		ResolveReport report = getResolvedReport();
		IvyNode[] unresolved = report.getUnresolvedDependencies();
		// The check runs before any writing, so the destination file stays untouched on failure.
		if (unresolved.length > 0) {
			throw new UnresolvedDependenciesException("There are some unresolved dependencies check the log for more details",
					report);
		}

		List<ModuleId> midToKeep = new ArrayList<>();
		for (Keep keep : this.keeps) {
			midToKeep.add(ModuleId.newInstance(keep.org, keep.module));
		}
		ModuleDescriptor md = toResolvedModuleDescriptor(report, midToKeep);
		String ejNs = IvyEJHelper.getEJNamespace(md.getExtraAttributesNamespaces());
		try {
			// The text always comes from the source file, even when dest differs. Each
			// replaceRevision call rewrites the first dependency tag that matches the org and
			// name, and cuts a suffix after x.y.z: a resolved 1.2.3-beta is written as 1.2.3.
			StringBuilder content = new StringBuilder(FileUtil.readEntirely(getFile()));
			for (DependencyDescriptor dd : md.getDependencies()) {
				ModuleRevisionId mrid = dd.getDependencyRevisionId();
				EJCompatibiliyHelper.replaceRevision(ejNs, dest.getAbsolutePath(), content, mrid.getOrganisation(),
						mrid.getName(), mrid.getRevision(), SemverMatchingRule.from(mrid));
			}
			// Adds the namespace and version attributes to ivy-module when no version attribute is
			// present.
			EJCompatibiliyHelper.addSemanticInformations(dest.getAbsolutePath(), content);
			// The writer truncates any existing content at dest.
			try (Writer writer = Files.newBufferedWriter(dest.toPath())) {
				writer.write(content.toString());
				writer.flush();
			}
		} catch (IOException e) {
			throw new BuildException("Failed to write into the file " + dest.getAbsolutePath() + " (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * Builds a descriptor holding, for each dependency that the module declares and that is not
	 * completely evicted, the declared id with the resolved revision, or with the exact declared
	 * revision when its module is kept.
	 */
	private static ModuleDescriptor toResolvedModuleDescriptor(ResolveReport report, List<ModuleId> midToKeep) {
		ModuleDescriptor reportMd = report.getModuleDescriptor();
		// Only the id, status and namespaces are copied; the dependencies are filled in below.
		DefaultModuleDescriptor md = new DefaultModuleDescriptor(reportMd.getModuleRevisionId(), reportMd.getStatus(), null);
		for (Map.Entry<String, String> ns : reportMd.getExtraAttributesNamespaces().entrySet()) {
			md.addExtraAttributeNamespace(ns.getKey(), ns.getValue());
		}
		for (IvyNode node : report.getDependencies()) {
			DependencyDescriptor declared = IvyEJHelper.findDependency(reportMd, node.getModuleId());
			// A null result means the node is not declared directly by the module, so it is left
			// out.
			if (declared != null && !node.isCompletelyEvicted()) {
				ModuleRevisionId declaredId = declared.getDependencyRevisionId();
				// A kept module gets the exact form of its declared id; otherwise, a declared id
				// with resolved revision 2.1.0 yields that id with revision 2.1.0.
				ModuleRevisionId mrid = midToKeep.contains(node.getModuleId()) ? IvyEJHelper.getExactRevisionId(declaredId)
						: ModuleRevisionId.newInstance(declaredId, IvyEJHelper.getResolvedRevisionId(node).getRevision());
				md.addDependency(new DefaultDependencyDescriptor(mrid, false));
			}
		}
		return md;
	}

	@Override
	public boolean isTransitive() {
		// Only direct dependencies are resolved, which matches the one-level rewrite done in
		// doExecute.
		return false;
	}

	@Override
	public boolean isHaltonfailure() {
		return false;
	}

	@Override
	protected void prepareAndCheck() {
		// Both steps must come before super.prepareAndCheck so the engine and the expansion mode
		// are in place for the resolve.
		IvyEJHelper.enableMatchingRuleExpansionMode();
		IvyEJResolveEngine.install(getIvyInstance());
		super.prepareAndCheck();
	}

}
