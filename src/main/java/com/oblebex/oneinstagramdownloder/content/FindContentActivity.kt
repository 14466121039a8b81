/*
 * Takes a post code from its start intent, fetches the post page as UTF-8 text with Ion, and scans
 * that text with regular expressions for a caption, image urls and video urls. onCreate starts the
 * request only when external storage is mounted, and otherwise shows a toast. On success the
 * callback runs findVideoDescription, then findImages, then findVideos, all writing into fields of
 * the activity. It then shows contentList in a two-column grid through ContentItemAdapter. Several
 * url parts and patterns come from shared preferences, with built-in defaults where given, and a
 * failed request instead stores a row through the content resolver.
 */
package com.oblebex.oneinstagramdownloder.content

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.ImageLoader
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.async.util.Charsets
import com.koushikdutta.ion.Ion
import com.oblebex.oneinstagramdownloder.R
import com.oblebex.oneinstagramdownloder.db.dbItemNames
import com.oblebex.oneinstagramdownloder.down.DownloadFragment
import com.oblebex.oneinstagramdownloder.util.AppController
import com.oblebex.oneinstagramdownloder.util.ConnectionDetector

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Random
import java.util.regex.Pattern

import timber.log.Timber

class FindContentActivity : AppCompatActivity() {


    companion object {

        /**
         * Builds the intent that starts this screen. The post code goes under the same extra key
         * that onCreate reads back, so both places must use one key.
         */
        fun getStartIntent(context: Context, postId: String): Intent {
            val returnIntent = Intent(context, FindContentActivity::class.java)
            returnIntent.putExtra("uniqueVideoUrl", postId)

            return returnIntent
        }
    }


    lateinit var editor: SharedPreferences.Editor
    lateinit var preferences: SharedPreferences
    lateinit var loader: ImageLoader
    lateinit var detector: ConnectionDetector

    private var tempResponse: String? = null


    /**
     * Created with the activity, but attached to the RecyclerView only after a successful
     * response.
     */
    val adapter = ContentItemAdapter()

    /**
     * Post code from the start intent, or empty when the extra is absent.
     */
    private var uniqUrlString: String = ""
    private var videoToDownloadUrl: String = ""
    private var videoSourceLink: String = ""
    private var videoDescrptionWithoutEmoji: String = ""
    private var videoNameClearOutput: String = ""
    private var videoDescrption: String = ""

