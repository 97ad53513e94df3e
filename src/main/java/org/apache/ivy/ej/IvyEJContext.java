package org.apache.ivy.ej;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holder of MicroEJ semantic configuration state.
 */
public class IvyEJContext {

	/**
	 * One context per thread, created on first access with both flags false. Flags set on one
	 * thread are not seen by others, so use restoreFrom to carry them across threads.
	 */
	private static final ThreadLocal<IvyEJContext> HOLDER = ThreadLocal.withInitial(IvyEJContext::new);

	private boolean semanticEnabled;

	private boolean matchingRuleExpansionModeEnabled;

	private IvyEJContext() {
		super();
	}

	/**
	 * Is MicroEJ semantic enabled
	 *
	 * @return true if semantic is enabled
	 */
	public boolean isSemanticEnabled() {
		return this.semanticEnabled;
	}

	/**
	 * Set MicroEJ semantic enablement.
	 *
	 * @param enablement
	 */
	public void setSemanticEnabled(boolean enablement) {
		this.semanticEnabled = enablement;
	}

	/**
	 * Is MicroEJ matching rule expansion mode enabled
	 *
	 * @return true if matching rule expansion mode is enabled
	 */
	public boolean isMatchingRuleExpansionModeEnabled() {
		return this.matchingRuleExpansionModeEnabled;
	}

	/**
	 * Set MicroEJ matching rule expansion mode enablement.
	 *
	 * @param enablement
	 */
	public void setMatchingRuleExpansionModeEnabled(boolean enablement) {
		this.matchingRuleExpansionModeEnabled = enablement;
	}

	/**
	 * Read in execution context stored in thread local.
	 *
	 * @see ThreadLocal
	 *
	 * @param reader
	 *            to run in context
	 * @return result of the reader
	 */
	public static <T> T read(Function<IvyEJContext, T> reader) {
		// Always applied to the calling thread's context.
		return reader.apply(HOLDER.get());
	}

	/**
	 * Run in execution context stored in thread local.
	 *
	 * @see ThreadLocal
	 *
	 * @param runnable to run in context
	 */
	public static void withContext(Consumer<IvyEJContext> runnable) {
		runnable.accept(HOLDER.get());
	}

	/**
	 * Restore context from another.
	 * 
	 * @param other
	 */
	public static void restoreFrom(IvyEJContext other) {
		IvyEJContext current = HOLDER.get();
		// When other already is this thread's context there is nothing to copy.
		if (current != other) {
			current.setMatchingRuleExpansionModeEnabled(other.isMatchingRuleExpansionModeEnabled());
			current.setSemanticEnabled(other.isSemanticEnabled());
		}

	}

	/**
	 * Reset context to defaults.
	 */
	public static void clear() {
		// The instance stays attached to the thread; only its flags are reset.
		HOLDER.get().setMatchingRuleExpansionModeEnabled(false);
		HOLDER.get().setSemanticEnabled(false);
	}
}
