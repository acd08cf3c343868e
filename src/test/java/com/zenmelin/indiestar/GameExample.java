/*
 * Plays one scripted session of the plug-in against a local AdPortalServer and prints what happens
 * rather than asserting it. A popup ad is queued, IndieStar opens its popup from a bare Activity
 * and the back key closes it. Then a share link is made, clicked once and one point consumed. The
 * last line prints the close-handler messages that the game's scripts would receive.
 */
package com.zenmelin.indiestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import adportal.AdPortalServer;

import com.unity3d.player.UnityPlayer;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does a Unity game's part, under Robolectric: not a test, run it with
 * mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        AdPortalServer portal = new AdPortalServer();
        portal.addPopupAd("com.example.game", "{\"title\":\"Try our new game\"}");
        IndieStar.admin_server_url = portal.url();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        IndieStar.Start("example-app", "com.example.game");
        IndieStar.RegisterCloseHandler("GameManager", "OnPopupClosed");
        IndieStar.Popup(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        // Robolectric only records started activities, so the recorded intent is replayed here to
        // create the popup for real.
        IndieStarView popup = Robolectric.buildActivity(IndieStarView.class, started).setup().get();
        WebView page = ReflectionHelpers.getField(popup, "webView");
        System.out.println("popup opened: " + shadowOf(page).getLastLoadedUrl());
        popup.onBackPressed();

        String link = IndieStar.GetShareUrl(game, "com.example.game", "123456789");
        System.out.println("share link: " + link);
        // The key is everything after "key=", which IndieStarTest expects to end the link.
        String key = link.substring(link.indexOf("key=") + 4);
        new URL(link.replace("http://share.adportal.example", portal.url())).openStream().close();
        // After one click the balance reads "1,1,1".
        System.out.println("a friend opened the link; balance (today,current,total): " + IndieStar.GetBalance(key));
        System.out.println("Consume(key, 1) left: " + IndieStar.Consume(key, 1));
        System.out.println("the game received: " + UnityPlayer.messages);
        portal.stop();
    }
}
