/*
 * Stand-in for the Crisp chat SDK's view. Crisp is a hosted chat service and its SDK is not served
 * here. This view is built on the first commit's im.crisp.sdk.R: it inflates crisp_view, takes its
 * colour from the Crisp styleable's primary_color (crisp_white when unset) and shows a local page
 * saying that chat is not available in this build.
 */
package im.crisp.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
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

        int[] crisp = R.styleable.Crisp.clone();
        crisp[R.styleable.Crisp_primary_color] =
                resolve(context, crisp[R.styleable.Crisp_primary_color], "attr", "primary_color");
        int color;
        TypedArray styled = context.obtainStyledAttributes(attrs, crisp);
        try {
            color = styled.getColor(R.styleable.Crisp_primary_color,
                    ContextCompat.getColor(context, R.color.crisp_white));
        } finally {
            styled.recycle();
        }
        setBackgroundColor(color);

        WebView webView = (WebView) findViewById(R.id.crisp_view_webview);
        webView.setBackgroundColor(color);
        webView.loadData(UNAVAILABLE_PAGE, "text/html; charset=utf-8", "utf-8");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation(AnimationUtils.loadAnimation(getContext(),
                resolve(getContext(), R.anim.slide_up_dialog, "anim", "slide_up_dialog")));
    }

    /**
     * The first commit's id when the compiled table holds that resource under it, else the id
     * found by name: aapt v1 always numbers attr as type 0x01, so R.attr and R.anim (0x7f04...,
     * 0x7f01...) can't be pinned in res/values/public.xml.
     */
    private static int resolve(Context context, int id, String type, String name) {
        Resources resources = context.getResources();
        try {
            if (type.equals(resources.getResourceTypeName(id)) && name.equals(resources.getResourceEntryName(id))) {
                return id;
            }
        } catch (Resources.NotFoundException e) {
            // Not in this table under that id.
        }
        return resources.getIdentifier(name, type, context.getPackageName());
    }
}
