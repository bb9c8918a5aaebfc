package online.ixvalin.player.utils;

/**
 * Implemented by the host to learn when one of its fragments detaches.
 */
public interface FragmentCommunicator {

    /**
     * Called when a fragment has been detached.
     */
    void onFragmentDetached();

}
