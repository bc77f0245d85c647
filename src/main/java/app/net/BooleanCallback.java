/*
 * Receives a single success or failure flag when an asynchronous operation finishes.
 */
package app.net;

public interface BooleanCallback
{
    void onResult(boolean response);
}
