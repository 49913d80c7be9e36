/*
 * Marker listener type with no methods.
 */
package unnamed;

import java.util.EventListener;

public interface StateListener extends EventListener {
}
