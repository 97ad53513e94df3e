/*
 * Checks the id that resolving a root ivy file gives. The mmm.module.organisation and
 * mmm.module.revision system properties replace organisation and revision only for ivy.xml at the
 * shared root. A file below the root, or one read through a jar URL, keeps its own id. An
 * organisation accepted in a plain ivy file is refused in an EJ one.
 */
package org.apache.ivy.ej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * All tests share one base directory: IvyEJHelper keeps the first one that it sees.
 */
public class BuildModuleTest {

	@ClassRule
	public static TemporaryFolder base = new TemporaryFolder();

	private Ivy ivy;

	@Before
	public void setUp() throws Exception {
		IvyEJContext.clear();
		// The repository lies under repo, and the Ivy base directory is the shared root itself.
		this.ivy = new TestRepository(new File(base.getRoot(), "repo")).newIvy(base.getRoot());
	}

	@After
	public void tearDown() {
		// The properties are JVM-wide and would otherwise change later tests.
		System.clearProperty("mmm.module.organisation");
		System.clearProperty("mmm.module.revision");
		IvyEJContext.clear();
	}

	private ModuleRevisionId resolvedId(String path, String org, boolean ej) throws Exception {
		// Writes org#app;1.0.0 at the path under the shared root, resolves it and returns the
		// descriptor's id.
		File ivyFile = TestRepository.ivyFile(new File(base.getRoot(), path), org, "app", "1.0.0", ej, "");
		return this.ivy.resolve(ivyFile).getModuleDescriptor().getModuleRevisionId();
	}

	@Test
	public void propertiesOverrideTheIdOfTheBuildModuleFileOnly() throws Exception {
		System.setProperty("mmm.module.organisation", "com.other");
		System.setProperty("mmm.module.revision", "2.3.4");
		assertEquals("com.other#app;2.3.4", resolvedId("ivy.xml", "acme", true).toString());
		assertEquals("acme#app;1.0.0", resolvedId("sub/ivy.xml", "acme", true).toString());
	}

	@Test
	public void moduleOutsideTheFileSystemKeepsItsId() throws Exception {
		File jar = new File(base.getRoot(), "module.jar");
		// Packs an EJ ivy file into module.jar so that it is read through a jar: URL rather than
		// from a file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("ivy.xml"));
			zip.write(Files.readAllBytes(TestRepository.ivyFile(new File(base.getRoot(), "jar/ivy.xml"), "acme", "app",
					"1.0.0", true, "").toPath()));
		}
		URL url = new URL("jar:" + jar.toURI() + "!/ivy.xml");
		assertEquals("acme#app;1.0.0", this.ivy.resolve(url).getModuleDescriptor().getModuleRevisionId().toString());
		System.setProperty("mmm.module.organisation", "com.other");
		assertEquals("acme#app;1.0.0", this.ivy.resolve(url).getModuleDescriptor().getModuleRevisionId().toString());
	}

	@Test
	public void semanticModuleWithBadOrganisationIsRejected() throws Exception {
		// Without the EJ namespace the same organisation resolves unchanged.
		assertEquals("org..acme#app;1.0.0", resolvedId("ivy.xml", "org..acme", false).toString());
		try {
			resolvedId("ivy.xml", "org..acme", true);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid organization org..acme : allowed characters are A-Z, a-z, 0-9, ., _, -", e.getMessage());
		}
	}
}
