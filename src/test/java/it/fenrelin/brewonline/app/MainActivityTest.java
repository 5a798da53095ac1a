/*
 * Robolectric tests of the app's main screen: each one builds MainActivity from the package's
 * launch intent and drives its WebView through the shadow's recorded state and WebViewClient
 * callbacks invoked by hand. They check the first load and settings, screen tracking and the
 * banner request, and which views show while a page loads. They also cover when the timer button
 * appears and what it passes to TimerActivity, the offline page, the options menu, back navigation
 * and the reopening of a saved timer file.
 */
package it.fenrelin.brewonline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The Robolectric application; its files dir is where the saved timer file is written.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Come Android: l'intent di avvio del launcher, dal manifest
    private MainActivity avvia()
    {
        Intent avvio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry no longer points at MainActivity.
        assertEquals(MainActivity.class.getName(), avvio.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so the first page load in onCreate has
        // already happened before any assertion.
        return Robolectric.buildActivity(MainActivity.class, avvio).setup().get();
    }

    private WebView web(MainActivity a)
    {
        return (WebView) a.findViewById(R.id.activity_main_webview);
    }

    private int visibilita(MainActivity a, int id)
    {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void navigaIlSito()
    {
        MainActivity a = avvia();
        WebView web = web(a);
        assertEquals("http://www.hopbox.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("androidapp", web.getSettings().getUserAgentString());
        // The Tracker keeps every hit it sent, and its last one is tagged with the screen name set
        // before sending.
        List<Map<String, String>> hit = ((Tracker) Analytics.getTracker(a, Analytics.TrackerName.APP_TRACKER)).inviati;
        assertEquals("MainActivity", hit.get(hit.size() - 1).get("&cd"));
        // Non-null only once loadAd has been called on the banner.
        assertNotNull(((AdView) a.findViewById(R.id.adView)).richiesta);

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow does not load pages, so calling the client callbacks directly is how the
        // loading and finished states are reached.
        client.onPageStarted(web, "http://www.hopbox.example/", null);
        assertEquals(View.VISIBLE, visibilita(a, R.id.progressBar1));
        assertEquals(View.VISIBLE, visibilita(a, R.id.textView1));
        assertEquals(View.GONE, web.getVisibility());
        client.onPageFinished(web, "http://www.hopbox.example/");
        assertEquals(View.GONE, visibilita(a, R.id.imageView1));
        assertEquals(View.GONE, visibilita(a, R.id.textInfo));
        assertEquals(View.GONE, visibilita(a, R.id.progressBar1));
        assertEquals(View.GONE, visibilita(a, R.id.textView1));
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void pulsanteTimerSoloSullePagineRicetta()
    {
        MainActivity a = avvia();
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "http://www.hopbox.example/users/birrificio");
        // Only checks that the button is not VISIBLE, so either GONE or INVISIBLE passes.
        assertFalse(a.findViewById(R.id.btn_timer).getVisibility() == View.VISIBLE);
        client.onPageFinished(web, "http://www.hopbox.example/cooks/view/42/pils");
        assertEquals(View.VISIBLE, visibilita(a, R.id.btn_timer));
        // Starting any page load hides the button again.
        client.onPageStarted(web, "http://www.hopbox.example/users/logout", null);
        assertEquals(View.INVISIBLE, visibilita(a, R.id.btn_timer));
        // A recipe URL without the trailing name segment still yields id 42 on click.
        client.onPageFinished(web, "http://www.hopbox.example/cooks/view/42");
        a.findViewById(R.id.btn_timer).performClick();

        Intent timer = shadowOf(a).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals("42", timer.getStringExtra("id_ricetta"));
        // The parameters are empty, so TimerActivity has to fetch the steps from the server by id.
        assertEquals("", timer.getStringExtra("parametriRicetta"));
    }

    @Test
    public void senzaInternetPaginaRossa()
    {
        MainActivity a = avvia();
        WebView web = web(a);
        // The error callback swaps the page for HTML passed as data, so the check reads the last
        // loaded data rather than a URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.hopbox.example");
        String pagina = shadowOf(web).getLastLoadData().data;
        assertTrue(pagina.contains("color: red"));
        assertTrue(pagina.contains("devi essere collegato ad Internet"));
    }

    @Test
    public void menu()
    {
        MainActivity a = avvia();
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.menu_logout));
        shadowOf(a).clickMenuItem(R.id.menu_birrificio);
        // Menu items load their pages into the same WebView, read back as the last loaded URL.
        assertEquals("http://www.hopbox.example/users/birrificio", shadowOf(web(a)).getLastLoadedUrl());
        shadowOf(a).clickMenuItem(R.id.menu_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Informazioni", shadowOf(dialog).getTitle());
        shadowOf(a).clickMenuItem(R.id.menu_logout);
        assertEquals("http://www.hopbox.example/users/logout", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void indietroNellaCronologiaPoiEsce()
    {
        MainActivity a = avvia();
        // La cronologia che il web view tiene delle pagine caricate
        shadowOf(web(a)).pushEntryToHistory("http://www.hopbox.example/");
        shadowOf(web(a)).pushEntryToHistory("http://www.hopbox.example/users/birrificio");
        // The first back press returns to the first page, which leaves no history, so the second
        // press finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertFalse(web(a).canGoBack());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void riapreIlTimerSalvato() throws IOException
    {
        FileWriter fw = new FileWriter(new File(app.getFilesDir(), "brewonlineTimer.csv"));
        // The four-line layout TimerActivity writes on Start: end time on the elapsed-realtime
        // clock, selected step position, recipe id and recipe parameters; here step 1 of recipe
        // 42.
        fw.write("123456\n1\n42\nPils:0;Mash-in;65;60:0;Mash-out;78;10");
        fw.close();
        // Launching with the file present opens the timer at once, handing over the id and the
        // parameters line unchanged.
        MainActivity a = avvia();

        Intent timer = shadowOf(a).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals("42", timer.getStringExtra("id_ricetta"));
        assertEquals("Pils:0;Mash-in;65;60:0;Mash-out;78;10", timer.getStringExtra("parametriRicetta"));

        // Un file timer incompleto (senza id della ricetta) non si riapre: si apre il sito
        fw = new FileWriter(new File(app.getFilesDir(), "brewonlineTimer.csv"));
        fw.write("123456\n1");
        fw.close();
        a = avvia();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("http://www.hopbox.example", shadowOf(web(a)).getLastLoadedUrl());
    }
}
