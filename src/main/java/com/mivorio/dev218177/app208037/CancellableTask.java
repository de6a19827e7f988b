/*
 * Marker contract for cancellable tasks; it adds nothing to Cancellable.
 */
package com.mivorio.dev218177.app208037;

public interface CancellableTask extends Cancellable {
}
