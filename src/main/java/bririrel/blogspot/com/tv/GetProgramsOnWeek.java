/*
 * Downloads TV program data for a list of dates on a background thread, showing progress in an
 * ongoing notification and reporting each result by broadcast. onStartCommand takes the WorkData
 * and dates from the intent, sets the static status flag and starts the thread. run() first
 * deletes program files older than a week. It may then rebuild the cache for the first date, and
 * it downloads and saves each remaining date in turn. The worker checks status between steps, so
 * clearing it in onDestroy makes the worker stop at its next check. Each finished date sends
 * DOWNLOADCOMPLITE, and a failure sends ERRORDOWNLOAD with a message.
 */
package bririrel.blogspot.com.tv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class GetProgramsOnWeek extends Service implements Runnable{
	/**
	 * True while a download thread is running; it is read by run() between steps and by the
	 * binder, and cleared in onDestroy.
	 */
	public static volatile boolean status=false;
	private IntentFilter mIntentFilter;
	public static final String CANCELDOWNLOAD = "canceldownload";
	public static final String FIRSTSTATECHANGE ="firstdownloadstatechange";
	public static final String SECONDSTATECHANGE ="seconddownloadstatechange";
	public static final String DOWNLOADCOMPLITE = "downloadcomplite";
	public static final String ERRORDOWNLOAD ="errordownload";
	public static final String GET_PROGRAMS = "get_programs";
	public static final String DATE="date";
	public static final String ERROR="error";
	/**
	 * Day of month of each finished date, indexed by its position in dates; replaced with a fresh
	 * array on each start.
	 */
	public static int []complete=new int[15];
	/**
	 * Error codes mapped to messages in send_errordownloadprog; non-zero results from
	 * LoadProgramAndChannelFromServer are passed in unchanged.
	 */
	public static final int DOWNLOADERROR2=2333;
	public static final int DOWNLOADERROR=23;
	public static final int SAVEFILEERROR=233;
	private Thread thread;
	private NotificationManager nm;
	   private Notification notification;
	private long []dates;
	private static final int ID = 88;
	private static WorkData Workdata;
	private boolean flg_load_cach;
	 @Override
	    public void onCreate() {
		 super.onCreate();
	    mIntentFilter = new IntentFilter();
	   mIntentFilter.addAction(CANCELDOWNLOAD);
	    }
	
	
	 @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 super.onStartCommand(intent, flags, startId);
		 	// New work starts only when no download is running and the intent has an action; a
		 	// repeated start while busy changes nothing.
		 	if((status == false)&&(intent != null)&&(intent.getAction() != null)){
		 Workdata=intent.getParcelableExtra("workdata");	
		 // With an empty favorites string there is nothing to fetch, so the service stops and
		 // broadcasts completion so receivers do not keep waiting.
		 if(Workdata.favorites.length()==0)
		 {
			Toast.makeText(this,R.string.notfoundchannels,Toast.LENGTH_LONG).show();
			this.stopSelf();
		 send_enddownloadprog(new Date((long)32453));
		 return Service.START_STICKY;
		 }
		 status=true;
		 complete=new int[15];
		// Defaults to true; the preference stays true until the cache step succeeds, so an
		// interrupted rebuild is retried on the next run.
		flg_load_cach=intent.getBooleanExtra("flg_load_cach", true);	 
			if(flg_load_cach){this.getSharedPreferences("themes_preferences", 0).edit().putBoolean("flg_load_cach", true).commit();}
	
		 	// Epoch milliseconds; dates[0] is the date used by the cache step.
		 	dates = intent.getLongArrayExtra("dates");
		 createnotif();
		thread = new Thread(this);
    thread.start();
		 	} 
		 return Service.START_STICKY;
	}
	 @Override
	    public void onStart(Intent intent, int startid) {
		 if (status == true)return;
	        super.onStart(intent, startid);
	}
	
	    
    private void createnotif()
    {  
         Intent ii = new Intent(this, GetProgramsOnWeek.class);
         PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ii, 0);
         ii.setAction("cancel");
         notification=new Notification(R.drawable.tvprog, getText(R.string.loadingprogram),
                 System.currentTimeMillis());
         notification.flags|=Notification.FLAG_ONGOING_EVENT;
         notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.progress_notif_bar);
         notification.contentIntent = pendingIntent;
         progress=0;
         // Maximum is 9 steps for a cache reload, otherwise 5 per date, so 3 dates give a bar of
         // 15.
         notification.contentView.setProgressBar(R.id.status_progress, (flg_load_cach)?9:dates.length*5 +0, progress, false);
         nm=(NotificationManager) getApplicationContext().getSystemService(
                 NOTIFICATION_SERVICE);
         nm.notify(ID, notification);
     }
 
     
     
     
    /**
     * Shared step counter advanced by send_firstdownloadcach and send_firstdownloadstate over the
     * whole run.
     */
    int progress;
    /**
     * Per-date count of listener events, reset before each date.
     */
    int fileProgress;
	@Override
	public void run() {
	int i;
	  Program programs=new Program(this.getBaseContext(),Workdata);
	  
	    // File names are parsed as dates below; names that fail to parse leave a null entry.
	    String dir[]=Program.GetListOfEnableProg(this);
	   	if(dir!=null)
	   	{
	   	    Date []d=new Date[dir.length];
	    		for(i=0;i<d.length;i++)
	 		{
	   		 try {
	   			d[i]=Program.simpleDateFormat.parse(dir[i]);
	   		} catch (ParseException e1) {
	   			e1.printStackTrace();
	   		}
	 		}
	    Calendar c=Calendar.getInstance();
	    // The cutoff is seven days before now; files dated earlier are deleted.
	    c.add(Calendar.DATE, -7);
	   	Date seven=c.getTime();
	   	String path=Setupparc.GetPathToData(this);
	   	if(path!=null)
	   	{
	   	
	   	// remove program files older than a week and files with unparseable names
	   	for(i=0;i<d.length;i++)
		{
		if(d[i]!=null)
			{
			if(d[i].before(seven))
				{
				new File(path,dir[i]+".tv").delete();	
				}
			}
		else
		{
			// An unparseable name is removed as name.tv, or, if that delete fails, as the bare
			// name.
			if(!new File(path,dir[i]+".tv").delete())
			new File(path,dir[i]).delete();
		}
		}
	  	}
	 }
	   	// Registered before any download so per-file events from programs update the notification.
	   	programs.addDownloadersListener(listener);
	   	
			   // Runs when a reload was requested, or when the stored preference shows an earlier
			   // reload did not finish.
			   if((flg_load_cach)||(this.getSharedPreferences("themes_preferences", 0).getBoolean("flg_load_cach", false)))
			   {
				   Date date=new Date(dates[0]);
		   		Setupparc.clearCach(getBaseContext(),getPackageName());
		   		new Setupparc(getApplicationContext(),Workdata);
		   		 send_firstdownloadcach(getText(R.string.loadingprogram));
					  // Each status check lets onDestroy abort between steps without interrupting
					  // a call in progress.
					  if(status==false){nm.cancel(ID);this.stopSelf(); return;}
					  i=programs.LoadProgramAndChannelFromServer();
					  if(i!=0){status=false;nm.cancel(ID);send_errordownloadprog(i,date);this.stopSelf(); return;}
					  if(status==false)
					  {nm.cancel(ID);
					this.stopSelf(); return;
					}
					  send_firstdownloadcach(getText(R.string.savingprog));
					  if(!programs.SaveProgramToFile()){status=false;nm.cancel(ID);send_errordownloadprog(GetProgramsOnWeek.DOWNLOADERROR,date);this.stopSelf(); return;}
					  if(status==false)
					  {nm.cancel(ID);
					this.stopSelf(); return;
					}
					  send_firstdownloadcach(getText(R.string.savingimgcat));
					  send_firstdownloadcach(getText(R.string.savingimgchannel));
					 if(!programs.LoadImageChannels(this.getBaseContext())) {status=false;nm.cancel(ID);send_errordownloadprog(GetProgramsOnWeek.DOWNLOADERROR,date);this.stopSelf(); return;}
					 // Cleared only after images load, so any failed step above leaves the reload
					 // pending.
					 this.getSharedPreferences("themes_preferences", 0).edit().putBoolean("flg_load_cach", false).commit();
					 send_enddownloadprog(date);	   	
					 }
			   // Starts at 1 when this start requested the cache reload, because that branch
			   // already handled dates[0]; with 3 dates it processes indices 1 and 2.
			   for(i=(flg_load_cach)?1:0;i<dates.length;i++)
			   {
				   	// Cleared so each saved file holds only the current date's data.
				   	programs.channelData.clear();
				   	programs.programData.clear();
				   	Date date=new Date(dates[i]);
				  send_firstdownloadstate(R.string.loading, date);
				  fileProgress=0;
				  if(status==false){nm.cancel(ID);this.stopSelf(); return;}
				  int err=programs.LoadProgramAndChannelFromServer(date);
				  if(err==0)
				  {
				  if(status==false){nm.cancel(ID);this.stopSelf(); return;}
				  if(!programs.SaveProgramToFile()){nm.cancel(ID);status=false;
				  send_errordownloadprog(SAVEFILEERROR,date);
				  Log.v(this.getClass().getName(), "program don't downloaded and saved on "+date.toLocaleString());
				  this.stopSelf(); return;
				  }
				  System.gc();
					System.runFinalization();
				   send_enddownloadprog(date);
				   complete[i]=date.getDate();
				    
				   // Changes only this local Date, after its broadcast has been sent.
				   date.setDate(date.getDate()+1);
				  if(status==false){nm.cancel(ID);this.stopSelf(); return;}
				  		
				   
				  }
				  else
				  {
					  nm.cancel(ID);
					  status=false;
					  send_errordownloadprog(err,date);
					  this.stopSelf(); return;
				  }
			   }
			   // Normal end: every date is saved, the notification is removed and the flag is
			   // released.
			   nm.cancel(ID);
			   status=false;
				this.stopSelf();		
	}
	
	/**
	 * Each event is broadcast under SECONDSTATECHANGE on an intent with no action. It also
	 * advances fileProgress on a bar with a maximum of 6.
	 */
	DownloadersListener listener=new DownloadersListener() {
		
		@Override
		public void downloadcounterchange(DownloadersEvent event) {
			Intent intent =new Intent();
			intent.putExtra(SECONDSTATECHANGE, event.getMessage());
			sendBroadcast(intent);
			fileProgress++;
			notification.contentView.setProgressBar(R.id.status_progress, 6, fileProgress, false);
			notification.contentView.setTextViewText(R.id.TextView01,  event.getMessage());
			nm.notify(ID, notification);
		}
	};
	
    /**
     * Codes not listed in the switch still broadcast ERRORDOWNLOAD with the date, but without an
     * ERROR extra.
     */
    private void send_errordownloadprog(int why, Date date)
   {
   	Intent intent =new Intent();
   	intent.setAction(ERRORDOWNLOAD);
    	intent.putExtra(DATE, date.getTime());
   	switch (why) {
	case DOWNLOADERROR:
		intent.putExtra(ERROR, this.getString(R.string.ErrorLoadingFromServer));
		break;
	case SAVEFILEERROR:
		intent.putExtra(ERROR, this.getString(R.string.SaveError));
		break;
	case DOWNLOADERROR2:
		intent.putExtra(ERROR, "на сайте майл.ру телепрограмма отсутствует телепрограмма для выбранного региона");
		break;
		
	default:
		break;
	}
   	
   	this.sendBroadcast(intent);
   	}
    
   private void  send_enddownloadprog(Date date)
    {
    	Intent intent =new Intent();
    	intent.putExtra(DATE, date.getTime());
    	intent.setAction(DOWNLOADCOMPLITE);
    	this.sendBroadcast(intent);
    }

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(this.getClass().getName(), "Service binded.");
		 return myServiceBinder;
	}
	 /**
	  * Only clears the flag; the worker thread notices it at its next check.
	  */
	 @Override
	    public void onDestroy() {
	        Log.v(this.getClass().getName(), "Service destoyed.");
	        status = false;
	    }

	 /**
	  * Lets bound clients ask whether a download is running.
	  */
	 public class MyServiceBinder extends Binder implements IMyService {
		
	        @Override
	        public boolean getStatus() {
	            return status;
	        }
	    }
	 private MyServiceBinder myServiceBinder=new MyServiceBinder();
	 
	 
	 


 /**
  * Moves the shared progress one step and shows the given status text.
  */
 private void send_firstdownloadcach(CharSequence currentstatus)
    {
    progress++;
	 notification.contentView.setProgressBar(R.id.status_progress, (flg_load_cach)?9:dates.length*5 +0, progress, false);
    
    notification.contentView.setTextViewText(R.id.TextView01, currentstatus);
    nm.notify(ID, notification);
    }
 
 private void send_firstdownloadstate(int currentstatus,Date date)
    {
	 progress++;
	 notification.contentView.setProgressBar(R.id.status_progress, (flg_load_cach)?9:dates.length*5 +0, progress, false);
	 // Prefixes the status with the date, formatted as abbreviated month, day and weekday name.
	 String df=DateFormat.format("MMM. dd, EEEE. ", date).toString()+getText(currentstatus).toString();
    notification.contentView.setTextViewText(R.id.TextView01, df);
    nm.notify(ID, notification);
    }
 public interface IMyService {
      boolean getStatus();
  }
}
