/*
 * Takes a post id, fetches that post's web page with a Volley string request, pulls the og:video
 * link and a description-based file name out of the HTML with regexes, and then streams the video
 * into DownloadFragment.appVideoDir with Ion while showing progress. The call path is
 * onViewCreated, getVideoData, requestUrl, findVideoSourceLink and findVideoDescription, then
 * downloadVideoFile and its completion callback. The layout holds a downloading header, a success
 * header and a failure header, and the code shows one at a time by switching their visibility.
 * Each failed or finished download is recorded as a row inserted through a content provider, with
 * ItemState false or true. A success counter in SharedPreferences decides when a rate-app dialog
 * is shown.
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
import android.widget.FrameLayout;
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

/**
 * State is shared between the Volley callbacks, the Ion callbacks and the button listeners through
 * fields. All of these callbacks write to the views, so they only make sense while the view
 * created in onCreateView is alive.
 */
public class VideoDownloaderDialogFragment extends DialogFragment {

    final String TAG = VideoDownloaderDialogFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the post id in the arguments bundle, so the id survives
     * fragment recreation.
     */
    static final String UNIQ_URL = "uniqeVideoUrl";

    ConnectionDetector detector;

    /**
     * Set to true in onSaveInstanceState and back to false in onResume. The download callback
     * checks it so that it does not show another dialog after the state has been saved, when a
     * fragment transaction would throw.
     */
    boolean isSaveState = false;

    /**
     * The post id read from the arguments. It is reused by the retry button and stored as ItemId
     * in every inserted row.
     */
    String uniqUrlString;

    NetworkImageView itemThumb;

    LinearLayout skipSuccessButton, playButton, skipFailButton, retryButton, reportButton;

    ProgressBar progressBar;

    TextView videoTitle;

    TextView downloadCount;

    RelativeLayout downloaderHeader;

    RelativeLayout sucessHeader;

    RelativeLayout failHeader;

    /**
     * The URL-decoded description text, also stored as ItemName. It stays null until
     * findVideoDescription finds a non-empty description.
     */
    String videoNameClearOutput;
    /**
     * Doubles as the dialog title and as the file name of the download, so findVideoDescription
     * strips path separators from it and limits its length.
     */
    String videoDescrptionWithoutEmoji;
    /**
     * Holds "-1" when the page has no og:video tag. onResponse uses that value to stop before any
     * download starts.
     */
    String videoSourceLink;
    /**
     * Assigned in downloadVideoFile and read later by the play button and the media-scanner
     * broadcast. It is null until a download has started.
     */
    File videoFile;
    FrameLayout mAdFragment;
    SharedPreferences.Editor editor;
    DialogFragment dialogFragment;
    /**
     * The next three fields are loaded once per view by prepaerRateDialog and read in the download
     * completion callback.
     */
    int numOfsuccessDownload;
    int numberDownloadToAsk;
    boolean askUserTorateApp;
    SharedPreferences preferences;
    ImageLoader loader;
    /**
     * Only the Volley error path assigns this, and it always gets "-1".
     */
    String tempResponse;
    /**
     * Holds the latest failure text, either Volley's message or status code or Ion's exception
     * message.
     */
    String errorMessage = "";

