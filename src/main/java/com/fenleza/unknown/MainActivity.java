/*
 * Hosts a local HTML page from the app's assets in a WebView and lets its scripts call into
 * Android through one bridge object registered as FromJS. Page scripts call ToAndroid with an
 * action name and a string value, and the bridge answers by showing toasts or dialogs, playing
 * asset sounds, fetching text from a remote service or using the clipboard. Results go back to the
 * page as JavaScript run through JS, which uses the static browser field set at the end of
 * onCreate. The static context field is shared by the toast, dialog and asset-loading paths, and
 * the back key is caught for a two-press exit.
 */
package com.fenleza.unknown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class MainActivity extends Activity {

    /**
     * Written only as the last step of onCreate, so JS depends on onCreate having finished.
     */
    public static WebView myBrowser = null;
    static Context myActivity;
    /**
     * True means the next back press goes to the start page instead of exiting, and it starts out
     * true.
     */
    static Boolean fakeExit = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        super.onCreate(savedInstanceState);

        WebView myBrowser = findViewById(R.id.webview);

        MainActivity.myActivity = MainActivity.this;

        myBrowser.setSelected(false);
        myBrowser.clearCache(true);
        myBrowser.setSoundEffectsEnabled(true);

        myBrowser.getSettings().setPluginState(WebSettings.PluginState.ON);

        myBrowser.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        myBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myBrowser.getSettings().setAppCacheEnabled(false);

        myBrowser.getSettings().setBuiltInZoomControls(false);
        myBrowser.getSettings().setSupportZoom(false);

        myBrowser.getSettings().setAllowFileAccess(true);
        myBrowser.getSettings().setJavaScriptEnabled(true);
        myBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        myBrowser.getSettings().setSupportMultipleWindows(true);
        myBrowser.getSettings().setDomStorageEnabled(true);

        myBrowser.getSettings().setGeolocationEnabled(true);
        myBrowser.getSettings().setSaveFormData(true);

        myBrowser.setWebChromeClient(new WebChromeClient());

        // A URL under the asset folder is loaded in this WebView, and any other URL is handed to
        // an external app through ACTION_VIEW and not loaded here.
        myBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("file:///android_asset/")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                view.loadUrl(url);
                return false;
            }
        });

        myBrowser.addJavascriptInterface(new jsInterface(), "FromJS");
        myBrowser.loadUrl("file:///android_asset/index.html");

        MainActivity.myBrowser = myBrowser;
    }

        /**
         * Runs script by loading a javascript: URL on the UI thread, because bridge methods are
         * called off that thread.
         */
        public void JS(final String Code) {

            this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.myBrowser.loadUrl("javascript:" + Code);
                }
            });
    }

    /**
     * Turns text into a double-quoted JavaScript string literal, with null becoming "". The % sign
     * is swapped for \x25 so it can't start a percent-escape inside the javascript: URL, so 50%
     * becomes "50\x25".
     */
    static String jsString(CharSequence text) {
        return org.json.JSONObject.quote(text == null ? "" : text.toString()).replace("%", "\\x25");
    }

    public static void showToast(String message) {
        Toast toast = Toast.makeText(MainActivity.myActivity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows a message that can't be cancelled, so only its single button, whose handler does
     * nothing, closes it.
     */
    public void showAlert(String message) {
        new AlertDialog.Builder(myActivity).setMessage(message).setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }

        }).setCancelable(false).create().show();
    }

    public class jsInterface {
        /**
         * One player per bridge instance, reused by every SoundPlay and SoundVolume call.
         */
        final MediaPlayer mp = new MediaPlayer();
        @JavascriptInterface
        public void ToAndroid(String jsFunction, String jsValue) {
            String HTML = "";
            // Picks an action by its exact name, and an unknown name does nothing.
            switch (jsFunction) {
                case "AndroidToast":
                    showToast(jsValue);
                    break;
                case "AndroidAlert":
                    showAlert(jsValue);
                    break;
                case "SoundPlay":
                    try {
                        // Resetting the player on completion puts it back in the idle state, so
                        // the next SoundPlay can set a new data source.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer m) {
                                m.seekTo(0);
                                m.stop();
                                m.reset();
                            }
                        });
                        // jsValue is a path inside the assets folder, and a missing file throws an
                        // IOException that is only logged.
                        AssetFileDescriptor fileDescriptor = myActivity.getAssets().openFd(jsValue);
                        mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                        fileDescriptor.close();
                        mp.prepare();

                        mp.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case "SoundVolume":
                    // The value must parse as a float and is used for both channels, so a
                    // non-numeric value throws a NumberFormatException that isn't caught here.
                    mp.setVolume(Float.valueOf(jsValue), Float.valueOf(jsValue));
                    break;
                case "ADS":
                    // jsValue is added to the end of the service address, and the response lines
                    // are joined with no separator. Any failure is swallowed and leaves HTML
                    // empty, so the block below is skipped.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://appsite.example" + jsValue).openStream()))) {
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            HTML += inputLine;
                        }
                    } catch (Exception e) {
                    }

                    if (HTML != "") {
                        // The ads element is cleared first and then filled with the fetched
                        // markup, which goes in unescaped.
                        JS("$('.ADS').html('');");
                        JS("$('.ADS').html(" + jsString(HTML) + ");");
                    }
                    break;
                case "Caller":
                    // jsValue becomes the query string of the lookup request. The response is
                    // HTML-encoded before insertion, then a script that calls FixCaller is added
                    // so the page runs it once the name is shown.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://appsite.example/Service/Unknown/getName.php?" + jsValue).openStream()))) {
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            HTML += inputLine;
                        }
                    } catch (Exception e) {
                    }

                    if (HTML != "") {
                        JS("$('#CallerName').html('');");
                        JS("$('#CallerName').html(" + jsString(android.text.TextUtils.htmlEncode(HTML) + "<script type=\"text/javascript\">FixCaller();</script>") + ");");
                    }
                    break;
                case "Copy":
                    // Devices older than Honeycomb only have the text-based clipboard API, so each
                    // API level gets its own manager.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(jsValue);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("Copied text", jsValue);
                        clipboard.setPrimaryClip(clip);
                    }

                    showToast("تم وضع الرقم " + jsValue + " في الذاكرة");
                    break;
                case "Paste":
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // jsString is applied twice. The inner call makes the clipboard text a
                        // literal argument to Paste, and the outer call quotes the whole script
                        // tag for append, and a null clipboard text becomes "".
                        JS("$(document).append(" + jsString("<script type=\"text/javascript\">Paste(" + jsString(clipboard.getText()) + ");</script>") + ");");
                        break;
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        JS("$(document).append(" + jsString("<script type=\"text/javascript\">Paste(" + jsString(clipboard.getText()) + ");</script>") + ");");
                        break;
                    }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press posts a reset of fakeExit after 2000 ms. A press at 0 s shows the toast
        // and goes to Start, and a second press at 1.5 s finds the flag false and falls through to
        // the default back action. A press at 3 s finds the flag reset and starts over.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fakeExit = true;
                }
            }, 2000);

            // The first back press returns to the start page instead of exiting
            if (fakeExit) {
                showToast("كرر الضغطة للخروج");
                fakeExit = false;
                JS("goPage('Start');");
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
