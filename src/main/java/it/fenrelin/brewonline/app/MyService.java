/*
 * Counts a step's seconds down on the main looper and pushes each new value, in arg1 of message 3,
 * to every client registered through the Messenger binder from onBind. Clients send 1 to register
 * and 2 to unregister, with replyTo set. onStartCommand reads the start value, posts a
 * notification and restarts the countdown, and onDestroy cancels it.
 */
package it.fenrelin.brewonline.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

// Servizio del timer: conta alla rovescia i secondi dello step e li invia ai client registrati
public class MyService extends Service
{
    /**
     * Static, so callers can check whether the service exists without binding to it; true from
     * onCreate to onDestroy.
     */
    private static boolean              isRunning = false;
    ArrayList<Messenger>                mClients = new ArrayList<Messenger>();
    final Messenger                     mMessenger = new Messenger(new IncomingHandler());
    final Handler                       timer = new Handler(Looper.getMainLooper());
    int                                 secondi;

    // Messaggi dai client: 1 registra, 2 cancella la registrazione
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    mClients.add(msg.replyTo);
                    break;
                case 2:
                    mClients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    // Ogni secondo scala il tempo e lo invia ai client (messaggio 3)
    private final Runnable conteggio = new Runnable()
    {
        public void run()
        {
            // Decrement comes before sending: from 120, the first tick one second later sends 119.
            secondi--;
            // Walking backwards keeps the indices valid when a dead client is removed mid-loop.
            for (int i = mClients.size() - 1; i >= 0; i--)
            {
                try
                {
                    mClients.get(i).send(Message.obtain(null, 3, secondi, 0));
                }
                catch (RemoteException e)
                {
                    mClients.remove(i);
                }
            }
            // The last message sent carries 0; if the intent had no secondi extra, the start is 0
            // and the single tick sends -1.
            if (secondi > 0)
            {
                timer.postDelayed(this, 1000);
            }
        }
    };

    public static boolean isRunning()
    {
        return isRunning;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i("MyService", "Service Started.");
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String ricetta = intent.getStringExtra("ricetta");
        String dettagli = intent.getStringExtra("dettagli");
        secondi = intent.getIntExtra("secondi", 0);
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.logo_icona, ricetta, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        notification.setLatestEventInfo(this, ricetta, dettagli, contentIntent);
        nm.notify(R.string.service_started, notification);
        // Clearing a pending tick first keeps a second start from running two countdowns at double
        // speed.
        timer.removeCallbacks(conteggio);
        timer.postDelayed(conteggio, 1000);
        // The system will not recreate this service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Keeps a pending tick from firing after destruction.
        timer.removeCallbacks(conteggio);
        Log.i("MyService", "Service Stopped.");
        isRunning = false;
    }
}
