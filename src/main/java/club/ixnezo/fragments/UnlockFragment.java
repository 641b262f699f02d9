/*
 * Fragment that holds only an empty static permission list and has no behavior.
 */
package club.ixnezo.fragments;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class UnlockFragment extends Fragment {

    private static final List<String> PERMISSIONS = new ArrayList<String>()
    {
    };
}
