/*
 * Binds rows of a history cursor to list items that show a thumbnail, a success or error icon, the
 * item name, a delete button and a re-download button. newView inflates the layout and stores its
 * child views in a ViewHolader tag. bindView then reads the columns _id, ItemId, ItemName,
 * ItemType and ItemState and wires both buttons for that row. Re-download goes to downloadVideo or
 * downloadPhoto by ItemType. Each of these hides the parent fragment's ad frame, then shows a
 * downloader dialog under the shared tag "DownloaderDialogFragment" when online, or inserts a
 * failed row through the content provider when offline.
 */
package com.oblebex.oneinstagramdownloder.histroy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.db.dbItemNames;
import com.oblebex.oneinstagramdownloder.down.PhotoDownloaderDialogFragment;
import com.oblebex.oneinstagramdownloder.down.VideoDownloaderDialogFragment;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.oblebex.oneinstagramdownloder.util.ConnectionDetector;

public class HistoryAdapter extends SimpleCursorAdapter {
    private int mLayout;
    private View.OnClickListener deleteBtnListener;

    ImageLoader loader;
    ConnectionDetector detector;
    ViewGroup mParent;
    FragmentManager mFragmentManager;
    /**
     * Both download methods reach this fragment's parent fragment view to find
     * R.id.adFragmentFrameLayout, so that parent and its view must exist when a re-download is
     * clicked.
     */
    HistoryFragment mFragment;

    VideoDownloaderDialogFragment dialogVideoFragment = null;
    PhotoDownloaderDialogFragment dialogPhotoFragment = null;

    public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to,FragmentManager  fragmentManager, HistoryFragment fragment) {
        super(context, layout, c, from, to);
        mLayout = layout;
        mFragmentManager=fragmentManager;
        mFragment=fragment;
        // One image loader from the app controller is shared by every row's NetworkImageView to
        // fetch thumbnails.
        loader = AppController.getInstance().getImageLoader();
        detector = new ConnectionDetector(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        mParent = parent;

        ViewHolader holder = new ViewHolader();

        holder.networkImageView = (NetworkImageView) view.findViewById(R.id.videoThumb);
        holder.stateImageView = (ImageView) view.findViewById(R.id.state_imageView1);
        holder.deleteView = (ImageView) view.findViewById(R.id.delete_btn);
        holder.reDownloadView = (ImageView) view.findViewById(R.id.reload_btn);
        holder.descTextView = (TextView) view.findViewById(R.id.descr_txt);

        // Keeping the holder as the tag lets bindView cast getTag() back and skip findViewById
        // when a view is recycled for another row.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        int position = cursor.getPosition();
        ViewHolader holder = (ViewHolader) view.getTag();

        final String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        final String dId = cursor.getString(cursor.getColumnIndexOrThrow("ItemId"));
        final String itemName = cursor.getString(cursor.getColumnIndexOrThrow("ItemName"));
        // Both flags are stored as ints and any nonzero value counts as true: ItemType true means
        // video, false photo; ItemState true shows the success icon.
        boolean itemType = cursor.getInt(cursor.getColumnIndexOrThrow("ItemType")) != 0;
        boolean itemState = cursor.getInt(cursor.getColumnIndexOrThrow("ItemState")) != 0;

        // The thumbnail URL is dId placed between two string resources, e.g. dId "abc" gives
        // thump_start + "abc" + thump_end.
        String linkString = context.getString(R.string.thump_start) + dId + context.getString(R.string.thump_end);


        if (itemState){
            holder.stateImageView.setImageResource(R.drawable.sucess);
        }else {
            holder.stateImageView.setImageResource(R.drawable.error);
        }

        getItemId(position);

        holder.descTextView.setText(itemName);
        // A recycled row gets the new URL here, so the image view shows this row's thumbnail, not
        // the previous one's.
        holder.networkImageView.setImageUrl(linkString, loader);

        // Listeners are set again on every bind so a recycled view acts on the row it now shows,
        // through the final id, dId and itemName captured here.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's _id string is passed as the selection argument with no selection args;
                // the adapter does not drop the row itself, so the list changes only when a new
                // cursor is supplied.
                context.getContentResolver().delete(dbItemNames.URI_DB_PROVIDER, id, null);
            }
        });

        holder.reDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch matches the ItemType each offline path writes: true in downloadVideo,
                // false in downloadPhoto.
                if (itemType)
                    downloadVideo(context, dId, itemName);
                else
                    downloadPhoto(context, dId, itemName);
            }
        });

    }



    /**
     * Shows the video downloader dialog for dId, or records a failed video entry when there is no
     * connection.
     */
    void downloadVideo(final Context context, String dId, String itemName) {

        mFragment.getParentFragment().getView().findViewById(R.id.adFragmentFrameLayout).setVisibility(View.INVISIBLE);

        // Reuse a dialog already registered under this tag, otherwise create one
        dialogVideoFragment = (VideoDownloaderDialogFragment) mFragmentManager.findFragmentByTag("DownloaderDialogFragment");
        // A new dialog is built only when none is registered under the tag; an existing one is
        // shown again.
        if (dialogVideoFragment == null) {
            if (detector.isConnectingToInternet()) {
                dialogVideoFragment = VideoDownloaderDialogFragment.newInstance(dId);
                dialogVideoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                dialogVideoFragment.setCancelable(false);
            } else {
                // Offline: a toast, then a new history row with ItemState false and ItemType true,
                // so the list gains a failed video entry; no dialog is created, so the final check
                // skips show().
                Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
                ContentValues values = new ContentValues();
                values.put("ItemId", dId);
                values.put("ItemName", itemName);
                values.put("ItemState", false);
                values.put("ItemType", true);
                context.getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
            }

        }
        // Null here only in the offline case.
        if (dialogVideoFragment != null) {
            dialogVideoFragment.show(mFragmentManager, "DownloaderDialogFragment");
        }
    }

    /**
     * Same flow as downloadVideo but with the photo dialog class and ItemType false in the offline
     * row.
     */
    void downloadPhoto(final Context context, String dId, String itemName) {

        mFragment.getParentFragment().getView().findViewById(R.id.adFragmentFrameLayout).setVisibility(View.INVISIBLE);

        // Reuse a dialog already registered under this tag, otherwise create one
        dialogPhotoFragment = (PhotoDownloaderDialogFragment) mFragmentManager.findFragmentByTag("DownloaderDialogFragment");
        if (dialogPhotoFragment == null) {
            if (detector.isConnectingToInternet()) {
                dialogPhotoFragment = PhotoDownloaderDialogFragment.newInstance(dId);
                dialogPhotoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                dialogPhotoFragment.setCancelable(false);
            } else {
                Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_LONG).show();
                ContentValues values = new ContentValues();
                values.put("ItemId", dId);
                values.put("ItemName", itemName);
                values.put("ItemState", false);
                values.put("ItemType", false);
                context.getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
            }

        }
        if (dialogPhotoFragment != null) {
            dialogPhotoFragment.show(mFragmentManager, "DownloaderDialogFragment");
        }
    }

    /**
     * Child views found once per inflated item and reused by bindView.
     */
    class ViewHolader {
        private NetworkImageView networkImageView;
        private TextView descTextView;
        private ImageView stateImageView;
        private ImageView deleteView;
        private ImageView reDownloadView;
    }
}
