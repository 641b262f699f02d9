package club.ixnezo.interfaces;

/**
 * Callback for database content changes, with a status message.
 */
public interface DBAdapterListener {

    public void onDBContentChanged(String statusMessage);
}