    /**
     * Filled by findImages and then findVideos; the adapter copies its items in through setData.
     */
    private var contentList = ArrayList<ContentItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_find_content)


        detector = ConnectionDetector(applicationContext)
        // Find Intent and Get the Extra
        uniqUrlString = intent.extras?.getString("uniqueVideoUrl") ?: ""


        Timber.d(uniqUrlString)

        // This preferences file holds the url parts and regex patterns used by the request and the
        // parsing methods.
        preferences = getSharedPreferences(getString(R.string.sharedPreference), Context.MODE_PRIVATE)

        val state = Environment.getExternalStorageState()

        // Only the writable mounted state leads to a request. The read-only state and every other
        // state show different toasts and leave the grid empty.
        if (Environment.MEDIA_MOUNTED == state) {

            loader = AppController.getInstance().imageLoader

            // Thumb url is built but not used
            val thump_url = (preferences.getString("ThumpStart", getString(R.string.thump_start))
                    + uniqUrlString + preferences.getString("ThumpEnd", getString(R.string.thump_end)))


            // Request the post page and look up its content
            getVideoData(uniqUrlString)
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY == state) {
            myToast(getString(R.string.no_external_storage_available))
        } else {
            myToast(getString(R.string.no_external_storage_available_for_moment))
        }
    }


    /**
     * Logs and starts the asynchronous request, then returns false on every call, before any
     * response is known.
     */
    private fun getVideoData(videoUniqeCode: String): Boolean {
        Timber.d("Dwonload Method (ION)")
        requestUrl(videoUniqeCode)
        return false
    }


    /* *****************************************************************
     * * Get video from ION
     */


    internal fun requestUrl(videoUniqeCode: String) {

        // Stores the bare post code here, not the full request url.
        videoToDownloadUrl = videoUniqeCode

        // Example: with neither UrlStringStart nor UrlStringEnd set and post code ABC, the request
        // goes to the default prefix followed by ABC.
        val reqString = preferences.getString("UrlStringStart", "https://instagram.com/p/") + videoUniqeCode + preferences.getString("UrlStringEnd", "")


        Ion.with(applicationContext)
                .load(reqString)
                .asString(Charsets.UTF_8)
                .setCallback(object : FutureCallback<String> {
                    // Ion calls this once with either an exception or the page text, and each case
                    // has its own branch.
                    override fun onCompleted(e: Exception?, response: String?) {
                        if (e != null) {

                            e.printStackTrace()
                            // On failure a row is inserted with the post code as ItemId. The name
                            // value comes from a field that only findVideoDescription writes, and
                            // that method runs only on the success branch.
                            val values = ContentValues()
                            values.put("ItemId", uniqUrlString)
                            values.put("ItemName", videoDescrptionWithoutEmoji)
                            values.put("ItemType", true)
                            values.put("ItemState", false)
                            Timber.d("requestUrl > error")
                            contentResolver.insert(dbItemNames.URI_DB_PROVIDER, values)

                            Timber.d("ERROR > $e")
                            Timber.d("ERROR > $e")
                            Timber.d("ERROR > " + e.localizedMessage)
                            Timber.d("ERROR > " + e.cause)


                        } else {


                            // A missing exception is taken to mean the response text is present.
                            // Besides returning the decoded caption or "-1", this call also sets
                            // videoDescrptionWithoutEmoji.
                            videoDescrption = findVideoDescription(response!!)

                            Timber.d("requestUrl: response  > $response")
                            Timber.d("requestUrl: videoDescrption  > $videoDescrption")


                            // Find Images
                            findImages(response)

                            // Find Videos
                            findVideos(response)

                            // The grid is set up only here, so the screen shows nothing until a
                            // response succeeds. Images come before videos in contentList because
                            // findImages runs first.
                            val recyclerView = findViewById<View>(R.id.findContent_rv_list) as RecyclerView


                            recyclerView.layoutManager = GridLayoutManager(this@FindContentActivity, 2)
                            recyclerView.adapter = adapter


                            // setData copies the list and calls notifyDataSetChanged, which
                            // redraws the whole grid.
                            adapter.setData(contentList)
                        }
                    }
                })
    }


    /**
     * Each display_url value becomes a type 0 item. The capture runs up to the last quote before
     * the next comma: in "display_url":"u1.jpg","w":1, group 2 is u1.jpg.
     */
    private fun findImages(response: String) {
        val matcher = Pattern.compile("(\"display_url\":\")([^,]*)(\")").matcher(response)
        while (matcher.find()) {
            Timber.d("findImages: matchertCaption group 2 > " + matcher.group(2))
            Timber.d("findImages:>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            // Add to the List
            contentList.add(ContentItem(matcher.group(2), "name", 0))
        }
        // Drop the first match
        if (contentList.isNotEmpty()) {
            // Since findImages runs before findVideos, index 0 is the first image match. When
            // nothing matched, nothing is removed.
            contentList.removeAt(0)
        }
    }


    /**
     * Uses the same capture rule as findImages, but for video_url values. They are added after the
     * images as type 1 items, and no entry is dropped.
     */
    private fun findVideos(response: String) {

        val matcher = Pattern.compile("(\"video_url\":\")([^,]*)(\")").matcher(response)
        while (matcher.find()) {
            Timber.d("findVideos: matchertCaption group 2 > " + matcher.group(2))
            Timber.d("findVideos:>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            contentList.add(ContentItem(matcher.group(2), "name", 1))

        }

    }


    /**
     * Returns the decoded caption when the caption pattern matches with a non-empty second group,
     * and "-1" otherwise. It also sets videoDescrptionWithoutEmoji, either to a file-name form of
     * the caption or, in every fallback branch, to the no-description string plus an underscore
     * and a random six-digit number.
     */
    private fun findVideoDescription(mResponse: String): String {


        // Default caption pattern. Group 2 is the text from the content attribute's opening quote
        // up to name="description", and a PattrenCaption preference replaces this pattern.
        val referenceString = " (<meta content=\")(.*?)(name=\"description\" />)"
        val response = mResponse.replace("".toRegex(), "")
        val patternCaption = Pattern
                .compile(preferences.getString("PattrenCaption", referenceString)!!)
        val matcherCaption = patternCaption.matcher(response)
        if (matcherCaption.find()) {
            Timber.d("Caption  matchertCaption.find() > " + matcherCaption.group(1))
            Timber.d("Caption  matchertCaption.find() > " + matcherCaption.group(2))
            Timber.d("Caption  matchertCaption.find() > " + matcherCaption.group(2).length)
            Timber.d("Caption  matchertCaption.find() > " + matcherCaption.group(3))

            if (matcherCaption.group(2).length > 0) {
                try {
                    // Get the Response to url decode
                    val data = URLDecoder.decode(matcherCaption.group(2).replace("%", ""), "UTF-8")

                    // Remove unwanted characters from the description
                    val clearOutput = preferences.getString("PattrenDescriptionRemoveCharacter", "")
                    // Each match of the PattrenDescriptionRemoveCharacter regex is replaced with
                    // an underscore.
                    videoNameClearOutput = data!!.replace(Regex(clearOutput!!), "_")

                    // Remove Emoji from Description
                    val checkText = removeEmojiChar(videoNameClearOutput)
                    // removeEmojiChar returns null only when its catch branch runs. In that case
                    // the text is used without emoji removal.
                    if (checkText != null) {
                        videoDescrptionWithoutEmoji = checkText
                        Timber.d("checkText != null > $videoDescrptionWithoutEmoji")
                    } else {
                        videoDescrptionWithoutEmoji = videoNameClearOutput
                        Timber.d("checkText == null > $videoDescrptionWithoutEmoji")
                    }

                    // Trim descriptions longer than 60 characters
                    val char60 = if (videoDescrptionWithoutEmoji.length > 60) videoDescrptionWithoutEmoji.substring(0, 59) else videoDescrptionWithoutEmoji
                    videoDescrptionWithoutEmoji = char60
                    Timber.d("char60 > $char60")
                    val thisFileNameJpg = "$char60.jpg"
                    //==========================================================================================
                    // If File is on the phone exist , Add Random number to the File Name so it dont overwirte....
                    val checkFileJpg = File(DownloadFragment.appVideoDir, thisFileNameJpg)
                    // Example: if Sunset at beach.jpg already exists in
                    // DownloadFragment.appVideoDir, the name becomes Sunset at beach plus an
                    // underscore and a random suffix such as 123456. The next step then turns it
                    // into Sunset_at_beach_123456.
                    if (checkFileJpg.exists()) {
                        videoDescrptionWithoutEmoji = char60 + "_" + randInt()
                        Timber.d("char60 + randInt > " + char60)
                    }
                    //===========================================================================================
                    // Replace Space with "_"
                    videoDescrptionWithoutEmoji = videoDescrptionWithoutEmoji.replace(" ", "_")


                    if (videoDescrptionWithoutEmoji == null) {
                        videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt()
                    }
                    // Returns the decoded caption itself, not the file-name form stored in the
                    // field.
                    return data
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    Timber.d("error > " + e.message)
                    // A decode failure falls back to the placeholder name, and the method then
                    // returns "-1".
                    videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt()
                }

            } else {
                videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt()
            }
        } else {
            videoDescrptionWithoutEmoji = getString(R.string.no_photo_description) + "_" + randInt()


        }
        return "-1"
    }


    /**
     * Replaces each match of the PattrenDescriptionRemoveEmoji preference pattern with an
     * underscore, after first encoding the text to UTF-8 bytes and decoding it back. Null is
     * returned only when the catch branch runs.
     */
    private fun removeEmojiChar(temp: String): String? {
        var returnone: String? = null
        try {
            val clearOutputEmoji = preferences.getString("PattrenDescriptionRemoveEmoji", "")
            val reslut = String(temp.toByteArray(Charset.forName("UTF-8")), Charset.forName("UTF-8"))
            val pattern = Pattern.compile(clearOutputEmoji!!)
            val matcher = pattern.matcher(reslut)
            returnone = matcher.replaceAll("_")

        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return returnone
    }


    /**
     * Generates a random number between 100,000 & 999,999
     */
    private fun randInt(): Int {

        // This will gen numbers between 100,000 & 999,999
        return Random().nextInt(900000) + 100000
    }


    /**
     * Shows a long toast on the application context; onCreate uses it for the storage-state
     * messages.
     */
    private fun myToast(txt: String) {
        Toast.makeText(applicationContext, txt, Toast.LENGTH_LONG).show()
    }
}
