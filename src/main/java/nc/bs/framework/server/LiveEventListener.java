/*
 * Single-method callback that receives each LiveEvent, so it can be written as a lambda.
 */
package nc.bs.framework.server;

public interface LiveEventListener {
    void onEvent(LiveEvent event);
}