    /**
     * Builds the dialog with the post id placed in its arguments, which onViewCreated reads back.
     */
    public static VideoDownloaderDialogFragment newInstance(String downloadUrl) {
        Timber.d("DownloaderDialogFragment  newInstance");
        Bundle arg = new Bundle();
        arg.putCharSequence(UNIQ_URL, downloadUrl);
        VideoDownloaderDialogFragment fragment = new VideoDownloaderDialogFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Timber.d("DownloaderDialogFragment  onCreateDialog");
        // The detector is created here because onResponse uses it to re-check connectivity before
        // starting the file transfer.
        detector = new ConnectionDetector(getActivity());
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Timber.d("DownloaderDialogFragment  onCreateView");

        View view = inflater.inflate(R.layout.downloader_video_fragment_dialog, container);
        dialogFragment = this;
        itemThumb = view.findViewById(R.id.downloader_itemThumb);
        sucessHeader = view.findViewById(R.id.sucess_header);
        failHeader = view.findViewById(R.id.fail_header);
        downloaderHeader = view.findViewById(R.id.downloader_header);
        // Every attempt starts with only the downloading header visible. The callbacks later swap
        // in the success or failure header.
        sucessHeader.setVisibility(View.GONE);
        failHeader.setVisibility(View.GONE);
        downloaderHeader.setVisibility(View.VISIBLE);
        videoTitle = view.findViewById(R.id.downloader_header_video_title);
        downloadCount = view.findViewById(R.id.downloader_header_progress);
        progressBar = view.findViewById(R.id.downloader_header_progressBar1);
        playButton = view.findViewById(R.id.sucess_header_play_btn);
        skipSuccessButton = view.findViewById(R.id.sucess_header_skip_btn);
        skipFailButton = view.findViewById(R.id.fail_header_skip_btn);
        retryButton = view.findViewById(R.id.fail_header_retry_btn);
        reportButton = view.findViewById(R.id.fail_header_report_btn);

        // Must run before any download completes, because the completion callback reads the
        // counters and the preferences field this sets.
        prepaerRateDialog();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks two fragment levels up to the screen that holds the ad frame and makes
                // that frame visible again. If the nesting is different, the null checks simply
                // skip this step.
                Fragment adFragment = getParentFragment();
                if (adFragment != null) {
                    Fragment mainFragment = adFragment.getParentFragment();
                    if(mainFragment != null){
                        View mainView = mainFragment.getView();
                        if (mainView != null) {
                            FrameLayout mAdFragment = mainView.findViewById(R.id.adFragmentFrameLayout);
                            mAdFragment.setVisibility(View.VISIBLE);
                        }
                    }
                }

                dismiss();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri videoUri = FileProvider.getUriForFile(AppController.appContext,
                            AppController.appContext.getPackageName() + ".provider", videoFile);
                    intent.setDataAndType(videoUri, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
                }
                // Checks that some installed app can handle video/mp4 before starting it;
                // otherwise it shows a toast.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null)
                    startActivity(intent);
                else {
                    Toast.makeText(getActivity(), getString(R.string.need_video_app),
                            Toast.LENGTH_SHORT).show();
                }


            }
        });
        skipSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment adFragment = getParentFragment();
                if (adFragment != null) {
                    Fragment mainFragment = adFragment.getParentFragment();
                    if(mainFragment != null){
                        View mainView = mainFragment.getView();
                        if (mainView != null) {
                            FrameLayout mAdFragment = mainView.findViewById(R.id.adFragmentFrameLayout);
                            mAdFragment.setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();

            }
        });
        skipFailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment adFragment = getParentFragment();
                if (adFragment != null) {
                    Fragment mainFragment = adFragment.getParentFragment();
                    if(mainFragment != null){
                        View mainView = mainFragment.getView();
                        if (mainView != null) {
                            FrameLayout mAdFragment = mainView.findViewById(R.id.adFragmentFrameLayout);
                            mAdFragment.setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry only swaps the headers back and repeats the page request. The thumbnail
                // and the preference counters are not reloaded.
                failHeader.setVisibility(View.GONE);
                downloaderHeader.setVisibility(View.VISIBLE);
                getVideoData(uniqUrlString);
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment adFragment = getParentFragment();
                if (adFragment != null) {
                    Fragment mainFragment = adFragment.getParentFragment();
                    if(mainFragment != null){
                        View mainView = mainFragment.getView();
                        if (mainView != null) {
                            FrameLayout mAdFragment = mainView.findViewById(R.id.adFragmentFrameLayout);
                            mAdFragment.setVisibility(View.VISIBLE);
                        }
                    }
                }
                dismiss();
            }
        });
        return view;
    }


    /**
     * When a key is missing the defaults apply: zero successes so far, ask after the third, and
     * asking enabled.
     */
    private void prepaerRateDialog() {
        preferences = getActivity().getSharedPreferences(
                getString(R.string.sharedPreference), Context.MODE_PRIVATE);
        numOfsuccessDownload = preferences.getInt("numberOfSuccessDownload", 0);
        numberDownloadToAsk = preferences.getInt("numberDownloadToAsk", 3);
        askUserTorateApp = preferences.getBoolean("askUserToRateApp", true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = this.getArguments();

        // Without arguments, nothing is loaded and the downloading header stays visible.
        if (bundle != null) {
            uniqUrlString = bundle.getString(UNIQ_URL);
            Timber.d(uniqUrlString);
            String state = Environment.getExternalStorageState();
            // The thumbnail is loaded and the page requested only when external storage is mounted
            // writable. A read-only or absent mount just shows a toast.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                loader =
                        AppController.getInstance().getImageLoader();
                String thumpStart = getActivity().getString(R.string.thump_start);
                String thumpEnd = getActivity().getString(R.string.thump_end);
                // The thumbnail URL is the id wrapped between two string resources, thump_start +
                // id + thump_end.
                String finalUrl = thumpStart + uniqUrlString + thumpEnd;
                itemThumb.setImageUrl(finalUrl, loader);

                getVideoData(uniqUrlString);
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                myToast(getString(R.string.no_external_storage_available));
            } else {
                myToast(getString(R.string.no_external_storage_available_for_moment));
            }
        }

    }

    /**
     * Always returns false, and the callers shown here ignore the result. The real work happens
     * asynchronously in requestUrl.
     */
    private boolean getVideoData(String uniqId) {
        requestUrl(uniqId);

        return false;
    }

    /**
     * The result is written to fields as a side effect; onResponse ignores the returned string.
     * The description meta tag's content is URL-decoded, cleaned by removeEmojiChar, and has its
     * slashes and backslashes replaced by "_" so the name cannot point into a subdirectory. It is
     * then shortened, and if a file by that name already exists it gets "_" plus a random
     * six-digit number. Any failure falls back to the no_photo_description string plus "_" and a
     * random number.
     */
    private String findVideoDescription(String response) {

        String description = response.replaceAll("", "");

        Pattern findVideoSourceBeginRegex = Pattern.compile(
                " (<meta content=\")(.*?)(name=\"description\" />)");

        String sourceLinkPatternStr = "-1";
        Matcher matchertCaption = findVideoSourceBeginRegex.matcher(description);
        // The lazy group stops at the first name="description" /> that follows the opening meta
        // tag.
        if (matchertCaption.find()) {
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(1));
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(2));
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(2).length());
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(3));

            if (matchertCaption.group(2).length() > 0) {
                try {
                    sourceLinkPatternStr = URLDecoder.decode(matchertCaption.group(2), "UTF-8");
                    videoNameClearOutput = sourceLinkPatternStr.replaceAll("", "_");
                    String checkText = removeEmojiChar(videoNameClearOutput);
                    if (checkText != null) {
                        videoDescrptionWithoutEmoji = checkText;
                        Timber.d("checkText != null > " + videoDescrptionWithoutEmoji);
                    } else {
                        videoDescrptionWithoutEmoji = videoNameClearOutput;
                        Timber.d("checkText == null > " + videoDescrptionWithoutEmoji);
                    }
                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace("/", "_").replace("\\", "_");
                    // A text longer than 120 characters is cut to its first 119. For example, a
                    // 150-character description becomes a 119-character name.
                    if (videoDescrptionWithoutEmoji.length() > 120) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.substring(0, 119);
                    }
                    String char120 = videoDescrptionWithoutEmoji;
                    Timber.d("char120 > " + char120);
                    String neededDirectory =
                            char120 + "";
                    File f = new File(DownloadFragment.appVideoDir, neededDirectory);
                    // Only this one existence check is done before the random suffix is added to
                    // avoid overwriting an earlier download.
                    if (f.exists()) {
                        videoDescrptionWithoutEmoji = char120 + "_" + randInt();
                        Timber.d("char120 + randInt > " + char120);
                    }

                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                    Timber.d("error > " + e.getMessage());
                    videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt();
                }
            } else {
                String str = "";

                str = str + randInt();
                videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + str;
            }
        } else {
            videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt();
        }
        return sourceLinkPatternStr;
    }

    /**
     * Round-trips the text through UTF-8 bytes and then replaces regex matches with "_". It
     * returns null only when UTF-8 is reported as unsupported; the caller then keeps the uncleaned
     * text.
     */
    private String removeEmojiChar(String sourceLinkPatternStr) {
        try {
            byte[] utf8Bytes = sourceLinkPatternStr.getBytes("UTF-8");
            sourceLinkPatternStr = new String(utf8Bytes, "UTF-8");
            String regex = "";
            Pattern pattern = Pattern.compile(regex);

            sourceLinkPatternStr = pattern.matcher(sourceLinkPatternStr).replaceAll("_");
            return sourceLinkPatternStr;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns the og:video content, or "-1" when there is none. The "-1" result has two cases. A
     * page with og:image is treated as a photo post: the code shows a toast, reveals the ad frame
     * and closes the dialog. A page with neither tag shows the failure header and records a failed
     * row.
     */
    private String findVideoSourceLink(String response) {

        String sourceLinkPatternStr = "-1";

        Pattern findVideoSourceBeginRegex = Pattern.compile(
                "(<meta\\s*property\\s*=\\s*\"og:video\"\\s*content\\s*=\\s*\"\\s*)(.*)(\"\\s*/\\s*>)");

        Matcher matcherFindVideoSourceBeginRegex = findVideoSourceBeginRegex.matcher(response);
        // The greedy group can only extend within a single line, because "." does not match a line
        // break.
        if (matcherFindVideoSourceBeginRegex.find()) {
            Timber.d("sourceLink > " + matcherFindVideoSourceBeginRegex.group(2));
            sourceLinkPatternStr = matcherFindVideoSourceBeginRegex.group(2);
        } else {
            // The post is a photo, not a video
            Pattern imageDowloaderPattern = Pattern.compile(
                    "(<meta\\s*property\\s*=\\s*\"og:image\"\\s*content\\s*=\\s*\"\\s*)(.*)(\"\\s*/\\s*>)");
            Matcher imageDowloaderMatcher = imageDowloaderPattern.matcher(response);
            if (imageDowloaderMatcher.find()) {
                Timber.d(imageDowloaderMatcher.group(2));
                myToast(getResources().getString(R.string.cant_download_photo_asvideo));
                Fragment adFragment = getParentFragment();
                if (adFragment != null) {
                    Fragment mainFragment = adFragment.getParentFragment();
                    if(mainFragment != null){
                        FrameLayout mAdFragment = mainFragment.getView().findViewById(R.id.adFragmentFrameLayout);
                        mAdFragment.setVisibility(View.VISIBLE);
                    }
                }
                // Any exception thrown by dismiss, for example after the state has been saved, is
                // swallowed so the photo branch always finishes.
                try {
                    dialogFragment.dismiss();
                } catch (Exception e) {

                }
                Timber.d("out");
            } else {
                downloaderHeader.setVisibility(View.GONE);
                failHeader.setVisibility(View.VISIBLE);
                ContentValues values = new ContentValues();
                values.put("ItemId", uniqUrlString);
                // findVideoDescription has not run yet on this path, so ItemName holds whatever an
                // earlier attempt left in the field, which is null on the first attempt.
                values.put("ItemName", videoNameClearOutput);
                values.put("ItemType", true);
                values.put("ItemState", false);
                getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
            }

        }
        return sourceLinkPatternStr;
    }

    /**
     * The post page URL is built from the id, and the request is queued under a fixed tag. Volley
     * delivers both callbacks on the main thread, so they update the views directly.
     */
    void requestUrl(String uniqeId) {
        /**
         * Targte URL
         * */

        String tag_string_req = "requestTheVideoLink";

        String url = "https://instagram.com/p/" + uniqeId;

        MyStringRequest stringRequest = new MyStringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                videoSourceLink = findVideoSourceLink(response);

                Timber.d("videoSourceLink > " + videoSourceLink);
                // The description is parsed only after a video link is found, so the title and the
                // file name are ready before downloadVideoFile runs.
                if (!videoSourceLink.equals("-1")) {

                    findVideoDescription(response);

                    videoTitle.setText(videoDescrptionWithoutEmoji);

                    // Connectivity is checked again here. The isVisible guard stops a transfer
                    // from starting once the dialog has been hidden or dismissed.
                    if (detector.isConnectingToInternet()) {
                        if (isVisible()) {
                            downloadVideoFile();
                        }
                    } else {
                        myToast(getString(R.string.please_check_internet));
                    }

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Switches to the failure header and reports Volley's message first. When a
                // network response exists, errorMessage is then overwritten with its HTTP status
                // code.
                tempResponse = "-1";
                Timber.d("Error: " + error.getMessage());
                Timber.d("Error: " + error.getCause());
                downloaderHeader.setVisibility(View.GONE);
                failHeader.setVisibility(View.VISIBLE);
                errorMessage = "(Volley) " + error.getMessage();
                sendTrackEventForDownloadSuccess(false, errorMessage);
                try {
                    if (error.networkResponse != null) {
                        String returnString = new String("" + error.networkResponse.statusCode);
                        Timber.d("Error: " + returnString);
                        errorMessage = "(Volley) : statusCode = " + error.networkResponse.statusCode;
                    }
                    // Timeouts and missing connections get the connection toast; every other
                    // error, such as a 404, gets the not-found toast. Any exception, for example
                    // from getString once the fragment has detached, is swallowed.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(getActivity(), getString(R.string.volley_connetion_error),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.not_found_url),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                }
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, tag_string_req);
    }


    /**
     * If a transfer is still in flight, a call cancels it and returns without starting a new one.
     * A second call while downloading therefore only stops the current transfer. resetDownload
     * clears the future after completion, so the next retry starts fresh.
     */
    private void downloadVideoFile() {

        Timber.d("downloadVideoFile 01");
        if (downloading != null && !downloading.isCancelled()) {
            resetDownload();
            return;
        }
        Timber.d("downloadVideoFile 02");
        // The file name is the cleaned description with no extension added.
        videoFile = new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + "");
        videoFile.setReadable(true);

        Timber.d("downloadVideoFile 03");
        Timber.d("videoSourceLink > " + videoSourceLink);

        // Ion writes the response body straight into videoFile. It drives progressBar itself and
        // calls the handler below for the text.
        downloading = Ion.with(getActivity())
                .load(videoSourceLink)
                .progressBar(progressBar)
                .progressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // The percentage comes from the two byte counts. For example, 512 bytes
                        // downloaded of 2048 gives 25.
                        double dl = downloaded;
                        double fullSize = total;
                        double percent = (dl / fullSize) * 100;
                        String formattedDouble = String.format("", percent);
                        downloadCount.setText(getDataSize(dl) + " / " + getDataSize(fullSize) + " " +
                                "(" + formattedDouble + " %) ");
                    }
                })
                .write(videoFile);
                // The callback runs once, whether the transfer succeeds, fails or is cancelled.
                downloading.setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {

                        // The future and the progress display are cleared first, whatever the
                        // outcome, so that a retry is not treated as a download still in flight.
                        resetDownload();
                        // If the dialog is no longer visible, the outcome is dropped without any
                        // row being inserted.
                        if (isVisible()) {
                            if (e != null) {
                                Timber.d(e.getMessage());
                                downloaderHeader.setVisibility(View.GONE);
                                failHeader.setVisibility(View.VISIBLE);
                                errorMessage = "" + e.getMessage();
                                sendTrackEventForDownloadSuccess(false, errorMessage);
                                ContentValues values = new ContentValues();
                                values.put("ItemId", uniqUrlString);
                                values.put("ItemName", videoNameClearOutput);
                                values.put("ItemType", true);
                                values.put("ItemState", false);
                                getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER,
                                        values);
                                errorMessage = e.getMessage();
                            } else {

                                sendTrackEventForDownloadSuccess(true, null);
                                ContentValues values = new ContentValues();
                                values.put("ItemId", uniqUrlString);
                                values.put("ItemName", videoNameClearOutput);
                                values.put("ItemType", true);
                                values.put("ItemState", true);
                                getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER,
                                        values);

                                // this methode to display downloaded item in gallery app
                                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(videoFile)));

                                downloaderHeader.setVisibility(View.GONE);
                                sucessHeader.setVisibility(View.VISIBLE);

                                editor = preferences.edit();
                                // Ask for a rating once enough downloads have succeeded
                                if ((numOfsuccessDownload + 1) >= numberDownloadToAsk && askUserTorateApp) {
                                    if (isVisible() && !isSaveState) {
                                        try {
                                            new AskUserRateApp().show(
                                                    getFragmentManager(), "AskUserRateApp");
                                        } catch (Exception eee) {
                                            Timber.d("Rate error : " + eee.getMessage());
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
     * Cancels and drops the future and clears both the progress text and the bar. Any exception is
     * swallowed, including the one raised when no future exists, so the method can be called
     * unconditionally.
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


    /**
     * Non-null only from the start of a transfer until its completion callback runs resetDownload.
     */
    Future<File> downloading;

    /**
     * Values of 8 or less are returned as rounded bytes. Larger values are divided by 1024, and
     * again by 1024 at each step while they stay above 1024, at most three times. No unit is
     * appended. For example, 3000 becomes 2.93, which rounds to "3", and 5242880 becomes 5120 and
     * then 5, giving "5".
     */
    public String getDataSize(double size) {
        String sizeMB;
        if (size > 8) {
            size = size / 1024;
//           it is kb
            if (size > 1024) {
                size = size / 1024;
//           it is mb
                if (size > 1024) {
                    size = size / 1024;
//           it is gb
                    long theSize = Math.round(size);
                    sizeMB = theSize + "";
                } else {
                    long theSize = Math.round(size);
                    sizeMB = theSize + "";
                }
            } else {
                long theSize = Math.round(size);
                sizeMB = theSize + "";
            }
        } else {
            long theSize = Math.round(size);
            sizeMB = theSize + "";
        }
        return sizeMB;

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    void sendTrackEventForDownloadSuccess(boolean success, String error) {


    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Transactions are allowed again after resuming, so the rate dialog may be shown once
        // more.
        isSaveState = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void myToast(String title) {
        Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns a number between 100000 and 999999 inclusive, so the suffix is always six digits. A
     * new Random is created on each call.
     */
    public static int randInt() {
        Random rand = new Random();
        int randomNum = rand.nextInt((999999 - 100000) + 1) + 100000;
        return randomNum;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is set before super.onSaveInstanceState runs, so any later completion callback
        // sees it and skips showing the rate dialog.
        isSaveState = true;
        super.onSaveInstanceState(outState);
    }
}
