/*
 * Opening screen that either resumes a timer saved in a file or shows the hopbox website in a
 * WebView. onCreate runs Inizializza, and onResume runs it again while inizializzato is false.
 * Inizializza returns false only when the timer file exists but lacks a recipe-id line or cannot
 * be read, and it deletes that file first, so the retry takes the web branch. The WebViewClient
 * toggles the loading views and picks a recipe id out of cooks/view URLs. The timer button hands
 * that id to TimerActivity, while the back key and the menu act on the same WebView.
 */
package it.fenrelin.brewonline.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends Activity {
    /**
     * Written by onPageFinished and read by the timer button's click handler. It is an empty
     * string on any page that is not a cooks/view page.
     */
    String id_ricetta;
    ImageView image;
    /**
     * Set from Inizializza's result. It is false only after a bad timer file was deleted, which
     * makes onResume try again.
     */
    boolean inizializzato;
    private WebView mWebView;



    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Log.i("MainActivity", "OnCreate");
        inizializzato = Inizializza();


   }

    public boolean Inizializza()
    {
        Log.i("MainActivity","Inizializza");
        image = (ImageView) findViewById(R.id.imageView1);
        String filename = "brewonlineTimer.csv";
        File filetimer = new File(getBaseContext().getFilesDir(),filename);
        if(filetimer.exists()){
            try{
                BufferedReader br = new BufferedReader(new FileReader(filetimer));
                String line;
                // The first two lines are skipped. The third line is the recipe id and the fourth
                // is passed on as parametriRicetta. For a file holding the lines a, b, 42, xyz,
                // the extras are id_ricetta "42" and parametriRicetta "xyz".
                br.readLine();
                br.readLine();
                line = br.readLine();
                if(line == null){
                    // Thrown into the catch below so that a short file is handled like an
                    // unreadable one: it is deleted and false is returned.
                    throw new IOException("File timer senza id della ricetta");
                }
                Log.d("lettura file",line);
                Intent apriTimer = new Intent(MainActivity.this,TimerActivity.class);
                apriTimer.putExtra("id_ricetta", line);
                line = br.readLine();
                apriTimer.putExtra("parametriRicetta",line);
                br.close();
                // NEW_TASK with CLEAR_TASK starts TimerActivity in a fresh task, removing this
                // activity from it.
                apriTimer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(apriTimer);
            } catch (IOException e) {
                // File timer illeggibile: lo tolgo e onResume apre il sito
                filetimer.delete();
                // onResume runs right after onCreate, so the retry happens at once. Because the
                // file is now gone, the retry sets up the web view.
                return false;
            }


        }
        else {


        //Ottenimento Tracker
        Tracker t = Analytics.getTracker(this,
                Analytics.TrackerName.APP_TRACKER);
        t.setScreenName("MainActivity");
        t.send(new HitBuilders.AppViewBuilder().build());

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        mWebView = (WebView) findViewById(R.id.activity_main_webview);
        // Hidden until onPageFinished shows it together with hiding the splash and progress views.
        mWebView.setVisibility(View.GONE);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Replaces the whole user agent, so the server sees only this string.
        webSettings.setUserAgentString("androidapp");
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.imageView1).setVisibility(View.GONE);
                findViewById(R.id.textInfo).setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                findViewById(R.id.textView1).setVisibility(View.GONE);
                // Percorso dopo "http://www.hopbox.example/"
                String[] tokens = url.substring(26).split("/");
                // Reset on every page so that an id from an earlier recipe page is not reused.
                id_ricetta = "";
                if(tokens.length > 2 && tokens[0].equalsIgnoreCase("cooks") && tokens[1].equalsIgnoreCase("view") ){
                    id_ricetta = tokens[2];
                    findViewById(R.id.btn_timer).setVisibility(View.VISIBLE);


                }


            }
            // INVISIBLE hides the timer button while keeping its layout space. onPageFinished
            // shows it again only for recipe pages.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if(findViewById(R.id.btn_timer).getVisibility() == View.VISIBLE){
                    findViewById(R.id.btn_timer).setVisibility(View.INVISIBLE);
                }
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                findViewById(R.id.textView1).setVisibility(View.VISIBLE);
            }
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(String.valueOf(errorCode), description);
                // Only DNS failures are replaced with the inline offline page. All other errors go
                // to the default handling.
                if(errorCode == WebViewClient.ERROR_HOST_LOOKUP){
                    String summary = "<html><body><p style='color: red;text-align:center;font-size:xx-large;font-weight:bold;font-style:italic;'> BrewOnline</p><p style='color: red;text-align:center;'> Attenzione: devi essere collegato ad Internet per poter usare BrewOnline. <br> Controlla la connessione e riprova.</p></body></html>";
                    view.loadData(summary, "text/html", null);

                }
                else{
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
        mWebView.loadUrl("http://www.hopbox.example");
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on touch down or up if it lacks it. Returning false leaves the
        // touch for the WebView to handle as usual.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        Button btnTimer = (Button) findViewById(R.id.btn_timer);
        btnTimer.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent apriTimer = new Intent(MainActivity.this,TimerActivity.class);
                apriTimer.putExtra("id_ricetta", id_ricetta);
                // Passes empty parameters, unlike the resume path above, which passes the file's
                // fourth line.
                apriTimer.putExtra("parametriRicetta","");
                startActivity(apriTimer);
            }
        });}
        // Reached both after starting TimerActivity from the file and after setting up the web
        // view.
        return true;
    }
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("MainActivity","OnResume");



            if(inizializzato == false){
                inizializzato = Inizializza();
            }
    }
    @Override
    public void onBackPressed() {
        // Walks back through the WebView history first, and leaves the activity only when there is
        // none.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)  {
        switch(item.getItemId())  {
            // Both of the first two page entries, and the logout entry below, load into the same
            // WebView as the main site.
            case R.id.menu_birrificio:
                mWebView.loadUrl("http://www.hopbox.example/users/birrificio");
                break;
            case R.id.menu_about:
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.about_dialog);
                dialog.setTitle("Informazioni");
                dialog.show();
                break;
            case R.id.menu_logout:
                mWebView.loadUrl("http://www.hopbox.example/users/logout");
                break;
        }
        return false;
    }
}
