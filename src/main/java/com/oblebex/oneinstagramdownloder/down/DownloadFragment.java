/*
 * Lets the user paste a post link, choose photo or video download, and turn that link into a short
 * post identifier that is handed to a downloader activity. onCreateView wires every control, loads
 * the shared preferences, handles the first-run setup and builds the two reusable download
 * intents. A download tap checks the storage permission, saves the raw link, runs getUniqeUrl to
 * fill the uniqeUrl field, and then either starts the prepared intent when online or writes an
 * unavailable record to a content provider when offline. A bottom sheet posts free-text ideas to
 * the Firebase database, and the remaining buttons open chat or Instagram. The preferences field
 * must be set before any click handler, getUniqeUrl or prepaerDownloadActivities reads it.
 */
package com.oblebex.oneinstagramdownloder.down;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.oblebex.oneinstagramdownloder.R;
import com.oblebex.oneinstagramdownloder.SlidingTabsColorsFragment;
import com.oblebex.oneinstagramdownloder.chat.CrispChatActivity;
import com.oblebex.oneinstagramdownloder.db.dbItemNames;
import com.oblebex.oneinstagramdownloder.model.ErrorMessage;
import com.oblebex.oneinstagramdownloder.setting.HowAppWorkFragmentDialog;
import com.oblebex.oneinstagramdownloder.util.AppController;
import com.oblebex.oneinstagramdownloder.util.ConnectionDetector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Used as a child fragment, since onCreateView reads getParentFragment(); it keeps the extraction
 * result and prepared intents as fields that persist between taps.
 */
public class DownloadFragment extends Fragment {

    /**
     * Tab container passed in through newInstance or the setter; it is kept as a plain field, not
     * as a fragment argument.
     */
    SlidingTabsColorsFragment mFragment;

    private static final String TAG = DownloadFragment.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult uses to recognise the storage permission answer
     * and hand every other code to super.
     */
    private static final int REQUEST_STORGE_PERMISSION = 8002;

    /**
     * Static, so every instance and any class that reads it share the last folder set by onCreate.
     */
    public static File appVideoDir;

    public SlidingTabsColorsFragment getmFragment() {
        return mFragment;
    }

    public void setmFragment(SlidingTabsColorsFragment mFragment) {
        this.mFragment = mFragment;
    }

    //for check of first enter if true go to HowAppWorkFragmentDialog
    static boolean isFirstTime = false ;


    VideoDownloaderDialogFragment dialogVideoFragment = null ;
    PhotoDownloaderDialogFragment dialogPhotoFragment = null ;

    LinearLayout bottom_sheet_peekTextView ;
    EditText ideaEditText  ;

    EditText urlEditText ;

    ImageButton coppyBtn ;
    ImageButton instagramButton ;
    ImageView expandImageView ;
    LinearLayout photoDown ;
    LinearLayout videoDown ;
    ConstraintLayout addIdeaBottomSheet ;
    LinearLayout send_idea_btn_linearLayout ;
    Button chatButton ;

    /**
     * Assigned in onCreateView and again in onResume; the click handlers, getUniqeUrl and
     * prepaerDownloadActivities all read through this one field.
     */
    SharedPreferences preferences ;
    SharedPreferences.Editor editor;

    /**
     * Calls mFragment.toString() for logging, so a null argument throws NullPointerException
     * before the fragment is built.
     */
    public static final DownloadFragment newInstance(SlidingTabsColorsFragment mFragment)
    {
        DownloadFragment f = new DownloadFragment();
        Timber.d("DownloadFragment  newInstance");
        Timber.d("fragment > " + mFragment.toString());

        // The direct assignment and the setter on the next line write the same field with the same
        // value.
        f.mFragment = mFragment;
        f.setmFragment(mFragment);


        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The folder sits at the root of external storage and takes its name from a string
        // resource; mkdirs also creates any missing parent folders.
        appVideoDir = new File (Environment.getExternalStorageDirectory(),getResources().getString(R.string.folder_down_name));// folder_down_name
        if (!(appVideoDir.exists()))
        {
            appVideoDir.mkdirs();
        }
    }

    BottomSheetBehavior bottomSheetBehavior ;

