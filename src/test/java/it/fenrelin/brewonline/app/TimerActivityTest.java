/*
 * Robolectric tests of the brewing timer: TimerActivity is built from an intent carrying a recipe
 * id and a parameters line, either PARAMETRI or empty so that the steps come from the local recipe
 * server. Helpers read list rows and labels, advance the paused main looper by whole seconds, and
 * host a real MyService whose Messenger binder is handed to bindService, while the intent the
 * activity starts is passed to onStartCommand by hand. The tests follow selection, Start and Stop,
 * the countdown, the alarm and timer file, expiry, saved completion marks, rotation and back.
 */
package it.fenrelin.brewonline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import ricette.ServerRicette;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest
{
    // Mash-in 60 min; Saaz 2 min con stop a 1 min (dal passo dopo); Cascade 1 min; dry-hop Citra
    static final String PARAMETRI = "Pils:0;Mash-in;65;60:999;Saaz;100;2:999;Cascade;100;1:999;Citra;0;-10";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file MainActivity reads at launch to reopen a running timer.
     */
    private final File fileTimer = new File(app.getFilesDir(), "brewonlineTimer.csv");
    /**
     * Set only by ospitaServizio; destroying it after each test cancels its pending tick and
     * clears MyService's static running flag, which would otherwise carry into the next test.
     */
    private ServiceController<MyService> servizio;

    @After
    public void fine()
    {
        if (servizio != null)
        {
            servizio.destroy();
        }
    }

    private ActivityController<TimerActivity> apri(String id, String parametri)
    {
        Intent intent = new Intent(app, TimerActivity.class).putExtra("id_ricetta", id).putExtra("parametriRicetta", parametri);
        // setup() runs onCreate through resume, so the steps are already loaded; the controller is
        // returned for saveInstanceState and recreate.
        return Robolectric.buildActivity(TimerActivity.class, intent).setup();
    }

    private ListView lista(TimerActivity a)
    {
        return (ListView) a.findViewById(R.id.listSteps);
    }

    private View riga(TimerActivity a, int pos)
    {
        // A null convertView makes the adapter build a fresh row, so the row reflects the current
        // state of the steps.
        return lista(a).getAdapter().getView(pos, null, lista(a));
    }

    private void seleziona(TimerActivity a, int pos)
    {
        lista(a).performItemClick(riga(a, pos), pos, pos);
    }

    private String testo(TimerActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void secondi(int s)
    {
        // Runs every task the main looper has due within s seconds of looper time, which includes
        // one MyService tick per second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    private ShadowAlarmManager allarmi()
    {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifiche()
    {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // La parte dell'host: crea il servizio e consegna il suo binder a chi lo lega
    private void ospitaServizio()
    {
        servizio = Robolectric.buildService(MyService.class).create();
        // Robolectric answers a bindService for MyService with this Messenger binder, so the
        // activity talks to the built service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), servizio.get().onBind(null));
    }

    // Start, e l'host consegna al servizio l'intent avviato
    private void start(TimerActivity a)
    {
        ospitaServizio();
        a.findViewById(R.id.btnStart).performClick();
        // Robolectric only records startService, so the recorded intent is passed on by hand;
        // clearing the list leaves later getNextStartedService calls to see new starts only.
        servizio.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 0);
        shadowOf(app).clearStartedServices();
        // Runs only what is already due without moving the clock, so the first tick, one second
        // away, has not fired yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stepDellaRicettaDalServer() throws IOException
    {
        // Loopback port 80, stopped in finally so a failing fetch still frees the port; the steps
        // are fetched during setup, so the server can go before the assertions.
        HttpServer server = ServerRicette.avvia(80);
        TimerActivity a;
        try
        {
            a = apri("12", "").get();
        }
        finally
        {
            server.stop(0);
        }
        ListAdapter steps = lista(a).getAdapter();
        assertEquals(5, steps.getCount());
        Step mash = (Step) steps.getItem(0);
        assertEquals("Mash-in", mash.getRicetta());
        assertEquals("60 minuti a 65°C", mash.getDettagli());
        assertEquals(3600, mash.getSecondi());
        // Stops are in seconds: 15 * 60 gives 900 for step 2, and step 3 has 0.
        assertEquals(15 * 60, ((Step) steps.getItem(2)).getStop());
        assertEquals(0, ((Step) steps.getItem(3)).getStop());
        assertEquals(app.getResources().getColor(R.color.luppoli), ((TextView) riga(a, 2).findViewById(R.id.textRicetta)).getCurrentTextColor());
        assertEquals("Dry-Hop", ((Step) steps.getItem(4)).getDettagli());
        assertTrue(riga(a, 4).isClickable());
        assertFalse(riga(a, 0).isClickable());
    }

    @Test
    public void ricettaSconosciutaOServerAssente() throws IOException
    {
        HttpServer server = ServerRicette.avvia(80);
        try
        {
            // An unknown id gets "-1" from the server and leaves the list empty.
            assertEquals(0, lista(apri("999", "").get()).getAdapter().getCount());
        }
        finally
        {
            server.stop(0);
        }
        // With the server stopped the fetch fails, which shows a toast and still no steps.
        TimerActivity a = apri("12", "").get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore di connessione!"));
        assertEquals(0, lista(a).getAdapter().getCount());
    }

    @Test
    public void stepCompletatiRicordatiPerRicetta() throws IOException
    {
        // Completion marks live in a file named after the recipe id.
        File fileRicetta = new File(app.getFilesDir(), "77");
        ActivityController<TimerActivity> c = apri("77", PARAMETRI);
        c.get().steps[0].setCompletato(1);
        c.saveInstanceState(new Bundle());
        // One value per step, each with a trailing comma, for the four steps of PARAMETRI.
        assertEquals("1,0,0,0,", new String(Files.readAllBytes(fileRicetta.toPath())));

        ActivityController<TimerActivity> riaperta = apri("77", PARAMETRI);
        TimerActivity a = riaperta.get();
        ImageView icona = (ImageView) riga(a, 0).findViewById(R.id.checkicon);
        // A completed step shows the presence_online icon; the others show none.
        assertEquals(android.R.drawable.presence_online, shadowOf(icona.getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) riga(a, 1).findViewById(R.id.checkicon)).getDrawable());

        shadowOf(a).clickMenuItem(R.id.menu_cancella_lista);
        assertFalse(fileRicetta.exists());
        assertNull(((ImageView) riga(a, 0).findViewById(R.id.checkicon)).getDrawable());
        // The first instance still holds step 0 as done, so saving it writes the file back, while
        // saving the cleared instance deletes it again.
        c.saveInstanceState(new Bundle());
        assertTrue(fileRicetta.exists());
        riaperta.saveInstanceState(new Bundle());
        assertFalse(fileRicetta.exists());

        // Una riga salvata più corta della ricetta: restano segnati gli step salvati
        Files.write(fileRicetta.toPath(), "1,".getBytes());
        // Only one saved value for four steps, yet step 0 comes back completed.
        assertEquals(1, apri("77", PARAMETRI).get().steps[0].getCompletato());
    }

    @Test
    public void selezioneStep()
    {
        TimerActivity a = apri("1", PARAMETRI).get();
        seleziona(a, 1);
        // Selecting a row fills the timer with the step's full time, 2 minutes here, along with
        // its name and details.
        assertEquals("00:02:00", testo(a, R.id.textIntValue));
        assertEquals("Saaz", testo(a, R.id.timerName));
        assertEquals("2 minuti a 100°C", testo(a, R.id.timerDettagli));

        start(a);
        // While the timer runs, selecting another row is refused: the name stays Saaz and an alert
        // explains why.
        seleziona(a, 0);
        assertEquals("Saaz", testo(a, R.id.timerName));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("E' già attivo un timer, premere il pulsante STOP per scegliere un nuovo Step", shadowOf(alert).getMessage());
    }

    @Test
    public void startAvviaServizioAllarmeEFile() throws IOException
    {
        TimerActivity a = apri("1", PARAMETRI).get();
        ospitaServizio();
        a.findViewById(R.id.btnStart).performClick();
        // Start with no step selected only shows a toast, and no service is started.
        assertEquals("Seleziona uno step dalla lista", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        seleziona(a, 0);
        // The clock stands still until the looper is idled, so the end computed before the click
        // matches the alarm exactly: now plus 3600 s for the 60-minute mash.
        long fine = SystemClock.elapsedRealtime() + 3600 * 1000;
        a.findViewById(R.id.btnStart).performClick();
        Intent avviato = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), avviato.getComponent().getClassName());
        assertEquals("Mash-in", avviato.getStringExtra("ricetta"));
        assertEquals("60 minuti a 65°C", avviato.getStringExtra("dettagli"));
        assertEquals(3600, avviato.getIntExtra("secondi", 0));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ShadowAlarmManager.ScheduledAlarm allarme = allarmi().peekNextScheduledAlarm();
        assertEquals(fine, allarme.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(allarme.operation).getSavedIntent().getComponent().getClassName());
        // Timer file lines: end time, selected position 0, recipe id 1, then the parameters.
        assertEquals(Arrays.asList(String.valueOf(fine), "0", "1", PARAMETRI), Files.readAllLines(fileTimer.toPath()));
        assertFalse(a.findViewById(R.id.btnStart).isEnabled());
        assertTrue(a.findViewById(R.id.btnStop).isEnabled());
    }

    @Test
    public void contoAllaRovesciaFinoAlloStop()
    {
        TimerActivity a = apri("1", PARAMETRI).get();
        seleziona(a, 1);
        long stop = SystemClock.elapsedRealtime() + 60 * 1000;
        start(a);
        assertTrue(MyService.isRunning());
        // L'allarme suona allo stop dello step (1 minuto)
        assertEquals(stop, allarmi().peekNextScheduledAlarm().triggerAtTime);
        secondi(1);
        // 120 s minus one tick shows as 00:01:59.
        assertEquals("00:01:59", testo(a, R.id.textIntValue));
        secondi(58);
        // 58 more ticks leave 61 s, shown as 00:01:01, and the service has not been stopped yet.
        assertEquals("00:01:01", testo(a, R.id.textIntValue));
        assertNull(shadowOf(app).getNextStoppedService());

        // Allo stop dello step (1 minuto) il servizio si ferma e la vista si scollega
        secondi(1);
        // The 60th tick leaves 60 s, the step's stop, and the display reads 00:00:00.
        assertEquals("00:00:00", testo(a, R.id.textIntValue));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        secondi(5);
        // Five more seconds leave the display at zero.
        assertEquals("00:00:00", testo(a, R.id.textIntValue));

        // Riaperto dopo lo stop: tempo esaurito, si passa al luppolo dopo
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.bip), new ShadowMediaPlayer.MediaInfo(500, 0));
        // The media info lets the shadow player load the bip sound when the reopened timer finds
        // the time used up.
        apri("1", PARAMETRI);
        // The next step named is Cascade, position 2 in PARAMETRI.
        assertEquals("Inserisci le nuove quantità e passa al prossimo Step: Cascade 1 minuti a 100°C", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void stopFermaTutto()
    {
        TimerActivity a = apri("1", PARAMETRI).get();
        seleziona(a, 0);
        start(a);
        // The service posts its notification under the service_started id.
        assertNotNull(shadowOf(notifiche()).getNotification(R.string.service_started));

        a.findViewById(R.id.btnStop).performClick();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Stop undoes everything Start set up: service, binding, alarm, notification, timer file
        // and button states.
        assertTrue(allarmi().getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifiche()).getNotification(R.string.service_started));
        assertFalse(fileTimer.exists());
        assertTrue(a.findViewById(R.id.btnStart).isEnabled());
        assertFalse(a.findViewById(R.id.btnStop).isEnabled());
    }

    @Test
    public void tempoEsaurito() throws PendingIntent.CanceledException, IOException
    {
        final ShadowMediaPlayer[] suono = new ShadowMediaPlayer[1];
        // A one-element array lets the lambda hand out the shadow of the player the activity
        // creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> suono[0] = shadow);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.bip), new ShadowMediaPlayer.MediaInfo(500, 0));
        TimerActivity a = apri("1", PARAMETRI).get();
        seleziona(a, 2);
        start(a);
        // The end time written on Start, the first line of the file.
        long fine = Long.parseLong(Files.readAllLines(fileTimer.toPath()).get(0));
        secondi(10);

        // Riaperto con tempo rimasto: il conto riprende dal tempo rimasto
        TimerActivity riaperta = apri("1", PARAMETRI).get();
        Intent ripreso = shadowOf(app).getNextStartedService();
        // Cascade lasts 60 s and 10 have passed, so 50 remain, shown as 00:00:50 and sent as the
        // service's new start value.
        int rimasti = (int) ((fine - SystemClock.elapsedRealtime()) / 1000);
        assertEquals(rimasti, ripreso.getIntExtra("secondi", 0));
        assertEquals(String.format("00:00:%02d", rimasti), testo(riaperta, R.id.textIntValue));
        // The same service instance; its restart clears the old tick before scheduling a new one.
        servizio.get().onStartCommand(ripreso, 0, 0);
        secondi(1);
        assertEquals(String.format("00:00:%02d", rimasti - 1), testo(riaperta, R.id.textIntValue));

        // Scade l'allarme: AlarmReceiver riapre l'app, MainActivity il timer
        secondi(50);
        // After 50 more seconds the stored end time is reached, so the next alarm is already due.
        ShadowAlarmManager.ScheduledAlarm allarme = allarmi().getNextScheduledAlarm();
        assertTrue(allarme.triggerAtTime <= SystemClock.elapsedRealtime());
        // The PendingIntent reaches AlarmReceiver once the looper is idled; it starts
        // MainActivity, whose launch reads the timer file and starts TimerActivity.
        allarme.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent avvio = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), avvio.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, avvio).setup().get();
        TimerActivity scaduta = Robolectric.buildActivity(TimerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Tempo Esaurito!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(ShadowMediaPlayer.State.STARTED, suono[0].getState());
        // The expired step at position 2 is marked completed, its notification text is rewritten
        // and the timer file is deleted.
        assertEquals(1, scaduta.steps[2].getCompletato());
        assertEquals("1 minuti a 100°C Step completato", shadowOf(shadowOf(notifiche()).getNotification(R.string.service_started)).getContentText());
        assertFalse(fileTimer.exists());
        assertEquals("00:00:00", testo(scaduta, R.id.textIntValue));
    }

    @Test
    public void rotazioneMantieneLoStato()
    {
        ActivityController<TimerActivity> c = apri("1", PARAMETRI);
        // Senza uno step scelto, dopo la rotazione nessuno step è selezionato
        assertNull(c.recreate().get().selezionato);
        seleziona(c.get(), 1);
        // recreate() rebuilds the activity as a rotation does, going through saved instance state.
        TimerActivity a = c.recreate().get();
        assertEquals("00:02:00", testo(a, R.id.textIntValue));
        assertEquals("Saaz", testo(a, R.id.timerName));
        assertEquals("2 minuti a 100°C", testo(a, R.id.timerDettagli));
        assertEquals("Saaz", a.selezionato.getRicetta());
        // With no timer running after rotation, Start is enabled and Stop is not.
        assertTrue(a.findViewById(R.id.btnStart).isEnabled());
        assertFalse(a.findViewById(R.id.btnStop).isEnabled());
    }

    @Test
    public void indietroConTimerAttivo()
    {
        TimerActivity a = apri("1", PARAMETRI).get();
        seleziona(a, 0);
        start(a);
        a.onBackPressed();
        // While a timer runs, back is refused with an alert.
        assertFalse(a.isFinishing());
        assertEquals("E' già attivo un timer, premere il pulsante STOP per tornare indietro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        a.findViewById(R.id.btnStop).performClick();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
