package com.taltaro.pos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.taltaro.pos.printer.TaltaroPrinterBridge;

/** Launcher: shows the POS page in a WebView, with the printer bridge as AndroidPrinter. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        TaltaroPrinterBridge bridge = new TaltaroPrinterBridge(this, webView);
        bridge.register();
        webView.loadUrl(getString(R.string.pos_url));
        bridge.autoReconnect();
    }
}
