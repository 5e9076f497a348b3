/*
 * Downloads a TV schedule for a date from a web service, filters it to the user's favourite
 * channels, and keeps it in two parallel lists: channelData holds one map per channel, and
 * programData holds that channel's list of program maps at the same index.
 * LoadProgramAndChannelFromServer first fetches the previous day through
 * LoadProgramAndChannelFromServerLast and then merges those events into the requested day's lists.
 * SaveProgramToFile and LoadProgramFromFile store and restore both lists as a line-based file
 * named after the date. DelEndProg trims them for display, and registered listeners receive
 * progress messages through fire_download_counter_change. The static SimpleDateFormat and Calendar
 * are shared by every instance and every static method, so each call that sets the calendar's time
 * overwrites the previous one.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not referenced by the methods shown here; all string keys below are map keys for the channel and
 * program maps.
 */
public class Program {

	/**
	 * Format templates: the first takes a yyyy-MM-dd date string from getDateFormatted2, the
	 * second takes an id string and a numeric region.
	 */
	static public final String URLPROGRAM = "https://tv.mail.ru/ajax/index/?date=%s";
	static public final String URLANNOTATION = "https://tv.mail.ru/ajax/event/?id=%s&region_id=%d";

	static final public String CHANNELNAME = "channelname";
	static final public String CHANNELID = "channelid";
	static final public String CHANNELIMG = "channelimg";
	/**
	 * Filled from DataHelper.getindex during download but never written by SaveProgramToFile, so
	 * channels loaded from a file have no index entry.
	 */
	static final private String CHANNELINDEX = "channelindex";

	static final public String PROGRAMNAME = "programname";
	static final public String PROGRAMID = "programID";
	static final public String PROGRAMTIME = "programtime";
	/**
	 * Holds the genre_id from the server as a string, and the category lists match against it in
	 * DelEndProg; a missing value is stored as a single space in the file and read back as "0".
	 */
	static final public String PROGRAMIMG = "programIMG";
	static final public String PROGRAMENDTIME = "programENDtime";
	static final public String CATEGORY = "selcategory";

