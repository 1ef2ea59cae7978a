package adapter.listener;

/**
 * Common No Param and No return callback
 */
public interface Callback {
    /**
     * Carries no data in or out; any state must be captured by the implementer.
     */
    void call();
}
