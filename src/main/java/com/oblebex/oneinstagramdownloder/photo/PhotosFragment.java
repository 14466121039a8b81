package com.oblebex.oneinstagramdownloder.photo;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.down.DownloadFragment;
import com.oblebex.oneinstagramdownloder.util.cache.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import timber.log.Timber;

/**
 * The photos tab: the downloaded photos (the ".jpg" files of the download folder), newest first,
 * each with a thumbnail, open, delete and share. The list is read again whenever the tab is shown,
 * so new downloads appear. VideosFragment lists the folder's other files the same way.
 */
public class PhotosFragment extends Fragment {

    private static final int THUMB_SIZE_DIPS = 200;

    public ListView filesListView;
    PhotoAdpterFullCache adapter;
    ImageFetcher imageFetcher;

    protected int emptyText = R.string.photos_list_empty;
    protected String mimeType = "image/jpeg";

    protected boolean isListed(File file) {
        return file.getName().endsWith(".jpg");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int thumbSize = (int) (THUMB_SIZE_DIPS * getResources().getDisplayMetrics().density);
        imageFetcher = new ImageFetcher(getActivity(), thumbSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d(getClass().getSimpleName() + "  onCreateView");
        View rootView = inflater.inflate(R.layout.files_list_fragment, container, false);

        TextView emptyTextView = (TextView) rootView.findViewById(R.id.files_empty_textView);
        emptyTextView.setText(emptyText);

        filesListView = (ListView) rootView.findViewById(R.id.files_listView);
        filesListView.setEmptyView(emptyTextView);

        adapter = new PhotoAdpterFullCache(getActivity(), findPhotos(), imageFetcher);
        adapter.setMimeType(mimeType);
        filesListView.setAdapter(adapter);
        return rootView;
    }

    /**
     * The pager's legacy FragmentPagerAdapter calls this when the tab becomes the current page,
     * which does not resume the fragment, so the list is refreshed here too. It can arrive before
     * the view exists; the view then reads the folder itself.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter != null && isAdded()) {
            refreshPhotos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            refreshPhotos();
        }
    }

    void refreshPhotos() {
        adapter.setNewFiles(findPhotos());
        adapter.notifyDataSetChanged();
    }

    /**
     * DownloadFragment sets the folder in its onCreate; until then the same folder is built here.
     * A missing folder gives an empty list.
     */
    ArrayList<File> findPhotos() {
        File folder = DownloadFragment.appVideoDir;
        if (folder == null) {
            folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.folder_down_name));
        }

        ArrayList<File> photos = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isListed(file)) {
                    photos.add(file);
                }
            }
        }

        // Newest first
        Collections.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Long.compare(second.lastModified(), first.lastModified());
            }
        });
        Timber.d("findPhotos > " + photos.size());
        return photos;
    }
}
