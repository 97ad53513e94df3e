package org.apache.ivy.ej;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.osgi.core.OSGiManifestParser;
import org.apache.ivy.plugins.parser.ModuleDescriptorParser;
import org.apache.ivy.plugins.parser.ParserSettings;
import org.apache.ivy.plugins.parser.m2.PomModuleDescriptorParser;
import org.apache.ivy.plugins.parser.xml.XmlModuleDescriptorParser;
import org.apache.ivy.plugins.repository.Resource;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Ivy file parser that carries the {@code <prefix>:version} attribute of the {@code ivy-module}
 * tag, where the prefix is bound to {@link EJConstants#EJ_NS_URI}, to the module descriptor as a
 * qualified extra attribute and to the {@link IvyContext} under the same key.
 */
public class IvyEJModuleDescriptorParser extends XmlModuleDescriptorParser {

	/**
	 * Leaves POM files and OSGi manifests to their own parsers.
	 */
	@Override
	public boolean accept(Resource res) {
		return !PomModuleDescriptorParser.getInstance().accept(res) && !OSGiManifestParser.getInstance().accept(res);
	}

	@Override
	protected Parser newParser(ParserSettings ivySettings) {
		return new EJParser(this, ivySettings);
	}

	private static class EJParser extends Parser {

		private String versionAttr;

		private String version;

		EJParser(ModuleDescriptorParser parser, ParserSettings ivySettings) {
			super(parser, ivySettings);
		}

		@Override
		protected void ivyModuleStarted(Attributes attributes) throws SAXException {
			super.ivyModuleStarted(attributes);
			String ejNs = IvyEJHelper.getEJNamespace(getMd().getExtraAttributesNamespaces());
			if (ejNs != null) {
				this.versionAttr = ejNs + ':' + EJConstants.ATTR_VERSION;
				this.version = attributes.getValue(this.versionAttr);
				// The context holds its values weakly: an interned value lives as long as the
				// constant it equals.
				IvyContext.getContext().set(this.versionAttr, this.version == null ? null : this.version.intern());
			}
		}

		@Override
		protected void infoStarted(Attributes attributes) {
			if (this.version == null) {
				super.infoStarted(attributes);
			} else {
				AttributesImpl withVersion = new AttributesImpl(attributes);
				withVersion.addAttribute("", EJConstants.ATTR_VERSION, this.versionAttr, "CDATA", this.version); //$NON-NLS-1$ //$NON-NLS-2$
				super.infoStarted(withVersion);
			}
		}
	}
}