    ConnectionDetector detector ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // getParentFragment() returns null when the fragment is not nested, and toString() on it
        // would then throw, so this fragment has to be hosted inside another fragment.
        Timber.d("fragment > def > " + getParentFragment().toString());
        Timber.d("DownloadFragment  onCreateView");
        View rootView = inflater.inflate(R.layout.download_fragment, container, false);

        coppyBtn = (ImageButton) rootView.findViewById(R.id.coppy_btn);
        photoDown = (LinearLayout) rootView.findViewById(R.id.download_photo_linearLayout);
        videoDown  = (LinearLayout) rootView.findViewById(R.id.download_video_linearLayout);
        addIdeaBottomSheet  = (ConstraintLayout) rootView.findViewById(R.id.bottom_sheet);

        urlEditText  = (EditText) rootView.findViewById(R.id.url_editText);

        bottom_sheet_peekTextView = (LinearLayout) rootView.findViewById(R.id.bottom_sheet_peekTextView);
        send_idea_btn_linearLayout = (LinearLayout) rootView.findViewById(R.id.send_idea_btn_linearLayout);
        ideaEditText  = (EditText) rootView.findViewById(R.id.idea_editText);

        expandImageView = (ImageView) rootView.findViewById(R.id.expand_icon_imageView);

        chatButton = (Button) rootView.findViewById(R.id.buttonOpenChat) ;

        instagramButton = (ImageButton) rootView.findViewById(R.id.instagram_btn);

