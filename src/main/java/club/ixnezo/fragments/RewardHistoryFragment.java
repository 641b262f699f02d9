/*
 * Shows the reward history as a list filled by a cursor loader. The RewardsDBAdapter built in
 * onAttach is itself the Loader, and onCreateLoader returns that same object. Each cursor it
 * delivers is swapped into a RewardsCursorAdapter, which starts with no cursor. The DB adapter is
 * closed after each load and again on detach.
 */
package club.ixnezo.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import club.ixnezo.R;
import club.ixnezo.rewards.RewardsCursorAdapter;
import club.ixnezo.rewards.RewardsDBAdapter;

public class RewardHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener
{
    /**
     * Only loader this fragment starts; onLoadFinished ignores results from any other id.
     */
    private final static int LOADER_ID = 0;
    private RewardsDBAdapter mDBAdapter;

    private RewardsCursorAdapter mCursorAdapter;
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

    public RewardHistoryFragment()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Built here because it needs a Context, and it is created before onCreateView asks for
        // the loader.
        mDBAdapter = new RewardsDBAdapter(context);
    }

    @Override
    public void onDetach()
    {
        mDBAdapter.close();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reward_history, container, false);
        prepareRewardsList(view);
        return view;
    }

    private void prepareRewardsList(View view)
    {
        mCursorAdapter = new RewardsCursorAdapter(getActivity(), null, true);

        ListView rewardHistoryList = (ListView) view.findViewById(R.id.rewardHistoryList);
        rewardHistoryList.setAdapter(mCursorAdapter);
        mCallbacks = this;
        // initLoader reuses an existing loader with LOADER_ID if there is one and calls
        // onCreateLoader only otherwise; results then arrive in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, mCallbacks);
    }

    @Override

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Get the cursor, positioned to the corresponding row in the result set
        Cursor cursor = (Cursor) mCursorAdapter.getItem(position);
    }


    // LoaderCallback
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The same adapter instance is handed out each time, so the loader shares its state with
        // the object closed in onDetach.
        return mDBAdapter;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == LOADER_ID)
        {
            // The new cursor replaces the one the list shows; swapCursor hands back the old cursor
            // without closing it.
            mCursorAdapter.swapCursor(data);
            if (mDBAdapter != null)
                mDBAdapter.close();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Dropping the cursor here keeps the list from reading a cursor the loader is about to
        // release.
        mCursorAdapter.swapCursor(null);
    }
}
