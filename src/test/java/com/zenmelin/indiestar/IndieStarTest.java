/*
 * Checks the IndieStar calls that fetch JSON lists or share points from the admin server, each
 * test against a fresh AdPortalServer on a random local port. setUp points
 * IndieStar.admin_server_url at it and restarts the game with two close handlers, and tearDown
 * stops it. A page job either starts IndieStarView with a URL on IndieStar.server_url or skips the
 * page and sends Popup_Closed to each handler. It skips when the list is empty or the server is
 * gone, and assertClosedWithoutPage checks that case.
 */
package com.zenmelin.indiestar;

import static com.zenmelin.indiestar.IndieStarViewTest.CLOSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import adportal.AdPortalServer;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The jobs that ask the ad portal's admin server, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IndieStarTest {
    private Application app;
    private AdPortalServer portal;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        portal = new AdPortalServer();
        IndieStar.admin_server_url = portal.url();
        IndieStarViewTest.startGame();
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** The page that the last call opened, or null when it opened none. */
    private String opened() {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous one.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(IndieStarView.class.getName(), started.getComponent().getClassName());
        // The page URL is checked through the static IndieStarView.URL rather than through the
        // intent.
        return IndieStarView.URL;
    }

    private void assertClosedWithoutPage() {
        assertNull(opened());
        // Both handlers registered in startGame must have been told, in registration order.
        assertEquals(CLOSED, UnityPlayer.messages);
        // Cleared so a later check in the same test starts from no messages.
        UnityPlayer.messages.clear();
    }

    @Test
    public void popupOpensTheAdsUnlessNoneOrHiddenToday() {
        // An ad for another app leaves com.game's list empty, so no page opens.
        portal.addPopupAd("com.other", "{\"id\":1}");
        IndieStar.Popup(app);
        assertClosedWithoutPage();

        portal.addPopupAd("com.game", "{\"id\":2}");
        IndieStar.Popup(app);
        assertEquals("http://" + IndieStar.server_url + "/ad/AOS?aid=com.game", opened());
        assertTrue(IndieStarView.shouldCheckOpenPop);

        // Hiding for today through any view instance makes the next Popup skip the page, even
        // though the ad is still listed.
        Robolectric.buildActivity(IndieStarView.class).create().get().setDontShowToday();
        IndieStar.Popup(app);
        assertClosedWithoutPage();
    }

    @Test
    public void moreGamesOpenTheirPagesWhenThereAreBanners() {
        // With no banners added, both more-games calls close without a page.
        IndieStar.MoreGame(app);
        assertClosedWithoutPage();
        IndieStar.MoreGameSimple(app);
        assertClosedWithoutPage();

        portal.addMoreGame("com.game", "{\"id\":3}");
        IndieStar.MoreGame(app);
        // Both calls depend on the one list that addMoreGame fills, /ad/moregamesimple, yet
        // MoreGame opens its own page path.
        assertEquals("http://" + IndieStar.server_url + "/moreGame/AOS?aid=com.game", opened());
        IndieStar.MoreGameSimple(app);
        assertEquals("http://" + IndieStar.server_url + "/moreGameSimple/AOS?aid=com.game", opened());
    }

    @Test
    public void gameNoticeAsksInTheDeviceLanguage() {
        // A French notice does not match Robolectric's default English locale, so the job sends
        // lang=en and finds none.
        portal.addNotice("com.game", "fr", "{\"id\":4}");
        IndieStar.GameNoticePopup(app);
        assertClosedWithoutPage();

        portal.addNotice("com.game", "en", "{\"id\":5}");
        IndieStar.GameNoticePopup(app);
        assertEquals("http://" + IndieStar.server_url + "/notice/AOS?aid=com.game&lang=en", opened());
    }

    @Test
    @Config(qualifiers = "es-rMX")
    public void gameNoticeAddsTheCountryForSpanish() {
        // With Spanish in Mexico, lang carries the country (es-MX), while English above sent only
        // en.
        portal.addNotice("com.game", "es-MX", "{\"id\":6}");
        IndieStar.GameNoticePopup(app);
        assertEquals("http://" + IndieStar.server_url + "/notice/AOS?aid=com.game&lang=es-MX", opened());
    }

    @Test
    public void shareLinkEarnsPointsToConsume() throws Exception {
        String link = IndieStar.GetShareUrl(app, "com.game", "123456");
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        // The expected key is the MD5 of the advertising id, "_" and the package name.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((adId + "_com.game").getBytes("UTF-8"));
        // %032x keeps the leading zeros that BigInteger drops, so a digest starting 0x0a gives
        // "0a…" and not "a…".
        String key = String.format("%032x", new BigInteger(1, md5));
        assertEquals("http://share.adportal.example/share/click/AOS?key=" + key, link);
        // Making the link registers the key with the server, which starts it at zero points.
        assertTrue(portal.hasKey(key));
        assertEquals("0,0,0", IndieStar.GetBalance(key));

        new JSONParser().getJSONFromUrl(link.replace("http://share.adportal.example", portal.url()));
        assertEquals("1,1,1", IndieStar.GetBalance(key));
        // Asking for 5 of 1 point fails with -1 and leaves the points; taking 1 returns 0, the
        // points left.
        assertEquals(-1, IndieStar.Consume(key, 5));
        assertEquals(0, IndieStar.Consume(key, 1));
        // Consuming lowers only the current count, so today and total stay at 1.
        assertEquals("1,0,1", IndieStar.GetBalance(key));
        // An unknown key gives an empty string, not zeros.
        assertEquals("", IndieStar.GetBalance("unknown"));
    }

    @Test
    public void withoutServerTheJobsTellTheGameOrFail() {
        portal.addPopupAd("com.game", "{\"id\":7}");
        portal.addMoreGame("com.game", "{\"id\":8}");
        // Stopping after adding items makes every request fail, so the lists' contents no longer
        // matter.
        portal.stop();
        IndieStar.Popup(app);
        assertClosedWithoutPage();
        IndieStar.MoreGameSimple(app);
        assertClosedWithoutPage();
        // Without a server, Consume gives -1 and GetBalance "", the same as for an unknown key
        // above.
        assertEquals(-1, IndieStar.Consume("key", 1));
        assertEquals("", IndieStar.GetBalance("key"));
    }
}
