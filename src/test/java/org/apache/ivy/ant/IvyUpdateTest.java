/*
 * Runs the Ant update task on a generated ivy file and checks what it writes. Each dependency is
 * raised to the newest published revision that its revConstraint admits, and the EJ namespace and
 * version are added. A match attribute is written only where the rule is not the default. The EJ
 * context is global, so it is cleared before and after every test.
 */
package org.apache.ivy.ant;

import static org.apache.ivy.ej.TestRepository.dep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ivy.ej.EJCompatibiliyHelper;
import org.apache.ivy.ej.EJConstants;
import org.apache.ivy.ej.IvyEJContext;
import org.apache.ivy.ej.SemverMatchingRule;
import org.apache.ivy.ej.TestRepository;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IvyUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Project project;

	private File ivyFile;

	private File dest;

	@Before
	public void setUp() throws Exception {
		IvyEJContext.clear();
		TestRepository repo = new TestRepository(this.tmp.getRoot());
		// logging and util have several minors, so a constraint must choose: 1.+ reaches 1.4.1 but
		// not 2.0.0, and 1.0.+ reaches 1.0.3 but not 1.1.0.
		for (String rev : new String[] { "1.2.0", "1.4.1", "2.0.0" }) {
			repo.publish("logging", rev);
		}
		for (String rev : new String[] { "1.0.0", "1.0.3", "1.1.0" }) {
			repo.publish("util", rev);
		}
		repo.publish("json", "2.1.0");
		this.project = new Project();
		this.project.init();
		this.project.setBaseDir(this.tmp.getRoot());
		IvyConfigure configure = new IvyConfigure();
		configure.setProject(this.project);
		configure.setFile(repo.settings);
		configure.execute();
		this.ivyFile = new File(this.tmp.getRoot(), "ivy.xml");
		this.dest = new File(this.tmp.getRoot(), "updated.xml");
	}

	@After
	public void tearDown() {
		IvyEJContext.clear();
	}

	/**
	 * Writes acme#app;1.0.0 as a non-EJ ivy file, updates it into dest, optionally keeping
	 * acme#keptModule as declared, and returns the written text read as UTF-8.
	 */
	private String update(String keptModule, String... dependencies) throws Exception {
		TestRepository.ivyFile(this.ivyFile, "acme", "app", "1.0.0", false, "", dependencies);
		IvyUpdate update = new IvyUpdate();
		update.setProject(this.project);
		update.setFile(this.ivyFile);
		update.setToFile(this.dest);
		if (keptModule != null) {
			IvyUpdate.Keep keep = update.createKeep();
			keep.setOrg("acme");
			keep.setModule(keptModule);
		}
		update.execute();
		return new String(Files.readAllBytes(this.dest.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void legacyFileGetsResolvedRevisionsAndSemantic() throws Exception {
		// logging becomes 1.4.1 with no match attribute, util becomes 1.0.3 with equivalent, and
		// json keeps its static 2.1.0; the blank line comes from the empty body.
		String updated = update(null, dep("logging", "1.2.0") + " revConstraint=\"1.+\"",
				dep("util", "1.0.0") + " revConstraint=\"1.0.+\"", dep("json", "2.1.0"));
		assertEquals("<ivy-module version=\"2.0\" xmlns:ej=\"" + EJConstants.EJ_NS_URI + "\" ej:version=\"2.0.0\">\n"
				+ "<info organisation=\"acme\" module=\"app\" revision=\"1.0.0\"/>\n\n<dependencies>\n"
				+ "<dependency org=\"acme\" name=\"logging\" rev=\"1.4.1\" revConstraint=\"1.+\"/>\n"
				+ "<dependency org=\"acme\" name=\"util\" rev=\"1.0.3\" ej:match=\"equivalent\" revConstraint=\"1.0.+\"/>\n"
				+ "<dependency org=\"acme\" name=\"json\" rev=\"2.1.0\"/>\n</dependencies>\n</ivy-module>\n", updated);
	}

	@Test
	public void keptModuleKeepsItsDeclaredRevision() throws Exception {
		// Without the keep element this would become 1.4.1, as in the previous test.
		String updated = update("logging", dep("logging", "1.2.0") + " revConstraint=\"1.+\"");
		assertTrue(updated, updated.contains("name=\"logging\" rev=\"1.2.0\" revConstraint=\"1.+\"/>"));
	}

	@Test
	public void folderDestinationFails() throws Exception {
		this.dest = this.tmp.newFolder("out");
		try {
			update(null, dep("json", "2.1.0"));
			fail();
		} catch (BuildException e) {
			assertEquals("The destination file '" + this.dest.getAbsolutePath() + "' already exist and is a folder",
					e.getMessage());
		}
	}

	@Test
	public void unresolvedDependencyLeavesTheDestinationUntouched() throws Exception {
		// This content must survive, so the failed resolution has to throw before the destination
		// is written.
		Files.write(this.dest.toPath(), "before".getBytes(StandardCharsets.UTF_8));
		try {
			// No module named missing is published, so the report has exactly one unresolved
			// dependency.
			update(null, dep("missing", "1.0.0"));
			fail();
		} catch (IvyUpdate.UnresolvedDependenciesException e) {
			assertEquals(1, e.getReport().getUnresolvedDependencies().length);
		}
		assertEquals("before", new String(Files.readAllBytes(this.dest.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void textEditsFollowTheFilePrefix() {
		// Prefix x, not ej, is bound to the EJ namespace, and the util element has no rev
		// attribute yet.
		StringBuilder content = new StringBuilder("<ivy-module version=\"2.0\" xmlns:x=\"" + EJConstants.EJ_NS_URI
				+ "\">\n<dependency org=\"acme\" name=\"util\"/>\n<dependency org=\"acme\" name=\"json\" rev=\"2.0.0\"/>");
		// Perfect is written as x:match, and the -RC2 qualifier is not kept in the written rev.
		EJCompatibiliyHelper.replaceRevision("x", "ivy.xml", content, "acme", "util", "1.0.3-RC2",
				SemverMatchingRule.Perfect);
		// Compatible, the default rule, adds no attribute: only 2.0.0 becomes 2.1.0.
		EJCompatibiliyHelper.replaceRevision("x", "ivy.xml", content, "acme", "json", "2.1.0",
				SemverMatchingRule.Compatible);
		EJCompatibiliyHelper.addSemanticInformations("ivy.xml", content);
		assertEquals("<ivy-module version=\"2.0\" xmlns:x=\"" + EJConstants.EJ_NS_URI + "\" x:version=\"2.0.0\">\n"
				+ "<dependency org=\"acme\" name=\"util\" rev=\"1.0.3\" x:match=\"perfect\"/>\n"
				+ "<dependency org=\"acme\" name=\"json\" rev=\"2.1.0\"/>", content.toString());
	}
}
