package org.apache.ivy.ej.version;

/**
 * Result of a revision expansion: the revision and its constraint.
 */
public final class RevisionExpansion {

	private final String revision;

	private final String constraint;

	private RevisionExpansion(String revision, String constraint) {
		this.revision = revision;
		this.constraint = constraint;
	}

	/**
	 * Creates an expansion.
	 *
	 * @param revision
	 *            the expanded revision
	 * @param constraint
	 *            the expanded revision constraint
	 * @return the expansion
	 */
	public static RevisionExpansion of(String revision, String constraint) {
		return new RevisionExpansion(revision, constraint);
	}

	/**
	 * @return the expanded revision
	 */
	public String getRevision() {
		return this.revision;
	}

	/**
	 * @return the expanded revision constraint
	 */
	public String getConstraint() {
		return this.constraint;
	}
}
