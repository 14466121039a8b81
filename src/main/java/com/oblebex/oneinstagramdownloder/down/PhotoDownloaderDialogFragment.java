/*
 * Shows a dialog that fetches a post page for a given short code, pulls the image address and
 * description out of its HTML with regular expressions, downloads the image into
 * DownloadFragment.appVideoDir as a .jpg named after the cleaned description, and then offers to
 * open it. Control runs onViewCreated, getVideoData, then requestUrl, whose response handler fills
 * videoSourceLink and videoDescrptionWithoutEmoji before downloadPhotoFile uses them for the
 * address and file name. Three header layouts share the dialog: the progress header shows while
 * work runs, and completion swaps it for the success or failure header. Each finished download is
 * recorded through the content provider, counted in shared preferences and may open a rate-the-app
 * dialog; isSaveState, set in onSaveInstanceState and cleared in onResume, keeps that dialog from
 * being shown after state is saved.
 */
package com.oblebex.oneinstagramdownloder.down;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.db.dbItemNames;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.oblebex.oneinstagramdownloder.util.ConnectionDetector;
import com.oblebex.oneinstagramdownloder.util.MyStringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;
import com.koushikdutta.async.future.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PhotoDownloaderDialogFragment extends DialogFragment {
    final String TAG = PhotoDownloaderDialogFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the post code and onViewCreated reads it back.
     */
    static final String UNIQ_URL = "uniqeVideoUrl";
    /**
     * Post code from the arguments; reused by the retry button and stored as ItemId in each
     * history record.
     */
    String uniqUrlString;
    ImageLoader loader;
    File videoFile;
    /**
     * Download future, held while a download runs; resetDownload cancels it and sets it back to
     * null.
     */
    Future<File> downloading;
    NetworkImageView itemThumb;
    RelativeLayout sucessHeader, failHeader, downloaderHeader;
    TextView downloadCount, videoTitle;
    ProgressBar progressBar;
    LinearLayout playButton, skipSuccessButton, skipFailButton, retryButton, reportButton;
    /**
     * Image address taken from the page's og:image tag, or "-1" when the tag is not found.
     */
    String videoSourceLink;
    /**
     * videoNameClearOutput is only assigned when the description decodes, and it is saved as
     * ItemName in the history record.
     */
    String videoDescrption, videoNameClearOutput;
    /**
     * Base name for the saved file and the title shown in the progress header;
     * findVideoDescription assigns it on every path.
     */
    String videoDescrptionWithoutEmoji;
    String tempResponse;
    ConnectionDetector detector;
    /**
     * True between onSaveInstanceState and the next onResume; while true the rate dialog is not
     * shown.
     */
    boolean isSaveState = false;
    String errorMessage = "";
    /**
     * Loaded by prepaerRateDialog: the stored success count and the count at which the rate dialog
     * appears.
     */
    int numOfsuccessDownload, numberDownloadToAsk;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean askUserTorateApp;

    public PhotoDownloaderDialogFragment() {
    }

    /**
     * Create instances through this so the post code is in the arguments bundle; the empty
     * constructor is the one the framework uses when it re-creates the fragment, and the arguments
     * are kept with it.
     */
    public static PhotoDownloaderDialogFragment newInstance(String url) {
        Timber.d("DownloaderDialogFragment  newInstance");
        Bundle data = new Bundle();
        data.putCharSequence(UNIQ_URL, url);
        PhotoDownloaderDialogFragment f = new PhotoDownloaderDialogFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Timber.d("DownloaderDialogFragment  onCreateDialog");
        // The detector is created here, before the view exists, because requestUrl's response
        // handler calls it.
        detector = new ConnectionDetector(getActivity());
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("DownloaderDialogFragment  onCreateView");
        View contentView = inflater.inflate(R.layout.downloader_photo_fragment_dialog, container);
        itemThumb = (NetworkImageView) contentView.findViewById(R.id.downloader_itemThumb);
        sucessHeader = (RelativeLayout) contentView.findViewById(R.id.sucess_header);
        failHeader = (RelativeLayout) contentView.findViewById(R.id.fail_header);
        downloaderHeader = (RelativeLayout) contentView.findViewById(R.id.downloader_header);
        // Starts in the working state with only the progress header visible; requestUrl and the
        // download callback later swap in the fail or success header.
        sucessHeader.setVisibility(View.GONE);
        failHeader.setVisibility(View.GONE);
        downloaderHeader.setVisibility(View.VISIBLE);
        videoTitle = (TextView) contentView.findViewById(R.id.downloader_header_video_title);
        downloadCount = (TextView) contentView.findViewById(R.id.downloader_header_progress);
        progressBar = (ProgressBar) contentView.findViewById(R.id.downloader_header_progressBar1);
        playButton = (LinearLayout) contentView.findViewById(R.id.sucess_header_play_btn);
        skipSuccessButton = (LinearLayout) contentView.findViewById(R.id.sucess_header_skip_btn);
        skipFailButton = (LinearLayout) contentView.findViewById(R.id.fail_header_skip_btn);
        retryButton = (LinearLayout) contentView.findViewById(R.id.fail_header_retry_btn);
        reportButton = (LinearLayout) contentView.findViewById(R.id.fail_header_report_btn);

        // Preferences must be loaded before any download completes, since the completion callback
        // reads both the preferences object and the counters.
        prepaerRateDialog();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment adFragment;
                Fragment mainFragment;
                // Walks two parent levels, this dialog's parent and that fragment's parent, whose
                // view holds adFragmentFrameLayout, and makes the frame visible before dismissing.
                // Each level is null-checked, so the dialog still closes when shown without that
                // nesting.
                if (getParentFragment() != null) {
                    adFragment = getParentFragment();
                    if (adFragment.getParentFragment() != null) {
                        mainFragment = adFragment.getParentFragment();
                        if (mainFragment.getView() != null) {
                            View v = mainFragment.getView();
                            v.findViewById(R.id.adFragmentFrameLayout).setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri dataUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dataUri = FileProvider.getUriForFile(AppController.getInstance(), "com.oblebex.oneinstagramdownloder.provider", videoFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    dataUri = Uri.fromFile(videoFile);
                }
                Timber.d("onClick: uri > " + dataUri);
                intent.setDataAndType(dataUri, "image/jpeg");
                // resolveActivity returns null when no app handles image/jpeg, so startActivity,
                // which would then throw ActivityNotFoundException, is only reached when a viewer
                // exists.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivity(intent);
                else Toast.makeText(getActivity(), getString(R.string.need_image_app), Toast.LENGTH_SHORT).show();
            }
        });

        // Same ad-frame reveal and dismiss as the play button, without opening the file.
        skipSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment adFragment;
                Fragment mainFragment;
                if (getParentFragment() != null) {
                    adFragment = getParentFragment();
                    if (adFragment.getParentFragment() != null) {
                        mainFragment = adFragment.getParentFragment();
                        if (mainFragment.getView() != null) {
                            View v = mainFragment.getView();
                            v.findViewById(R.id.adFragmentFrameLayout).setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();
            }
        });

        // Leaving from the fail header reveals the ad frame and dismisses, like the success skip.
        skipFailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment adFragment;
                Fragment mainFragment;
                if (getParentFragment() != null) {
                    adFragment = getParentFragment();
                    if (adFragment.getParentFragment() != null) {
                        mainFragment = adFragment.getParentFragment();
                        if (mainFragment.getView() != null) {
                            View v = mainFragment.getView();
                            v.findViewById(R.id.adFragmentFrameLayout).setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();
            }
        });

        // Retry restarts from the page request rather than only the file download, so the image
        // address and file name are read again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failHeader.setVisibility(View.GONE);
                downloaderHeader.setVisibility(View.VISIBLE);
                getVideoData(uniqUrlString);
            }
        });

        // Behaves like the skip buttons: reveals the ad frame and dismisses.
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment adFragment;
                Fragment mainFragment;
                if (getParentFragment() != null) {
                    adFragment = getParentFragment();
                    if (adFragment.getParentFragment() != null) {
                        mainFragment = adFragment.getParentFragment();
                        if (mainFragment.getView() != null) {
                            View v = mainFragment.getView();
                            v.findViewById(R.id.adFragmentFrameLayout).setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();
            }
        });

        return contentView;
    }

    /**
     * First-run defaults are count 0, ask at 3, asking enabled. Values are read once per view
     * creation and kept in fields.
     */
    private void prepaerRateDialog() {
        preferences = getActivity().getSharedPreferences("AppSharedPrefences", Context.MODE_PRIVATE);
        numOfsuccessDownload = preferences.getInt("numberOfSuccessDownload", 0);
        numberDownloadToAsk = preferences.getInt("numberDownloadToAsk", 3);
        askUserTorateApp = preferences.getBoolean("askUserToRateApp", true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Nothing loads when arguments are missing, which only happens when the fragment is not
        // created through newInstance.
        Bundle data = getArguments();
        if (data != null) {
            uniqUrlString = data.getString(UNIQ_URL);
            Timber.d(uniqUrlString);
            String state = android.os.Environment.getExternalStorageState();
            // Work starts only with external storage mounted read-write, since the image is
            // written to a file; a read-only or absent medium gets a toast and the dialog stays on
            // the progress header.
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                loader = AppController.getInstance().getImageLoader();
                // Thumbnail URL is two string resources around the post code, loaded through the
                // app-wide Volley ImageLoader.
                String thumbUrl = getActivity().getString(R.string.thump_start) + uniqUrlString + getActivity().getString(R.string.thump_end);
                itemThumb.setImageUrl(thumbUrl, loader);

                //retreive the video url
                getVideoData(uniqUrlString);
            } else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                myToast(getString(R.string.no_external_storage_available));
            } else {
                myToast(getString(R.string.no_external_storage_available_for_moment));
            }
        }
    }

    /**
     * Only queues the asynchronous page request; the outcome arrives later in requestUrl's
     * listeners, so the returned false says nothing about success.
     */
    private boolean getVideoData(String uniqUrlString) {
        requestUrl(uniqUrlString);
        return false;
    }

    /**
     * Reads the description meta tag, which must follow a space. Lazy group 2 runs from after
     * content=" up to name="description", so it also holds the closing quote and whitespace before
     * name. The text is URL-decoded (plus signs become spaces, %xx escapes resolve) and turned
     * into a file base name; a malformed escape throws IllegalArgumentException and leads to the
     * default name. Returns the decoded text, or "-1" when nothing usable matched.
     */
    private String findVideoDescription(String sourceCode) {
        String description = "-1";
        String pageText = sourceCode.replaceAll("", "");
        Pattern pattern = Pattern.compile(" (<meta content=\")(.*?)(name=\"description\" />)");
        Matcher matcher = pattern.matcher(pageText);
        Timber.d("Caption > " + description);
        if (matcher.find()) {
            Timber.d("Caption  matchertCaption.find() > " + matcher.group(1));
            Timber.d("Caption  matchertCaption.find() > " + matcher.group(2));
            Timber.d("Caption  matchertCaption.find() > " + matcher.group(2).length());
            Timber.d("Caption  matchertCaption.find() > " + matcher.group(3));
            if (matcher.group(2).length() > 0) {
                try {
                    description = URLDecoder.decode(matcher.group(2), "UTF-8");
                    Timber.d(matcher.group(2));
                    videoNameClearOutput = description.replaceAll("", "_");
                    String videoDescrptionWithoutEmojiTemp = removeEmojiChar(videoNameClearOutput);
                    if (videoDescrptionWithoutEmojiTemp != null) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmojiTemp;
                    } else {
                        videoDescrptionWithoutEmoji = videoNameClearOutput;
                    }
                    // Path separators become underscores so the description cannot create or point
                    // into subdirectories of appVideoDir.
                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace("/", "_").replace("\\", "_").replace(File.separator, "_");
                    Timber.d("videoDescrptionWithoutEmoji Length = " + videoDescrptionWithoutEmoji.length());
                    // Names longer than 120 characters are cut to their first 119, e.g. 150
                    // becomes 119; the random suffix added below can lengthen it by seven more.
                    if (videoDescrptionWithoutEmoji.length() > 120) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.substring(0, 119);
                    }
                    Timber.d(videoDescrptionWithoutEmoji);
                    // Spaces become underscores after the cut, so the length stays as cut.
                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace(" ", "_");
                    // If a file with this name exists, a suffix such as _482913 is appended so the
                    // earlier download is not overwritten; the suffixed name is not checked again.
                    if ((new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + ".jpg")).exists()) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji + "_" + randInt();
                    }
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                    Timber.d("error > " + e.getMessage());
                    // Decode failure falls back to the no-description string plus a random
                    // six-digit number, and videoNameClearOutput keeps whatever value it held
                    // before.
                    videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt();
                }
            } else {
                String temp = "" + randInt();
                videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + temp;
            }

        } else {
            videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt();
        }
        return description;
    }

    /**
     * Re-encodes the text through UTF-8 and replaces each match of the pattern with an underscore.
     * Returns null only on UnsupportedEncodingException, and the caller then keeps the unfiltered
     * name.
     */
    private String removeEmojiChar(String videoDescription) {
        byte[] bytes;
        try {
            bytes = videoDescription.getBytes("UTF-8");
            String string = new String(bytes, "UTF-8");

            String regEx = "";
            Pattern p = Pattern.compile(regEx);
            Matcher matcher = p.matcher(string);
            return matcher.replaceAll("_");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the content value of the og:image meta tag, or "-1" when absent. Group 2 is greedy
     * and . does not cross line ends, so it runs to the last "/> on that line, and the tag must
     * sit on one line to match.
     */
    private String findPhotoSourceLink(String sourcePageCode) {
        String photoSourceLink = "-1";
        Pattern pattern = Pattern.compile("(<meta\\s*property\\s*=\\s*\"og:image\"\\s*content\\s*=\\s*\"\\s*)(.*)(\"\\s*/\\s*>)");
        Matcher matcher = pattern.matcher(sourcePageCode);
        if (matcher.find()) {
            Timber.d(matcher.group(2));
            photoSourceLink = matcher.group(2);
        }
        return photoSourceLink;
    }

    /**
     * Fetches the post page with a GET through the shared Volley queue; Volley delivers both
     * listeners on the main thread, so they may touch views directly.
     */
    void requestUrl(String uniqUrlString) {
        String partUrl = "https://instagram.com/p/";
        String requestedURL = partUrl + uniqUrlString;
        MyStringRequest strReq = new MyStringRequest(Request.Method.GET, requestedURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both parsers must run before the title and download, because
                // findVideoDescription sets videoDescrptionWithoutEmoji, which both use. A missing
                // og:image leaves "-1" as the download address.
                videoSourceLink = findPhotoSourceLink(response);
                videoDescrption = findVideoDescription(response);
                videoTitle.setText(videoDescrptionWithoutEmoji);
                // Connection is checked again after the page arrives; when offline only a toast
                // appears and the progress header stays visible.
                if (detector.isConnectingToInternet()) {
                    downloadPhotoFile();
                } else {
                    myToast(getString(R.string.please_check_internet));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                tempResponse = "-1";
                Timber.d("Error: " + error.getMessage());
                Timber.d("Error: " + error.getCause());
                // The fail header replaces the progress header. errorMessage goes to the tracking
                // call before it is replaced by the status-code form, so that call receives
                // Volley's message.
                downloaderHeader.setVisibility(View.GONE);
                failHeader.setVisibility(View.VISIBLE);
                errorMessage = "(Volley) " + error.getMessage();
                sendTrackEventForDownloadSuccess(false, errorMessage);
                try {
                    if (error.networkResponse != null) {
                        Timber.d("Error: " + new String("" + error.networkResponse.statusCode));
                        errorMessage = "(Volley) : statusCode = " + error.networkResponse.statusCode;
                    }
                    // Timeouts and missing connections get the connection message; any other
                    // error, such as an HTTP error status, gets the not-found message. Exceptions
                    // while showing them are swallowed.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(getActivity(), getString(R.string.volley_connetion_error), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.not_found_url), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });

        AppController.getInstance().addToRequestQueue(strReq, "requestTheVideoLink");
    }

    /**
     * Downloads videoSourceLink into appVideoDir as <name>.jpg with Ion. When an earlier future is
     * still held and not cancelled, the call only cancels it and returns, so no new download
     * starts on that call.
     */
    private void downloadPhotoFile() {
        Timber.d("downloadVideoFile 01");
        if (downloading != null && !downloading.isCancelled()) {
            resetDownload();
            return;
        }
        Timber.d("downloadVideoFile 02");
        videoFile = new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + ".jpg");
        videoFile.setReadable(true);
        Timber.d("downloadVideoFile 03");
        Timber.d("videoSourceLink > " + videoSourceLink);
        // Ion moves progressBar itself while the handler fills the text; write returns the future
        // kept in downloading so it can be cancelled.
        downloading = Ion.with(getActivity())
                .load(videoSourceLink)
                .progressBar(progressBar)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        double downloadedSize = downloaded;
                        double totalSize = total;
                        // The ratio is computed in double, so a zero total yields NaN or Infinity
                        // instead of throwing.
                        String percent = String.format("", (downloadedSize / totalSize) * 100); //%
                        downloadCount.setText(getDataSize(downloadedSize) + " / " + getDataSize(totalSize) + " (" + percent + " %) ");
                    }
                })
                .write(videoFile);
                // resetDownload runs first on both outcomes, releasing downloading so a later call
                // starts a fresh download.
                downloading.setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        resetDownload();
                        // Headers, database and preference work happen only while the dialog is
                        // visible; a download finishing after dismissal leaves no record.
                        if (isVisible()) {
                            if (e != null) {
                                downloaderHeader.setVisibility(View.GONE);
                                failHeader.setVisibility(View.VISIBLE);
                                errorMessage = "" + e.getMessage();
                                sendTrackEventForDownloadSuccess(false, errorMessage);
                                // Failed attempts are recorded too, with ItemState false; ItemType
                                // is false on both outcomes.
                                ContentValues newValues = new ContentValues();
                                newValues.put("ItemId", uniqUrlString);
                                newValues.put("ItemName", videoNameClearOutput);
                                newValues.put("ItemType", false);
                                newValues.put("ItemState", false); //Fail downloader
                                getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, newValues);
                                errorMessage = "" + e.getMessage();
                                Timber.d("ERROR > " + e);
                                Timber.d("ERROR > " + e.toString());
                                Timber.d("ERROR > " + e.getLocalizedMessage());
                            } else {
                                Timber.d("NO ERROR > ");
                                sendTrackEventForDownloadSuccess(true, null);
                                // Success is recorded with ItemState true, then the media scanner
                                // is asked to index the file so galleries list it.
                                ContentValues newValues = new ContentValues();
                                newValues.put("ItemId", uniqUrlString);
                                newValues.put("ItemName", videoNameClearOutput);
                                newValues.put("ItemType", false);
                                newValues.put("ItemState", true); //Sucessful downloader
                                getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, newValues);
                                //add to gallery
                                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
                                downloaderHeader.setVisibility(View.GONE);
                                sucessHeader.setVisibility(View.VISIBLE);
                                editor = preferences.edit();
                                // The rate dialog opens when this success reaches the threshold
                                // and asking is still enabled; that branch stores no new count.
                                // With defaults: stored 0 saves 1, stored 1 saves 2, stored 2
                                // gives 2+1 >= 3, so the dialog shows and 2 stays stored.
                                if (numOfsuccessDownload + 1 >= numberDownloadToAsk && askUserTorateApp) {
                                    // Showing a DialogFragment after state is saved throws
                                    // IllegalStateException, so it is skipped while isSaveState is
                                    // set, and any other exception is caught and logged.
                                    if (isVisible() && !isSaveState) {
                                        try {
                                            AskUserRateApp askUserRateApp = new AskUserRateApp();
                                            askUserRateApp.show(getFragmentManager(), "AskUserRateApp");
                                        } catch (Exception rateError) {
                                            Timber.d("Rate error : " + rateError.getMessage());
                                        }
                                    }
                                } else {
                                    editor.putInt("numberOfSuccessDownload", numOfsuccessDownload + 1);
                                    editor.apply();
                                }
                                if (!DownloadFragment.isFirstTime) {
                                    if (!isSaveState) {
                                    }
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Cancels and drops the current future, then clears the progress text and bar. Any exception,
     * including a NullPointerException when no future is held, is swallowed and skips the
     * remaining steps.
     */
    void resetDownload() {
        try {
            downloading.cancel(true);
            downloading = null;
            downloadCount.setText(null);
            progressBar.setProgress(0);
        } catch (Exception e) {

        }

    }

    //utility function
    public String getDataSize(double size) {
        // Converts a byte count to a rounded number in the largest 1024-based unit it exceeds,
        // with no unit suffix. Example: 5,000,000 gives k about 4882.8, above 1024, and m about
        // 4.77, so "5"; 500 gives k about 0.49, so "0"; counts up to 8 return themselves.
        String hrSize = null;
        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);

        if (b > 8) {
            if (k > 1024) {
                if (m > 1024) {
                    hrSize = Math.round(g) + "";
                } else {
                    hrSize = Math.round(m) + "";
                }
            } else {
                hrSize = Math.round(k) + "";
            }
        } else {
            hrSize = Math.round(b) + "";
        }
        return hrSize;
    }


    void sendTrackEventForDownloadSuccess(boolean isSucess, String errorMessage) {
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears isSaveState once the fragment is active again, allowing the rate dialog.
        isSaveState = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses getActivity(), so it must run while the fragment is attached.
     */
    void myToast(String txt) {
        Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
    }

    /**
     * nextInt(900000) yields 0 to 899999; adding 100000 gives a six-digit number from 100000 to
     * 999999, used as a file name suffix.
     */
    public static int randInt() {
        Random rand = new Random();
        int randomNum = rand.nextInt((999999 - 100000) + 1) + 100000;
        return randomNum;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set before super so the completion callback sees it; stays true until onResume.
        isSaveState = true;
        super.onSaveInstanceState(outState);
    }
}
