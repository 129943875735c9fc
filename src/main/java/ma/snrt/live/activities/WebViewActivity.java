/*
 * Shows one page in a JavaScript-enabled WebView, chosen by the "type" extra: a bundled about or
 * legal-terms HTML asset in the saved language, or a fixed web address for any other type. Nothing
 * loads when "type" is absent.
 */
package ma.snrt.live.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ma.snrt.live.R;

public class WebViewActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mWebView = (WebView) findViewById(R.id.webview);

        // Enable Javascript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Force links and redirects to open in the WebView instead of in a browser
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());

        //enable back button
        getSupportActionBar().setHomeButtonEnabled(true);

        //get page type
        Bundle bundle=getIntent().getExtras();
        String type=bundle.getString("type");

        if (type != null) {
            if (type.equalsIgnoreCase("about")){
                // The asset name takes the "lang" preference, default "ar"; with "fr" the about
                // page is about_fr.html.
                String locale = getSharedPreferences("snrt", MODE_PRIVATE).getString("lang","ar");
                mWebView.loadUrl("file:///android_asset/about_"+locale+".html");
            }
            else if (type.equalsIgnoreCase("gcu")){
                String locale = getSharedPreferences("snrt", MODE_PRIVATE).getString("lang","ar");
                mWebView.loadUrl("file:///android_asset/mentions_legales_"+locale+".html");
            }
            else{
                mWebView.loadUrl("http://www.broadcaster.example");
            }
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
