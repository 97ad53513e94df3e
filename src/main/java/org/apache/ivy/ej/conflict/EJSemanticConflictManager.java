package org.apache.ivy.ej.conflict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.ej.version.CheckedVersionMatcher;
import org.apache.ivy.plugins.conflict.AbstractConflictManager;
import org.apache.ivy.plugins.latest.LatestStrategy;
import org.apache.ivy.plugins.version.VersionMatcher;

/**
 * First semver-compatible conflict manager.
 * TODO check that all are compatibles
 * TODO generate error when one is dynamic for example
 *
 */
public class EJSemanticConflictManager extends AbstractConflictManager {
    public EJSemanticConflictManager() {
        setName("ej-semantic");
    }

    @Override
    public Collection<IvyNode> resolveConflicts(IvyNode parent, Collection<IvyNode> conflicts) {
        return doResolveConflicts(parent, conflicts);
    }

    private Collection<IvyNode> doResolveConflicts(IvyNode parent, Collection<IvyNode> conflicts) {
        /* 0 Determine conflict mode */
        VersionMatcher versionMatcher = CheckedVersionMatcher.of(getSettings().getVersionMatcher());
        LatestStrategy latestStrategy = getSettings().getDefaultLatestStrategy(); //TODO configure a better one ? 
        IvyNode resolved = null;
        
        // [1] Dynamic or static
        for (IvyNode node : conflicts) {
            if (versionMatcher.isDynamic(IvyEJHelper.getResolvedRevisionId(node))) {
                // If any candidate is dynamic, this manager makes no decision. It returns null at
                // once and does not try a compatible pick.
                return null;
            }
        }
        
        // [2] Semantic compatible match
        resolved = IvyEJHelper.findBestCompatible(latestStrategy, new ArrayList<>(conflicts));
        
        /* x Do the resolution */
        if (resolved == null) {
            // No compatible candidate was found, so return null rather than an empty collection.
            return null;
        }
        return Collections.singleton(resolved);
    }

}