	private ArrayList<DownloadersListener> listeners;
	public WorkData Workdata;
	/**
	 * channelData.get(i) describes the channel whose programs are in programData.get(i); code that
	 * adds to one list must keep the indexes aligned.
	 */
	public List<Map<String, Object>> channelData;
	public List<List<Map<String, Object>>> programData;
	/**
	 * Full weekday, day, month name and year in Russian; used for the .tv file names, for the
	 * progress messages, and to parse those file names back into dates.
	 */
	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"EEEE, d MMMM, yyyy", new Locale("ru"));
	public static Calendar c = Calendar.getInstance(new Locale("ru"));
	public static Pattern Programs = Pattern.compile("\\{(.*?)\\}");
	HttpURLConnection connection;
	BufferedReader bufferReader;
	public Date mDate;
	private Context mContext;
	private Pattern ChannelSplitter;
	private Pattern ChannelInfo;

	/**
	 * The listener list and both data lists start empty; mDate stays null until a download sets
	 * it, and fire_download_counter_change needs it set.
	 */
	public Program(Context context, WorkData workdata) {
		channelData = new ArrayList<Map<String, Object>>();
		programData = new ArrayList<List<Map<String, Object>>>();
		connection = null;
		bufferReader = null;
		ChannelSplitter = Pattern
				.compile("\"channel\".*?\"pic_url\":(\".*?\"|null).*?\"name\":\"(.*?)\",\"id\":\"(\\d{1,})\"");
		ChannelInfo = Pattern
				.compile("\"channel\".*?\"name\":\"(.*?)\",\"is_promo\".*?\"pic_url\":(\".*?\"|null).*?\"id\":\"(\\d{1,})\"");
		listeners = new ArrayList<DownloadersListener>();
		mContext = context;
		Workdata = workdata;
	}
	
	/**
	 * Convenience overload that loads the schedule for the current moment.
	 */
	public int LoadProgramAndChannelFromServer() {
		return LoadProgramAndChannelFromServer(new Date());
	}
	/**
	 * Returns 0 when every batch succeeds (this includes an empty favourites array, because then
	 * no request is sent), 23 when a request or parse fails, and 2333 when a response has no
	 * schedule. An early return leaves channelData and programData holding only the batches
	 * processed so far.
	 */
	public int LoadProgramAndChannelFromServer(Date date) {
        class StartTimeComparator implements Comparator<Map<String, Object>> {
                  
                 /**
                  * Orders program maps by ascending start time; every map built below has
                  * PROGRAMTIME set as a Long, so the casts hold.
                  */
                 public int compare(Map<String, Object> lhs,
                          Map<String, Object> rhs) {
                     long lhsTime = (Long)lhs.get(PROGRAMTIME);
                     long rhsTime = (Long)rhs.get(PROGRAMTIME);
                      return lhsTime > rhsTime ? +1 : (lhsTime == rhsTime ? 0 : -1);
                  }
             }; 
        // This local calendar hides the static c, so the time arithmetic here does not disturb
        // PrepareURL, which still uses the static one.
        Calendar c=Calendar.getInstance();
     	mDate = date;
     	// mDate must be assigned first, because the progress message formats it.
     	fire_download_counter_change(R.string.ev_setupconnect);
     	
     	HttpClient httpclient = new DefaultHttpClient();
         int countch;
         	channelData.clear();
         	programData.clear();
         	List<Map<String, Object>> chL = new ArrayList<Map<String, Object>>();
         	List<List<Map<String, Object>>> propL = new ArrayList<List<Map<String, Object>>>();
         	// Fills chL and propL with the previous day's favourite channels and events, so that
         	// events from late yesterday can be merged in below; the return code of that call is
         	// ignored.
         	LoadProgramAndChannelFromServerLast(mDate, chL, propL);
             // Favourites are requested in batches of 24 ids per request; for example 30
             // favourites give two requests, ids 0 to 23 and then 24 to 29.
             for (countch = 0; countch < Workdata.getFavChannelsArray().length; countch=countch+24) {
             try {
				StringBuilder favstr = new StringBuilder();
				 for (int i = countch; i < countch + 24; i++) {
					 if (i < Workdata.getFavChannelsArray().length) {
						 favstr.append(Workdata.getFavChannelsArray()[i]);
						 favstr.append('.');
					 }
				 }
				String finalfavstr = favstr.toString();
				 // Drops the trailing dot so the cookie value is the ids joined by dots.
				 if(finalfavstr.endsWith(".")) finalfavstr=finalfavstr.substring(0, finalfavstr.length()-1);
				 HttpPost httppost = new HttpPost(PrepareURL(mDate));
				 // The favourites list, period and geo region are sent as a cookie, while period
				 // and parent region are also sent as form fields in the POST body.
				 httppost.addHeader("cookie", "favorite_" + Workdata.getParentRegion() + "="
							 + finalfavstr + "; period=all; geo="
							 + Workdata.getRegion() + ";");
				 List<NameValuePair> propertis = new ArrayList<NameValuePair>();
	                propertis.add(new BasicNameValuePair("period", "all"));
	                propertis.add(new BasicNameValuePair("region_id",   String.valueOf(Workdata
                             .getParentRegion())));
	                httppost.setEntity(new UrlEncodedFormEntity(propertis, "UTF-8"));
	                HttpResponse response = httpclient.execute(httppost);
	                HttpEntity responseEntity = response.getEntity();
	                InputStream responseD = responseEntity.getContent();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(responseD));
	                StringBuilder text = new StringBuilder();
	                String line;
	                while ((line = reader.readLine()) != null) {
	                    text.append(line);
	                    text.append('\n');
	                }
	                String json = text.toString();
				JSONObject obj = new JSONObject(json);
				fire_download_counter_change(R.string.ev_analyze_channels);
				DataHelper dbHelper = new DataHelper(mContext);
				 // A response without a schedule stops the whole load with 2333, even after
				 // earlier batches have succeeded.
				 if (!obj.isNull("schedule")) {	
					 	JSONArray schedule = obj.getJSONArray("schedule");
						for (int i = 0; i < schedule.length(); i++) {
							// Each schedule entry restarts the clock at midnight of the requested
							// day, with c2 equal to it, so the first event of a channel can never
							// trigger the day rollover below.
							c.setTime(mDate);
    						c.set(Calendar.HOUR_OF_DAY, 0);
    						c.set(Calendar.MINUTE, 0);
    						c.set(Calendar.SECOND, 0);
    						Calendar c2=Calendar.getInstance();
    					    c2.setTimeInMillis(c.getTimeInMillis());
							if (!schedule.getJSONObject(i).isNull("channel")) {
							JSONObject channel = schedule.getJSONObject(i)
									.getJSONObject("channel");
							boolean isfound = false;
						               	// An entry whose channel id is not a favourite is skipped
						               	// completely, events included. An entry with a null
						               	// channel skips this check and adds no channel map, but
						               	// its events are still added to programData.
						               	for (String t : Workdata.getFavChannelsArray()) {
						             		if(t.equals(channel.getString("id"))) {
						             				isfound = true;
						             				break;
						             			}
						             		}
						             if(isfound) {	
							Map<String, Object> m = new HashMap<String, Object>();
							channelData.add(m);
							m.put(CHANNELNAME,
									channel.getString("name"));
							m.put(CHANNELID, channel.getString("id"));
							m.put(CHANNELIMG,
									channel.getString("pic_url"));
							m.put(CHANNELINDEX,
									dbHelper.getindex(channel.getString("name")));
							
						} else continue;
						}
							List<Map<String, Object>> pr = new ArrayList<Map<String, Object>>();
							if (!schedule.getJSONObject(i).isNull("event")) {
								JSONArray propArray = schedule.getJSONObject(i)
										.getJSONArray("event");
								for (int j = 0; j < propArray.length(); j++) {
									Map<String, Object> mm = new HashMap<String, Object>();
									JSONObject prop = propArray.getJSONObject(j);
									mm.put(PROGRAMID, prop.getString("id"));
									mm.put(PROGRAMNAME, prop.getString("name"));
									String tp = prop.getString("start");
									String[] pt = tp.split(":");
									c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(pt[0]));
									c.set(Calendar.MINUTE, Integer.valueOf(pt[1]));
									// Start times come as "HH:MM" only. If a start is before the
									// previous one, the schedule has crossed midnight, so the day
									// is advanced; e.g. 23:40 followed by 00:15 gives 00:15 of the
									// next day. c2 tracks the latest start seen.
									if (!c.before(c2)) {   c2.setTimeInMillis(c.getTimeInMillis());}
									else {
										c.add(Calendar.DAY_OF_MONTH, 1);
										c2.setTimeInMillis(c.getTimeInMillis());
									}
									// Start time in epoch milliseconds in the device's default
									// time zone, since c came from Calendar.getInstance().
									mm.put(PROGRAMTIME, c.getTimeInMillis());
									
									// Each program ends where the next one starts, so the previous
									// program's provisional end is replaced with this start.
									if (pr.size() > 0)  pr.get(pr.size()-1).put(PROGRAMENDTIME, c.getTimeInMillis());										
								mm.put(PROGRAMIMG,
										String.valueOf(prop.getInt("genre_id")));
								pr.add(mm);
								 // The newest program gets a provisional end 600000 ms (10
								 // minutes) after its start; for starts 10:00 and 11:30, the first
								 // ends at 10:10 until the second replaces that with 11:30, and
								 // the last one keeps its start plus 10 minutes.
								 pr.get(pr.size()-1).put(PROGRAMENDTIME, c.getTimeInMillis()+600000);
								}
							}

							programData.add(pr);
							int countProgT = chL.size();
							// Finds yesterday's list for the same channel id and appends its
							// events to the list just added. The size check keeps
							// programData.size()-1 a valid index into channelData; only the first
							// match is used.
							for (int k=0; k<countProgT; k++ ) {
								if (channelData.size()>programData.size()-1)
									if (channelData.get(programData.size()-1).get(CHANNELID).equals(chL.get(k).get(CHANNELID))) {
										programData.get(programData.size()-1).addAll(propL.get(k));
										break;
									}
							} 
							// The sort runs after the merge, so yesterday's events, including
							// those whose start rolled past midnight onto this date, fall into
							// time order with today's.
							Collections.sort(pr, new StartTimeComparator());

						}
					
				 }
				 else return 2333;
			} catch (JSONException e) {
				e.printStackTrace();
				return 23;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return 23;
			} catch (IOException e) {
				e.printStackTrace();
				return 23;
			}  
             }
        // Signals that the download has finished; saving is left to the caller through
        // SaveProgramToFile.
        fire_download_counter_change(R.string.savingprog);
        return 0;
	}

	/**
	 * Same fetch and parse as the main load, but for the day before date, and into the caller's
	 * lists; it fires no progress event of its own apart from the per-batch analysis message, and
	 * returns the same 0, 23 and 2333 codes.
	 */
	public int LoadProgramAndChannelFromServerLast(Date date, List<Map<String, Object>> channelDL, List<List<Map<String, Object>>> programDL) {
        class StartTimeComparator implements Comparator<Map<String, Object>> {
                  
                 public int compare(Map<String, Object> lhs,
                          Map<String, Object> rhs) {
                     long lhsTime = (Long)lhs.get(PROGRAMTIME);
                     long rhsTime = (Long)rhs.get(PROGRAMTIME);
                      return lhsTime > rhsTime ? +1 : (lhsTime == rhsTime ? 0 : -1);
                  }
             }; 
        Calendar c=Calendar.getInstance();
        c.setTime(date);
		// Midnight of the previous day; dayBefore supplies the date for the request URL, and every
		// schedule entry resets the clock to it again.
		c.add(Calendar.DAY_OF_MONTH, -1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
        Calendar c2=Calendar.getInstance();
	    c2.setTimeInMillis(c.getTimeInMillis());
	    Date dayBefore = c.getTime();
     	HttpClient httpclient = new DefaultHttpClient();
         int countch;
         	// Both output lists are emptied once, before the batch loop, so every batch appends to
         	// the same lists.
         	channelDL.clear();
         	programDL.clear();
             for (countch = 0; countch < Workdata.getFavChannelsArray().length; countch=countch+24) {
             try {
				StringBuilder favstr = new StringBuilder();
				 for (int i = countch; i < countch + 24; i++) {
					 if (i < Workdata.getFavChannelsArray().length) {
						 favstr.append(Workdata.getFavChannelsArray()[i]);
						 favstr.append('.');
					 }
				 }
				String finalfavstr = favstr.toString();
				 if(finalfavstr.endsWith(".")) finalfavstr=finalfavstr.substring(0, finalfavstr.length()-1);
				 HttpPost httppost = new HttpPost(PrepareURL(dayBefore));
				 // Unlike the main load, this cookie carries only the favourites, without the
				 // period and geo parts.
				 httppost.addHeader("cookie", "favorite_" + Workdata.getParentRegion() + "="
							 + finalfavstr);
				 List<NameValuePair> propertis = new ArrayList<NameValuePair>();
	                propertis.add(new BasicNameValuePair("period", "all"));
	                propertis.add(new BasicNameValuePair("region_id",   String.valueOf(Workdata
                              .getParentRegion())));
	                httppost.setEntity(new UrlEncodedFormEntity(propertis, "UTF-8"));
	                HttpResponse response = httpclient.execute(httppost);
	                HttpEntity responseEntity = response.getEntity();
	                InputStream responseD = responseEntity.getContent();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(responseD));
	                StringBuilder text = new StringBuilder();
	                String line;
	                while ((line = reader.readLine()) != null) {
	                    text.append(line);
	                    text.append('\n');
	                }
	                String json = text.toString();
				JSONObject obj = new JSONObject(json);
				fire_download_counter_change(R.string.ev_analyze_channels);
				DataHelper dbHelper = new DataHelper(mContext);
				 if (!obj.isNull("schedule")) {	
					 	JSONArray schedule = obj.getJSONArray("schedule");
						for (int i = 0; i < schedule.length(); i++) {
							c.setTime(date);
							c.add(Calendar.DAY_OF_MONTH, -1);
    						c.set(Calendar.HOUR_OF_DAY, 0);
    						c.set(Calendar.MINUTE, 0);
    						c.set(Calendar.SECOND, 0);
    					    c2.setTimeInMillis(c.getTimeInMillis());
							if (!schedule.getJSONObject(i).isNull("channel")) {
							JSONObject channel = schedule.getJSONObject(i)
									.getJSONObject("channel");
							boolean isfound = false;
						               	for (String t : Workdata.getFavChannelsArray()) {
						             		if(t.equals(channel.getString("id"))) {
						             				isfound = true;
						             				break;
						             			}
						             		}
						             if(isfound) {	
							Map<String, Object> m = new HashMap<String, Object>();
							channelDL.add(m);
							m.put(CHANNELNAME,
									channel.getString("name"));
							m.put(CHANNELID, channel.getString("id"));
							m.put(CHANNELIMG,
									channel.getString("pic_url"));
							m.put(CHANNELINDEX,
									dbHelper.getindex(channel.getString("name")));
							
						} else continue;
						}
							List<Map<String, Object>> pr = new ArrayList<Map<String, Object>>();
							if (!schedule.getJSONObject(i).isNull("event")) {
								JSONArray propArray = schedule.getJSONObject(i)
										.getJSONArray("event");
								for (int j = 0; j < propArray.length(); j++) {
									Map<String, Object> mm = new HashMap<String, Object>();
									JSONObject prop = propArray.getJSONObject(j);
									mm.put(PROGRAMID, prop.getString("id"));
									mm.put(PROGRAMNAME, prop.getString("name"));
									String tp = prop.getString("start");
									String[] pt = tp.split(":");
									c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(pt[0]));
									c.set(Calendar.MINUTE, Integer.valueOf(pt[1]));
									// The same midnight rollover as in the main load: an event
									// earlier than the last start moves to the next day, which
									// here is the requested date.
									if (!c.before(c2)) {   c2.setTimeInMillis(c.getTimeInMillis());}
									else {
										c.add(Calendar.DAY_OF_MONTH, 1);
										c2.setTimeInMillis(c.getTimeInMillis());
									}
									mm.put(PROGRAMTIME, c.getTimeInMillis());
									
									if (pr.size() > 0)  pr.get(pr.size()-1).put(PROGRAMENDTIME, c.getTimeInMillis());										
								mm.put(PROGRAMIMG,
										String.valueOf(prop.getInt("genre_id")));
								pr.add(mm);
								 pr.get(pr.size()-1).put(PROGRAMENDTIME, c.getTimeInMillis()+600000);
								}
							}

							// No previous-day merge happens here; the list is only sorted by start
							// time.
							programDL.add(pr);
							Collections.sort(pr, new StartTimeComparator());

						}
					
				 }
				 else return 2333;
			} catch (JSONException e) {
				e.printStackTrace();
				return 23;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return 23;
			} catch (IOException e) {
				e.printStackTrace();
				return 23;
			}  
             }
        return 0;
	}

	/**
	 * Builds the schedule request URL for the calendar day of mm.
	 */
	public String PrepareURL(Date mm) {
		return String.format(URLPROGRAM, getDateFormatted2(mm));
	}

	/**
	 * Writes into the shared static calendar; for example month index 2 with day 5 gives "-03-05"
	 * after the year, because Calendar months start at 0.
	 */
	private String getDateFormatted2(Date mm) {
		c.setTime(mm);
		return c.get(Calendar.YEAR)
				+ "-"
				+ String.format("%02d", c.get(Calendar.MONTH) + 1)
				+ "-"
				+ String.format("%02d", c.get(Calendar.DAY_OF_MONTH));

	}

	/**
	 * The returned string is the base of the .tv file name and the label used in progress
	 * messages.
	 */
	public static String getDateFormatted(Date mm) {
		return simpleDateFormat.format(mm);

	}

	/**
	 * Returns null when the string does not match the full-date pattern, for example a file name
	 * that is not a date.
	 */
	public static Date getDateFromString(String m) {
		try {
			return simpleDateFormat.parse(m);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * File layout, one value per line: the channel count, then id, name and image for each
	 * channel; then the number of program lists, and for each list its size followed by id, start
	 * millis, genre (or a single space), name and end millis for each program. LoadProgramFromFile
	 * must read back in exactly this order.
	 */
	public boolean SaveProgramToFile() {
		try {
			// Nothing is written when there are no program lists, so an empty download leaves any
			// existing file for that date untouched.
			if (programData.size() == 0) return false;
			String path = Setupparc.GetPathToData(mContext);
			if (path == null)
				return false;
			File folder = new File(path);
			if (!folder.exists()) {
				// mkdir creates only the last folder level, so the parent of the data path must
				// already exist.
				if (!folder.mkdir())
					return false;
			}
			// Named after mDate, so this must run after a download or load has set it.
			File f = new File(path, getDateFormatted(mDate) + ".tv");
			f.createNewFile();
			// FileWriter without append replaces any earlier content of the same day's file.
			FileWriter fw = new FileWriter(f);
			BufferedWriter bw = new BufferedWriter(fw);
			// Write channel Data
			bw.write(Integer.toString(channelData.size()));
			bw.write(System.getProperty("line.separator"));
			int cch = channelData.size();
			for (int i = 0; i < cch; i++) {
				bw.write((String) channelData.get(i).get(CHANNELID));
				bw.write(System.getProperty("line.separator"));
				bw.write((String) channelData.get(i).get(CHANNELNAME));
				bw.write(System.getProperty("line.separator"));
				bw.write((String) channelData.get(i).get(CHANNELIMG));
				bw.write(System.getProperty("line.separator"));
			}
			cch = programData.size();
			
			bw.write(Integer.toString(programData.size()));
			bw.write(System.getProperty("line.separator"));
			for (int i = 0; i < cch; i++) {
				bw.write(Integer.toString(programData.get(i).size()));
				bw.write(System.getProperty("line.separator"));
				int pch = programData.get(i).size();
				for (int j = 0; j < pch; j++) {
					bw.write((String) programData.get(i).get(j).get(PROGRAMID));
					bw.write(System.getProperty("line.separator"));
					bw.write(Long.toString((Long) programData.get(i).get(j)
							.get(PROGRAMTIME)));
					bw.write(System.getProperty("line.separator"));
					if (programData.get(i).get(j).get(PROGRAMIMG) == null)
					{ bw.write(" ");  bw.write(System.getProperty("line.separator")); }
					else {	bw.write((String) programData.get(i).get(j).get(PROGRAMIMG));
						bw.write(System.getProperty("line.separator")); }
					bw.write((String) programData.get(i).get(j).get(PROGRAMNAME));
					bw.write(System.getProperty("line.separator"));
					bw.write(Long.toString((Long) programData.get(i).get(j)
							.get(PROGRAMENDTIME)));
					bw.write(System.getProperty("line.separator"));
				}
			}
			bw.flush();
			bw.close();
			fw.close();

			return true;
		} catch (IOException e) {
			Logout.w("Program", "Don't save program to file", e);
		}
		return false;
	}

	/**
	 * Returns true only when the whole file parses; a missing file fails on opening, and a
	 * truncated one fails when readLine returns null and the number parse throws
	 * NumberFormatException.
	 */
	public boolean LoadProgramFromFile(Date m) {

		String path = Setupparc.GetPathToData(mContext);

		if (path == null) {
			return false;
		}
		File f = new File(path, getDateFormatted(m) + ".tv");

		try {

			FileReader fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			String str = "";

			// Reading ChannelData
			int countch = Integer.valueOf(br.readLine());
			// The list is cleared only after the count has been read, so a missing or empty file
			// leaves the current data in place.
			channelData.clear();
			for (int i = 0; i < countch; i++) {
				Map<String, Object> channel = new HashMap<String, Object>();
				channelData.add(channel);
				channel.put(CHANNELID, br.readLine());
				channel.put(CHANNELNAME, br.readLine());
				channel.put(CHANNELIMG, br.readLine());
			}

			int cp = Integer.valueOf(br.readLine());
			programData.clear();
			for (int i = 0; i < cp; i++) {
				// Each program list is preceded by its own size, matching the layout written by
				// SaveProgramToFile.
				int cpr = Integer.valueOf(br.readLine());
				List<Map<String, Object>> programs = new ArrayList<Map<String, Object>>();
				for (int j = 0; j < cpr; j++) {
					Map<String, Object> item = new HashMap<String, Object>();
					programs.add(item);
					item.put(PROGRAMID, br.readLine());
					item.put(PROGRAMTIME, Long.parseLong((br.readLine())));
					
					str = br.readLine();
					// The single space written for a missing image is read back as "0".
					if(!str.equals(" ")) item.put(PROGRAMIMG, str);
					else item.put(PROGRAMIMG, "0");
					item.put(PROGRAMNAME, br.readLine());
					item.put(PROGRAMENDTIME, Long.parseLong((br.readLine())));
				}
				programData.add(programs);
			}

			br.close();
			fr.close();
			return true;
		} catch (IOException e) {
			Logout.w("Program", "Don't load program from file", e);
		} catch (NumberFormatException nfe) {
			Logout.w("Program", "Don't load program from file", nfe);
		}
		return false;

	}

	/**
	 * Checks only for the dated file's existence, not whether it can be parsed.
	 */
	public boolean CheckProgram(Date m) {
		String path = Setupparc.GetPathToData(mContext);
		if (path == null) {
			return false;
		}
		File f = new File(path, getDateFormatted(m) + ".tv");
		if (f.exists())
			return true;
		return false;
	}

	/**
	 * Lists the dates that have a saved schedule, as strings in the getDateFormatted form, sorted
	 * oldest first; returns null when there is no data path or the folder cannot be listed.
	 */
	public static String[] GetListOfEnableProg(Context context) {
		String path = Setupparc.GetPathToData(context);
		if (path == null) {
			return null;
		}
		List<String> strarray = new ArrayList<String>();
		File folder = new File(path);
		String[] plist = folder.list();
		if (plist == null)
			return null;
		int pl = plist.length;
		for (int i = 0; i < pl; i++) {
			// Every other name in the data folder is assumed to be a saved .tv schedule.
			if (!plist[i].equals("settings.dat") && !plist[i].startsWith("ListTV_") && !plist[i].endsWith(".png"))
				strarray.add(plist[i]);
		}
		String[] ans = new String[strarray.size()];
		for (int i = 0, e = strarray.size(); i < e; i++) {
			// Strips the extension so the remaining text is the date string that simpleDateFormat
			// can parse.
			ans[i] = strarray.get(i).replaceAll(".tv", "");
		}
		Arrays.sort(ans, new Comparator<String>() {
			
			// Returns 1 when lhs is the later date and -1 otherwise, so the array ends up in
			// ascending date order; a name that cannot be parsed compares as 0.
			public int compare(String lhs, String rhs) {
				boolean t;
				try {
					t = simpleDateFormat.parse(lhs).after(
							simpleDateFormat.parse(rhs));
				} catch (ParseException e) {
					e.printStackTrace();
					return 0;
				}
				if (t)  return 1; else  return -1;
				}
		
	});
		return ans;
}

	
	/**
	 * Two passes over the aligned lists: the first drops programs that ended before d, the second
	 * drops programs whose genre is not checked in Workdata.mCategoryList.
	 */
	public void DelEndProg(Date d, DataHelper dbHelper) {
		long endTime;
		Date c = new Date();
		int remaining;
		int idcount = programData.size();
		int programCount;
		for (int i = 0; i < idcount; i++) {
			int zoneOffset = 0;
			// The channel's zone offset from DataHelper is in hours and is converted to
			// milliseconds; for example 2 becomes 7200000. Channels with no channel map at this
			// index use 0.
			if (channelData.size()>i) zoneOffset = dbHelper.getZoneOffset((String) channelData.get(i).get(CHANNELID))*1000*60*60;
			programCount = programData.get(i).size();
			// Always examines the head of the list and stops at the first program that has not
			// ended; this relies on the list being sorted by start time, so later programs end
			// later.
			for (int j = programCount; j > 0; j--) {
				endTime = (Long) programData.get(i).get(0).get(PROGRAMENDTIME) + zoneOffset;
				c.setTime(endTime);
				// A program is removed when d is after its end time plus the offset; its map is
				// emptied before it is taken out of the list.
				if (d.after(c)) {
					programData.get(i).get(0).remove(Program.PROGRAMID);
					programData.get(i).get(0).remove(Program.PROGRAMNAME);
					programData.get(i).get(0).remove(Program.PROGRAMTIME);
					programData.get(i).get(0).remove(Program.PROGRAMIMG);
					programData.get(i).get(0).remove(Program.PROGRAMENDTIME);
					programData.get(i).remove(0);
				} else break;
			}
		}
		
		int cpd = programData.size();
		for (int i = 0; i < cpd; i++) {
			remaining = programData.get(i).size();
			for (int j = 0; j < remaining; j++) {
				if (!CategoryList.containandchecked(Workdata.mCategoryList, (String)programData.get(i).get(j).get(PROGRAMIMG))) {
					programData.get(i).get(j).remove(Program.PROGRAMID); 
					programData.get(i).get(j).remove(Program.PROGRAMNAME);
					programData.get(i).get(j).remove(Program.PROGRAMTIME); 
					programData.get(i).get(j).remove(Program.PROGRAMIMG);
					programData.get(i).get(j).remove(Program.PROGRAMENDTIME);
					programData.get(i).remove(j);
					// After a removal the next program shifts into index j, so both the bound and
					// j are decreased to examine that slot again.
					remaining--; j--;}
			}
		}
	}

	/**
	 * Parses "HH.MM" onto the day of dd; for example "21.05" gives 21:05 on that day, with seconds
	 * kept from dd. It uses the shared static calendar.
	 */
	public static Date getttime(Date dd, String str) {
		c.setTime(dd);
		String[] t = str.split("\\.");
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
		return c.getTime();
	}

	public int FindIndexByTime(int channel, long time) {
		int pcount = programData.get(channel).size();
		for (int i = 0; i < pcount; i++) {
			// The stored Long is compared with the boxed time, so only an exact millisecond match
			// counts; the first match wins, and -1 means no program starts at that time.
			if (programData.get(channel).get(i).get(PROGRAMTIME).equals(time))
				return i;
		}
		return -1;
	}

	/**
	 * Downloads each channel's picture, whose relative path comes from CHANNELIMG, and saves it as
	 * a PNG named after the channel in the data folder. A failed download or write skips that
	 * channel, and the method returns true in every case.
	 */
	public boolean LoadImageChannels(Context context) {
		String path = Setupparc.GetPathToData(context);
		Bitmap Icon;
		for (int i = 0, e = channelData.size(); i < e; i++) {
			Icon = Setupparc.imageDownloader("https://tv.mail.ru/"
					+ (String) channelData.get(i).get(CHANNELIMG));
			if (Icon != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				
				Icon.compress(Bitmap.CompressFormat.PNG, 85, stream);
				
				File ff = new File(path + File.separator
						+ channelData.get(i).get(CHANNELNAME) + ".png");
				// A channel name that would resolve outside the data folder, for example one
				// containing "../", is skipped.
				if (!isInsideFolder(new File(path + File.separator), ff)) continue;
				if (ff.exists()) ff.delete();
				FileOutputStream myfile;
				try {
					myfile = new FileOutputStream(ff.getPath());
					myfile.write(stream.toByteArray());
					myfile.close();
				} catch (IOException e1) {
				}
			}

		}
		return true;
	}

	/**
	 * The separator is appended so that a folder named tv does not accept a file inside a sibling
	 * folder named tvx; any canonicalisation error counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void addDownloadersListener(DownloadersListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns a new array, so listeners added or removed later do not change an array already
	 * handed out.
	 */
	public DownloadersListener[] getMyListeners() {
		return (DownloadersListener[]) listeners
				.toArray(new DownloadersListener[listeners.size()]);
	}

	public void removeDownloadersListener(DownloadersListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The message is the formatted mDate, a newline and the string resource s, with 0 meaning no
	 * text; listeners are called in registration order on the caller's thread.
	 */
	protected void fire_download_counter_change(int s) {
		String message = simpleDateFormat.format(mDate) + "\n"
				+ (s == 0 ? "" : mContext.getString(s));
		DownloadersEvent evt = new DownloadersEvent(this, message);

		Iterator<DownloadersListener> i = listeners.iterator();
		while (i.hasNext()) {
			DownloadersListener dcl = (DownloadersListener) i.next();
			dcl.downloadcounterchange(evt);
		}
	}
}