        // Used by runVideoDownloader and runPhotoDownloader to pick between starting the download
        // and storing an offline record.
        detector = new ConnectionDetector(getActivity());


        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                gotoInstagram();
            }
        });


        coppyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               pasteTextToEditText();

            }
        });



        photoDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap only proceeds when the permission is already granted; otherwise
                // checkStoragePermission may ask for it, and the user has to tap again because the
                // permission result does not restart the download.
                if(checkStoragePermission()) {

                    // Saves the raw text under "fullUrl" before extraction, so even a link that no
                    // pattern matches is stored; prefixing "" leaves the string unchanged.
                    editor = preferences.edit();
                    editor.putString("fullUrl","" + urlEditText.getText().toString()).apply();
                    runPhotoDownloader();
                }

            }
        });


        videoDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same permission gate as the photo button: a denied or pending permission means
                // nothing starts on this tap.
                if(checkStoragePermission()) {

                    editor = preferences.edit();
                    editor.putString("fullUrl","" + urlEditText.getText().toString()).apply();
                    runVideoDownloader();
                }

            }
        });




        // Must run before prepaerDownloadActivities below and before any tap, because those read
        // this field; the listeners registered above only use it later, when clicked.
        preferences = getActivity().getSharedPreferences(getString(R.string.sharedPreference) , Context.MODE_PRIVATE);
        // A missing key defaults to true, so a fresh preference file shows the help dialog.
        isFirstTime = preferences.getBoolean("isFirstTime", true);

        if (isFirstTime)
        {

            // Shows help, then writes false under "isFirstTime" in the same edit, so this block
            // runs once per preference file; the counters start at 0 and 3 and the rating flag at
            // true.
            showHowAppWork();
            editor = preferences.edit();
            editor.putBoolean("isFirstTime", false);
            editor.putInt("numberOfSuccessDownload", 0);
            editor.putInt("numberDownloadToAsk", 3);
            editor.putBoolean("askUserToRateApp", true);
            editor.apply();

        }

        // Builds the two download intents now, so a tap always finds them set.
        prepaerDownloadActivities();


        // BottomSheetBehavior.from throws IllegalArgumentException unless the view's layout params
        // carry a BottomSheetBehavior, so the layout must attach one to the bottom_sheet view.
        bottomSheetBehavior = BottomSheetBehavior.from(addIdeaBottomSheet);


        bottom_sheet_peekTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only an expanded sheet collapses; any other state, including collapsed, dragging
                // or settling, is sent to expanded.
                if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                }
                else{

                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

            }
        });

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
           @Override
           public void onStateChanged(@NonNull View bottomSheet, int newState) {
               // Every state but expanded, dragging and settling included, swaps the icon and hides
               // the keyboard.
               if (newState == BottomSheetBehavior.STATE_EXPANDED)
               {   expandImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_more_black_24dp));//pull-up
                   // Focus moves to the idea field so typing goes there as soon as the sheet
                   // opens.
                   ideaEditText.requestFocus() ;

               }
               else
               {   expandImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_less_black_24dp));
                   // Drops the keyboard and focus whenever the sheet leaves the expanded state.
                   hideKeyboard();
               }
           }

           @Override

           public void onSlide(@NonNull View bottomSheet, float slideOffset) {
           }
       });

        send_idea_btn_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a truly empty string is refused; text made of spaces passes and is sent.
                if (ideaEditText.getText().toString().isEmpty())
                {
                    Toast.makeText(getActivity(), getString(R.string.enter_message), Toast.LENGTH_SHORT).show();

                }
                else{


                    // The button stays disabled while the write is pending, which blocks a second
                    // push of the same idea; both listeners below turn it back on.
                    send_idea_btn_linearLayout.setEnabled(false);
                    // push() makes a new unique child under "ideas", so every idea is stored as
                    // its own entry with the current timestamp and a null third field.
                    AppController.getInstance().getFirebaseDatabase().getReference("ideas").push()
                            .setValue(new ErrorMessage(getDate(), ideaEditText.getText().toString(),null))
                              .addOnSuccessListener(new OnSuccessListener<Void>() {
                                  @Override
                                  public void onSuccess(Void aVoid) {

                                      send_idea_btn_linearLayout.setEnabled(true);
                                      ideaEditText.setText("");
                                      // Runs after the write completes; getString needs the
                                      // fragment to still be attached to its activity at that
                                      // point.
                                      Toast.makeText(getContext(), getString(R.string.thank_you), Toast.LENGTH_SHORT).show();

                                      bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                  }
                              }).addOnFailureListener(new OnFailureListener() {
                                  @Override
                                  public void onFailure(@NonNull Exception e) {
                                      // On failure only the button returns, and the typed text
                                      // stays in place so the user can send again.
                                      send_idea_btn_linearLayout.setEnabled(true);

                                  }
                              });


                }

            }
        });


        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the chat screen as its own activity on top of the current one.
                startActivity(new Intent(getActivity(),CrispChatActivity.class));
            }
        });

        return rootView;
    }

    /**
     * Targets the Instagram app package first; if the app is missing, startActivity throws
     * ActivityNotFoundException and the same link is opened by any handler for web links instead.
     */
    public void gotoInstagram() {

        Uri uri = Uri.parse("http://instagram.com/");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        likeIng.setPackage("com.instagram.android");

        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {

         // This fallback has no package set, so the system picks a browser; it is not wrapped in a
         // try, so a device with no handler would throw here.
         startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/")));
        }
    }


    /**
     * Uses the idea field's window token, so it works while that field is attached; clearing focus
     * keeps a later tap from raising the keyboard again.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                ideaEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        ideaEditText.clearFocus();
    }


    /**
     * Returns true only when write access is already granted; in every other case it returns false
     * at once and the caller does nothing more on this tap.
     */
    private boolean checkStoragePermission()
    {
        int hasWriteStoragePermission;
        hasWriteStoragePermission =
                ContextCompat
                        .checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED)
        {
            Timber.d("checkSelfPermission == true ");
            return true;
        }
        else {
            Timber.d("checkSelfPermission == false ");

            // When the system says a rationale should be shown, no request is made and no message
            // appears; only when it says no rationale is needed is the dialog requested.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Timber.d("shouldShowRequestPermissionRationale == true ");
            } else {
                Timber.d("shouldShowRequestPermissionRationale == false ");
                // Requesting through the fragment routes the answer to this fragment's
                // onRequestPermissionsResult with the code above.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_STORGE_PERMISSION);
            }

            return false;


        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // A grant leaves the branch empty, so the user taps download again; a denial, or an empty
        // result array when the request was interrupted, shows the toast.
        if (requestCode == REQUEST_STORGE_PERMISSION)
        {
            //permission granted?
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {

            }
            else {

                Toast.makeText(getActivity(),getString(R.string.sorry_you_can_not_dowload), Toast.LENGTH_LONG).show();

            }

        }
        else {
            // Codes other than the storage request go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    /**
     * Long toasts for every message from the link and download paths.
     */
    void myToast(String txt)
    {
        Toast.makeText(getActivity(), txt, Toast.LENGTH_LONG).show();
    }


    /**
     * Written by getUniqeUrl on every call, with "nothing" when no pattern matches, and read by
     * the run methods right after that call returns true.
     */
    String uniqeUrl ;
    /**
     * Stores the raw text in AppController.LastUrl for failure reporting, normalises the scheme
     * and host, then tries ten patterns in a fixed order: /p/ with 39, 38, 11 and 10 characters,
     * the same four with a user name before /p/, then /tv/ with 11 and 10. The first match wins
     * and fills uniqeUrl. Longer lengths go first because find() is not anchored, so .{11} would
     * also match the first eleven characters of a 39-character identifier. Each pattern can be
     * replaced by a string stored in the preferences under its own key.
     */
    boolean getUniqeUrl(String txt) {
        //the uniqe url has 10, 11, 38 or 39 chars
        //each pattern can be replaced by one saved in the preferences

        AppController.LastUrl  = txt;
        Timber.d("txt :" + txt);

        String  httpsUrl ;
        String wwwUrl;
        // Turns every "http:" into "https:"; an https link has no "http:" substring ("https:"
        // differs at the fifth character), so it passes unchanged.
        httpsUrl = txt.replace("http:", "https:");
        Timber.d("txt :" + httpsUrl);
        wwwUrl = httpsUrl.replace("https://instagram.com", "https://www.instagram.com");



        String patternPrivateFullUrl39 ;
        Pattern privateFullUrlPattern39 ;
        Matcher privateFullUrlMatcher39;


        // An empty stored value is treated the same as a missing one and replaced by the built-in
        // pattern below.
        patternPrivateFullUrl39 = preferences.getString("PattrenFullUrl39Withwww", "");
        Timber.d("getUniqeUrl: patternPrivateFullUrl39 111> "  + patternPrivateFullUrl39);
        Timber.d("getUniqeUrl: (patternPrivateFullUrl39.equalsIgnoreCase() > 222" + patternPrivateFullUrl39.equalsIgnoreCase(""));

        if (patternPrivateFullUrl39.equalsIgnoreCase(""))
        {
            patternPrivateFullUrl39 = "(https://www.instagram.com/p/)(.{39})(/)";
        }

        // Pattern.compile throws PatternSyntaxException on an invalid stored pattern, and any
        // stored override must keep the same group numbering, since the identifier is read by
        // group index.
        privateFullUrlPattern39 = Pattern.compile(patternPrivateFullUrl39);
        privateFullUrlMatcher39 = privateFullUrlPattern39.matcher(wwwUrl);
        Timber.d("First");

        Timber.d("getUniqeUrl: patternPrivateFullUrl39 > 3333" + patternPrivateFullUrl39 );
         Timber.d("getUniqeUrl: privateFullUrlPattern39 > " + privateFullUrlPattern39);
         Timber.d("getUniqeUrl: privateFullUrlMatcher39 > " + privateFullUrlMatcher39);
        Timber.d("getUniqeUrl: privateFullUrlMatcher39.matches() > " + privateFullUrlMatcher39.matches());
        Timber.d("getUniqeUrl: privateFullUrlMatcher39.find() > " + privateFullUrlMatcher39.find());
        // the logging above moves the matcher, so search again from the start
        privateFullUrlMatcher39.reset();


        if (privateFullUrlMatcher39.find()) {


            // Group 2 is the part between /p/ and the closing slash; the slash is group 3, so it
            // is left out.
            uniqeUrl = privateFullUrlMatcher39.group(2);

            Timber.d("First enter if ");
            Timber.d("patternPrivateFullUrl39 : First enter if uniqeUrl > " + uniqeUrl);
            return true;

        }
        else {

            //(https://www.instagram.com/p/)(.{38})(/)
            String  patternPrivateFullUrl38 = preferences.getString("PattrenFullUrl38Withwww", "(https://www.instagram.com/p/)(.{38})(/)");
            Pattern privateFullUrlPattern38 = Pattern.compile(patternPrivateFullUrl38);
            Matcher privateFullUrlMatcher38 = privateFullUrlPattern38.matcher(wwwUrl);
            Timber.d("First");


            // Same as the 39 case with one fewer character.
            if (privateFullUrlMatcher38.find()) {


                uniqeUrl = privateFullUrlMatcher38.group(2);

                Timber.d("First enter if ");
                Timber.d("patternPrivateFullUrl38 : First enter if uniqeUrl > " + uniqeUrl);
                return true;

            } else {


                // No trailing slash is required, so the 11 characters may include one; a
                // 10-character identifier followed by "/" yields "ABCDEFGHIJ/", and the run
                // methods strip the slash.
                String patternFullUrl = preferences.getString("PattrenFullUrlWithwww", "(https://www.instagram.com/p/)(.{11})");
                Pattern fullUrlPattern = Pattern.compile(patternFullUrl);
                Matcher fullUrlMatcher = fullUrlPattern.matcher(wwwUrl);
                Timber.d("First");


                if (fullUrlMatcher.find()) {


                    uniqeUrl = fullUrlMatcher.group(2);

                    Timber.d("First enter if ");
                    Timber.d("patternFullUrl : First enter if uniqeUrl > " + uniqeUrl);
                    return true;

                } else {


                    // Reached only if there are fewer than eleven characters after /p/.
                    String patternFullUrl10 = preferences.getString("PattrenFullUrl10Withwww", "(https://www.instagram.com/p/)(.{10})");
                    Pattern fullUrlPattern10 = Pattern.compile(patternFullUrl10);
                    Matcher fullUrlMatcher10 = fullUrlPattern10.matcher(wwwUrl);
                    Timber.d("First");


                    if (fullUrlMatcher10.find()) {


                        uniqeUrl = fullUrlMatcher10.group(2);

                        Timber.d("First enter if ");
                        Timber.d("patternFullUrl10 : First enter if uniqeUrl > " + uniqeUrl);
                        return true;

                    } else {

                        //if the url contains the user name
                        //(https://www.instagram.com/)(.*)(/p/)(.{39}(/))

                        String patternFullUrl39UserName = preferences.getString("PattrenFullUrl39UserName", "(https://www.instagram.com/)(.*)(/p/)(.{39}(/))");
                        // Covers links with a user name between the host and /p/; the greedy (.*)
                        // group accepts any text there, including further slashes.
                        Pattern fullUrlPattern39UserName = Pattern.compile(patternFullUrl39UserName);
                        Matcher fullUrlMatcher39UserName = fullUrlPattern39UserName.matcher(wwwUrl);
                        Timber.d("First");


                        if (fullUrlMatcher39UserName.find()) {


                            // Group 4 wraps the identifier and its trailing slash, so the result
                            // ends with "/", which the run methods remove before starting an
                            // activity.
                            uniqeUrl = fullUrlMatcher39UserName.group(4);

                            Timber.d("First enter if ");
                            Timber.d("patternFullUrl39UserName : First enter if uniqeUrl > " + uniqeUrl);
                            return true;

                        } else {

                            //(https://www.instagram.com/)(.*)(/p/)(.{38}(/))
                            String patternFullUrl38UserName = preferences.getString("PattrenFullUrl38UserName", "(https://www.instagram.com/)(.*)(/p/)(.{38}(/))");
                            Pattern fullUrlPattern38UserName = Pattern.compile(patternFullUrl38UserName);
                            Matcher fullUrlMatcher38UserName = fullUrlPattern38UserName.matcher(wwwUrl);
                            Timber.d("First");


                            // Same shape as the 39 user-name pattern with a 38-character
                            // identifier.
                            if (fullUrlMatcher38UserName.find()) {


                                uniqeUrl = fullUrlMatcher38UserName.group(4);

                                Timber.d("First enter if ");
                                Timber.d("patternFullUrl38UserName : First enter if uniqeUrl > " + uniqeUrl);
                                return true;

                            } else {


                                //(https://www.instagram.com/)(.*)(/p/)(.{11})
                                String patternFullUrl11UserName = preferences.getString("PattrenFullUrl11UserName", "(https://www.instagram.com/)(.*)(/p/)(.{11})");
                                Pattern fullUrlPattern11UserName = Pattern.compile(patternFullUrl11UserName);
                                Matcher fullUrlMatcher11UserName = fullUrlPattern11UserName.matcher(wwwUrl);
                                Timber.d("First");


                                // Group 4 here is just the eleven characters, without a required
                                // trailing slash.
                                if (fullUrlMatcher11UserName.find()) {


                                    uniqeUrl = fullUrlMatcher11UserName.group(4);

                                    Timber.d("First enter if ");
                                    Timber.d("patternFullUrl11UserName : First enter if uniqeUrl > " + uniqeUrl);
                                    return true;

                                } else {

                                    //(https://www.instagram.com/)(.*)(/p/)(.{10})
                                    String patternFullUrl10UserName = preferences.getString("PattrenFullUrl10UserName","(https://www.instagram.com/)(.*)(/p/)(.{10})");
                                    Pattern fullUrlPattern10UserName = Pattern.compile(patternFullUrl10UserName);
                                    Matcher fullUrlMatcher10UserName = fullUrlPattern10UserName.matcher(wwwUrl);
                                    Timber.d("First");


                                    // Last user-name variant, tried only after the longer lengths
                                    // failed.
                                    if (fullUrlMatcher10UserName.find()) {


                                        uniqeUrl = fullUrlMatcher10UserName.group(4);

                                        Timber.d("First enter if ");
                                        Timber.d("patternFullUrl10UserName : First enter if uniqeUrl > " + uniqeUrl);
                                        return true;

                                    }

                                    //(https://www.instagram.com/tv/)(.{11})
                                    else
                                        {


                                        // From here on the links use /tv/ instead of /p/, with no
                                        // user name; group 2 holds the identifier.
                                        String patternFullIGTVyUrl = preferences.getString("PattrenFullUrl11TV", "(https://www.instagram.com/tv/)(.{11})");
                                        Pattern fullUrlPatternIGTV = Pattern.compile(patternFullIGTVyUrl);
                                        Matcher fullUrlMatcherTV = fullUrlPatternIGTV.matcher(wwwUrl);
                                        Timber.d("First");


                                        if (fullUrlMatcherTV.find()) {


                                            uniqeUrl = fullUrlMatcherTV.group(2);

                                            Timber.d("First enter if ");
                                            Timber.d("patternFullUrl11TV : First enter if uniqeUrl > " + uniqeUrl);
                                            return true;

                                        }
                                        // final check: (https://www.instagram.com/tv/)(.{10})
                                            else {

                                            String patternFullIGTV10yUrl = preferences.getString("PattrenFullUrl10TV", "(https://www.instagram.com/tv/)(.{10})");
                                            Pattern fullUrlPatternIGTV10 = Pattern.compile(patternFullIGTV10yUrl);
                                            Matcher fullUrlMatcherTV10 = fullUrlPatternIGTV10.matcher(wwwUrl);
                                            Timber.d("First");


                                            // Final pattern; a miss here reports the link and
                                            // fails the extraction.
                                            if (fullUrlMatcherTV10.find()) {


                                                uniqeUrl = fullUrlMatcherTV10.group(2);

                                                Timber.d("First enter if ");
                                                Timber.d("patternFullUrl10TV : First enter if uniqeUrl > " + uniqeUrl);
                                                return true;

                                            } else {

                                                //here the downloader can't found the uniqe url for the wanted video
                                                //send to firebase the url
                                                sendFailFetchUrl();

                                                // "nothing" only marks the miss; callers act on the
                                                // returned false and show the check-link message.
                                                uniqeUrl = "nothing";
                                                return false;
                                            }

                                        }

                                    }


                                }
                            }

                        }
                    }
                }
            }

        }
    }

    /**
     * Copies the clipboard into the link field so the user does not have to type the link, and
     * tags crash reports with the pasted text.
     */
    private void pasteTextToEditText()
    {
        //PASTE FROM CLIPBOARD//////////////////////
        if (Build.VERSION.SDK_INT >= 11)
        {
            ClipboardManager clipboard = (ClipboardManager)  getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is fetched before hasPrimaryClip is checked; it is only used inside the
            // branch where a clip exists.
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipboard.hasPrimaryClip())
            {
                // Only the first item of a clip is used; coerceToText turns a URI or intent item
                // into text as well.
                ClipData.Item item = clipData.getItemAt(0);
                String clipText = item.coerceToText(getActivity()).toString();
                urlEditText.setText(clipText);
                // Crash reports carry the pasted text under "url_to_download".
                Crashlytics.setString("url_to_download",clipText);
            }
            else
            {
                myToast(getResources().getString(R.string.sure_you_are_copy_link));
            }

        }
        else
        {
            // Devices below API 11 use the older text-only clipboard service.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasText())
            {
                urlEditText.setText(clipboard.getText().toString());
                Crashlytics.setString("url_to_download",clipboard.getText().toString());
            }
            else
            {
                myToast(getResources().getString(R.string.sure_you_are_copy_link));
            }
        }

    }


    /**
     * Video path: an empty field gives one message, a link no pattern matches gives another, and a
     * matched link is saved and then either opened in the video downloader or, offline, stored as
     * an unavailable item.
     */
    private void runVideoDownloader()
    {
        // Only the exact empty string is rejected; spaces go on to getUniqeUrl and then fail
        // there.
        if (!urlEditText.getText().toString().equals(""))
        {
            if (getUniqeUrl(urlEditText.getText().toString()))
            {

                editor = preferences.edit();
                // Stores the identifier as extracted, so a user-name match still ends with its
                // slash here.
                editor.putString("uniqueUrl",uniqeUrl).apply();

                // Nothing is downloaded while offline; a record is written instead, so the attempt
                // still appears in the provider.
                if (detector.isConnectingToInternet())
                {

                    Bundle params = new Bundle();
                    params.putString("Action", getString(R.string.event_action_start_Download_main));
                    params.putString("Label", getString(R.string.event_lable_start_Download_video));
                    // Analytics gets a download-start event with the video label before the
                    // activity starts.
                    AppController.getInstance().getmFirebaseAnalytics().logEvent(getString(R.string.event_catgory_Download), params);

                    String newUri ;


                    // Strips every slash, so "ABCDEFGHIJ/" from the 11 pattern, or a 39-character
                    // match ending in "/", becomes the bare identifier.
                    if(uniqeUrl.contains("/"))
                    {
                        //remove  /
                        newUri = uniqeUrl.replace("/","");

                    }
                    else{

                        newUri = uniqeUrl;
                    }


                    // The same intent object is reused, and putExtra replaces the previous value
                    // under this key on each tap.
                    downloadVideoIntentActivity.putExtra("uniqueVideoUrl",newUri);
                    startActivity(downloadVideoIntentActivity);

                }
                else {

                    myToast(getString(R.string.please_check_internet));

                    // Offline record: the identifier as extracted, slash included, with a
                    // not-available name, a false state and ItemType true for video.
                    ContentValues values = new ContentValues();
                    values.put("ItemId", uniqeUrl);
                    values.put("ItemName", getString(R.string.not_available));
                    values.put("ItemState", false);
                    values.put("ItemType", true);

                    getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);

                }





            }
            else{

                myToast(getResources().getString(R.string.please_check_link));
            }

        }
        else {

            myToast(getResources().getString(R.string.no_url_to_download));
        }
    }


    /**
     * Mirrors runVideoDownloader except for the analytics label, the extra key "uniquePhotoUrl"
     * and ItemType false in the offline record.
     */
    private void runPhotoDownloader()
    {
        if (!urlEditText.getText().toString().equals(""))
        {
            if (getUniqeUrl(urlEditText.getText().toString()))
            {
                // Saved under the same "uniqueUrl" key as the video path, so the last extraction
                // from either button is what is stored.
                editor = preferences.edit();
                editor.putString("uniqueUrl",uniqeUrl).apply();

                if (detector.isConnectingToInternet())
                {

                    Bundle params = new Bundle();
                    params.putString("Action", getString(R.string.event_action_start_Download_main));
                    params.putString("Label", getString(R.string.event_lable_start_Download_photo));
                    AppController.getInstance().getmFirebaseAnalytics().logEvent(getString(R.string.event_catgory_Download), params);


                    String newUri ;


                    if(uniqeUrl.contains("/"))
                    {
                        //remove  /
                        newUri = uniqeUrl.replace("/","");

                    }
                    else{

                        newUri = uniqeUrl;
                    }


                    // Sent to the photo intent prepared by prepaerDownloadActivities.
                    downloadPhotoIntentActivity.putExtra("uniquePhotoUrl",newUri);
                    startActivity(downloadPhotoIntentActivity);
                }
                else {

                    myToast(getString(R.string.please_check_internet));

                    ContentValues values = new ContentValues();
                    values.put("ItemId", uniqeUrl);
                    values.put("ItemName", getString(R.string.not_available));
                    values.put("ItemState", false);
                    // False marks a photo, while the video path writes true here.
                    values.put("ItemType", false);

                    getActivity().getContentResolver().insert(dbItemNames.URI_DB_PROVIDER, values);

                }




            }
            else{

                myToast(getResources().getString(R.string.please_check_link));
            }

        }
        else {

            myToast(getResources().getString(R.string.no_url_to_download));
        }
    }

    /**
     * Shows the help dialog with no title; any exception from show is caught and logged, so the
     * first-run setup in onCreateView still runs.
     */
    private void showHowAppWork()  {

        try{

            HowAppWorkFragmentDialog dialog = new HowAppWorkFragmentDialog();
            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            dialog.show(getFragmentManager(), "HowAppWorkFragmentDialog");

        }
        catch (Exception ex)
        {
            Timber.d("Error on show  showHowAppWork " + ex.getMessage());


            // The help analytics event is logged only inside this catch block, when showing the
            // dialog fails.
            Bundle params = new Bundle();
            params.putString("Action", getString(R.string.event_action_show_help));
            AppController.getInstance().getmFirebaseAnalytics().logEvent(getString(R.string.event_catgory_help), params);
        }


    }



    //according to method choosed make the target intant

    Intent downloadPhotoIntentActivity ;
    Intent downloadVideoIntentActivity ;
    /**
     * Builds the photo and video intents with the current activity as context; they are kept in
     * fields and reused on every tap until rebuilt.
     */
    void prepaerDownloadActivities()
    {



        // Reads the stored method number with 0 as default when the key is missing.
        int defaultChosenDownLoaderMethod =  preferences.getInt("ChossedMethod", 0);


        downloadPhotoIntentActivity = new Intent(getActivity(), PhotoDownloaderIONActivity.class);


        downloadVideoIntentActivity = new Intent(getActivity(), VideoDownloaderIONActivity.class);


    }



    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the preferences each time the fragment resumes, which comes after onCreateView,
        // so the intents already exist before any rebuild here.
        preferences = getActivity().getSharedPreferences(getString(R.string.sharedPreference) , Context.MODE_PRIVATE);
        boolean isMethodChanged = preferences.getBoolean("isMethodChange",false );

        // Another screen can set this flag; the intents are rebuilt and the flag cleared, so the
        // rebuild happens once per change.
        if (isMethodChanged)
        {

            prepaerDownloadActivities();
            preferences.edit().putBoolean("isMethodChange",false).apply();

        }

    }




    /**
     * Fire and forget: a new child under "UrlsFailed" gets the timestamp and the raw text saved at
     * the start of getUniqeUrl, with no success or failure listener.
     */
    private void sendFailFetchUrl()
    {


        AppController.getInstance().getFirebaseDatabase()
                .getReference("UrlsFailed").push()
                .setValue(new ErrorMessage(getDate(),AppController.LastUrl,null));
    }

    /**
     * Builds a timestamp as a four-digit year, two-digit month and day, and a 24-hour time, all
     * separated by slashes, a space and colons; Locale.ENGLISH keeps the digits ASCII on every
     * device, and any exception gives null.
     */
    private String getDate() {
        try {
            SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
            Date date = new Date();
            String formattedDate = simpleFormat.format(date);
            return formattedDate;
        } catch (Exception e) {
            return null;
        }
    }



}
