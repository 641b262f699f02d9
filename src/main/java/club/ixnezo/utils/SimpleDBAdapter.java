/*
 * Keeps one process-wide list of weakly held DBAdapterListener instances that subclasses notify
 * when their database content changes. Listeners that have been garbage collected are dropped
 * during notification and removal, so registering does not keep a listener alive.
 */
package club.ixnezo.utils;

import android.content.Context;

import club.ixnezo.interfaces.DBAdapterListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class SimpleDBAdapter extends SimpleCursorLoader {

    private static List<WeakReference<DBAdapterListener>> listeners = new ArrayList<>();

    public SimpleDBAdapter(Context context) {
        super(context);
    }

    protected static void notifyOnDBContentChanged(String action) {
        WeakReference<DBAdapterListener> reference;
        // Walking backwards lets cleared entries be removed without skipping the next one.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            reference = listeners.get(i);
            DBAdapterListener listener = reference.get();
            if (listener == null) {
                listeners.remove(i);
                continue;
            }

            listener.onDBContentChanged(action);
        }
    }

    /**
     * No duplicate check: adding the same listener twice makes it called twice per change.
     */
    public static void addDBAdapterListener(DBAdapterListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public static void removeDBAdapterListener(DBAdapterListener listener) {
        WeakReference<DBAdapterListener> reference;
        for (int i = listeners.size() - 1; i >= 0; i--) {
            reference = listeners.get(i);
            DBAdapterListener l = reference.get();
            // Removes every entry for this listener plus any cleared reference met on the way.
            if (l != null && listener != l)
                continue;

            listeners.remove(i);
        }
    }

}
