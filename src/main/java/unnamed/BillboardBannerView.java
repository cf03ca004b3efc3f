/*
 * Hosts a WebView that shows one ad response, either its HTML code or its URL, and connects the
 * page to an MRAID controller. Each constructor normalizes the layout size strings and then calls
 * showContent. showContent configures the WebView, registers the controller as the page's
 * JavaScript interface and itself as the controller's script runner, sizes the view with
 * updateLayout, and starts the load. updateLayout turns the size strings into pixels, falling back
 * to the ad's reported size or 300x50 dp. changeSize and onMeasure rerun it when the wanted size
 * or orientation changes. A touch flag lets only user-triggered navigations leave for an external
 * browser.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gemius.sdk.adocean.internal.common.Ad;
import com.gemius.sdk.adocean.internal.common.AdResponse;
import com.gemius.sdk.adocean.internal.mraid.MraidController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BillboardBannerView
        extends RelativeLayout
        implements JavascriptInvoker {
    private final String TAG = "BillboardAdBanner";
    /**
     * Becomes true only once a load call has been issued without an exception; it says nothing
     * about whether the page finished loading.
     */
    private boolean loaded = false;
    private MraidController mraidController;

    private WebView webView;
    private AdResponse adResponse;
    private Context context;

    /**
     * Set by any non-move touch and consumed by the next shouldOverrideUrlLoading.
     */
    boolean userTouched = false;
    /**
     * Size strings such as "-1", "-2" or "320px", turned into pixels by AppUtils.parseLayoutValue.
     */
    private String layoutWidth;
    private String layoutHeight;

    private int width;
    private int height;
    private final Handler handler = new Handler();

    /**
     * Width reported by onMeasure; once positive it replaces the screen width in the match-parent
     * scaling of updateLayout.
     */
    private int screenWidthIn;
    /**
     * 1 means landscape (width greater than height), 0 means portrait.
     */
    int lastOrientation = 0;

    public BillboardBannerView(Context context, AdResponse adResponse, MraidController mraidController){
        super(context);
        this.adResponse = adResponse;
        this.mraidController = mraidController;
        // Stores WRAP_CONTENT as its numeric text "-2" for updateLayout to parse.
        this.layoutWidth = String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.layoutHeight = String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
        showContent(context);
    }

    public BillboardBannerView(Context context, AdResponse adResponse, MraidController mraidController, String layoutWidth, String layoutHeight){
        super(context);
        this.adResponse = adResponse;
        this.mraidController = mraidController;

        // A null size becomes "", and an empty size makes updateLayout skip setting layout
        // parameters.
        this.layoutWidth = layoutWidth == null ? "" : layoutWidth;
        this.layoutHeight = layoutHeight == null ? "" : layoutHeight;

        // A bare positive number gains a px unit, so "320" becomes "320px", while "0" and "-1"
        // stay unchanged.
        if(this.layoutWidth.length() > 0 && TextUtils.isDigitsOnly(this.layoutWidth) && Integer.valueOf(this.layoutWidth) > 0) {
            this.layoutWidth += "px";
        }
        if(this.layoutHeight.length() > 0 && TextUtils.isDigitsOnly(this.layoutHeight) && Integer.valueOf(this.layoutHeight) > 0) {
            this.layoutHeight += "px";
        }

        showContent(context);
    }

    private void notifyLoaded(){
        mraidController.onLoaded();
        loaded = true;
    }

    private void showContent(Context context) {
        this.context = context;
        webView = new WebView(getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Move events are swallowed and never reach the WebView, so the ad cannot be
                // scrolled by dragging; every other action counts as a user touch.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    userTouched = true;
                    return super.onTouchEvent(event);
                }
                return true;
            }
        };
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(UserAgent.getUserAgentMainThread());
        webView.setWebChromeClient(new ConsoleChromeClient());
        webView.setWebViewClient(new MraidInterceptingClient());
        // Below API 17 every public method, getClass() too, would reach the ad's script.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(mraidController, "MraidController");
        }
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering on API 11 and above.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Interstitials get no overscroll glow or bounce.
        if (this.adResponse.getType() == Ad.Type.INTERSTITIAL && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Registered before any load so the controller can call back into this view as soon as the
        // page runs.
        mraidController.setJsInterface(this);
        // The first build uses RelativeLayout parameters.
        updateLayout(true);

        // center webview inside BannerView
        RelativeLayout.LayoutParams params = new  RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(webView, params);

        // setup last orientation
        lastOrientation = AppUtils.getScreenWidthPx() > AppUtils.getScreenHeightPx() ? 1 : 0;

        try {
            // display ad content
            String adData = adResponse.getData();
            String url = adResponse.getDataUrl();
            String baseUrl = EmitterConfig.getEmitterHost();

            // A data URL takes priority over inline code. On API 11 and above the WebView fetches
            // it directly, and MraidInterceptingClient serves mraid.js.
            if (url != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webView.loadUrl(url);
                    notifyLoaded();
                    return;
                }
                else {
                    // for API level < 11 the ad code is fetched here and loaded as data
                    StringResponseHandler loader = new StringResponseHandler();
                    // Below API 11 the ad HTML is fetched synchronously on this thread. The base
                    // URL is taken from the ad URL so its relative links resolve.
                    adData = (String) loader.loadUrl(url);
                    baseUrl = HttpClient.getBaseUrl(url);
                }
            } 

            // for API level < 11 mraid.js is inlined into the script tag
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Below API 11 requests cannot be intercepted, so the first script tag that loads
                // mraid.js is replaced by an open script tag followed by the MRAID source inline.
                adData = adData.replaceFirst("<\\s*script\\s+src\\s*=\\s*\"\\s*mraid.js\\s*\"\\s*>", "<" + "script" + ">" + MraidController.getMraidJs());
            }
            
            // The trailing script zeroes the body margin and padding so the ad sits flush in the
            // view.
            adData += "<" + "script" + ">document.body.style.margin='0';document.body.style.padding='0';</" + "script" + ">";
            webView.loadDataWithBaseURL(baseUrl, adData, "text/html", "UTF-8", null);
            // Marks the view loaded right after the load call, not when the page completes.
            notifyLoaded();
        } catch (Throwable e) {
            // Any failure, including absent ad data, is only logged, and loaded stays false.
            Logger.d(TAG + " Exception in show content", e);
        }
    }

    @SuppressLint("InlinedApi")
    private void updateLayout(boolean firstBuild) {
        width = 0;
        height = 0;
        // Preview sizes, when set, override whatever sizes were passed in.
        if(PreviewSettings.getPreviewWidth() != null) {
            layoutWidth = PreviewSettings.getPreviewWidth();
        }
        if(PreviewSettings.getPreviewHeight() != null) {
            layoutHeight = PreviewSettings.getPreviewHeight();
        }
        final float density = context.getResources().getDisplayMetrics().density;

        // Both strings must be non-empty; otherwise width and height end at 0 and the layout
        // parameters are left unchanged.
        if (layoutWidth.length() > 0 && layoutHeight.length() > 0) {
            width = AppUtils.parseLayoutValue(layoutWidth, density);
            height = AppUtils.parseLayoutValue(layoutHeight, density);

            if (height == 0) {
                // get reported ad size or set the default value
                if (adResponse.getHeight() > 0) {
                    // Converts dp to pixels with rounding; a 50 dp height at density 2 gives 100
                    // px.
                    height = (int)(adResponse.getHeight() * density + 0.5f);
                } else {
                    height = (int)(50 * density + 0.5f);
                }
            }

            if (width == 0) {
                // get reported ad size or set the default value
                if (adResponse.getWidth() > 0) {
                    width = (int)(adResponse.getWidth() * density + 0.5f);
                } else {
                    width = (int)(300 * density + 0.5f);
                }

                // compute and set height and width if layoutWidth is set only
                if (layoutWidth.equals(String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT))) {
                    float screenWidth = AppUtils.getScreenWidthPx();
                    if (screenWidthIn > 0) {
                        Logger.d("setLayoutParams screenWidthIn ");
                        screenWidth = screenWidthIn;
                    }
                    Logger.d("setLayoutParams screenWidth " + screenWidth);
                    float multiplicator = (screenWidth / width);
                    width = ViewGroup.LayoutParams.MATCH_PARENT;
                    int tmpHeight = (int)(multiplicator * height + 0.5f);
                    height = tmpHeight > height ? height : tmpHeight;
                }
            }

            Logger.d("setLayoutParams change mStrLayoutWidth " + layoutWidth + " mWidth "+ width + " mStrLayoutHeight " + layoutHeight + " mHeight " + height);


            // set layout
            if (firstBuild) {
                Logger.d("setLayoutParams firstBuild ");
                // Later builds switch to centered FrameLayout parameters.
                setLayoutParams(new RelativeLayout.LayoutParams(width, height));  // for first built use RelativeLayout
            } else {
                Logger.d("setLayoutParams secondBuild ");
                setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
            }
        }
    }
    
    // method for changing banner dimensions in specific situations that must be handled
    public void changeSize(String layoutWidth, String layoutHeight) {
        // Only dimensions that differ from the stored strings are replaced and px-normalized, and
        // a relayout happens only if at least one changed.
        boolean doResize = false;
        if (!layoutWidth.equals(this.layoutWidth)) {
            this.layoutWidth = layoutWidth;
            if(this.layoutWidth.length() > 0 && TextUtils.isDigitsOnly(this.layoutWidth) && Integer.valueOf(this.layoutWidth) > 0) {
                this.layoutWidth += "px";
            }
            doResize = true;
        }
        if (!layoutHeight.equals(this.layoutHeight)) {
            this.layoutHeight = layoutHeight;
            if(this.layoutHeight.length() > 0 && TextUtils.isDigitsOnly(this.layoutHeight) && Integer.valueOf(this.layoutHeight) > 0) {
                this.layoutHeight += "px";
            }
            doResize = true;
        }
        
        if (doResize) {
            updateLayout(false);
        }
    }

    @Override
    public void invokeJavascript(final String js) {
        // Posted to the handler of the thread that built the view, so the controller can call this
        // from any thread; the javascript: URL runs the code in the loaded page.
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Forwards page console messages to Logger at the matching level, prefixed with source and
     * line when known. Returning false leaves WebView's default console handling in place.
     */
    final class ConsoleChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String logMsg = "[JS] ";
            String sourceId = consoleMessage.sourceId();
            if (sourceId != null && sourceId.length()>0)
                logMsg += consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " - ";
            logMsg += consoleMessage.message();

            switch (consoleMessage.messageLevel()) {
            case TIP: Logger.i(logMsg);
                break;
            case ERROR: Logger.e(logMsg);
                break;
            case WARNING: Logger.w(logMsg);
                break;
            case DEBUG:
            case LOG: Logger.d(logMsg);
                break;
            default:
                break;
            }
            
            return false;
        }
    }
    
    /**
     * Serves any request whose URL ends in mraid.js from the local MRAID source, with one override
     * for the URL-string callback and one for the request-object callback.
     */
    final class MraidInterceptingClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.endsWith("mraid.js")) {
                return createMraidJsResponse();
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }
        
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request.getUrl().toString().endsWith("mraid.js")) {
                return createMraidJsResponse();
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // User touched the banner, we should open external browser
            if (userTouched) {
                // The flag is cleared so only the first navigation after a touch opens externally.
                // Navigations without a touch return false and load inside the WebView.
                userTouched = false;
                AppUtils.sendOpenUrlIntent(url);
                return true;
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse createMraidJsResponse() {
            String mraidJs = MraidController.getMraidJs();
            InputStream is = null;
            // When no MRAID source exists, the response carries a null stream and the event is
            // logged.
            if (mraidJs != null) {
                is = new ByteArrayInputStream(mraidJs.getBytes());
            } else {
                Logger.d(TAG + " createMraidJsResponse()    returning a 404");
            }
            return new WebResourceResponse("text/javascript", "UTF-8", is);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only billboards react, and only when the measured size differs from the full screen. An
        // orientation change always adopts the measured width and relayouts. In the same
        // orientation, a relayout happens only for a new width narrower than the screen, so
        // repeated measures at one width do not relayout again.
        if (adResponse.getType()  == Ad.Type.BILLBOARD) {
            int width  = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (height != AppUtils.getScreenHeightPx() || width != AppUtils.getScreenWidthPx()) {
                int orientation = 0;
                if (AppUtils.getScreenWidthPx() > AppUtils.getScreenHeightPx()) {
                    orientation = 1;
                }
                if(lastOrientation != orientation) {
                    Logger.d("setLayoutParams screenWidthIn 1111");

                    screenWidthIn = width;
                    updateLayout(false);

                } else {

                    if (width < AppUtils.getScreenWidthPx() && screenWidthIn != width) {
                        Logger.d("setLayoutParams screenWidthIn 222");
                        screenWidthIn = width;
                        updateLayout(false);
                    }
                }
                // Recorded after every off-screen-sized measure so the next call compares against
                // it.
                lastOrientation = orientation;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
}
