package app.bridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the WebView on the bundled page: navigation outside file:///android_asset/ is refused. */
public class NavigationGuard extends WebViewClient {
    /**
     * Returning true cancels the load, so only asset URLs go ahead.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view,String url){return !url.startsWith("file:///android_asset/");}
}
