/*
 * Robolectric tests that drive MainActivity through the JavaScript bridge it registers as "FromJS"
 * on its WebView, and check the results through shadows: toasts, dialogs, the clipboard, started
 * intents, the WebView's last loaded URL and the shadow media player. The AppSite server starts
 * once for the class so that the ads and caller requests get answers. Each test gets a fresh
 * activity from start(), and lastJS() sees the javascript: URLs the activity injects.
 */
package com.fenleza.unknown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.AppSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private MainActivity.jsInterface bridge;
    /**
     * Filled in by the create listener in start(), so it holds the shadow of the newest
     * MediaPlayer the activity made.
     */
    private ShadowMediaPlayer player;

    /**
     * Runs once because AppSite.main binds a fixed port, and binding it again for each test would
     * fail.
     */
    @BeforeClass
    public static void startAppSite() throws Exception {
        AppSite.main(new String[0]);
    }

    @Before
    public void start() {
        // The listener runs for every MediaPlayer created; EMULATE makes wrong-state calls act as
        // on a device instead of throwing.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            player = shadow;
        });
        // Every data source reports a 100 ms duration, so playback finishes within the idle time
        // used in the sound test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup() moves the activity through create, start and resume, so the page and the bridge
        // exist before any test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // The cast fails if the object under "FromJS" is of another type.
        bridge = (MainActivity.jsInterface) shadowOf(webView).getJavascriptInterface("FromJS");
    }

    private String lastJS() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Sends both down and up so the activity's back handling sees a whole key press.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsWithPageAndBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", lastJS());
        assertTrue(bridge != null);
        for (String asset : new String[] {"index.html", "jquery.min.js", "click.wav"}) {
            activity.getAssets().open(asset).close();
        }
        // Returning true keeps the WebView on its page and hands the link to an external view
        // intent, as the next two asserts check.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://appsite.example/"));
        assertEquals("http://appsite.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("file:///android_asset/index.html", lastJS());
    }

    @Test
    public void toastAndAlert() {
        bridge.ToAndroid("AndroidToast", "جارٍ البحث");
        assertEquals("جارٍ البحث", ShadowToast.getTextOfLatestToast());

        bridge.ToAndroid("AndroidAlert", "أدخل الرقم");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("أدخل الرقم", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.alert_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void copyAndPaste() {
        bridge.ToAndroid("Paste", "");
        // An empty clipboard still calls Paste with an empty string, with quotes and slashes
        // escaped inside the injected script.
        assertEquals("javascript:$(document).append(\"<script type=\\\"text\\/javascript\\\">Paste(\\\"\\\");<\\/script>\");", lastJS());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        bridge.ToAndroid("Copy", "0501234567");
        assertEquals("0501234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("تم وضع الرقم 0501234567 في الذاكرة", ShadowToast.getTextOfLatestToast());

        // Single quotes are passed through unescaped inside the double-quoted argument.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "'0559876543'"));
        bridge.ToAndroid("Paste", "");
        assertEquals("javascript:$(document).append(\"<script type=\\\"text\\/javascript\\\">Paste(\\\"'0559876543'\\\");<\\/script>\");", lastJS());
    }

    @Test
    public void backKeyGoesToStartThenExits() {
        pressBack();
        assertEquals("كرر الضغطة للخروج", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:goPage('Start');", lastJS());
        assertFalse(activity.isFinishing());

        // After 2 s the next press again counts as a first press, so a second toast shows and the
        // activity stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pressBack();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // Pressed right after the previous one, this press finishes the activity.
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsAndCallerReadAppSite() {
        bridge.ToAndroid("ADS", "/Service/Unknown/ads.php");
        assertEquals("javascript:$('.ADS').html(\"<a href='http:\\/\\/appsite.example\\/'>إعلان: اعرف من المتصل بك قبل أن ترد<\\/a>\");", lastJS());

        bridge.ToAndroid("Caller", "number=0112345678");
        // Apostrophes in the looked-up name arrive as &#39; entities.
        assertEquals("javascript:$('#CallerName').html(\"مطعم &#39;الريان&#39;<script type=\\\"text\\/javascript\\\">FixCaller();<\\/script>\");", lastJS());

        // Once the WebView shows another URL, a caller lookup must load nothing new.
        webView.loadUrl("about:blank");
        bridge.ToAndroid("Caller", "number=0500000000");
        assertEquals("about:blank", lastJS());
    }

    @Test
    public void soundPlaysAtVolumeAndAgainAfterEnd() {
        bridge.ToAndroid("SoundVolume", "0.3");
        bridge.ToAndroid("SoundPlay", "click.wav");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.3f, player.getLeftVolume(), 0f);

        // One second exceeds the 100 ms duration, so playback ends; IDLE shows the player was
        // reset and can start again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
        bridge.ToAndroid("SoundPlay", "click.wav");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
