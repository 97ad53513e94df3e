/*
 * Adapts an IvyNode to ArtifactInfo so a latest strategy can rank nodes by the node's resolved
 * exact revision and its last-modified time.
 */
package org.apache.ivy.ej;

import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.plugins.conflict.LatestConflictManager;
import org.apache.ivy.plugins.latest.ArtifactInfo;

public class IvyNodeArtifactInfo implements ArtifactInfo {

	private final IvyNode node;

	public IvyNodeArtifactInfo(IvyNode dep) {
		this.node = dep;
	}

	@Override
	public long getLastModified() {
		long lastModified = node.getLastModified();

		// A zero time is turned into an exception rather than returned, so a strategy never ranks
		// a node by a zero timestamp.
		if (lastModified == 0) {
			throw new LatestConflictManager.NoConflictResolvedYetException();
		}

		return lastModified;
	}

	/**
	 * ExactRevision do not take account of ranges
	 */
	@Override
	public String getRevision() {
		return IvyEJHelper.getExactRevisionId(IvyEJHelper.getResolvedRevisionId(node)).getRevision();
	}

	/**
	 * @return the ivyNode
	 */
	public IvyNode getNode() {
		return node;
	}

}
