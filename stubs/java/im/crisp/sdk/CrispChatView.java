/*
 * Stand-in for the Crisp chat SDK's view. Crisp is a hosted chat service and its SDK is not served
 * here. This view is built on the first commit's im.crisp.sdk.R: it inflates crisp_view on a
 * crisp_white background and shows a local page saying that chat is not available in this build.
 */
package im.crisp.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class CrispChatView extends FrameLayout {

    // Sent through loadData without base64, so the page holds no '#', '%', '\' or '?'.
    private static final String UNAVAILABLE_PAGE = "<html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>"
            + "<body style=\"font-family: sans-serif; text-align: center; padding: 48px 16px\">"
            + "<h3>Chat is not available in this build</h3>"
            + "<p>The live chat is a hosted service that this build does not connect to.</p>"
            + "</body></html>";

    public CrispChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.crisp_view, this, true);
        setBackgroundColor(ContextCompat.getColor(context, R.color.crisp_white));

        WebView webView = (WebView) findViewById(R.id.crisp_view_webview);
        webView.loadData(UNAVAILABLE_PAGE, "text/html; charset=utf-8", "utf-8");
    }
}
