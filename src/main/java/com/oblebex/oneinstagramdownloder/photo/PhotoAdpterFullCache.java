package com.oblebex.oneinstagramdownloder.photo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.oblebex.oneinstagramdownloder.util.cache.ImageFetcher;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class PhotoAdpterFullCache extends BaseAdapter {
    private static final String TAG = "PhotoAdpterFullCache";
    private final Context mContext;
    /**
     * Given by the caller; loads each thumbnail from the file's path into the item's image view.
     */
    ImageFetcher mImageFetcher;

    public class ViewHolder {
        public TextView videoName;
        public ImageView videoThmub;
        public Button videoButton;
        public ImageView facebookButton;
        public ImageView twitterButton;
        public ImageView whatsupButton;
        public ImageView instagramButton;
        public ImageView otherShareButton;
    }

    /**
     * The file whose menu button was clicked last; the popup's delete entry acts on this file, so
     * it is set just before the menu opens.
     */
    private File mFile;

    /**
     * The list is kept by reference, not copied, so deletions here also change the caller's list.
     */
    ArrayList<File> mVideoFile;

    /**
     * Type of the open intent; a "video/" type also shares as video/* and names the video app.
     */
    String mMimeType = "image/jpeg";

    /**
     * Applies only to later clicks; nothing already shown is redrawn.
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public PhotoAdpterFullCache(Context context, ArrayList<File> listFile, ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
        mContext = context;
        mVideoFile = listFile;
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setNewFiles(ArrayList<File> list) {
        mVideoFile = list;
    }

    @Override
    public int getCount() {
        return mVideoFile.size();
    }

    /**
     * Items are reached by position in mVideoFile, so getItem and getItemId are not used for
     * lookup.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View returnView;
        ViewHolder holder;

        // A fresh view gets a new holder; a recycled one reuses the holder in its tag, and both
        // then have their text, image and listeners reset below.
        if (convertView == null) {
            holder = new ViewHolder();

            returnView = LayoutInflater.from(parent.getContext()).inflate(R.layout.one_adapter_item, parent, false);

            holder.videoName = (TextView) returnView.findViewById(R.id.videos_item_textView1);
            holder.videoThmub = (ImageView) returnView.findViewById(R.id.videos_item_imageView1);
            holder.videoButton = (Button) returnView.findViewById(R.id.videos_item_button1);
            holder.facebookButton = (ImageView) returnView.findViewById(R.id.facebook_share);
            holder.twitterButton = (ImageView) returnView.findViewById(R.id.twitter_share);
            holder.instagramButton = (ImageView) returnView.findViewById(R.id.instagram_share);
            holder.whatsupButton = (ImageView) returnView.findViewById(R.id.whatsup_share);
            holder.otherShareButton = (ImageView) returnView.findViewById(R.id.other_share_setting);

            returnView.setTag(holder);

        } else {
            returnView = convertView;
            holder = (ViewHolder) returnView.getTag();
        }


        holder.videoName.setText(mVideoFile.get(position).getName());
        // The file path is the key the fetcher uses to load the thumbnail.
        mImageFetcher.loadImage(mVideoFile.get(position).getPath(), holder.videoThmub);

        holder.videoThmub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Timber.d("onClick: mVideoFile.get(position) > " + mVideoFile.get(position));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                // From API 24 a file URI cannot be passed to another app, so a content URI comes
                // from FileProvider with a fixed authority, along with a read grant; older
                // versions use the file URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    uri=FileProvider.getUriForFile(AppController.getInstance(),
                            "com.oblebex.oneinstagramdownloder.provider",
                            mVideoFile.get(position));

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else {
                    uri=Uri.fromFile(mVideoFile.get(position));
                }
                Timber.d("onClick: uri > " + uri);

                // The MIME type is mMimeType (image/jpeg unless set), whatever the file's extension.
                intent.setDataAndType(uri, mMimeType);
                // resolveActivity guards startActivity against a missing handler; the toast then
                // names the kind of app needed, a video app when the type starts with "video/".
                if (intent.resolveActivity(mContext.getPackageManager()) != null)
                    mContext.startActivity(intent);
                else
                    Toast.makeText(mContext, mContext.getString(mMimeType.startsWith("video/") ? R.string.need_video_app : R.string.need_image_app), Toast.LENGTH_SHORT).show();
            }
        });

        holder.videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mFile must be set before the menu opens because the delete entry reads mFile,
                // not the position.
                mFile = mVideoFile.get(position);
                createPopMenu(view, returnView, position);
            }
        });

        holder.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFile = mVideoFile.get(position);
                shareVideoAsUrl(1, mFile);
            }
        });
        holder.twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFile = mVideoFile.get(position);
                shareVideoAsUrl(2, mFile);
            }
        });
        holder.whatsupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFile = mVideoFile.get(position);
                shareVideoAsUrl(3, mFile);
            }
        });
        holder.instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFile = mVideoFile.get(position);
                shareVideoAsUrl(4, mFile);
            }
        });

        holder.otherShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFile = mVideoFile.get(position);
                shareVideoAsUrl(0, mFile);
            }
        });

        return returnView;
    }

    /**
     * Shows the pop_menu for this item; only R.id.delete is handled, and other entries return
     * false so they are not consumed.
     */
    public void createPopMenu(View view, final View itemView, final int position) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenuInflater().inflate(R.menu.pop_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.delete:
                        deleteFile(itemView, mFile, position);

                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();

    }

    /**
     * Deletes the file from storage, removes it from the list at position and redraws.
     */
    void deleteFile(final View view, File file, final int position) {
        Animation.AnimationListener anima = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Timber.d("+++update before +++");
                Timber.d("+++update after  +++");

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        file.delete();
        // Removing by position shifts the later files down one; notifyDataSetChanged makes getView
        // run again, so their listeners rebind to the new positions.
        mVideoFile.remove(position);
        notifyDataSetChanged();
    }

    // shareFlag: 0 any app, 1 Facebook, 2 Twitter, 3 WhatsApp, 4 Instagram
    private void shareVideoAsUrl(int shareFlag, File file) {
        // Sends one file with ACTION_SEND as an EXTRA_STREAM, either to a fixed app chosen by
        // shareFlag or, for 0, to any app that accepts it.
        PackageManager packageManager = mContext.getPackageManager();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType(mMimeType.startsWith("video/") ? "video/*" : "image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority here is the app context's package name plus ".provider", while the
            // open action uses a literal authority string.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    AppController.appContext,
                    AppController.appContext.getPackageName()+".provider", file));
        }else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }

        // Each numbered case pins the intent to one package, checks it resolves and shows a
        // not-installed toast if it does not; any flag outside 0 to 4 builds the intent but sends
        // nothing.
        switch (shareFlag) {
            case 1:
                intent.setPackage("com.facebook.katana");
                if (intent.resolveActivity(packageManager) != null)
                    mContext.startActivity(intent);
                else
                    Toast.makeText(mContext, mContext.getString(R.string.fb_not_install), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                intent.setPackage("com.twitter.android");
                if (intent.resolveActivity(packageManager) != null)
                    mContext.startActivity(intent);
                else
                    Toast.makeText(mContext, mContext.getString(R.string.tw_not_install), Toast.LENGTH_SHORT).show();
                break;
            case 3:
                intent.setPackage("com.whatsapp");
                if (intent.resolveActivity(packageManager) != null)
                    mContext.startActivity(intent);
                else
                    Toast.makeText(mContext, mContext.getString(R.string.wh_not_install), Toast.LENGTH_SHORT).show();
                break;
            case 4:
                intent.setPackage("com.instagram.android");
                if (intent.resolveActivity(packageManager) != null)
                    mContext.startActivity(intent);
                else
                    Toast.makeText(mContext, mContext.getString(R.string.in_not_install), Toast.LENGTH_SHORT).show();
                break;
            // No package is set, so the system may offer any app that handles this send.
            case 0:
                if (intent.resolveActivity(packageManager) != null)
                    mContext.startActivity(intent);
                else
                    Toast.makeText(mContext, "", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
