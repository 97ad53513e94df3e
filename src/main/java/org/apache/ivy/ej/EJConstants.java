package org.apache.ivy.ej;

import java.util.Arrays;
import java.util.List;

/**
 * List of constants definitions.
 */
public interface EJConstants {

	static final String PROP_SORT_DUMP = "microej.topologicalSort.dump"; //$NON-NLS-1$

	static final String PROP_SORT_CACHE = "microej.topologicalSort.cache"; //$NON-NLS-1$

	/**
	 * Default namespace for MicroEJ.
	 */
	static final String EJ_NS = "ej"; //$NON-NLS-1$

	/**
	 * Namespace URI for MicroEJ.
	 */
	static final String EJ_NS_URI = "https://developer.microej.com"; //$NON-NLS-1$

	/**
	 * Enable EJ semantic.
	 */
	static final String EJ_SEMANTIC = "ej-semantic"; //$NON-NLS-1$

	/**
	 * Fixed version as we ensure compatibility between this version and the
	 * old.
	 */
	static final String EJ_VERSION = "2.0.0"; //$NON-NLS-1$

	/**
	 * Version extra attribute.
	 */
	static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	/**
	 * Extra attribute used by dependency resolution.
	 */
	static final String ATTR_MATCH = "match"; //$NON-NLS-1$

	/**
	 * Extra attribute used by dependency resolution.
	 */
	static final String ATTR_EXACT_REVISION = "exact-revision"; //$NON-NLS-1$

	/**
	 * All three are qualified with the prefix bound to EJ_NS_URI in the descriptor, which may
	 * differ from EJ_NS.
	 */
	static final List<String> EJ_EXTRA_ATTRIBUTES = Arrays.asList(ATTR_VERSION, ATTR_MATCH, ATTR_EXACT_REVISION);

	/**
	 * Subset of EJ_EXTRA_ATTRIBUTES.
	 */
	static final List<String> EJ_EXTRA_ATTRIBUTES_NO_WRITE = Arrays.asList(ATTR_EXACT_REVISION);
}
