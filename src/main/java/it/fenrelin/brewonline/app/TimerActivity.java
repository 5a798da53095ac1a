/*
 * Runs a step-by-step countdown for one recipe. It builds a list of steps from a parameter string
 * split on ':' and ';', downloading that string over HTTP when none is passed in. The user picks a
 * step, and StartTimer starts a MyService countdown plus an AlarmManager alarm set for the step's
 * stop point. The service sends the remaining seconds back through a Messenger pair;
 * IncomingHandler shows them and calls CheckValue, which stops the service once the stop point is
 * reached. Two private files carry state across restarts: brewonlineTimer.csv holds the running
 * timer, and a file named after the recipe id holds per-step completion flags. When AlarmTerminato
 * is set, onResume ends the step with a sound, a dialog and a notification.
 */
package it.fenrelin.brewonline.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class TimerActivity extends Activity
{
	/**
	 * Last remaining-seconds value reported by the service, clamped to the selected step's stop;
	 * onResume also sets it to the stop value when a timer has ended.
	 */
	int                                 totseconds = 0;
	/**
	 * Static flag that is true between onStart and onStop; within this class it is only logged.
	 */
	static boolean 						active = false;
	Button                              btnStart, btnStop;
	TextView                            textIntValue,timerName,timerDettagli;
	AlarmManager                        alarmManager;
	PendingIntent                       pendingIntent;
    Messenger mService = null;
    /**
     * Step currently shown in the timer area; null until the user picks a row or a saved position
     * is restored.
     */
    Step                                selezionato=null;
	/**
	 * Set as soon as bindService is requested, not when the connection arrives, so doUnbindService
	 * also checks mService separately.
	 */
	boolean                             mIsBound;
    /**
     * filename is the running-timer file; filericettaname is set to id_ricetta and names the
     * per-recipe completion file.
     */
    String                              filename="brewonlineTimer.csv",filericettaname,ricetta,id_ricetta;
    /**
     * timer_attivo is 1 while a countdown started here is running and blocks the back button;
     * selezionato_pos is the index of selezionato in steps.
     */
    int                                 selezionato_pos,timer_attivo,service_run;
    /**
     * Passed as replyTo in every message sent to the service, so the service's replies reach
     * IncomingHandler on the main thread.
     */
    final Messenger                     mMessenger = new Messenger(new IncomingHandler());
    /**
     * Set when the saved timer turns out to be finished at startup; onResume reads it to run the
     * end-of-step handling once and then clears it.
     */
    boolean                             AlarmTerminato;
    private NotificationManager         nm;
    View                                lastView;
    File                                filetimer,filericetta;
    Step[]                              steps;
    int[]                               completati;
    String                              parametri="";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        Log.i("TimerActivity","OnCreate");
   		Tracker t = Analytics.getTracker(this, Analytics.TrackerName.APP_TRACKER);
   		t.setScreenName("TimerActivity");
   		t.send(new HitBuilders.AppViewBuilder().build());
   		// The launching intent must carry both extras. An empty parametriRicetta makes the
   		// activity download the parameters from the server below.
   		id_ricetta = getIntent().getExtras().getString("id_ricetta"); //prende l id passato dall'altra activity
   		parametri = getIntent().getExtras().getString("parametriRicetta");
   		// Se i parametri sono vuoti li chiede al server tramite connessione
   		if (parametri.equals(""))
   		{
   	        InputStream is = null;
   		    try
   		    {
   		        HttpClient httpclient = new DefaultHttpClient();
   		        String url = "http://www.recipes.example/cooks/androidCook/" + id_ricetta;
   		        HttpPost httppost = new HttpPost(url);
   	            Log.i("connessione",url);
   	            // Lets network calls run on the main thread, so the blocking execute below is not
   	            // rejected by the thread policy.
   	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   	            StrictMode.setThreadPolicy(policy);
   	            HttpResponse response = httpclient.execute(httppost);
   		        HttpEntity entity = response.getEntity();
   		        is = entity.getContent();
   		    }
   		    catch(Exception e)
   		    {
	            // On a connection failure is stays null; the read below then throws, the empty
	            // catch absorbs it, and parametri stays empty.
	            Toast.makeText(getBaseContext(),"Errore di connessione! " + e.toString(), Toast.LENGTH_LONG).show();
   		        Log.i("Connessione","Error in http connection "+e.toString());
   		    }
   		    
   		    // Read response to string
   		    try
   		    {
   		        // Reads the body as ISO-8859-1 and joins the lines with no separator, so the whole
   		        // reply becomes a single string.
   		        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
   		        StringBuilder sb = new StringBuilder();
   		        String line;
   		        while ((line = reader.readLine()) != null)
   		        {
   		            sb.append(line );
   		        }
   		        is.close();
   		        String result=sb.toString();
   		        
   		        // A reply of exactly "-1" is only logged and leaves parametri unchanged.
   		        if(result.equalsIgnoreCase("-1"))
   		        {
   		            Log.i("Connessione","ERRORE! Nome utente o password errati ");
   		        }
   		        else
   		        {
   		            Log.i("risposta",sb.toString());
   		        	parametri = sb.toString(); //parametri della ricetta cooks
   		        }
   		    }
   		    catch(Exception ignored)
   		    {
   		    }
   		}
   		
   		// Field 0 is the recipe name and each later field is one step written as
   		// code;name;temperature;minutes. For example "X:0;Mash;67;60" gives one step labelled "60
   		// minuti a 67°C" with 3600 seconds. An empty parametri yields no steps.
   		String[] token_param = parametri.split(":");
   		ricetta = token_param[0];
   	    ListView listView = (ListView) findViewById(R.id.listSteps);
   	    // Assing Value to Step Array
   	    //creare un array di oggetti da oggetto Step
   	    int i_steps=0;
   	    List<Step> lista_steps = new LinkedList<Step>();
   	    for(int i = 1; i < token_param.length ; i++)
   	    {
   	    	String[] token_step = token_param[i].split(";");
   	    	// Rows with fewer than four fields, or with minutes that are not an integer, are
   	    	// skipped before i_steps is incremented. This keeps each step's order value equal to
   	    	// its array index plus one, which onResume relies on.
   	    	if (token_step.length < 4)
   	    	{
   	    		continue;
   	    	}
   	    	int minuti;
   	    	try
   	    	{
   	    		minuti = Integer.parseInt(token_step[3]);
   	    	}
   	    	catch (NumberFormatException e)
   	    	{
   	    		continue;
   	    	}
   	    	int c_stop=0,c_completato=0,c_dryhop=0,secondi_s,secondi_d;
   	    	// Rows whose first field is 999 get -1 as their fourth constructor argument. The pass
   	    	// after the loop resolves that into a real stop from the following step.
   	    	if (token_step[0].equalsIgnoreCase("999"))
   	    	{//se è luppolo lo stop viene calcolato dopo dal passo successivo (-1)
   	    		secondi_s = (minuti*60);
   	    		secondi_d = -1;
   	    		c_stop = 1;
   	    		// A minutes value of -10 marks the step as dry-hop, both in this flag and in the
   	    		// "Dry-Hop" label below; its seconds come out negative (-600).
   	    		if (minuti == -10)
   	    		{
	    	    	c_dryhop = 1;
   	    		}
   	    	}
   	    	else
   	    	{
   	    	    secondi_s = (minuti*60);
   	    		secondi_d = 0;
   	    	}
   	    	String r;
   	       	    	    	
   	    		if (minuti == -10)
   	       		{
   	    			r = "Dry-Hop";
   	       		}
   	       		else
   	       		{
   	       	   		r = token_step[3] + " minuti a " + token_step[2] + "°C";
   	       		}
  	    	
   	       	lista_steps.add(new Step(token_step[1],r,secondi_s,secondi_d,c_stop,i_steps+1,c_completato,c_dryhop));
       		i_steps++;
   	    }
   	    steps = lista_steps.toArray(new Step[lista_steps.size()]);

   	    // Metto il valore di Stop giusto
   	    for(int i = 0; i < steps.length; i++)
   	    {
   	    	// Resolves each pending stop to the next step's seconds, or 0 when the next step has
   	    	// none or there is no next step. Example: a 60-minute 999 row followed by a 15-minute
   	    	// row gets stop 900, so its countdown runs from 3600 down to 900 and its alarm fires
   	    	// after 45 minutes.
   	    	if (steps[i].getStop() == -1)
   	    	{
   	    		if ((i+1) < steps.length)
   	    		{
   	    			int fine = steps[i+1].getSecondi();
   	    			if (fine > 0)
   	    			{
   	    				steps[i].setStop(fine);
   	    			}
   	    			else
   	    			{
   	    				steps[i].setStop(0);
   	    			}
   	    		}
   	    		else
   	    		{
   	    			steps[i].setStop(0);
   	    		}
   	    	}
   	    }
        
		filericettaname = id_ricetta;
        filericetta = new File(getBaseContext().getFilesDir(), filericettaname);
        // The progress file is one line of comma-separated 0/1 flags in step order, such as
        // "1,0,0,". The bounds check tolerates a line longer or shorter than the current step
        // list.
        if (filericetta.exists())
        {
        	 Log.i("File ricetta","Letto");
        	 String line;
        	 try
        	 {
        		 BufferedReader br = new BufferedReader(new FileReader(filericetta));
        		 line = br.readLine();
        		 Log.i("File ricetta",line);
        		 String[] token_step = line.split(",");
        		 for (int i = 0; i < steps.length && i < token_step.length; i++)
        		 {
        			 steps[i].setCompletato(Integer.valueOf(token_step[i]));
        		 }
        		 br.close();
        	 }
        	 catch (IOException e){}
        }
	    // Define a new Adapter
	    // First parameter - Context
	    // Second parameter - Layout for the row
	    // Third parameter - the Array of data
	    CustomAdapter adapter = new CustomAdapter(this, R.layout.row,steps);
	    // Assign adapter to ListView
	    listView.setAdapter(adapter);  
	    // ListView Item Click Listener
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        // Choosing a step is allowed only while Start is enabled, that is when no countdown is
	        // running. Otherwise a dialog tells the user to press STOP first.
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	    		//elemento selezionato id, secondi
	        	Log.i("Selezionato_pos",String.valueOf(position));
	        	if (btnStart.isEnabled())
	        	{
		        	selezionato_pos = position;
	        	    selezionato = steps[position];
	        	    // Splits the step's seconds into hh:mm:ss; for example 3725 gives 01, 02 and
	        	    // 05, shown as 01:02:05.
	        	    int hours = selezionato.getSecondi() / 3600;
	        	    int minutes = (selezionato.getSecondi() % 3600) / 60;
	        	    int seconds = selezionato.getSecondi() % 60;
	        	    String str_h = String.format("%02d", hours);
	        	    String str_m = String.format("%02d", minutes);
	        	    String str_s = String.format("%02d", seconds);
	        	    lastView = view;
	        	    textIntValue.setText(str_h + ":" + str_m + ":" + str_s);
	        	    timerName.setText(selezionato.getRicetta());
	        	    timerDettagli.setText(selezionato.getDettagli());

	        	}
	        	else
	        	{
	        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimerActivity.this);
	        		alertDialogBuilder.setTitle("Attenzione!!!");
	        		alertDialogBuilder
	        		.setMessage("E' già attivo un timer, premere il pulsante STOP per scegliere un nuovo Step")
	                .setCancelable(false)
	                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
	                {
	                	public void onClick(DialogInterface dialog,int id)
	                	{
	                		dialog.cancel();
	                	}
	                });
	        		AlertDialog alertDialog = alertDialogBuilder.create();
	        		alertDialog.show();

	        	}
	        }
	    });
	    
	    // The click listener above uses these views and btnStart. It works because clicks are only
	    // delivered after onCreate has assigned them here.
	    textIntValue = (TextView)findViewById(R.id.textIntValue);
	    // Capture button clicks btnStart
		btnStart = (Button) findViewById(R.id.btnStart);	    
	    // Capture button clicks btnStop
	    btnStop = (Button) findViewById(R.id.btnStop);
	    btnStop.setEnabled(false);
	    timerName = (TextView)findViewById(R.id.timerName);
	    timerDettagli = (TextView)findViewById(R.id.timerDettagli);
	    timerName.setText("Seleziona uno step dalla lista");
	    timerDettagli.setText("Premi Start per inziare");
	    //CARICO tutte le info sul timer se è stato cambiato orientamento 
	    
	    btnStart.setOnClickListener(btnStartListener);
	    btnStop.setOnClickListener(btnStopListener);	    
	    // Restores the views and button states from a configuration change. The timer file check
	    // below runs afterwards, so a saved timer overrides the restored display.
	    restoreMe(savedInstanceState);
        /*CONTROLLO SE ESISTE TIMER SALVATO*/
	    filetimer = new File(getBaseContext().getFilesDir(), filename);
        
        // Only the first two lines are read back: the elapsedRealtime millisecond at which the
        // step's seconds reach zero, and the selected step index.
        if (filetimer.exists())
        {
        	/*potrebbe essere finito*/
        	 Log.i("File timer","Letto");
        	 String line;
        	 StringBuilder text = new StringBuilder();
        	 StringBuilder text_selezionato = new StringBuilder();
        	 try
        	 {
        		 BufferedReader br = new BufferedReader(new FileReader(filetimer));
        		 line = br.readLine();
        		 text.append(line);
        		 line = br.readLine();
        		 text_selezionato.append(line);
        		 br.close();
        		 long ts_timer = Long.valueOf(text.toString().trim());
        		 // Remaining whole seconds until zero. For example an end time 1,200,000 ms ahead
        		 // gives diff 1200.
        		 long diff = (ts_timer - SystemClock.elapsedRealtime())/1000;
        		 Log.i("File","diff" + diff);
        		 selezionato_pos = Integer.valueOf(text_selezionato.toString().trim());
        		 selezionato = steps[selezionato_pos];
        		 timerName.setText(selezionato.getRicetta());
        		 timerDettagli.setText(selezionato.getDettagli());
        	     Log.i("selezionato",String.valueOf(selezionato_pos));
        		 // Il timer finisce allo stop dello step
        		 if (diff <= selezionato.getStop())
        		 {
        			 Log.i("File","timerscaduto");
        			 AlarmTerminato = true;
        			 textIntValue.setText("00:00:00");
        			 filetimer.delete();
        		 }
        		 else
        		 {
		    	    long hours = diff / 3600;
		    	    long minutes = (diff % 3600) / 60;
		    	    long seconds = diff % 60;
		    	    String str_h = String.format("%02d", hours);
		    	    String str_m = String.format("%02d", minutes);
		    	    String str_s = String.format("%02d", seconds);
		    	    Log.i("File",str_h+ ":" + str_m + ":" + str_s);
        			 textIntValue.setText(str_h + ":" + str_m + ":" + str_s);
            		 AlarmTerminato = false;
            		 StartTimer(diff);
        		 }
        	     
        	 }
        	 catch (IOException e) {}
        	 Log.i("File",text.toString());
        }
        else
        {
        	AlarmTerminato = false;        	
        	Log.i("File timer","Non esiste");
        }
	    
	    // GOOGLE ADMOB
	    AdView adView = (AdView) this.findViewById(R.id.adViewTimer);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	    // Binds to the service if it is already running, so updates resume after the activity is
	    // recreated.
	    CheckIfServiceIsRunning();
	}

	/*-----------------------------------------------------------*/
	/* Ferma il servizio quando il tempo arriva allo stop dello step
	/*-----------------------------------------------------------*/
	private void CheckValue()
	{
		String t = textIntValue.getText().toString();
		Log.i("CheckValue",t);
		Log.i("CheckStatus",String.valueOf(active));
		Log.i("CheckStatus- Stop",String.valueOf(selezionato.getStop()));
		// Called after every update from IncomingHandler. Because the handler clamps totseconds to
		// the stop value, this comparison holds as soon as the real remaining time reaches the
		// stop point.
		if(totseconds <= selezionato.getStop())
		{
			Log.i("STOP CheckValue",t);
			// fermo il servizio
			textIntValue.setText("00:00:00");
			stopService(new Intent(TimerActivity.this, MyService.class));
			doUnbindService();
		}		
	}

	
	// Rileva quando il App torna in foreground
	@Override
	public void onStart()
	{
		super.onStart();
	    active = true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		active = false;
	}
	
	// detect when App comes to foreground
	@Override 
	public void onResume()
	{
		super.onResume();

		Log.i("TimerActivity","onResume is called!" + String.valueOf(AlarmTerminato));
		// Runs the end-of-step sequence once: beep, mark the step completed, show the dialog,
		// reset the buttons, post the notification, then clear the flag.
		if (AlarmTerminato)
		{//-------------------------------------
			// Relies on selezionato having been set from the timer file before AlarmTerminato
			// became true.
			totseconds = selezionato.getStop();
			MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.bip);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer player)
				{
					// Frees each player when its sound finishes, since a new player is created on
					// every pass through here.
					player.release();
				}
			});
			mp.start();
			String testo_alert,testo_notifica,titolo_notifica;
			// A stop of 0 means the whole step is done. A non-zero stop means the next step begins
			// now. getOrdine is one-based, so steps[getOrdine()] is the following step, which
			// always exists when the stop is non-zero because non-zero stops come only from a next
			// step.
			if (totseconds == 0)
			{
				testo_alert = "Hai terminato questo Step";
				testo_notifica = " Step completato";
				titolo_notifica = selezionato.getRicetta();
                steps[selezionato.getOrdine()-1].setCompletato(1);
			}
			else
			{
				testo_alert = "Inserisci le nuove quantità e passa al prossimo Step: " + steps[selezionato.getOrdine()].getRicetta() + " " + steps[selezionato.getOrdine()].getDettagli();
				testo_notifica = " Step in corso";
				titolo_notifica = "Bollitura";
                steps[selezionato.getOrdine()-1].setCompletato(1);
			}
			// easy way to show alert dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);	 
			// set title
			alertDialogBuilder.setTitle("Tempo Esaurito!!!");	 
			// set dialog message
			alertDialogBuilder
				.setMessage(testo_alert)
				.setCancelable(false)
				.setPositiveButton("Ok",new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						dialog.cancel();
					}
				});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			/*-------------------------------------------------*/
			btnStop.setEnabled(false);
			btnStart.setEnabled(true);		
    		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    		String testo = selezionato.getDettagli() + testo_notifica;
            Notification notification = new Notification(R.drawable.logo_icona, testo, System.currentTimeMillis());
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            notification.setLatestEventInfo(this, titolo_notifica,testo, contentIntent);
            // Uses R.string.service_started as the notification id, the same id the Stop button
            // cancels.
            nm.notify(R.string.service_started, notification);
            timer_attivo = 0;
			AlarmTerminato = false;		
			/*------------------*/
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("textIntValue", textIntValue.getText().toString());
		outState.putString("timerName", timerName.getText().toString());
		outState.putString("timerDettagli", timerDettagli.getText().toString());
		// Stores -1 when no step is selected; restoreMe uses this to leave selezionato null.
		outState.putInt("selezionato_pos", selezionato == null ? -1 : selezionato_pos);
		outState.putBoolean("stato_start_but", btnStart.isEnabled());
		outState.putBoolean("stato_stop_but", btnStop.isEnabled());
		outState.putInt("count_step",steps.length);
		//Salvo lo stato degli step solo se almeno uno è completato, altrimenti cancello il file
		String param_step="";
		boolean iniziato = false;
        try
        {
        	// Builds the flag line with a trailing comma, for example "1,0,1,". The file is
        	// written only when at least one step is completed, and removed otherwise, so a recipe
        	// with no progress leaves no file.
        	for (int i=0; i<steps.length; i++)
        	{
        		param_step = param_step + String.valueOf(steps[i].getCompletato()) + ",";
        		if (steps[i].getCompletato()==1)
        		{
        			iniziato = true;
        		}
        	}
			if (iniziato)
			{
	    		FileOutputStream outputStream = openFileOutput(filericettaname,Context.MODE_PRIVATE);
	    		outputStream.write(param_step.getBytes());
	    		outputStream.close();				
			}
			else
			{
				filericetta = new File(getBaseContext().getFilesDir(), filericettaname);
		        if (filericetta.exists())
		        {
		        	filericetta.delete();
		        }
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

	}
	
	private void restoreMe(Bundle state)
	{
		if (state!=null)
		{
			textIntValue.setText(state.getString("textIntValue"));
			timerName.setText(state.getString("timerName"));
			timerDettagli.setText(state.getString("timerDettagli"));
			selezionato_pos = state.getInt("selezionato_pos");
			// The restored position indexes the steps just rebuilt in onCreate, so the parameter
			// string must still give the same steps.
			if (selezionato_pos >= 0)
			{
				selezionato = steps[selezionato_pos];
			}
			btnStart.setEnabled(state.getBoolean("stato_start_but"));
			btnStop.setEnabled(state.getBoolean("stato_stop_but"));
		}
	}
	
    /**
     * Sets service_run to 1 and binds when MyService.isRunning() reports true, otherwise sets it
     * to 0.
     */
    private void CheckIfServiceIsRunning()
    {
        //If the service is running when the activity starts, we want to automatically bind to it.
        if (MyService.isRunning())
        {
            doBindService();
            service_run = 1;
        }
        else
        {
        	service_run = 0;
        }
    }
	    
    private View.OnClickListener btnStartListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
       		// Zero tells StartTimer to use the selected step's full seconds rather than a restored
       		// remainder.
       		StartTimer(0);
        }
    };
	
    private View.OnClickListener btnStopListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	// Stops the service, removes the pending alarm and notification, and deletes the timer
        	// file so a later onCreate does not resume this countdown.
        	stopService(new Intent(TimerActivity.this, MyService.class));
    		doUnbindService();
    		alarmManager.cancel(pendingIntent);
    		btnStart.setEnabled(true);		
    		btnStop.setEnabled(false);
    		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(R.string.service_started);
            filetimer.delete();
    		timer_attivo = 0;
        }
    };
	
    /**
     * reloadsecondi is 0 for a fresh start, or the remaining seconds read from the timer file. The
     * same value drives both the service's starting seconds and the alarm time.
     */
    private void StartTimer(long reloadsecondi)
    {
		if (selezionato==null)
		{
	        Toast.makeText(getBaseContext(),"Seleziona uno step dalla lista", Toast.LENGTH_LONG).show();
		}
		else
		{
    		timer_attivo = 1;
    		/*---SERVICE----*/
        	Intent serviceIntent = new Intent(TimerActivity.this, MyService.class);
        	serviceIntent.putExtra("ricetta",selezionato.getRicetta());
        	serviceIntent.putExtra("dettagli",selezionato.getDettagli());
        	if (reloadsecondi == 0)
        	{
        		serviceIntent.putExtra("secondi",selezionato.getSecondi());
        	}
        	else
        	{
        		serviceIntent.putExtra("secondi",(int)reloadsecondi);
        	}
        	startService(serviceIntent);
        	doBindService();     
        /*------ ALARM MANAGER -------*/
        	Intent myIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        	// Request code 0 with the same explicit intent each time, so the cancel in the Stop
        	// listener matches the alarm set here.
        	pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, myIntent, 0);
        	alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        	/*---------------------------*/
        	long ts_stop;
        	if (reloadsecondi == 0)
        	{
        		// ts_stop is when the step's seconds reach zero, in elapsedRealtime milliseconds.
        		// The alarm is set stop seconds earlier. Example: 3600 s with stop 900 fires
        		// 2,700,000 ms from now.
        		ts_stop = (selezionato.getSecondi() * 1000) + SystemClock.elapsedRealtime();
        	}
        	else
        	{
        		//Timer ripristinato: uso i secondi rimasti
        		ts_stop = (reloadsecondi * 1000) + SystemClock.elapsedRealtime();
        	}
        	// L'allarme suona allo stop dello step
        	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ts_stop - selezionato.getStop() * 1000L, pendingIntent);
        	Log.i("Main", "Alarm impostato");
        	try
        	{
        		// Writes four lines: ts_stop, selezionato_pos, id_ricetta and parametri. onCreate
        		// reads the first two to resume or finish the timer.
        		FileOutputStream outputStream = openFileOutput(filename,Context.MODE_PRIVATE);
        		String content = String.valueOf(ts_stop);
        		outputStream.write(content.getBytes());
        		outputStream.write("\n".getBytes());
        		content = String.valueOf(selezionato_pos);
        		outputStream.write(content.getBytes());
        		outputStream.write("\n".getBytes());
        		outputStream.write(id_ricetta.getBytes());
        		outputStream.write("\n".getBytes());
        		outputStream.write(parametri.getBytes());
        		outputStream.close();
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	/*------------------------*/
        	btnStart.setEnabled(false);
        	btnStop.setEnabled(true);
		}
    }
	
    // Send a message to the service, requesting a numeric value
    private void sendMessageToService(int intvaluetosend)
    {
        // Sends nothing unless a bind was requested and the connection has arrived. The message
        // uses what=3 with the value in arg1 and this activity's messenger as replyTo.
        if (mIsBound)
        {
            if (mService != null)
            {
                try
                {
                    Message msg = Message.obtain(null, 3, intvaluetosend, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
                catch (RemoteException e)
                {
               }
            }
        }
    }
	
    // Handler for incoming messages from the service.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
    	{
            // what=3 carries the remaining seconds in arg1. Any other code goes to the default
            // Handler processing.
            switch (msg.what)
            {
                case 3:
                	//CODICE RICEVUTO DAL SERVICE QUANDO AGGIORNO 
                	totseconds = msg.arg1;
                	// Il tempo non scende sotto il tempo di stop dello step.
                	if (totseconds <= selezionato.getStop())
                	{
                		// Keeps the display from going below the stop point. Example: with stop
                		// 900 a reported 899 shows 00:15:00, and the CheckValue call then stops
                		// the service.
                		totseconds = selezionato.getStop();
                	}
                	if (totseconds > 0)
                	{
	            		int hours = totseconds / 3600;
	            		int minutes = (totseconds % 3600) / 60;
	            		int seconds = totseconds % 60;
	            		String str_h = String.format("%02d", hours);
	            		String str_m = String.format("%02d", minutes);
	            		String str_s = String.format("%02d", seconds);
		                textIntValue.setText(str_h + ":" + str_m + ":" + str_s);                		
                	}
                	else
                	{
                		textIntValue.setText("00:00:00"); 
                	}
                    CheckValue();
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
    }

    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Sends what=1 with replyTo right after connecting; doUnbindService sends what=2 with
            // the same replyTo before detaching.
            mService = new Messenger(service);
            // We want to monitor the service for as long as we are 
            // connected to it.
            try
            {
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } 
            catch (RemoteException e)
            {
                // In this case the service has crashed before we could even do anything with it;
            }
        }
        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing mService makes sendMessageToService and doUnbindService skip sending, while
            // mIsBound still lets doUnbindService call unbindService.
            mService = null;
        }
    };
	
    void doBindService()
    {
        // Establish a connection with the service. We use an explicit class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be supporting component replacement by other applications).
    	bindService(new Intent(TimerActivity.this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
	
    void doUnbindService()
    {
        // Does nothing if no bind was requested, so calling it twice, as from CheckValue and then
        // onDestroy, is harmless.
        if (mIsBound)
        {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null)
            {
                try
                {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } 
                catch (RemoteException e)
                {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Any throwable from unbinding is logged instead of propagated, so destruction always
            // completes.
            doUnbindService();
        }
        catch (Throwable t)
        {
            Log.e("TimerActivity", "Failed to unbind from the service", t);
        }
    }
	/*------MENU---*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_timer, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    	case R.id.menu_cancella_lista:
	            // Resets every step to not completed and deletes the progress file. Setting a new
	            // adapter makes the list redraw with the cleared flags.
	            filericetta = new File(getBaseContext().getFilesDir(), filericettaname);
	            if (filericetta.exists())
	            {
	            	filericetta.delete();
	            }
	            for (int i=0; i<steps.length ; i++)
	            {
	            	steps[i].setCompletato(0);//remove completato
	            }
		        CustomAdapter adapter = new CustomAdapter(this, R.layout.row,steps);
		        // Assign adapter to ListView
		        ListView listView = (ListView) findViewById(R.id.listSteps);
		        listView.setAdapter(adapter);  
	            break;
	        default:
	            break;
	    }
	    return true;
	}
	
	//Con un timer attivo non si torna indietro: bisogna prima premere STOP
	@Override
	public void onBackPressed()
	{
	   // While a countdown started here is running, back is refused until STOP resets timer_attivo
	   // to 0.
	   if (timer_attivo == 1)
	   {
	   		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TimerActivity.this);
	   		alertDialogBuilder.setTitle("Attenzione!!!");
	   		alertDialogBuilder
	   		.setMessage("E' già attivo un timer, premere il pulsante STOP per tornare indietro")
	           .setCancelable(false)
	           .setPositiveButton("Ok", new DialogInterface.OnClickListener()
	           {
	           	public void onClick(DialogInterface dialog,int id)
	           	{
	           		dialog.cancel();
	           	}
	           });
	   		AlertDialog alertDialog = alertDialogBuilder.create();
	   		alertDialog.show();
	   }
	   else
	   {
	       super.onBackPressed();
	   }

	}
}
