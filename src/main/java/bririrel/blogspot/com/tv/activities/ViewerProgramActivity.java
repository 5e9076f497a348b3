package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import bririrel.blogspot.com.tv.CalendarDroid;
import bririrel.blogspot.com.tv.CalendarDroidEvent;
import bririrel.blogspot.com.tv.DataHelper;
import bririrel.blogspot.com.tv.DownloaderAnnotationThread;
import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.Setupparc;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.util;

/**
 * Details of one program: name, times shifted by the channel's zone offset, channel, category,
 * the annotation and pictures fetched by DownloaderAnnotationThread, and the reminder toggle.
 * Answers RESULT_OK once the reminder was toggled, so the lists redraw their bells.
 */
public class ViewerProgramActivity extends Activity implements View.OnClickListener {
	private WorkData workdata;
	private DataHelper db;
	private CalendarDroid calendar;
	private CalendarDroidEvent event;
	private DownloaderAnnotationThread thread;
	private LinearLayout pictures;
	private int shownPictures = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (thread == null)
				return;
			TextView annotation = (TextView) findViewById(R.id.annotation);
			switch (msg.what) {
			case DownloaderAnnotationThread.MESSAGE_ANONS_LOAD:
				annotation.setText(Html.fromHtml(thread.GetTextAnnon()));
				break;
			case DownloaderAnnotationThread.MESSAGE_PIC_LOAD:
			case DownloaderAnnotationThread.MESSAGE_COMPLETE:
				showPictures();
				break;
			case DownloaderAnnotationThread.MESSAGE_ERROR:
				annotation.setText(R.string.annotation_error);
				break;
			}
		}
	};

	/** The gallery size that the annotation's pictures are taken in. */
	public static String getmode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("prefSizePics", "small");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_program);
		Intent intent = getIntent();
		workdata = intent.getParcelableExtra("workdata");
		db = new DataHelper(this);
		calendar = new CalendarDroid(this);

		event = reminder(db, workdata, intent.getStringExtra("channelid"), intent.getStringExtra("channelname"),
				intent.getStringExtra("programname"), intent.getLongExtra("programtime", 0), intent.getLongExtra("ENDTIME", 0));

		((TextView) findViewById(R.id.name)).setText(event.programname);
		((TextView) findViewById(R.id.channelname)).setText(event.channelname);
		((TextView) findViewById(R.id.time)).setText(DateFormat.format("kk:mm", event.start) + " - "
				+ DateFormat.format("kk:mm", event.end) + ", " + Program.getDateFormatted(new Date(event.start)));
		((ImageView) findViewById(R.id.imgcat)).setImageResource(
				Setupparc.getCategoryImageId(intent.getStringExtra("programIMG")));
		String path = Setupparc.GetPathToData(this);
		if (path != null)
			((ImageView) findViewById(R.id.ChannelImgV)).setImageBitmap(
					BitmapFactory.decodeFile(path + File.separator + event.channelname + ".png"));
		findViewById(R.id.reminder_btn).setOnClickListener(this);
		pictures = (LinearLayout) findViewById(R.id.pictures);
		showBell();

		thread = new DownloaderAnnotationThread(this, String.format(Program.URLANNOTATION,
				intent.getStringExtra("programID"), workdata.getRegion()), workdata, new Date(event.start), handler);
		thread.start();
	}

	/**
	 * The reminder of one program as the program dialog makes it: times shifted by the channel's
	 * zone offset, the channel number or "" when it has none.
	 */
	static CalendarDroidEvent reminder(DataHelper db, WorkData workdata, String channelid, String channelname,
			String programname, long start, long end) {
		long zoneOffset = db.getZoneOffset(channelid) * 1000 * 60 * 60;
		int index = db.getindex(channelid);
		CalendarDroidEvent event = new CalendarDroidEvent();
		event.channelname = channelname;
		event.programname = programname;
		event.indexchannel = index == DataHelper.MAXNUMBERCHANNEL ? "" : String.valueOf(index);
		event.start = start + zoneOffset;
		event.end = end + zoneOffset;
		event.calID = workdata.mCalendarID;
		return event;
	}

	private String title() {
		return calendar.setEventValues(util.getFormatRememberTitle(this), event.channelname, event.programname,
				event.indexchannel);
	}

	private void showBell() {
		findViewById(R.id.bellView).setVisibility(
				calendar.EventPresent(workdata.mCalendarID, title(), event.start) ? View.VISIBLE : View.INVISIBLE);
	}

	private void showPictures() {
		ArrayList<Bitmap> images = thread.GetImages();
		if (images == null)
			return;
		for (; shownPictures < images.size(); shownPictures++) {
			ImageView image = new ImageView(this);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(images.get(shownPictures));
			pictures.addView(image);
		}
	}

	/** The reminder toggle, as in the program dialog. */
	@Override
	public void onClick(View v) {
		if (calendar.EventPresent(workdata.mCalendarID, title(), event.start)) {
			if (calendar.DeleteEvent(workdata.mCalendarID, title(), event.start))
				Toast.makeText(this, R.string.delete_event_ok, Toast.LENGTH_LONG).show();
		} else if (calendar.SetFormatedEvent(this, event)) {
			Toast.makeText(this, R.string.eventadded, Toast.LENGTH_LONG).show();
		}
		showBell();
		setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		thread.StopThread();
		thread = null;
		super.onDestroy();
	}
}
