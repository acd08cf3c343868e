/*
 * Checks, under Robolectric, the plug-in calls that only start activities, the popup's WebView and
 * its client, the JavaScript bridge object and the share activity. setUp restarts the game as
 * com.game with two close handlers and sets a fixed IndieStarView.URL, so each popup loads a known
 * page. startGame and CLOSED are shared with IndieStarTest. The view's private webView field is
 * read by reflection, and the bridge is looked up by the name "Android" it was added under.
 */
package com.zenmelin.indiestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that ask no server: CoverFlow, GameShare, the popup, its JavaScript bridge and IndieStarShare. */
@RunWith(RobolectricTestRunner.class)
public class IndieStarViewTest {
    /**
     * The messages one close sends: one per handler, in the order startGame registers them.
     */
    static final List<String> CLOSED = Arrays.asList(
            "GameManager.OnPopupClosed(Popup_Closed)", "Menu.OnClosed(Popup_Closed)");

    private Application app;

    /** Starts the game "com.game" as its scripts would, with two close handlers and no message yet. */
    static void startGame() {
        // Both static lists are cleared first because they can outlive a test, and a leftover
        // handler would add a third message.
        UnityPlayer.messages.clear();
        IndieStar.closeHandlers.clear();
        IndieStar.Start("app-1", "com.game");
        IndieStar.RegisterCloseHandler("GameManager", "OnPopupClosed");
        IndieStar.RegisterCloseHandler("Menu", "OnClosed");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        startGame();
        // A fixed page so load checks can compare against it, with only the orientation suffix
        // added.
        IndieStarView.URL = "http://web.example/ad/AOS?aid=com.game";
    }

    private IndieStarView openView() {
        // setup() runs create, start and resume, so the WebView has loaded its page by the time
        // the view is returned.
        return Robolectric.buildActivity(IndieStarView.class).setup().get();
    }

    private WebView webView(IndieStarView view) {
        return ReflectionHelpers.getField(view, "webView");
    }

    private JavaScriptInterface bridge(IndieStarView view) {
        return (JavaScriptInterface) shadowOf(webView(view)).getJavascriptInterface("Android");
    }

    @Test
    public void coverFlowOpensTheNoticePage() {
        // CoverFlow opens the notice path without a lang parameter, unlike GameNoticePopup in
        // IndieStarTest, and needs no list from the server.
        IndieStar.CoverFlow(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IndieStarView.class.getName(), started.getComponent().getClassName());
        assertEquals("http://" + IndieStar.server_url + "/notice/AOS?aid=com.game", IndieStarView.URL);
    }

    @Test
    public void gameShareOffersTheTextToShare() {
        IndieStar.GameShare(app, "Play with me");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void popupLoadsItsPageBehindASpinner() {
        IndieStarView view = openView();
        WebView webView = webView(view);
        // The view appends the orientation to the URL it was given: portrait in the default
        // configuration.
        assertEquals(IndieStarView.URL + "&orientation=portrait", shadowOf(webView).getLastLoadedUrl());

        // rl is the layout set as content, which holds either the spinner or the WebView.
        ViewGroup rl = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, IndieStarView.URL, null);
        // A second start, as a redirect gives, must not stack a second spinner.
        client.onPageStarted(webView, IndieStarView.URL + "&redirected", null);
        // While loading, the WebView is swapped out, so the spinner is the only child.
        assertEquals(1, rl.getChildCount());
        assertTrue(rl.getChildAt(0) instanceof ProgressBar);
        // Finishing puts the WebView back as the only child.
        client.onPageFinished(webView, IndieStarView.URL);
        assertEquals(1, rl.getChildCount());
        assertEquals(webView, rl.getChildAt(0));

        // True means the client handled the URL itself by loading it in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://web.example/next"));
        assertEquals("http://web.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "land")
    public void popupTellsTheLandscapeOrientation() {
        // The land qualifier makes the configuration landscape, which changes the suffix.
        assertEquals(IndieStarView.URL + "&orientation=landscape", shadowOf(webView(openView())).getLastLoadedUrl());
    }

    @Test
    public void backClosesThePopupAndTellsEveryHandler() {
        IndieStarView view = openView();
        view.onBackPressed();
        assertTrue(view.isFinishing());
        assertEquals(CLOSED, UnityPlayer.messages);
    }

    @Test
    public void bridgeClosesAndHidesThePopupForToday() {
        IndieStarView view = openView();
        bridge(view).IndieStarClose(false);
        assertTrue(view.isFinishing());
        assertEquals(CLOSED, UnityPlayer.messages);
        // Closing with false leaves shouldOpenPop true; closing with true below turns it false for
        // today.
        assertTrue(IndieStar.shouldOpenPop(app));

        view = openView();
        bridge(view).IndieStarClose(true);
        assertTrue(view.isFinishing());
        assertFalse(IndieStar.shouldOpenPop(app));
    }

    @Test
    public void bridgeToastsAndLinksToTheMarket() {
        IndieStarView view = openView();
        JavaScriptInterface bridge = bridge(view);
        bridge.toastMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // With no store that resolves the link, it opens as a plain view intent with no component,
        // and the referrer is from= followed by the game's package.
        bridge.linkToMarket("market://details?id=com.other");
        Intent browser = shadowOf(view).getNextStartedActivity();
        assertNull(browser.getComponent());
        assertEquals(Uri.parse("market://details?id=com.other&referrer=from=com.game"), browser.getData());

        // A fake Play Store entry for the SUPERSTAR_ form of the link; once it resolves, the
        // bridge targets that activity directly.
        ResolveInfo play = new ResolveInfo();
        play.activityInfo = new ActivityInfo();
        play.activityInfo.name = "com.android.vending.Store";
        play.activityInfo.packageName = "com.android.vending";
        play.activityInfo.applicationInfo = new ApplicationInfo();
        play.activityInfo.applicationInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=com.other&referrer=SUPERSTAR_com.game");
        // Robolectric resolves only intents registered this way, so the store is found only for
        // this exact action and URI.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), play);
        bridge.linkToMarket("market://details?id=com.other");
        Intent store = shadowOf(view).getNextStartedActivity();
        assertEquals("com.android.vending.Store", store.getComponent().getClassName());
        // With the store present, the referrer switches to SUPERSTAR_ followed by the game's
        // package.
        assertEquals(market, store.getData());
    }

    @Test
    public void shareActivityOpens() {
        // IndieStarShare only has to get through setup without finishing itself.
        assertFalse(Robolectric.buildActivity(IndieStarShare.class).setup().get().isFinishing());
    }
}
