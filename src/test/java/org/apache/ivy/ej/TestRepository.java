package org.apache.ivy.ej;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;

import org.apache.ivy.Ivy;

/**
 * A file-system repository of module descriptors of organisation {@code acme}, with its Ivy
 * settings, written for the tests. Ivy's own cache answers dynamic revisions for no time.
 */
public final class TestRepository {

	/**
	 * The Ivy settings file.
	 */
	public final File settings;

	private final File dir;

	/**
	 * Writes the settings in the folder; the repository and the cache lie beside them.
	 */
	public TestRepository(File dir) throws IOException {
		this.dir = dir;
		this.settings = write(new File(dir, "ivysettings.xml"), "<ivysettings><settings defaultResolver=\"local\"/>"
				+ "<property name=\"ivy.cache.ttl.default\" value=\"0ms\"/>"
				+ "<caches defaultCacheDir=\"${ivy.settings.dir}/cache\"/><resolvers>"
				+ "<filesystem name=\"local\" checkconsistency=\"false\"><ivy pattern=\"${ivy.settings.dir}/repository/"
				+ "[organisation]/[module]/[revision]/ivy.xml\"/></filesystem></resolvers></ivysettings>");
	}

	/**
	 * Publishes acme#name;rev with the given dependency elements.
	 */
	public void publish(String name, String rev, String... dependencies) throws IOException {
		ivyFile(new File(getRepository(), "acme/" + name + '/' + rev + "/ivy.xml"), "acme", name, rev, false,
				"<publications/>", dependencies);
	}

	/**
	 * @return the repository folder
	 */
	public File getRepository() {
		return new File(this.dir, "repository");
	}

	/**
	 * An Ivy instance configured with the settings, the given base directory and the EJ engine.
	 */
	public Ivy newIvy(File baseDir) throws ParseException, IOException {
		Ivy ivy = Ivy.newInstance();
		ivy.configure(this.settings);
		ivy.getSettings().setBaseDir(baseDir);
		IvyEJResolveEngine.install(ivy);
		return ivy;
	}

	/**
	 * A dependency element on acme#name.
	 */
	public static String dep(String name, String rev) {
		return "<dependency org=\"acme\" name=\"" + name + "\" rev=\"" + rev + '"';
	}

	/**
	 * Writes an ivy file; an EJ one binds the prefix ej and sets ej:version 2.0.0.
	 */
	public static File ivyFile(File file, String org, String name, String rev, boolean ej, String body,
			String... dependencies) throws IOException {
		StringBuilder xml = new StringBuilder("<ivy-module version=\"2.0\"");
		if (ej) {
			xml.append(" xmlns:ej=\"" + EJConstants.EJ_NS_URI + "\" ej:version=\"2.0.0\"");
		}
		xml.append(">\n<info organisation=\"" + org + "\" module=\"" + name + "\" revision=\"" + rev + "\"/>\n" + body
				+ "\n<dependencies>\n");
		for (String dependency : dependencies) {
			xml.append(dependency).append("/>\n");
		}
		return write(file, xml.append("</dependencies>\n</ivy-module>\n").toString());
	}

	private static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
