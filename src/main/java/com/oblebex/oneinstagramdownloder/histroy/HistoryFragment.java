package com.oblebex.oneinstagramdownloder.histroy;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.db.dbItemNames;

import timber.log.Timber;

/**
 * The history tab: every row of the history provider, bound by HistoryAdapter. The list follows
 * the provider, so inserts and deletes from anywhere in the app show up at once.
 */
public class HistoryFragment extends Fragment {

    ListView historyListView;
    HistoryAdapter adapter;
    ContentObserver historyObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("HistoryFragment  onCreateView");
        View rootView = inflater.inflate(R.layout.history_fragment, container, false);

        historyListView = (ListView) rootView.findViewById(R.id.history_listView);
        historyListView.setEmptyView(rootView.findViewById(R.id.history_empty_textView));

        // Only the name is mapped here; HistoryAdapter.bindView fills the thumbnail, the state
        // icon and the buttons itself.
        String[] from = {"ItemName"};
        int[] to = {R.id.descr_txt};

        // The child fragment manager makes the re-download dialogs children of this fragment,
        // which HistoryAdapter and the dialogs rely on to reach the tab screen's ad frame.
        adapter = new HistoryAdapter(getActivity(), R.layout.history_item, queryHistory(), from, to,
                getChildFragmentManager(), this);
        historyListView.setAdapter(adapter);

        // The provider notifies its Uri after every insert and delete. The observer runs on the
        // main thread and swaps in a fresh cursor; changeCursor closes the old one.
        historyObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                Timber.d("HistoryFragment  onChange");
                if (adapter != null && getActivity() != null) {
                    adapter.changeCursor(queryHistory());
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(dbItemNames.URI_DB_PROVIDER, true, historyObserver);

        return rootView;
    }

    private Cursor queryHistory() {
        return getActivity().getContentResolver().query(dbItemNames.URI_DB_PROVIDER, null, null, null, null);
    }

    @Override
    public void onDestroyView() {
        if (historyObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(historyObserver);
            historyObserver = null;
        }
        // Closes the last cursor together with the view that showed it.
        if (adapter != null) {
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroyView();
    }
}
