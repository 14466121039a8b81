/*
 * Fetches a post page for the photo ID passed in the launch intent, pulls the image link and
 * caption out of its HTML with regexes that SharedPreferences can override, and saves the image to
 * external storage with Ion. onCreate sets up three headers (downloading, success, failure) and
 * calls getVideoData, which goes through requestUrl. Its callback runs findPhotoSourceLink, then
 * findVideoDescription, which also fills the file-name fields, and then downloadPhotoFile writes
 * the file. Each result writes a row to the dbItemNames content provider and logs an analytics
 * event, and failures also go to Crashlytics and a Firebase database list. preferences must be
 * loaded by prepaerRateDialog before any URL is built or any page is parsed.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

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

public class PhotoDownloaderIONActivity extends AppCompatActivity {

    final String TAG = PhotoDownloaderIONActivity.class.getSimpleName();
    public static final String UNIQUE_PHOTO_URL = "uniquePhotoUrl";
    static final String UNIQ_URL = "uniqeVideoUrl";
    boolean isSaveState = false;
    /**
     * Read once from preferences in prepaerRateDialog. When false, the rate dialog is never
     * offered and only the success counter is advanced.
     */
    boolean askUserTorateApp;
    /**
     * Success-count threshold at which the rate dialog is offered. It defaults to 3 when the
     * preference is absent.
     */
    int numberDownloadToAsk;
    /**
     * Success count loaded at start. It is not advanced in memory, so each success in one activity
     * instance writes the same stored value.
     */
    int numOfsuccessDownload;


    /**
     * Exactly one of these three headers is meant to be visible: downloading while work runs,
     * success after the file is written, fail after any error path.
     */
    RelativeLayout downloaderHeader , sucessHeader , failHeader;
    TextView videoTitle, downloadCount;
    ProgressBar progressBar;
    LinearLayout playButton, skipSuccessButton, skipFailButton , retryButton , reportButton ;

    NetworkImageView itemThumb, itemThumbSuccess;
    ImageLoader loader;
    String videoSourceLink;
    /**
     * The photo ID last passed to requestUrl. It is sent with failure reports by
     * sendFailDownloadPhotoUrl.
     */
    String photoToDownloadUrl = "";
    String videoDescrption;
    /**
     * The sanitized caption used as the file base name and as the title. findVideoDescription
     * always leaves it set, falling back to a no-description string plus a random suffix.
     */
    String videoDescrptionWithoutEmoji;
    /**
     * The caption after the removal pattern, used as ItemName in provider rows. It is assigned
     * only when a non-empty caption is decoded, so it can still be null on a failure.
     */
    String videoNameClearOutput;
    String uniqUrlString;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * The target file of the current download. The play button opens it, and the media scan
     * broadcast points at it.
     */
    File videoFile;
    ConnectionDetector detector;
    String tempResponse;

    private PublisherAdView mAdView;

    /**
     * The last failure text, handed to ReportDialog when the user taps report.
     */
    String errorMessage = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_downloader);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbackground));

        detector = new ConnectionDetector(this.getApplicationContext());

        // Create an ad.
        mAdView = (PublisherAdView)findViewById(R.id.rectangleAd);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);




        itemThumb = (NetworkImageView) findViewById(R.id.downloader_itemThumb);
        itemThumbSuccess = (NetworkImageView) findViewById(R.id.downloader_itemThumb_sucess);
        sucessHeader = (RelativeLayout) findViewById(R.id.sucess_header);
        failHeader = (RelativeLayout) findViewById(R.id.fail_header);
        downloaderHeader = (RelativeLayout) findViewById(R.id.downloader_header);
        sucessHeader.setVisibility(View.GONE);
        failHeader.setVisibility(View.GONE);
        downloaderHeader.setVisibility(View.VISIBLE);


        videoTitle = (TextView) findViewById(R.id.downloader_header_video_title);
        downloadCount = (TextView) findViewById(R.id.downloader_header_progress);
        progressBar = (ProgressBar) findViewById(R.id.downloader_header_progressBar1);
        playButton = (LinearLayout) findViewById(R.id.sucess_header_play_btn);
        skipSuccessButton = (LinearLayout) findViewById(R.id.sucess_header_skip_btn);
        skipFailButton = (LinearLayout) findViewById(R.id.fail_header_skip_btn);
        retryButton = (LinearLayout) findViewById(R.id.fail_header_retry_btn);
        reportButton = (LinearLayout) findViewById(R.id.fail_header_report_btn);

        // Must run before the storage check below, because it assigns preferences, which the
        // thumbnail URL, requestUrl and both parsers read.
        prepaerRateDialog();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoUri = FileProvider.getUriForFile(PhotoDownloaderIONActivity.this, "com.oblebex.oneinstagramdownloder.provider", videoFile);
                    Timber.d("downloadPhotoFile:FullPath: photoUri > " + photoUri);
                    intent.setDataAndType(photoUri, "image/jpeg");
                } else {
                    intent.setDataAndType(Uri.fromFile(videoFile), "image/jpeg");
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Checking for a handler first avoids the exception startActivity would throw when
                // no image viewer is installed. The user gets a toast instead.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.need_image_app), Toast.LENGTH_SHORT).show();
                }
            }
        });
        skipSuccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        skipFailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Retry starts over from the page request with the same ID. itemThumb stays hidden,
        // because every failure path sets it to GONE.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                failHeader.setVisibility(View.GONE);
                downloaderHeader.setVisibility(View.VISIBLE);
               getVideoData(uniqUrlString);
            }
        });


        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportDialog.showReportDialog(PhotoDownloaderIONActivity.this,errorMessage);
            }
        });


        // The launching intent must carry extras with UNIQUE_PHOTO_URL, since getString is called
        // on the bundle without a check.
        Bundle bundle = getIntent().getExtras();
        uniqUrlString = bundle.getString(UNIQUE_PHOTO_URL);
        Timber.d(uniqUrlString);

        String state = Environment.getExternalStorageState();
        // The download starts only with writable external storage. In the read-only and
        // unavailable cases only a toast is shown, and the downloader header stays up with no
        // request made.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            loader = AppController.getInstance().getImageLoader();
            String thumpStart = preferences.getString("ThumpStart", getString(R.string.thump_start));
            String thumpEnd =  preferences.getString("ThumpEnd", getString(R.string.thump_end));
            // The preview URL is prefix + ID + suffix. The preference values win over the string
            // resources, so the format can be changed without an update.
            String thumpString = thumpStart + uniqUrlString + thumpEnd;
            itemThumb.setImageUrl(thumpString, loader);
            getVideoData(uniqUrlString);
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            myToast(getString(R.string.no_external_storage_available));
        } else {
            myToast(getString(R.string.no_external_storage_available_for_moment));
        }


    }

    /**
     * Loads the SharedPreferences file used by the whole activity, along with the rate-dialog
     * state. The other prefs, such as the regex patterns and URL parts, are read later from the
     * same object.
     */
    private void prepaerRateDialog() {
        preferences = getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE);
        numOfsuccessDownload = preferences.getInt("numberOfSuccessDownload", 0);
        numberDownloadToAsk = preferences.getInt("numberDownloadToAsk", 3);
        askUserTorateApp = preferences.getBoolean("askUserToRateApp", true);
    }

    static public int randInt() {
        Random rand = new Random();
        // six-digit number in [100000, 999999]
        int randomNum = rand.nextInt((999999 - 100000) + 1) + 100000;
        return randomNum;
    }

    /**
     * Always returns false. The result arrives asynchronously through requestUrl's callback, not
     * through this return value.
     */
    private boolean getVideoData(String Url) {

        Timber.d("Dwonload Method (ION)");
        requestUrl(Url);
        return false;
    }


    /**
     * Returns the URL-decoded caption, or "-1" when the pattern finds nothing. As a side effect it
     * builds the file base name in videoDescrptionWithoutEmoji. Group 2 of the pattern, whether
     * the default or the "PattrenCaption" override, must hold the caption text.
     */
    private String findVideoDescription(String html) {
        String response = html.replaceAll("", "");
        String matchStr = " (<meta content=\")(.*?)(name=\"description\" />)";
        String patTitle = preferences.getString("PattrenCaption", matchStr);
        String videoDescrptionOutput = "-1";
        Pattern PatternCaption = Pattern.compile(patTitle);
        Matcher matchertCaption = PatternCaption.matcher(response);
        Timber.d("Caption > " + videoDescrptionOutput);
        if (matchertCaption.find()) {
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(1));
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(2));
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(2).length());
            Timber.d("Caption  matchertCaption.find() > " + matchertCaption.group(3));
            if (matchertCaption.group(2).length() > 0) {
                try {
                    // Stripping every '%' means URLDecoder never sees an escape sequence, so it
                    // only turns '+' into spaces and cannot fail on a malformed escape.
                    String captionText = matchertCaption.group(2).replace("%", "");
                    videoDescrptionOutput = URLDecoder.decode(captionText, "UTF-8");
                    Timber.d(captionText);
                    videoNameClearOutput = videoDescrptionOutput.replaceAll(preferences.getString("PattrenDescriptionRemoveCharacter", ""), "_");
                    String removeEmoji = removeEmojiChar(videoNameClearOutput);
                    // removeEmojiChar returns null only when UTF-8 is reported unsupported. The
                    // name before emoji removal is then kept.
                    if(removeEmoji != null)
                    {
                        videoDescrptionWithoutEmoji = removeEmoji;
                    }else{
                        videoDescrptionWithoutEmoji = videoNameClearOutput;
                    }
                    videoDescrptionWithoutEmoji = removeStringBeforeInstagramWorld(videoDescrptionWithoutEmoji);
                    // Path separators and NUL cannot appear in a file name, so each becomes '_'
                    // before the name is used under the download folder.
                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace('/', '_').replace('\\', '_').replace('\0', '_');
                    Timber.d("videoDescrptionWithoutEmoji Length = " + videoDescrptionWithoutEmoji.length());
                    // A name longer than 60 characters is cut to its first 59. For example, 75
                    // characters become 59, while a 60-character name is kept whole.
                    if(videoDescrptionWithoutEmoji.length() > 60)
                    {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.substring(0, 59);
                    }
                    Timber.d(videoDescrptionWithoutEmoji);

                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace(" ", "_");
                    // Avoids overwriting an earlier save with the same caption. For example, if
                    // "Instagram_post.jpg" already exists, the name becomes something like
                    // "Instagram_post_483920".
                    if (new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + ".jpg").exists()) {
                        videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji + "_" + randInt();
                    }
                    if(videoDescrptionWithoutEmoji == null)
                    {
                        videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + "" + randInt();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Timber.d("error > " + e.getMessage());
                    videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + "" + randInt();
                }

            } else {
                videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + "" + randInt();
            }
        } else {
            videoDescrptionWithoutEmoji = getString(R.string.no_photo_description)+ "_" + "" + randInt();
        }
        return videoDescrptionOutput;

    }

    /**
     * Drops everything before the first case-sensitive "Instagram". For example, "12 likes -
     * Instagram photo" becomes "Instagram photo". Text without the word comes back unchanged.
     */
    private String removeStringBeforeInstagramWorld(String descndtion) {
        int index = descndtion.indexOf("Instagram");
        if (index < 0) {
            return descndtion;
        }
        return descndtion.substring(index);
    }


    /**
     * Replaces every match of the "PattrenDescriptionRemoveEmoji" preference pattern with '_'. The
     * UTF-8 encode and decode round trip gives back an equal string before matching.
     */
    private String removeEmojiChar(String videoNameClearOutput) {
        try {
            String emojiFilter = preferences.getString("PattrenDescriptionRemoveEmoji","");
            byte[] byteUtf8 = videoNameClearOutput.getBytes("UTF-8");
            String dataUtf8 = new String(byteUtf8, "UTF-8");
            Pattern emojis = Pattern.compile(emojiFilter);
            Matcher matcher = emojis.matcher(dataUtf8);
            String output = matcher.replaceAll("_");
            return output;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Returns group 2 of the og:image meta-tag pattern, which is the image URL, or "-1" when
     * nothing matches. The "PattrenPhoto" preference can replace the pattern, and any replacement
     * must keep the URL in group 2.
     */
    private String findPhotoSourceLink(String html) {
        String matchStr = "(<meta\\s*property\\s*=\\s*\"og:image\"\\s*content\\s*=\\s*\"\\s*)(.*)(\"\\s*/\\s*>)";
        String patPhoto = preferences.getString("PattrenPhoto", matchStr);
        Timber.d("findPhotoSourceLink: patPhoto > " + patPhoto);
        String photoUrlOutput = "-1";
        Pattern PatternPhotoUrl = Pattern.compile(patPhoto);
        Matcher matchertPhotoUrl = PatternPhotoUrl.matcher(html);
        if (matchertPhotoUrl.find()) {
            Timber.d(matchertPhotoUrl.group(2));
            photoUrlOutput = matchertPhotoUrl.group(2);
        }
        return photoUrlOutput;
    }


    /**
     * Builds the page URL as prefix + ID + suffix from preferences, defaulting to the post path
     * with an empty suffix. It then fetches the page body as a UTF-8 string.
     */
    void requestUrl(final String Url) {
        photoToDownloadUrl = Url;
        String UrlStringStart = preferences.getString("UrlStringStart", "https://instagram.com/p/");
        String UrlStringEnd = preferences.getString("UrlStringEnd", "");
        String url = UrlStringStart + Url + UrlStringEnd;
        Timber.d("requestUrl: url > " + url);
        Ion.with(getApplicationContext())
                .load(url)
                .asString(Charsets.UTF_8)
                .setCallback(new FutureCallback<String>() {

                    @Override
                    public void onCompleted(Exception e, String result) {

                        // A fetch error is shown as a failure right away: fail header, analytics
                        // and Crashlytics report, and a provider row with ItemState false.
                        if (e != null) {
                            e.printStackTrace();
                            downloaderHeader.setVisibility(View.GONE);
                            itemThumb.setVisibility(View.GONE);
                            failHeader.setVisibility(View.VISIBLE);
                            errorMessage = "" + e.getMessage();
                            sendTrackEventForDownloadSuccess(false, e, errorMessage);
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("ItemId", uniqUrlString);
                            contentValues.put("ItemName", videoNameClearOutput);
                            contentValues.put("ItemType", false);
                            contentValues.put("ItemState", false);
                            getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, contentValues);
                            Timber.d("ERROR > " + e);
                            Timber.d("ERROR > " + e.toString());
                            Timber.d("ERROR > " + e.getLocalizedMessage());
                            Timber.d("ERROR > " + e.getCause());

                        } else {

                            // The link must be parsed before the description, and the title can be
                            // set only after findVideoDescription has filled
                            // videoDescrptionWithoutEmoji.
                            videoSourceLink = findPhotoSourceLink(result);
                            videoDescrption = findVideoDescription(result);

                            Timber.d("videoSourceLink > " + videoSourceLink);
                            Timber.d("videoDescrption > " + videoDescrption);

                            videoTitle.setText(videoDescrptionWithoutEmoji);
                            // Connectivity is checked only after the page arrives, before the
                            // separate image download. When offline, only a toast is shown, and
                            // the downloader header stays visible.
                            if (detector.isConnectingToInternet()) {
                                // "-1" is the sentinel from findPhotoSourceLink for a page with no
                                // matching image tag.
                                if (videoSourceLink.equals("-1")) {
                                    downloaderHeader.setVisibility(View.GONE);
                                    itemThumb.setVisibility(View.GONE);
                                    failHeader.setVisibility(View.VISIBLE);
                                    errorMessage = "(ION) catch error out from downloadPhotoFile";
                                    sendTrackEventForDownloadSuccess(false, null, errorMessage);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("ItemId", uniqUrlString);
                                    contentValues.put("ItemName", videoNameClearOutput);
                                    contentValues.put("ItemType", false);
                                    contentValues.put("ItemState", false);
                                    getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, contentValues);
                                } else {
                                    // Any exception thrown while the download is being set up, for
                                    // example while building the file path, is turned into the
                                    // same failure display and reports.
                                    try {
                                        downloadPhotoFile();
                                    } catch (Exception error) {
                                        downloaderHeader.setVisibility(View.GONE);
                                        itemThumb.setVisibility(View.GONE);
                                        failHeader.setVisibility(View.VISIBLE);
                                        errorMessage = "(ION) catch error out from downloadPhotoFile";
                                        sendTrackEventForDownloadSuccess(false, error, errorMessage);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("ItemId", uniqUrlString);
                                        contentValues.put("ItemName", videoNameClearOutput);
                                        contentValues.put("ItemType", false);
                                        contentValues.put("ItemState", false);
                                        getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, contentValues);
                                    }
                                }
                            } else {
                                myToast(getString(R.string.please_check_internet));
                            }
                        }
                    }
                });

    }


    /**
     * Starts the Ion image download into videoFile. If a download is already running, the call
     * cancels it and returns instead, so a second call works as a cancel.
     */
    private void downloadPhotoFile() {

        Timber.d("downloadVideoFile 01");
        if (downloading != null && !downloading.isCancelled()) {
            resetDownload();
            return;
        }
        Timber.d("downloadVideoFile 02");
        // From Android N on, the file goes in a folder named by folder_down_name under the
        // external storage root. Earlier versions use DownloadFragment.appVideoDir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String pathInsideTelephoneStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
            String path = pathInsideTelephoneStorage + "/" + getResources().getString(R.string.folder_down_name);
            videoFile = new File(path, videoDescrptionWithoutEmoji + ".jpg");

        }else{
            videoFile = new File(DownloadFragment.appVideoDir, videoDescrptionWithoutEmoji + ".jpg");
        }
        Timber.d("downloadPhotoFile:FullPath: videoFile > " + videoFile.getAbsolutePath());
        videoFile.setReadable(true);
        Timber.d("downloadVideoFile 03");
        Timber.d("videoSourceLink > " + videoSourceLink);

        // findPhotoSourceLink never returns null, so in this flow the branch runs only if
        // videoSourceLink was left null some other way.
        if(videoSourceLink == null){
            downloaderHeader.setVisibility(View.GONE);
            failHeader.setVisibility(View.VISIBLE);
            sendTrackEventForDownloadSuccess(false, null,"PhotoSourceLink = null");
            ContentValues contentValues = new ContentValues();
            contentValues.put("ItemId", uniqUrlString);
            contentValues.put("ItemName", videoNameClearOutput);
            contentValues.put("ItemType", false);
            contentValues.put("ItemState", false);
            getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, contentValues);
        }else{
            // Ion drives the progress bar itself. The handler fills the size text using
            // getDataSize for the downloaded and total byte counts.
            downloading = Ion.with(getApplicationContext())
                    .load(videoSourceLink)
                    .progressBar(progressBar)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            String p = String.format("", 100d * downloaded / total);
                            downloadCount.setText(getDataSize(downloaded) + " / " + getDataSize(total) + " (" + p + " %) ");
                        }
                    })

                    .write(videoFile);
                    // The callback runs for success, error and cancel alike.
                    downloading.setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // Clearing downloading first lets a later downloadPhotoFile call start
                            // a new download instead of treating this one as still running.
                            resetDownload();

                            if (e != null) {
                                downloaderHeader.setVisibility(View.GONE);
                                itemThumb.setVisibility(View.GONE);
                                failHeader.setVisibility(View.VISIBLE);
                                errorMessage = "" + e.getMessage();
                                sendTrackEventForDownloadSuccess(false, e, errorMessage);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("ItemId", uniqUrlString);
                                contentValues.put("ItemName", videoNameClearOutput);
                                contentValues.put("ItemType", false);
                                contentValues.put("ItemState", false);
                                getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, contentValues);
                                errorMessage = "" + e.getMessage();
                                Timber.d("ERROR > " + e);
                                Timber.d("ERROR > " + errorMessage);
                                Timber.d("ERROR > " + e.toString());
                                Timber.d("ERROR > " + e.getLocalizedMessage());

                            } else {
                                Timber.d("NO ERROR > ");
                                sendTrackEventForDownloadSuccess(true, null, null);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("ItemId", uniqUrlString);
                                contentValues.put("ItemName", videoNameClearOutput);
                                contentValues.put("ItemType", false);
                                contentValues.put("ItemState", true);
                                getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, contentValues);
                                // The media scan broadcast makes the new file show up in gallery
                                // apps.
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(videoFile)));
                                downloaderHeader.setVisibility(View.GONE);
                                sucessHeader.setVisibility(View.VISIBLE);

                                // This success thumbnail URL is built from the string resources
                                // only, while the one in onCreate prefers the ThumpStart and
                                // ThumpEnd preferences.
                                String thumbUrl = getString(R.string.thump_start) + uniqUrlString + getString(R.string.thump_end);
                                itemThumbSuccess.setImageUrl(thumbUrl, loader);
                                editor = preferences.edit();
                                // The dialog is offered when this success reaches the threshold,
                                // and then the counter is not stored. For example, with stored 2
                                // and threshold 3, 2 + 1 >= 3 shows the dialog. With stored 0, 1
                                // is written.
                                if (numOfsuccessDownload + 1 >= numberDownloadToAsk && askUserTorateApp) {
                                    try {
                                        AskUserRateApp dialog = new AskUserRateApp();
                                        dialog.show(getSupportFragmentManager(), "AskUserRateApp");
                                    } catch (Exception erro) {
                                        Timber.d("Rate error : " + erro.getMessage());
                                    }
                                } else {
                                    editor.putInt("numberOfSuccessDownload", numOfsuccessDownload + 1);
                                    editor.apply();
                                }

                            }
                        }
                    });
        }
    }






    /**
     * The running Ion download. Non-null and not cancelled means a download is in progress;
     * resetDownload sets it back to null.
     */
    Future<File> downloading;

    // The rectangle ad pauses, resumes and is destroyed with the screen, as the ad fragments do.
    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The ad resumes only after the activity has resumed.
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad view before the activity is torn down.
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Cancels the future, clears the progress text and bar, and lets the next download start.
     * Exceptions are swallowed, and when downloading is already null the steps after cancel are
     * skipped without any sign.
     */
    void resetDownload() {

        try {
            downloading.cancel(true);
            downloading = null;
            downloadCount.setText(null);
            progressBar.setProgress(0);
        } catch (Exception error) {
        }
    }


    /**
     * Scales a byte count by 1024 up to two or three times and returns only the rounded number,
     * with no unit. For example, 2097152 becomes 2048 and then 2, giving "2". 500 becomes 0.49,
     * giving "0". Values up to 8 come back unscaled.
     */
    public String getDataSize(double size) {
        if (size > 8) {
            size = size / 1024;
            if (size > 1024) {
                size = size / 1024;
                if (size > 1024) {
                    return Math.round(size / 1024) + "";
                } else {

                    return Math.round(size) + "";
                }
            } else {

                return Math.round(size) + "";
            }
        } else {

            return Math.round(size) + "";
        }
    }

    /**
     * A long toast on the application context, so it can be called from the Ion callbacks and does
     * not hold the activity.
     */
    void myToast(String myTxt) {
        Toast.makeText(getApplicationContext(), myTxt, Toast.LENGTH_LONG).show();
    }


    /**
     * Logs the photo-download analytics event with Action set to success or failure. On failure it
     * also records AppController.LastUrl in Crashlytics, logs the given exception or one built
     * from eMessage, and reports the failed ID.
     */
    void sendTrackEventForDownloadSuccess(boolean result, Exception error, String eMessage) {
        String action = null;
        if (result) {
            action = "Download Success";

        } else {
            action = "Download Failed";

        }
        //Generate event
        Bundle params = new Bundle();
        params.putString("Action", action);
        AppController.getInstance().getmFirebaseAnalytics().logEvent(getString(R.string.event_action_start_Download_photo), params);
        if (!result) {
            Crashlytics.setString("url", AppController.LastUrl);
            if(error != null){
                Crashlytics.logException(error);
            }else{
                Crashlytics.logException(new Exception(eMessage));
            }
            sendFailDownloadPhotoUrl(photoToDownloadUrl);
        }
    }

    /**
     * push() makes a new unique child under "UrlsDownloadImageFailed", so every failure adds an
     * entry instead of overwriting the last one.
     */
    private void sendFailDownloadPhotoUrl(String photoUrl) {
        AppController.getInstance().getFirebaseDatabase().getReference("UrlsDownloadImageFailed")
                .push().setValue(new ErrorMessage(getDate(), AppController.LastUrl, photoUrl));
    }

    private String getDate() {
        try {
            // The English locale keeps the timestamp digits and separators fixed whatever the
            // device locale is. The method returns null only if formatting throws.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            String strDate = sdf.format(new Date());
            return strDate;
        }catch (Exception e)
        {
            return null;
        }
    }
}
