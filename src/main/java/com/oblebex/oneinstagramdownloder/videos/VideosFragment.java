package com.oblebex.oneinstagramdownloder.videos;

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
import com.oblebex.oneinstagramdownloder.photo.PhotoAdpterFullCache;
import com.oblebex.oneinstagramdownloder.util.cache.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import timber.log.Timber;

/**
 * The videos tab: the downloaded videos, newest first, through the same row adapter as the photos
 * with the video MIME type. The video downloaders save "<name>" with no extension into the
 * download folder, so every file there that does not end in ".jpg" counts as a video.
 */
public class VideosFragment extends Fragment {

    private static final int THUMB_SIZE_DIPS = 200;

    ListView videosListView;
    PhotoAdpterFullCache adapter;
    ImageFetcher imageFetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int thumbSize = (int) (THUMB_SIZE_DIPS * getResources().getDisplayMetrics().density);
        imageFetcher = new ImageFetcher(getActivity(), thumbSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("VideosFragment  onCreateView");
        View rootView = inflater.inflate(R.layout.files_list_fragment, container, false);

        TextView emptyTextView = (TextView) rootView.findViewById(R.id.files_empty_textView);
        emptyTextView.setText(R.string.videos_list_empty);

        videosListView = (ListView) rootView.findViewById(R.id.files_listView);
        videosListView.setEmptyView(emptyTextView);

        adapter = new PhotoAdpterFullCache(getActivity(), findVideos(), imageFetcher);
        // Opens as video/mp4, shares as video/*
        adapter.setMimeType("video/mp4");
        videosListView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Same as PhotosFragment: the legacy pager adapter reports the tab being shown here, without
     * resuming the fragment.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && adapter != null && isAdded()) {
            refreshVideos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            refreshVideos();
        }
    }

    void refreshVideos() {
        adapter.setNewFiles(findVideos());
        adapter.notifyDataSetChanged();
    }

    ArrayList<File> findVideos() {
        File folder = DownloadFragment.appVideoDir;
        if (folder == null) {
            folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.folder_down_name));
        }

        ArrayList<File> videos = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().endsWith(".jpg")) {
                    videos.add(file);
                }
            }
        }

        // Newest first
        Collections.sort(videos, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Long.compare(second.lastModified(), first.lastModified());
            }
        });
        Timber.d("findVideos > " + videos.size());
        return videos;
    }
}
