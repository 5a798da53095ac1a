package it.fenrelin.brewonline.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Allarme di fine step: riapre l'app, che trova il timer scaduto
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent apri = new Intent(context, MainActivity.class);
        apri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(apri);
    }
}
