package net.fenmeno.orbix;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;

/** Full-screen 3D viewer for scan results.  A WebView serves the viewer files
 *  bundled in this APK's assets under viewer/ through WebViewAssetLoader, with
 *  the scan results mapped at /results/ from the app's internal storage.
 *
 *  Extras: job (scan id), kind (splat|mesh), up (optional). */
public class ViewerActivity extends Activity {
    /**
     * The host WebViewAssetLoader serves from by default. Pages load over https from here, so file
     * access stays off.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        final String job = getIntent().getStringExtra("job");
        final String kind = getIntent().getStringExtra("kind");
        final String up = getIntent().getStringExtra("up"); // may be null

        WebView wv = new WebView(this);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);

        // Bundled assets under /assets/, scan results under /results/.
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/",
                new WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/results/",
                new WebViewAssetLoader.InternalStoragePathHandler(this,
                    new File(getFilesDir(), "results")))
            .build();

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // URLs outside the two registered paths get null and load normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }
            // Links inside the page must never navigate away from our origin.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest req) {
                // True cancels the navigation. Only links on this origin stay in the WebView.
                return !ORIGIN.equals(
                    req.getUrl().getScheme() + "://" + req.getUrl().getHost());
            }
        });
        // Lets the viewer page report load success or failure to the log.
        wv.addJavascriptInterface(new Object() {
            // Exposed to the page as window.Orbix; only annotated methods are callable.
            @JavascriptInterface
            public void loaded(int frame) {
                Log.i("Orbix", "viewer loaded " + kind + " " + frame);
            }
            @JavascriptInterface
            public void failed(String err) {
                Log.w("Orbix", "viewer failed " + kind + " " + err);
            }
        }, "Orbix");
        // Uri.encode also encodes '/', so a job id stays one path segment under /results/.
        String route = ORIGIN + "/results/" + Uri.encode(job) + "/";
        String url;
        // Any other kind, including none, opens the splat viewer.
        if ("mesh".equals(kind)) {
            // The whole result URL is encoded to sit inside one query value. up is added only when
            // given.
            url = ORIGIN + "/assets/viewer/mesh.html?mesh="
                + Uri.encode(route + "mesh.glb")
                + (up == null ? "" : "&up=" + Uri.encode(up));
        } else {
            url = ORIGIN + "/assets/viewer/splat.html?splat="
                + Uri.encode(route + "scene.splat")
                + "&view=" + Uri.encode(route + "view.json");
        }
        setContentView(wv);
        wv.loadUrl(url);
    }
}
