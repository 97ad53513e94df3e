/*
 * Resolves EJ root modules against a repository where a, b and d each pin a different revision of
 * c, then checks which revision of c wins. Revisions sharing a major are reconciled to the newest
 * under the default compatible rule. A StrictConflictException is expected when the majors differ,
 * when a direct dependency would be raised, or when a narrower match rule excludes the winner.
 */
package org.apache.ivy.ej;

import static org.apache.ivy.ej.TestRepository.dep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.plugins.conflict.StrictConflictException;
import org.apache.ivy.util.FileUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SemanticResolutionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestRepository repo;

	private Ivy ivy;

	@Before
	public void setUp() throws Exception {
		IvyEJContext.clear();
		this.repo = new TestRepository(this.tmp.getRoot());
		// a and b need c 1.0.0 and 1.2.0 (same major); a and d need 1.0.0 and 2.0.0 (different
		// majors).
		this.repo.publish("c", "1.0.0");
		this.repo.publish("c", "1.2.0");
		this.repo.publish("c", "2.0.0");
		this.repo.publish("a", "1.0.0", dep("c", "1.0.0"));
		this.repo.publish("b", "1.0.0", dep("c", "1.2.0"));
		this.repo.publish("d", "1.0.0", dep("c", "2.0.0"));
		this.ivy = this.repo.newIvy(this.tmp.getRoot());
	}

	@After
	public void tearDown() {
		IvyEJContext.clear();
	}

	private ResolveReport resolve(String body, String... dependencies) throws Exception {
		File ivyFile = TestRepository.ivyFile(new File(this.tmp.getRoot(), "ivy.xml"), "acme", "app", "1.0.0", true,
				body, dependencies);
		return this.ivy.resolve(ivyFile);
	}

	/**
	 * The ids of the nodes that are not completely evicted.
	 */
	private static List<String> live(ResolveReport report) {
		// Kept in report order, which the assertions compare too.
		List<String> ids = new ArrayList<>();
		for (IvyNode node : report.getDependencies()) {
			if (!node.isCompletelyEvicted()) {
				ids.add(node.getResolvedId().toString());
			}
		}
		return ids;
	}

	private void assertConflict(String... dependencies) throws Exception {
		try {
			resolve("", dependencies);
			fail();
		} catch (StrictConflictException e) {
			// expected
		}
	}

	@Test
	public void newestCompatibleRevisionWins() throws Exception {
		ResolveReport report = resolve("", dep("a", "1.0.0"), dep("b", "1.0.0"));
		assertTrue(IvyEJHelper.isSemanticResolutionModeEnabled());
		assertFalse(report.hasError());
		assertEquals("[acme#a;1.0.0, acme#b;1.0.0, acme#c;1.2.0]", live(report).toString());
		// c 1.0.0, asked for by a, is the node evicted in favour of 1.2.0.
		assertEquals("acme#c;1.0.0", report.getConfigurationReport("default").getEvictedNodes()[0].getId().toString());
	}

	@Test
	public void incompatibleRevisionsConflict() throws Exception {
		assertConflict(dep("a", "1.0.0"), dep("d", "1.0.0"));
	}

	@Test
	public void directDependencyRaisedPastItsMinorConflicts() throws Exception {
		try {
			// The root itself asks for c 1.0.0, and b's 1.2.0 would replace it; the message names
			// who needs each revision.
			resolve("", dep("c", "1.0.0"), dep("b", "1.0.0"));
			fail();
		} catch (StrictConflictException e) {
			assertEquals("acme#c;1.0.0 (needed by [acme#app;1.0.0]) conflicts with acme#c;1.2.0 (needed by [acme#b;1.0.0])",
					e.getMessage());
		}
	}

	@Test
	public void matchRuleOfARequestBoundsTheWinner() throws Exception {
		String ns = " xmlns:ej=\"" + EJConstants.EJ_NS_URI + '"';
		// The namespace is bound on the dependency element itself, so e's dependency on c carries
		// ej:match.
		String equivalent = dep("c", "1.0.0") + ns + " ej:match=\"equivalent\"";
		this.repo.publish("e", "1.0.0", equivalent);
		// equivalent keeps c within 1.0.x, so b's 1.2.0 conflicts.
		assertConflict(dep("e", "1.0.0"), dep("b", "1.0.0"));
		this.repo.publish("e", "2.0.0", equivalent.replace("equivalent", "greaterOrEqual"));
		// greaterOrEqual from 1.0.0 admits d's 2.0.0, so c 2.0.0 wins across majors.
		assertEquals("[acme#e;2.0.0, acme#d;1.0.0, acme#c;2.0.0]",
				live(resolve("", dep("e", "2.0.0"), dep("d", "1.0.0"))).toString());
	}

	@Test
	public void crossConfConflictKeepsOneRevision() throws Exception {
		// Each conf alone holds one revision of c: conf one only 1.0.0 through a, and conf two
		// only 1.2.0 through b.
		ResolveReport report = resolve("<configurations><conf name=\"one\"/><conf name=\"two\"/></configurations>",
				dep("a", "1.0.0") + " conf=\"one->default\"", dep("b", "1.0.0") + " conf=\"two->default\"");
		assertEquals("[acme#a;1.0.0, acme#b;1.0.0, acme#c;1.2.0]", live(report).toString());
		// The second node is c 1.0.0, evicted in both confs rather than kept in conf one.
		IvyNode older = report.getDependencies().get(1);
		assertEquals("acme#c;1.0.0", older.getId().toString());
		assertTrue(older.isEvicted("one") && older.isEvicted("two"));
	}

	@Test
	public void cachedModuleResolvesWithoutRepository() throws Exception {
		IvyEJContext.withContext(c -> c.setSemanticEnabled(true));
		// Among the published revisions, 1.0.+ admits only 1.0.0.
		String dependency = dep("c", "1.0.0") + " revConstraint=\"1.0.+\"";
		assertEquals("[acme#c;1.0.0]", live(resolve("", dependency)).toString());
		// With the repository gone, the second resolve can succeed only from the Ivy cache, even
		// though the settings give it a 0ms time-to-live.
		FileUtil.forceDelete(this.repo.getRepository());
		ResolveReport report = resolve("", dependency);
		assertFalse(report.hasError());
		assertEquals("[acme#c;1.0.0]", live(report).toString());
	}
}
