/*
 * Contract for work that can be cancelled, optionally interrupting it while it runs.
 */
package com.mivorio.dev218177.app208037;

public interface Cancellable {
	boolean cancel(boolean mayInterruptIfRunning);
}
