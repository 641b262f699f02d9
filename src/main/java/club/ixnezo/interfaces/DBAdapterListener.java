package club.ixnezo.interfaces;

/**
 * Callback for database content changes, with the id of the adapter that changed.
 */
public interface DBAdapterListener {

    public void onDBContentChanged(String adapterId);
}
