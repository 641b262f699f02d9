package club.ixnezo;

/**
 * Implemented by the activity that hosts the fragments; index 0 is the sound notification screen.
 */
public interface FragmentsListener {

    /**
     * index is a position among IxneZoActivity's pages, as returned by IxneZoActivity.indexOf.
     */
    void switchToFragment(int index, boolean smoothScroll);
}
