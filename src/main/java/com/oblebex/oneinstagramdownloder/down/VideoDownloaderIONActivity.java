/*
 * Downloads one video for the post identifier passed in the launching intent and shows the outcome
 * in one of three headers: downloading, success or failure. onCreate checks storage and calls
 * getVideoData, which fetches the post page with Ion. The callback parses the caption into a file
 * name and reads the og:video link from the page, then downloadVideoFile streams the video to disk
 * with progress shown. Every outcome inserts a row through the dbItemNames content provider, with
 * ItemState true only on success, and failures are also reported to Firebase Analytics,
 * Crashlytics and the Firebase database. Fields such as videoDescrptionWithoutEmoji,
 * videoSourceLink and downloading are written by one step and read by the next, so parsing must
 * finish before the download starts.
 */
package com.oblebex.oneinstagramdownloder.down;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.db.dbItemNames;
import com.oblebex.oneinstagramdownloder.model.ErrorMessage;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.oblebex.oneinstagramdownloder.util.ConnectionDetector;
import com.oblebex.oneinstagramdownloder.util.ReportDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import com.koushikdutta.async.future.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class VideoDownloaderIONActivity extends AppCompatActivity {

    //DOWNLOADING INDICATOR
    RelativeLayout sucessHeader, failHeader, downloaderHeader;
    TextView downloadCount;
    ProgressBar progressBar;
    /**
     * uniqUrlString holds the post identifier from the intent extra; it is reused for the
     * thumbnail URL, for retry and as ItemId in every database row.
     */
    String uniqUrlString, videoSourceLink;
    NetworkImageView itemThumb, itemThumbSuccess;
    TextView videoTitle;

    //LOGIC
    File videoFile;
    /**
     * The running Ion download, or null when none is active; downloadVideoFile treats a non-null,
     * uncancelled future as a download in progress.
     */
    Future<File> downloading;
    final String TAG = VideoDownloaderIONActivity.class.getSimpleName();
    /**
     * videoDescrptionWithoutEmoji is the sanitised, length-limited name used both as the saved
     * file name and as ItemName in the database rows.
     */
    String videoDescrption, tempResponse, videoDescrptionWithoutEmoji, videoNameClearOutput;
    boolean isSaveState = false;
    ConnectionDetector detector;
    /**
     * Intent extra key under which the caller passes the post identifier read in onCreate.
     */
    public static final String UNIQUE_VIDEO_URL = "uniqueVideoUrl";

    private PublisherAdView mAdView;
    FrameLayout mAdFragment;

    //Lead Loader Display Instagram Thumbs
    ImageLoader loader;


    LinearLayout playButton, skipSuccessButton, skipFailButton, retryButton, reportButton;
    /**
     * Last failure text, handed to the report dialog when the user taps the report button.
     */
    String errorMessage = "";

    //datavariables for Rate Us
    int numOfsuccessDownload, numberDownloadToAsk;
    boolean askUserTorateApp;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Set by requestUrl to the identifier being fetched and sent with every failure report.
     */
    String videoToDownloadUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_downloader);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbackground));
        //Creating Class Objects
        detector = new ConnectionDetector(getApplicationContext());
        //AD
        mAdView = (PublisherAdView) findViewById(R.id.rectangleAd);
        // Create an ad request.
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);

        itemThumb = (NetworkImageView) findViewById(R.id.downloader_itemThumb);
        itemThumbSuccess = (NetworkImageView) findViewById(R.id.downloader_itemThumb_sucess);

        sucessHeader = (RelativeLayout) findViewById(R.id.sucess_header);
        failHeader = (RelativeLayout) findViewById(R.id.fail_header);
        downloaderHeader = (RelativeLayout) findViewById(R.id.downloader_header);
        // The screen starts in the downloading state; the success and fail headers stay hidden
        // until a result arrives.
        sucessHeader.setVisibility(View.GONE);
        failHeader.setVisibility(View.GONE);
        downloaderHeader.setVisibility(View.VISIBLE);
        //TextViews
        videoTitle = (TextView) findViewById(R.id.downloader_header_video_title);
        downloadCount = (TextView) findViewById(R.id.downloader_header_progress);
        progressBar = (ProgressBar) findViewById(R.id.downloader_header_progressBar1);

        playButton = (LinearLayout) findViewById(R.id.sucess_header_play_btn);
        skipSuccessButton = (LinearLayout) findViewById(R.id.sucess_header_skip_btn);
        skipFailButton = (LinearLayout) findViewById(R.id.fail_header_skip_btn);
        retryButton = (LinearLayout) findViewById(R.id.fail_header_retry_btn);
        reportButton = (LinearLayout) findViewById(R.id.fail_header_report_btn);
        // Must run before the storage check below, since preferences is first assigned here and is
        // read to build the thumbnail URL.
        prepaerRateDialog();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoUri = FileProvider.getUriForFile(VideoDownloaderIONActivity.this,
                            "com.oblebex.oneinstagramdownloder.provider", videoFile);
                    Timber.d("downloadPhotoFile:FullPath: photoUri > " + photoUri);
                    intent.setDataAndType(photoUri, "video/mp4");
                } else {
                    intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
                }
                // Lets the chosen player read the content URI; without it the player cannot open
                // the FileProvider file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Shows a toast instead of starting the intent when no installed app handles
                // video/mp4, since startActivity would otherwise throw.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.need_video_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        skipSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        skipFailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Retry resets the headers to the downloading state and runs the whole fetch and parse
        // again with the same identifier.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failHeader.setVisibility(View.GONE);
                downloaderHeader.setVisibility(View.VISIBLE);
                getVideoData(uniqUrlString);
            }
        });
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportDialog.showReportDialog(VideoDownloaderIONActivity.this, errorMessage);
            }
        });

        // Assumes the launching intent carries extras with this key; the identifier is used
        // unchanged to build the page and thumbnail URLs.
        uniqUrlString = getIntent().getExtras().getString(UNIQUE_VIDEO_URL);
        Timber.d(uniqUrlString);
        // check sd card status
        String state = Environment.getExternalStorageState();

        // The fetch only starts when external storage is mounted writable; in the read-only or any
        // other state a toast is shown and the headers stay in the downloading state.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            loader = AppController.getInstance().getImageLoader();

            // The thumbnail URL is the ThumpStart preference, then the identifier, then ThumpEnd,
            // with string resources as defaults when the preferences are absent.
            String downLoadedThumb = preferences.getString("ThumpStart", getString(R.string.thump_start)) + uniqUrlString + preferences.getString("ThumpEnd", getString(R.string.thump_end));
            itemThumb.setImageUrl(downLoadedThumb, loader);
            getVideoData(uniqUrlString);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            myToast(getString(R.string.no_external_storage_available));
        } else {
            // Can't read or write
            myToast(getString(R.string.no_external_storage_available_for_moment));
        }
    }

    private void prepaerRateDialog() {
        // Reads the rate prompt counters; the defaults are zero successful downloads, ask after
        // three, and asking enabled.
        preferences = getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE);
        numOfsuccessDownload = preferences.getInt("numberOfSuccessDownload", 0);
        numberDownloadToAsk = preferences.getInt("numberDownloadToAsk", 3);
        askUserTorateApp = preferences.getBoolean("askUserToRateApp", true);
    }

    /**
     * Returns false in every case; the real result arrives later through the asynchronous callback
     * started by requestUrl.
     */
    private boolean getVideoData(String uniqUrlString) {
        Timber.d("Dwonload Method (ION)");
        requestUrl(uniqUrlString);
        return false;
    }

    /**
     * Returns the decoded caption, or "-1" when none is found, and as a side effect always sets
     * videoDescrptionWithoutEmoji to a file name. The regex comes from the PattrenCaption
     * preference, with a built-in default whose second group is the meta description content.
     */
    private String findVideoDescription(String response) {
        response = response.replaceAll("", "");
        //Photo Description and Download
        Pattern pCaption = Pattern.compile(preferences.getString("PattrenCaption", " (<meta content=\")(.*?)(name=\"description\" />)"));
        Matcher matchertCaption = pCaption.matcher(response);
        String description = "-1";
        if (matchertCaption.find()) {
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(1));
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(2));
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(2).length());
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(3));
            // An empty caption falls through to the random fallback name instead of producing an
            // empty file name.
            if (matchertCaption.group(2).length() > 0) {
                try {
                    // Percent signs are stripped before decoding so URLDecoder has no escapes to
                    // fail on; only plus-to-space conversion remains.
                    description = URLDecoder.decode(matchertCaption.group(2).replace("%", ""), "UTF-8");
                    // Characters matched by the PattrenDescriptionRemoveCharacter preference regex
                    // are replaced with underscores.
                    videoNameClearOutput = description.replaceAll(preferences.getString("PattrenDescriptionRemoveCharacter", ""), "_");
                    String removeText = removeEmojiChar(videoNameClearOutput);
                    // removeEmojiChar returns null only when UTF-8 is reported unsupported; the
                    // unstripped name is then used.
                    if (removeText != null) {
                        videoDescrptionWithoutEmoji = removeText;
                        Timber.d("checkText != null > " + videoDescrptionWithoutEmoji);
                    } else {
                        videoDescrptionWithoutEmoji = videoNameClearOutput;
                        Timber.d("checkText == null > " + videoDescrptionWithoutEmoji);
                    }
                    // Names longer than 60 characters are cut to their first 59, so a 75-character
                    // caption becomes 59 characters.
                    if (videoDescrptionWithoutEmoji.length() > 60) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.substring(0, 60 - 1);
                    }
                    Timber.d("char60 > " + videoDescrptionWithoutEmoji);
                    videoDescrptionWithoutEmoji = toFileName(videoDescrptionWithoutEmoji);
                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace(" ", "_");
                    // If a file of that name already exists in the video folder, a six-digit
                    // random suffix is appended, for example name_483920, so the existing file is
                    // not overwritten.
                    File file = new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + "");
                    if (file.exists()) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji + "_" + randInt();
                        Timber.d("char60 + randInt > " + videoDescrptionWithoutEmoji);
                    }
                    if (videoDescrptionWithoutEmoji == null) {
                        videoDescrptionWithoutEmoji = randInt() + "";
                        videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + videoDescrptionWithoutEmoji;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Timber.d("error > " + e.getMessage());
                    // Decoding failure, an empty caption and no match all end with the same
                    // fallback: the no_photo_description string, an underscore and a six-digit
                    // random number.
                    videoDescrptionWithoutEmoji = randInt() + "";
                    videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + videoDescrptionWithoutEmoji;
                }
            } else {
                videoDescrptionWithoutEmoji = randInt() + "";
                videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + videoDescrptionWithoutEmoji;
            }
        } else {
            videoDescrptionWithoutEmoji = randInt() + "";
            videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + videoDescrptionWithoutEmoji;
        }
        return description;
    }

    /**
     * Turns the name into a single path segment: both slash kinds and the platform separator
     * become underscores, and a bare "." or ".." becomes "_" or "__" so it cannot refer to the
     * current or parent folder.
     */
    private static String toFileName(String name) {
        String fileName = name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
        if (fileName.equals(".") || fileName.equals("..")) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    /**
     * Re-encodes the text through UTF-8 bytes and replaces every match of the
     * PattrenDescriptionRemoveEmoji preference regex with an underscore; returns null if UTF-8
     * encoding throws.
     */
    private String removeEmojiChar(String videoNameClearOutput) {
        String regexStr = "";
        try {
            regexStr = preferences.getString("PattrenDescriptionRemoveEmoji", "");

            byte[] bytes = videoNameClearOutput.getBytes("UTF-8");
            String newText = new String(bytes, "UTF-8");
            // strip out any emoji chars that have snuck in
            Pattern pattern = Pattern.compile(regexStr);

            Matcher m = pattern.matcher(newText);
            return m.replaceAll("_");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the og:video meta tag, whose second group is the video URL; the pattern can be
     * overridden by the PattrenVideo preference.
     */
    private String findVideoSourceLink(String response) {
        String sourceLink;
        //source links
        Pattern pVideoText = Pattern.compile(preferences.getString("PattrenVideo", "(<meta\\s*property\\s*=\\s*\"og:video\"\\s*content\\s*=\\s*\"\\s*)(.*)(\"\\s*/\\s*>)"));
        Matcher matchertVideoText = pVideoText.matcher(response);
        if (matchertVideoText.find()) {
            Timber.d("sourceLink > " + matchertVideoText.group(2));
            sourceLink = matchertVideoText.group(2);
        } else {
            // With no video tag, an og:image match means the post is a photo, so the user is told
            // it cannot be saved as a video; no match at all switches to the fail header and
            // records a failed row.
            Pattern pPhotoText = Pattern.compile(preferences.getString("PattrenVideoToFindPhoto", "(<meta\\s*property\\s*=\\s*\"og:image\"\\s*content\\s*=\\s*\"\\s*)(.*)(\"\\s*/\\s*>)"));
            Matcher matchertPhotoText = pPhotoText.matcher(response);
            if (matchertPhotoText.find()) {
                Timber.d(matchertPhotoText.group(2));
                myToast(getResources().getString(R.string.cant_download_photo_asvideo));
                Timber.d("out");
            } else {
                downloaderHeader.setVisibility(View.GONE);
                failHeader.setVisibility(View.VISIBLE);
                ContentValues values = new ContentValues();
                values.put("ItemId", uniqUrlString);
                values.put("ItemName", videoDescrptionWithoutEmoji);
                values.put("ItemType", true);
                values.put("ItemState", false);
                Timber.d("findVideoSourceLink");
                getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
            }
            // "-1" is the sentinel that requestUrl checks to treat the page as having no
            // downloadable video.
            sourceLink = "-1";
        }
        return sourceLink;
    }

    /**
     * Builds the page URL as the UrlStringStart preference, then the identifier, then the
     * UrlStringEnd preference, and fetches it as a UTF-8 string.
     */
    void requestUrl(String search) {
        videoToDownloadUrl = search;
        String searchString = preferences.getString("UrlStringStart", "https://instagram.com/p/") + search + preferences.getString("UrlStringEnd", "");
        Ion.with(getApplicationContext())
                .load(
                        searchString
                )
                .asString(Charsets.UTF_8).setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A failed page fetch shows the fail header, hides the thumbnail, reports the
                // error and records the item as failed, then returns before any parsing.
                if (e != null) {
                    // Handle exception (e.g. failed network request)
                    e.printStackTrace();
                    downloaderHeader.setVisibility(View.GONE);
                    itemThumb.setVisibility(View.GONE);
                    failHeader.setVisibility(View.VISIBLE);
                    errorMessage = "" + e.getMessage();
                    sendTrackEventForDownloadSuccess(false, e, errorMessage);
                    // Every row here has ItemType true; ItemState false marks a failed download
                    // and true a completed one.
                    ContentValues values = new ContentValues();
                    values.put("ItemId", uniqUrlString);
                    values.put("ItemName", videoDescrptionWithoutEmoji);
                    values.put("ItemType", true);
                    values.put("ItemState", false);
                    Timber.d("requestUrl > error");
                    getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
                    Timber.d("ERROR > " + e);
                    Timber.d("ERROR > " + e.toString());
                    Timber.d("ERROR > " + e.getLocalizedMessage());
                    Timber.d("ERROR > " + e.getCause());
                    return;
                }
                // The description is parsed first because it sets videoDescrptionWithoutEmoji,
                // which findVideoSourceLink may already store as ItemName and which
                // downloadVideoFile uses as the file name.
                videoDescrption = findVideoDescription(result);
                videoSourceLink = findVideoSourceLink(result);
                videoTitle.setText(videoDescrptionWithoutEmoji);
                Timber.d("downloadVideoFile 00 videoSourceLink > " + videoSourceLink);
                // Connectivity is checked only after the page has loaded; when offline a toast is
                // shown and the headers are left as they are.
                if (detector.isConnectingToInternet()) {
                    if (videoSourceLink.equals("-1")) {
                        downloaderHeader.setVisibility(View.GONE);
                        itemThumb.setVisibility(View.GONE);
                        failHeader.setVisibility(View.VISIBLE);
                        errorMessage = "(ION) catch error out from downloadPhotoFile";
                        sendTrackEventForDownloadSuccess(false, null, errorMessage);
                        ContentValues values = new ContentValues();
                        values.put("ItemId", uniqUrlString);
                        values.put("ItemName", videoDescrptionWithoutEmoji);
                        values.put("ItemType", true);
                        values.put("ItemState", false);
                        getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
                    } else {
                        // Any exception thrown while setting up the download is handled like a
                        // missing link: fail header, report and failed row.
                        try {
                            downloadVideoFile();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            downloaderHeader.setVisibility(View.GONE);
                            itemThumb.setVisibility(View.GONE);
                            failHeader.setVisibility(View.VISIBLE);
                            errorMessage = "(ION) catch error out from downloadPhotoFile";
                            sendTrackEventForDownloadSuccess(false, e1, errorMessage);
                            ContentValues values = new ContentValues();
                            values.put("ItemId", uniqUrlString);
                            values.put("ItemName", videoDescrptionWithoutEmoji);
                            values.put("ItemType", true);
                            values.put("ItemState", false);
                            getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
                        }
                    }
                } else {
                    myToast(getString(R.string.please_check_internet));
                }
            }
        });
    }

    /**
     * A second call while a download is active cancels it and returns without starting a new one.
     */
    private void downloadVideoFile() {
        Timber.d("downloadVideoFile 01");
        if (downloading != null && !downloading.isCancelled()) {
            resetDownload();
            return;
        }
        // On Android N and later the file goes in the folder_down_name folder at the root of
        // external storage; earlier versions use the video folder held by DownloadFragment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File downloadFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.folder_down_name));
            videoFile = new File(downloadFolder, videoDescrptionWithoutEmoji + "");
        } else
            videoFile = new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + "");
        videoFile.setReadable(true);
        Timber.d("downloadVideoFile 03");
        Timber.d("videoSourceLink > " + videoSourceLink);
        // A null link is handled here as a failure; requestUrl only calls this method when the
        // link is not "-1".
        if (videoSourceLink == null) {
            Timber.d("downloadVideoFile 04_Null");
            downloaderHeader.setVisibility(View.GONE);
            failHeader.setVisibility(View.VISIBLE);
            sendTrackEventForDownloadSuccess(false, null, "videoSourceLink = null");
            ContentValues values = new ContentValues();
            values.put("ItemId", uniqUrlString);
            values.put("ItemName", videoDescrptionWithoutEmoji);
            values.put("ItemType", true);
            values.put("ItemState", false);
            Timber.d("downloadVideoFile, videoSourceLink == null ");
            getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
        } else {
            Timber.d("downloadVideoFile 04_NotNull");
            // Ion drives progressBar directly and calls the handler below with byte counts; the
            // result is written to videoFile and completion arrives through the callback set next.
            downloading = Ion.with(getApplicationContext())
                    .load(videoSourceLink)
                    .progressBar(progressBar)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            String pText = String.format("", ((double) downloaded / total) * 100);
                            // Shows downloaded and total sizes as formatted by getDataSize, so
                            // 5242880 of 10485760 bytes shows "5 / 10".
                            downloadCount.setText(getDataSize(downloaded) + " / " + getDataSize(total) +
                                    " (" + pText + " %) ");
                        }
                    })
                    .write(videoFile);
                    downloading.setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            Timber.d("downloadVideoFile 05 _ Enter");
                            // On error the future is cleared with resetDownload, so a retry starts
                            // a fresh download instead of cancelling.
                            if (e != null) {
                                Timber.d("downloadVideoFile 05 _ Error");
                                downloaderHeader.setVisibility(View.GONE);
                                failHeader.setVisibility(View.VISIBLE);
                                errorMessage = "" + e.getMessage();
                                sendTrackEventForDownloadSuccess(false, e, errorMessage);
                                ContentValues values = new ContentValues();
                                values.put("ItemId", uniqUrlString);
                                values.put("ItemName", videoDescrptionWithoutEmoji);
                                values.put("ItemType", true);
                                values.put("ItemState", false);
                                Timber.d("downloadVideoFile , Erroe");
                                getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
                                errorMessage = "" + e.getMessage();
                                Timber.d("ERROR > " + e);
                                Timber.d("ERROR > " + errorMessage);
                                Timber.d("ERROR > " + e.toString());
                                Timber.d("ERROR > " + e.getLocalizedMessage());
                                resetDownload();
                                return;
                            }
                            Timber.d("downloadVideoFile 05 _ No Error");

                            // The finished future is cleared first, so a later call to
                            // downloadVideoFile starts anew rather than cancelling.
                            resetDownload();
                            sendTrackEventForDownloadSuccess(true, null, null);
                            ContentValues values = new ContentValues();
                            values.put("ItemId", uniqUrlString);
                            values.put("ItemName", videoDescrptionWithoutEmoji);
                            values.put("ItemType", true);
                            values.put("ItemState", true);
                            Timber.d("downloadVideoFile , Completed");
                            getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);
                            // Asks the media scanner to index the new file so it appears in
                            // gallery and player apps.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
                            downloaderHeader.setVisibility(View.GONE);
                            sucessHeader.setVisibility(View.VISIBLE);
                            // Unlike onCreate, this thumbnail URL uses only the string resources,
                            // not the ThumpStart and ThumpEnd preferences.
                            String downLoadedThumb = getString(R.string.thump_start) + uniqUrlString + getString(R.string.thump_end);
                            itemThumbSuccess.setImageUrl(downLoadedThumb, loader);
                            editor = preferences.edit();
                            // The prompt shows once the count, including this download, reaches
                            // the threshold and asking is still enabled. With the defaults 0 and
                            // 3, the first two downloads store 1 and 2; the third screen reads 2,
                            // 2+1>=3 holds, so the dialog shows and the count is not incremented.
                            if (numOfsuccessDownload + 1 >= numberDownloadToAsk && askUserTorateApp) {
                                //open dialog to user

                                try {
                                    FragmentManager fm = getSupportFragmentManager();
                                    AskUserRateApp rateDialog = new AskUserRateApp();
                                    rateDialog.show(fm, "AskUserRateApp");
                                } catch (Exception e1) {
                                    Timber.d("Rate error : " + e1.getMessage());
                                }
                            }else {
                                /**
                                 *
                                 * ADD ONE MORE TO NUMBER OF DOWLOAD THAT SUCCESS
                                 * We do this by getting the current number through "getInt"
                                 * then add one to it , and finally put the value in shared prf.
                                 *
                                 */
                                editor.putInt("numberOfSuccessDownload", (numOfsuccessDownload + 1));
                                editor.apply();
                            }
                            if (!DownloadFragment.isFirstTime) {
                            }
                        }
                    });
        }
    }

    // The rectangle ad pauses, resumes and is destroyed with the screen, as the ad fragments do.
    @Override
    protected void onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes, so it runs
        // only while the screen is in the foreground.
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Cancels and forgets the current download and clears the progress text and bar; any exception
     * is swallowed so the caller carries on.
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
     * Divides by 1024 up to three times, each further step only while the value is still above
     * 1024, and rounds the result; the unit reached is not returned. For example, 2048 gives 2, 5
     * stays 5 and 3221225472 gives 3.
     */
    public String getDataSize(double length) {
        String size = "";
        if (length > 8) {
            length = length / 1024;
            if (length > 1024) {
                length = length / 1024;
                if (length > 1024) {
                    length = length / 1024;
                    size = Math.round(length) + "";
                } else {
                    size = Math.round(length) + "";
                }
            } else {
                size = Math.round(length) + "";
            }
        } else {
            size = Math.round(length) + "";
        }
        return size;
    }

    void myToast(final String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    }

    /**
     * nextInt(900000) yields 0 to 899999, so adding 100000 always gives a six-digit number from
     * 100000 to 999999.
     */
    public static int randInt() {
        Random rand = new Random();
        int randomNum = rand.nextInt(900000) + 100000;
        return randomNum;
    }

    /**
     * Logs an analytics event whose Action parameter is "Download Success" or "Download Failed".
     * On failure it also tags Crashlytics with the last URL, logs the given exception or one built
     * from errorMessage, and stores the failed identifier.
     */
    void sendTrackEventForDownloadSuccess(boolean downSuccess, Exception e, String errorMessage) {
        String action = (downSuccess) ? "Download Success" : "Download Failed";

        Bundle params = new Bundle();
        params.putString("Action", action);
        AppController.getInstance().getmFirebaseAnalytics()
                .logEvent(getString(R.string.event_action_send_report_by_user_video), params);
        if (!downSuccess) {
            Crashlytics.setString("url", AppController.LastUrl);
            if (e != null)
                Crashlytics.logException(e);
            else
                Crashlytics.logException(new Exception(errorMessage));

            sendFailDownloadVideoUrl(videoToDownloadUrl);
        }
    }

    /**
     * Pushes a new child under UrlsDownloadVideoFailed holding the timestamp,
     * AppController.LastUrl and the identifier.
     */
    private void sendFailDownloadVideoUrl(String videoUrl) {
        AppController.getInstance().getFirebaseDatabase()
                .getReference("UrlsDownloadVideoFailed").push()
                .setValue(new ErrorMessage(getDate(), AppController.LastUrl, videoUrl));

    }


    /**
     * Formats the current time as year/month/day hours:minutes:seconds in the English locale;
     * returns null if formatting throws.
     */
    private String getDate() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            return sdf.format(new Date());
        } catch (Exception e) {
            // consume the error
        }
        return null;
    }
}
