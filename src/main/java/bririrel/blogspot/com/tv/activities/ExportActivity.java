/*
 * Lets the user pick a first and a last day from the list of enabled program days, then writes the
 * programs for that range to an HTML file on a worker thread and reports the result in a toast.
 * onCreate chains two single-choice dialogs; the second starts ExportThread with the chosen
 * indices. The thread sends a completion or error message to handlerOfCaller, and the activity
 * closes in both cases. Across a configuration change the running thread is handed to the new
 * instance, which reattaches its handler, or reads the stored message if the thread has already
 * finished.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bririrel.blogspot.com.tv.Logout;
import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.Setupparc;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.util;

/**
 * Shown without a title bar; the export runs once per launch and the activity always ends through
 * finish, after the toast.
 */
public class ExportActivity extends Activity {
    private ExportThread exportThread;
    private WorkData mWorkData;
    /**
     * Thread states are bytes and are read through getStatus both by
     * onRetainNonConfigurationInstance and by the restoring onCreate.
     */
    private static final byte STATE_NOT_STARTED = 0;
    private static final byte STATE_RUNNING = 1;
    private static final byte STATE_DONE = 2;
    private static final int MESSAGE_COMPLETE=20;
    private static final int MESSAGE_ERROR=30;
    private static final int MESSAGE_CANCEL=50;
    /**
     * Runs on the UI thread. On error, msg.arg1 holds the string resource id returned by
     * exportProgram, so the toast shows that message. Success is signalled by a result of 0, which
     * no resource id takes.
     */
    private Handler handlerOfCaller = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==MESSAGE_COMPLETE){
                end_load();
            }else{
                Toast.makeText(ExportActivity.this, msg.arg1, Toast.LENGTH_LONG).show();
                exportThread=null;
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView so
        // that they take effect.
        util.applySharedTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_activity);

        // Passed on to the worker, which gives it to the Program that loads each day's data.
        mWorkData = getIntent().getParcelableExtra("workdata");
        // No retained thread means a fresh start, or a restore after the thread was not running.
        if (getLastNonConfigurationInstance()==null) {
            if(savedInstanceState==null){
                // Day labels of the enabled program days. Their index positions are what mStart
                // and mEnd store. Null ends the screen at once.
                String[] listday = Program.GetListOfEnableProg(getBaseContext());
                if (listday == null){
                    finish();
                    return;
                }

                // Today is formatted like the list entries (dashes turned to dots) so it can be
                // found in the list. For example, if it sits at index 3, the start dialog
                // preselects 3. If it is missing (-1) or at index 0, the dialog preselects 0.
                String fDate = Program.getDateFormatted(new Date());
                fDate = fDate.replace("-", ".");
                int fPosition=-1;
                for(int k = 0; k < listday.length; k++){
                    if(fDate.equals(listday[k])){
                        fPosition = k;
                        break;
                    }
                }
                AlertDialog.Builder builderS = new AlertDialog.Builder(ExportActivity.this);
                builderS.setIcon(android.R.drawable.ic_menu_day);
                builderS.setTitle(R.string.selectday_start)
                        .setSingleChoiceItems(listday, ((fPosition <= 0) ? 0 : fPosition), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Picking an item dismisses the dialog at once and opens the
                                // end-day dialog, which preselects the last listed day.
                                mStart = which;
                                dialog.dismiss();

                                AlertDialog.Builder builderE = new AlertDialog.Builder(ExportActivity.this);
                                builderE.setIcon(android.R.drawable.ic_menu_day);
                                builderE.setTitle(R.string.selectday_end)
                                        .setSingleChoiceItems(listday, listday.length-1, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mEnd = which;
                                                dialog.dismiss();
                                                // The thread is started only after both picks, with
                                                // the two indices. No check orders them; if the end
                                                // index is before the start, the day loop writes no
                                                // day.
                                                exportThread = new ExportThread(ExportActivity.this, mWorkData, handlerOfCaller, mStart, mEnd);
                                                exportThread.start();
                                            }

                                        })
                                        .create()
                                        .show();

                            }

                        })
                        .create()
                        .show();

            }else{
                // A restore with saved state but no retained thread has no export to report (the
                // day dialogs are not kept), so the screen closes.
                finish();
            }
        }else{
            // A retained thread exists only if it was RUNNING when the previous instance went
            // away. Setting the handler here lets its later message reach this instance.
            exportThread = (ExportThread)getLastNonConfigurationInstance();
            exportThread.HandlerOfCaller=handlerOfCaller;
            switch (exportThread.getStatus()) {
                case ExportActivity.STATE_NOT_STARTED:
                    break;
                case ExportActivity.STATE_RUNNING:
                    break;
                // The thread finished while no handler was set, so its result is taken from the
                // stored message instead of from handleMessage.
                case ExportActivity.STATE_DONE: {
                    if (exportThread.GetMessage().what == MESSAGE_COMPLETE){
                        end_load();
                    }else{
                        Toast.makeText(ExportActivity.this, exportThread.GetMessage().arg1, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only a running thread is handed over. Its handler is cleared so that it does not post to
        // the instance being destroyed; the new instance sets its own in onCreate.
        if(exportThread != null && exportThread.getStatus() == STATE_RUNNING) {
            exportThread.HandlerOfCaller=null;
            return exportThread;
        }else{
            return null;
        }
    }

    /**
     * Holds the export result (msg, abspath) after run ends, so a recreated activity can still
     * read it.
     */
    private class ExportThread extends Thread {

        private byte mbytStatus = STATE_NOT_STARTED;
        private Message msg;
        private Context mmContext;
        private WorkData mmWorkData;
        private int result;
        private String abspath;
        private int start;
        private int end;
        /**
         * Public and reassigned from the UI thread during recreation; run tests it for null before
         * each send.
         */
        public Handler HandlerOfCaller;

        public ExportThread(Context context, WorkData workData, Handler handler, int start, int end){
            this.HandlerOfCaller = handler;
            this.mmContext = context;
            this.mmWorkData = workData;
            this.start = start;
            this.end = end;
        }

        public Message GetMessage(){
            return  msg;
        }

        public String GetAbsPath(){
            return this.abspath;
        }

        public byte getStatus() {
            return mbytStatus;
        }

        @Override
        public void run() {
            // The status becomes DONE only after the message is built and sent, so a reader that
            // sees DONE also finds msg set.
            mbytStatus = STATE_RUNNING;
            result = exportProgram(mmContext);
            msg = new Message();
            // Zero from exportProgram means success; any other value is a string resource id and
            // is copied to arg1.
            if (result == 0){
                msg.what = MESSAGE_COMPLETE;
                // HandlerOfCaller is null while the activity is being recreated; then nothing is
                // sent and the new activity reads msg once it sees DONE.
                if (this.HandlerOfCaller != null) this.HandlerOfCaller.sendMessage(msg);
            }else{
                msg.what = MESSAGE_ERROR;
                msg.arg1 = result;
                if (this.HandlerOfCaller != null) this.HandlerOfCaller.sendMessage(msg);
            }

            mbytStatus = STATE_DONE;
        }

        /**
         * Returns 0 on success or a string resource id on failure. Writes one section per channel
         * per day, from listday[start] to listday[end] inclusive.
         */
        private int exportProgram(final Context context){
            String[] listday = Program.GetListOfEnableProg(context);
            if (listday == null)
                return R.string.errchloadFromFile;

            Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // curCal marks 06:00 of the day being written and progCal holds each program's start;
            // both are created in a Russian locale.
            Calendar curCal = Calendar.getInstance(new Locale("ru", "RU"));
            Calendar progCal = Calendar.getInstance(new Locale("ru", "RU"));
            // Pads hours and minutes to two digits, for example 7 and 5 give "07:05".
            NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setMinimumIntegerDigits(2);

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ExportActivity.this);
                // A user-set export folder wins; without one, the app's data path is used, and if
                // that is null too the export fails.
                String exppath = prefs.getString("export_path", null);
                boolean showCategories = prefs.getBoolean("cat_pref", false);

                if (exppath == null){
                    exppath = Setupparc.GetPathToData(context);
                }

                if (exppath == null)
                    return R.string.errchloadFromFile;

                File directory = new File(exppath);
                if (!directory.exists()){
                    // mkdirs creates missing parent directories too.
                    if (! directory.mkdirs())
                        return R.string.errchloadFromFile;
                }

                // The file name joins the start and end days as eight-digit ddMMyyyy values, so
                // exporting the same range again replaces the earlier file.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                Date dProgramData = Program.simpleDateFormat.parse(listday[start]);
                Date dProgramDatend = Program.simpleDateFormat.parse(listday[end]);
                File fExportProgram = new File(exppath, "ListTV_" + sdf.format(dProgramData) + "_" + sdf.format(dProgramDatend) + ".html");

                if (fExportProgram.exists()){
                    fExportProgram.delete();
                }

                fExportProgram.createNewFile();
                abspath = fExportProgram.getAbsolutePath();
                // Written in windows-1251 with CRLF line ends, matching the charset declared in
                // the meta tag below.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fExportProgram),"windows-1251"));
                writer.write("<!-- saved from url=(0022)http://internet.e-mail -->");
                writer.write("\r\n");
                writer.write("<HTML>");
                writer.write("\r\n");
                writer.write("<b><u><a target=new href=http://www.kulichki.tv/tvlist>TVList Kulichki</a></u></b>");
                writer.write("\r\n");
                writer.write("\r\n");
                writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\" />");
                writer.write("\r\n");
                writer.write("<meta http-equiv=\"Content-Language\" content=\"ru\" />");
                writer.write("\r\n");
                writer.write("\r\n");

                Program program = new Program(context, mmWorkData);

                // Each listed day is loaded separately; its channel list and per-channel program
                // lists come from the same Program instance, reused for every day.
                for(int i = start; i <= end; i = i + 1){
                    curCal.setTime(Program.simpleDateFormat.parse(listday[i]));
                    // The day is taken to start at 06:00, so early-morning programs belong to the
                    // previous listed day.
                    curCal.set(Calendar.HOUR_OF_DAY, 6);
                    program.LoadProgramFromFile(curCal.getTime());

                    // channelData and programData are indexed in parallel: programData.get(n)
                    // holds the programs of channel n.
                    int maxCount = program.channelData.size();
                    for(int n = 0; n < maxCount; n = n + 1){
                        // Section heading: Russian weekday, day of month, genitive month name and
                        // channel name, followed by a preformatted block of "HH:MM  name" lines.
                        writer.write("<P><FONT SIZE=+2><B>" + dayOfWeek(curCal.get(Calendar.DAY_OF_WEEK)) + ". " + curCal.get(Calendar.DAY_OF_MONTH) + " " + mounth(curCal.get(Calendar.MONTH)) + ". " + program.channelData.get(n).get("channelname") + "</B></FONT></P>") ;
                        writer.write("\r\n");
                        writer.write("\r\n");
                        writer.write("<pre>");
                        writer.write("\r\n");

                        int count_program = program.programData.get(n).size();
                        for(int b_i = 0; b_i < count_program; b_i = b_i + 1) {
                            progCal.setTimeInMillis((Long) program.programData.get(n).get(b_i).get("programtime"));
                            // Keeps programs after 06:00 on the same calendar day, and early-hours
                            // programs (before 06:00) on a later day. The check of less than a day
                            // after 06:00 then limits those to the next day, across a month end too.
                            if (progCal.after(curCal)){
                                // Worked case with curCal at 06:00 of day D: 23:30 on D passes
                                // (same day); 02:00 on D+1 passes (hour below 6, under 24 h
                                // later); 07:00 on D+1 fails (other day, hour 6 or later); 05:00
                                // on D fails the after test.
                                if (((progCal.get(Calendar.DAY_OF_MONTH) == curCal.get(Calendar.DAY_OF_MONTH)) || (progCal.get(Calendar.HOUR_OF_DAY) < 6))) {
                                    if (progCal.getTimeInMillis() - curCal.getTimeInMillis() < 24 * 60 * 60 * 1000) {
                                        StringBuilder strBuilder = new StringBuilder();

                                        int v_hour_now = progCal.get(Calendar.HOUR_OF_DAY);
                                        int v_minute_now = progCal.get(Calendar.MINUTE);
                                        strBuilder.append(nf.format(v_hour_now)).append(':').append(nf.format(v_minute_now)).append("  ").append(program.programData.get(n).get(b_i).get("programname"));
                                        // With the category preference on, some values of the
                                        // entry's "programIMG" field add a short Russian genre
                                        // suffix; other values add nothing.
                                        if (showCategories) {
                                            String v_cat = (String) program.programData.get(n).get(b_i).get("programIMG");
                                            if ("138".equals(v_cat)) {
                                                strBuilder.append(" (х/ф)");
                                            } else if ("141".equals(v_cat)) {
                                                strBuilder.append(" (инф.)");
                                            } else if ("139".equals(v_cat)) {
                                                strBuilder.append(" (т/с)");
                                            } else if ("140".equals(v_cat)) {
                                                strBuilder.append(" (развл)");
                                            } else if ("170".equals(v_cat)) {
                                                strBuilder.append(" (спорт)");
                                            } else if ("142".equals(v_cat)) {
                                                strBuilder.append(" (н/п)");
                                            } else if ("143".equals(v_cat)) {
                                                strBuilder.append(" (детск)");
                                            }
                                            if ("171".equals(v_cat))
                                                strBuilder.append(" (х/ф)");
                                            else if ("144".equals(v_cat))
                                                strBuilder.append(" (х/ф)");
                                        }
                                        // skip an entry starting at the same time as the previous one
                                        boolean bSaveData = true;
                                        // Compares with the preceding entry in the list, whether
                                        // or not that entry was written. progCal is overwritten
                                        // here, which is safe because the next iteration sets it
                                        // again.
                                        if (b_i >= 1) {
                                            progCal.setTimeInMillis((Long) program.programData.get(n).get(b_i - 1).get("programtime"));
                                            if (progCal.get(Calendar.HOUR_OF_DAY) == v_hour_now) {
                                                if (progCal.get(Calendar.MINUTE) == v_minute_now) {
                                                    bSaveData = false;
                                                }
                                            }
                                        }

                                        if (bSaveData) {
                                            writer.write(strBuilder.toString());
                                            writer.write("\r\n");
                                        }
                                    }
                                }
                            }
                        }
                        writer.write("</pre>");
                        writer.write("\r\n");
                        writer.write("\r\n");
                        System.gc();
                    }
                }

                writer.write("</HTML>");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Logout.w("Program", "Don't save program to file", e);
                return R.string.SaveError;
            } catch (ParseException e) {
                e.printStackTrace();
                return R.string.SaveError;
            }

            return 0;
        }
    }

    /**
     * Calendar numbers Sunday as 1 and Monday as 2, so the switch maps them onto a Monday-first
     * array. Any other value returns null.
     */
    private String dayOfWeek(int day){
        String[] day_of_week = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
        String result = null;

        switch (day){
            case Calendar.MONDAY: result = day_of_week[0];
                break;
            case Calendar.TUESDAY: result = day_of_week[1];
                break;
            case Calendar.WEDNESDAY: result = day_of_week[2];
                break;
            case Calendar.THURSDAY: result = day_of_week[3];
                break;
            case Calendar.FRIDAY: result = day_of_week[4];
                break;
            case Calendar.SATURDAY: result = day_of_week[5];
                break;
            case Calendar.SUNDAY: result = day_of_week[6];
        }
        return result;
    }

    /**
     * Calendar months run from JANUARY = 0; the names are in the genitive because they follow the
     * day number in the heading. Out-of-range values return null.
     */
    private String mounth(int mes){
        String[] month_name = {"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря" };
        String result = null;

        switch (mes){
            case Calendar.JANUARY: result = month_name[0];
                break;
            case Calendar.FEBRUARY: result = month_name[1];
                break;
            case Calendar.MARCH: result = month_name[2];
                break;
            case Calendar.APRIL: result = month_name[3];
                break;
            case Calendar.MAY: result = month_name[4];
                break;
            case Calendar.JUNE: result = month_name[5];
                break;
            case Calendar.JULY: result = month_name[6];
                break;
            case Calendar.AUGUST: result = month_name[7];
                break;
            case Calendar.SEPTEMBER: result = month_name[8];
                break;
            case Calendar.OCTOBER: result = month_name[9];
                break;
            case Calendar.NOVEMBER: result = month_name[10];
                break;
            case Calendar.DECEMBER: result = month_name[11];
                break;
        }

        return result;
    }

    /**
     * Indices into the day list, chosen in the start and end dialogs and passed to the thread.
     */
    private int mStart;
    private int mEnd;

    /**
     * Needs a non-null exportThread, because the toast reads the export path from it.
     */
    private void end_load(){
        // Shows the completion text and the written file's absolute path on a second line, then
        // closes.
        Toast.makeText(ExportActivity.this,getString(R.string.complite)+"\r\n"+exportThread.GetAbsPath(), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 99 that comes back OK is passed on to this activity's caller,
        // and the screen closes.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
