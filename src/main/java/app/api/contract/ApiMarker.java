/*
 * Declares an empty interface; implementing it adds no methods or behavior.
 */
package app.api.contract;

public interface ApiMarker {
}
