package com.oblebex.oneinstagramdownloder.videos;

import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.photo.PhotosFragment;

import java.io.File;

/**
 * The videos tab: the downloaded videos, listed like the photos with the video MIME type (opens as
 * video/mp4, shares as video/*). The video downloaders save "<name>" with no extension into the
 * download folder, so every file there that does not end in ".jpg" counts as a video.
 */
public class VideosFragment extends PhotosFragment {

    public VideosFragment() {
        emptyText = R.string.videos_list_empty;
        mimeType = "video/mp4";
    }

    @Override
    protected boolean isListed(File file) {
        return !file.getName().endsWith(".jpg");
    }
}
