/*
 * Downloads a programme page over HTTPS on a background thread and scrapes participants, genre,
 * company, country, year and description out of its JSON-like text into an HTML-tagged annotation
 * string. It then collects gallery image URLs for the configured size mode and downloads up to the
 * preferred number of bitmaps. Each stage reports to the caller's Handler with the MESSAGE_*
 * codes, and the caller then reads results through GetTextAnnon and GetImages. StopThread only
 * raises a volatile flag that run checks at fixed checkpoints between stages, and GetStatus
 * exposes the STATE_* progress.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import bririrel.blogspot.com.tv.activities.ViewerProgramActivity;

public class DownloaderAnnotationThread extends Thread
{
		/**
		 * Volatile so a StopThread call from another thread is seen by run; it is polled only
		 * between stages, so a read or download in progress is never cut short.
		 */
		private volatile boolean mblnStop;
		/**
		 * Moves from STATE_NOT_STARTED to STATE_RUNNING to STATE_DONE, and is set to done on every
		 * exit path of run, including cancel and error.
		 */
		private byte mbytStatus;
		public Handler HandlerOfCaller;
		private String mUrl;
		private WorkData mWorkData;
		private Context mContext;
		private String text_annon, mModSizePic;
		/**
		 * Upper bound on how many gallery images run downloads.
		 */
		private Integer mNumberPics;
		/**
		 * Stays null until the download stage, and is set to null when the gallery yielded no
		 * matching URLs.
		 */
		private ArrayList<Bitmap> pic;

		/**
		 * Sent with sendEmptyMessage, so the caller tells them apart only by the message's what
		 * field.
		 */
		public static final int MESSAGE_COMPLETE = 20;
		public static final int MESSAGE_ERROR = 30;
		public static final int MESSAGE_PROGRESS = 40;
		public static final int MESSAGE_CANCEL = 50;
		public static final int MESSAGE_PIC_LOAD = 60;
		public static final int MESSAGE_ANONS_LOAD = 70;
		public static final byte STATE_NOT_STARTED = 0;
		public static final byte STATE_RUNNING = 1;
		public static final byte STATE_DONE = 2;

		public DownloaderAnnotationThread(Context context, String url, WorkData mWrk, Date mTarget_date,Handler HandlerOfCaller_)
		{
			mbytStatus = STATE_NOT_STARTED;

			HandlerOfCaller = HandlerOfCaller_;
			mUrl = url;
			mWorkData = mWrk;
			mContext = context;
			// Size key that selects which gallery entry's src is matched later in run.
			mModSizePic = ViewerProgramActivity.getmode(context);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String prefNumberPics = sharedPref.getString("prefNumberPics", "1");

			// The preference is stored as a string with default "1". An empty value gives 0, so no
			// pictures are downloaded, and a non-numeric value makes Integer.valueOf throw
			// NumberFormatException out of the constructor.
			mNumberPics = prefNumberPics.length()>0 ? Integer.valueOf(prefNumberPics) : 0;
		}

		/**
		 * Meaningful only after MESSAGE_ANONS_LOAD, because run assigns the whole string at that
		 * point.
		 */
		public String GetTextAnnon() {
			return text_annon;		
		}

		/**
		 * Returns the same list run is filling, so after a MESSAGE_PIC_LOAD it holds as many
		 * bitmaps as PIC_LOAD messages sent so far; it is null before the download stage or when
		 * no URL matched.
		 */
		public ArrayList<Bitmap> GetImages() {
			return pic;		
		}

		@Override
		public void run()
		{
				// Resetting here discards any StopThread call made before the thread started.
				mblnStop = false;
				mbytStatus = STATE_RUNNING;
				try
				{
	        URL url = new URL(mUrl);
	        BufferedReader reader; 
	        StringBuilder stringBuilder;
	        String program;
	        Matcher matcherprog;
	        HttpsURLConnection urlConnection;
	 
	        // create the HttpURLConnection
	        urlConnection = (HttpsURLConnection) url.openConnection();
	        urlConnection.connect();

	        // A non-200 reply is reported as an error before any body is read.
	        if (urlConnection.getResponseCode()!=HttpsURLConnection.HTTP_OK){
	        	urlConnection.disconnect();				
						HandlerOfCaller.sendEmptyMessage(MESSAGE_ERROR);
						mbytStatus = STATE_DONE;
	        	return;
	        }

        	// First cancel checkpoint: after connecting, before reading the body.
        	if (mblnStop) { // Разорвать связь, если пора.
                HandlerOfCaller.sendEmptyMessage(MESSAGE_CANCEL);
								mbytStatus = STATE_DONE;
								return;
            }

	        // read the output from the server
	        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
	        stringBuilder = new StringBuilder();
	 
	        String line = null;
	        // Reads the whole body into memory, rejoining lines with '\n', so all later searches
	        // run on one string.
	        while ((line = reader.readLine()) != null)
	        {
	        	stringBuilder.append(line).append('\n');
	        }
	 
	        program = stringBuilder.toString();

        	// Second checkpoint: after the download, before any parsing.
        	if (mblnStop) { // Разорвать связь, если пора.
                HandlerOfCaller.sendEmptyMessage(MESSAGE_CANCEL);
								mbytStatus = STATE_DONE;
								return;
            }

					StringBuilder sb=new StringBuilder();
					int index_start, index2, index3;
					String section;

					index_start = program.indexOf("\"participants\":[");
					if(index_start!=-1) {
						// Skips the 16 characters of "participants":[ so the slice starts inside
						// the array.
						index_start+=16; //15+1

						// Ends the slice at the first "}]}]" anywhere in the page, plus 4 to
						// include it; if that marker is missing, index2 is 3 and substring throws
						// IndexOutOfBoundsException, which the catch below reports as
						// MESSAGE_ERROR.
						index2 = program.indexOf("}]}]")+4;
						section = program.substring(index_start, index2);

						// \S stands for the single quote or colon characters around each key.
						// Group 1 is a participant group's title and group 2 the persons array up
						// to its first ']', e.g. {"title":"Director","persons":[...]} gives
						// Director.
						Pattern PatternParticipants = Pattern.compile("\\Stitle\\S:\\S(.*?)\\S,\\Spersons\\S:\\[(.*?)\\]");
      			Matcher matcherParticipants = PatternParticipants.matcher(section);

						// stays set once any group had persons
						Boolean nonEmpty_first=false;
      			while (matcherParticipants.find()) {
      				sb.append("<b>").append(matcherParticipants.group(1)).append("</b>").append(": ");

      				// Program.Programs is applied to the persons text, and each match's group 1 is
      				// treated as one person's text.
      				matcherprog = Program.Programs.matcher(matcherParticipants.group(2));
              while (matcherprog.find()) {
                String personJson=matcherprog.group(1);

                // +7 skips name":" to reach the first character of the name, and the next quote
                // ends it.
                index2=personJson.indexOf("name\":\"")+7;
                index3=personJson.indexOf("\"", index2);

              	sb.append(personJson.substring(index2, index3)).append(", ");
                nonEmpty_first=true;
              }
              // Drops the trailing ", " and ends the line with <br>.
              if (nonEmpty_first) {
								sb.delete(sb.length()-2, sb.length()); // убираем ", "
              	sb.append("<br>");
              }
      			}

						// Extra <br> separates the participants block from the following fields.
						sb.append("<br>");
					}

					//genre
					index_start = program.indexOf("\"genre\":[");
					if(index_start!=-1) {
						// Skips the 9 characters of "genre":[; the slice ends at the first ']'
						// after it.
						index_start+=9; //8+1
						index2 = program.indexOf("]", index_start);
						section = program.substring(index_start, index2);

						Boolean nonEmpty_first=false;
						matcherprog = Program.Programs.matcher(section);
            while (matcherprog.find()) {
              // The heading is written only once the first item matches, so an empty array adds
              // nothing.
              if (!nonEmpty_first) {
	      				sb.append("<b>").append(mContext.getString(R.string.genre)).append("</b>").append(' ');
          			nonEmpty_first=true;
              };


              String itemJson=matcherprog.group(1);
                // +8 skips title":" to the item's title text.
                index2=itemJson.indexOf("title\":\"")+8;
                index3=itemJson.indexOf("\"", index2);

              	sb.append(itemJson.substring(index2, index3)).append(", ");
            }

            if (nonEmpty_first) {
							// Trims the last ", " so the list reads, e.g., "Drama, Comedy".
							sb.delete(sb.length()-2, sb.length()); // убираем ", "
              sb.append("<br>");
            }
					}

					// company
					index_start = program.indexOf("\"company\":\"");
					if(index_start!=-1) {
						// Skips the 11 characters of "company":" and takes the value up to the
						// next ",.
						index_start+=11; //10+1
						index2 = program.indexOf("\",", index_start);

						section = program.substring(index_start, index2);
						sb.append("<b>").append(mContext.getString(R.string.company)).append("</b>").append(' ').append(section).append("<br>");
					};

					//country
					index_start = program.indexOf("\"country\":[");
					if(index_start!=-1) {
						// Skips the 11 characters of "country":[; the block is built the same way
						// as genre.
						index_start+=11; //10+1
						index2 = program.indexOf("]", index_start);
						section = program.substring(index_start, index2);

						Boolean nonEmpty_first=false;
						matcherprog = Program.Programs.matcher(section);
                        while (matcherprog.find()) {
                            if (!nonEmpty_first) {
                                sb.append("<b>").append(mContext.getString(R.string.country)).append("</b>").append(' ');
                                nonEmpty_first = true;
                            }
                            ;


                            String itemJson = matcherprog.group(1);
                            index2 = itemJson.indexOf("title\":\"") + 8;
                            index3 = itemJson.indexOf("\"", index2);

                            sb.append(itemJson.substring(index2, index3)).append(", ");
                        }

                        if (nonEmpty_first) {
                            sb.delete(sb.length() - 2, sb.length()); // убираем ", "
                            sb.append("<br>");
                        }
					}

					// year
					int index_year = program.indexOf("\"year\":{");

					if(index_year!=-1) {
						// index3 briefly holds the prefix length 8 so the slice starts after
						// "year":{.
						index3=8; // length "year":{
						index2 = program.indexOf("}", index_year+index3);
						section = program.substring(index_year+index3, index2);

						// Handles two shapes: an unquoted number such as "title":2015 takes
						// exactly four characters, giving 2015, while a quoted "title":"2015"
						// takes the text up to the closing quote.
						if(section.indexOf("\"title\":\"")==-1) {
							index_year = section.indexOf("\"title\":")+8;
							index3=index_year+4; // unquoted four-digit year
						} else {
							index_year = section.indexOf("\"title\":\"")+9;
							index3=section.indexOf("\"", index_year);
						};

              			// No <br> follows the year; the description block supplies its own leading
              			// <br>.
              			sb.append("<b>").append(mContext.getString(R.string.year)).append("</b>").append(' ').append(section.substring(index_year, index3));
					};

					//description
					index_start = program.indexOf("\"descr\":\"");
					if(index_start!=-1) {
						index_start+=9; //8+1
						// The description ends at the first "," after it, i.e. where the next key
						// begins.
						index2 = program.indexOf("\",\"", index_start);
						section = program.substring(index_start, index2);

						// Turns literal \n sequences into real newlines indented by three spaces,
						// so a\nb becomes a, newline, three spaces, b.
						section=section.replace("\\n","\n   ");
						// Unescapes \" to a plain quote.
						section=section.replace("\\\"","\"");

						sb.append("<br>").append("   ").append(section);
						};

					//StringBuilder to string
      		text_annon=sb.toString();

					// Sent before the gallery work so the caller can show the text while images
					// are still pending.
					HandlerOfCaller.sendEmptyMessage(MESSAGE_ANONS_LOAD);
					//PICS VERSION
					ArrayList<String> images = new ArrayList<>();
					Matcher matcher;
					int index5;

					index2 = program.indexOf("\"tv_gallery\":{\"items\":[");
					if(index2!=-1) {
						// Skips the 23 characters of "tv_gallery":{"items":[; the item slice runs
						// to the first ']'.
						index2+=23; //22+1
						index5 = program.indexOf("]", index2);
						String gallery = program.substring(index2, index5);

						// Matches "<mode>":{"src":"URL"}, with \S matching each colon; group 1 is
						// the URL for the chosen size.
						Pattern PatternGallery = Pattern.compile(String.format("\"%s\"\\S\\{\"src\"\\S\"(.*?)\"\\}", mModSizePic));

      					matcher = PatternGallery.matcher(gallery);
      					while (matcher.find()) {
      						images.add(matcher.group(1)); //ArrayList contains String
      					}
					};

					// Third checkpoint: after parsing, before any image is downloaded.
					if (mblnStop) { // Разорвать связь, если пора.
                		HandlerOfCaller.sendEmptyMessage(MESSAGE_CANCEL);
                		mbytStatus = STATE_DONE;
                		return;
              		}

											
					// First MESSAGE_COMPLETE, sent once text and URL list are ready; a second one
					// follows after the downloads, so the caller can receive it twice.
					if(HandlerOfCaller!=null)
						HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);

                    if (images.size()>0){
                        // цикл загрузки
						pic = new ArrayList<Bitmap>();

						// Stops at the smaller of the URL count and mNumberPics. With 5 URLs and
						// mNumberPics 2, it makes two downloads and sends two MESSAGE_PIC_LOAD
						// messages.
						for (int i = 0, c=images.size(); i< c && i<mNumberPics; i++){
                        	// Whatever Setupparc.imageDownloader returns is added as-is, in
                        	// gallery order.
                        	pic.add(Setupparc.imageDownloader(images.get(i)));
							HandlerOfCaller.sendEmptyMessage(MESSAGE_PIC_LOAD);
						}
                    } else {
                    	pic = null;
                    };

					// Last checkpoint, reached only after all downloads finish.
					if (mblnStop) { // Разорвать связь, если пора.
                		HandlerOfCaller.sendEmptyMessage(MESSAGE_CANCEL);
                		mbytStatus = STATE_DONE;
                		return;
              		}

					
					if(HandlerOfCaller!=null)
						HandlerOfCaller.sendEmptyMessage(MESSAGE_COMPLETE);
				
				}catch (IOException ex){
					if(HandlerOfCaller!=null)
						HandlerOfCaller.sendEmptyMessage(MESSAGE_ERROR);
					mbytStatus = STATE_DONE;
					return;
				} catch (IllegalArgumentException | IndexOutOfBoundsException ex){
					if(HandlerOfCaller!=null)
						HandlerOfCaller.sendEmptyMessage(MESSAGE_ERROR);
					mbytStatus = STATE_DONE;
					return;
				};
				
				mbytStatus = STATE_DONE;
			
		}

		/**
		 * Only a request: run notices it at its next checkpoint and then sends MESSAGE_CANCEL.
		 */
		public void StopThread()
		{
			mblnStop = true;
		}

		public byte GetStatus()
		{
			return mbytStatus;
		}
}
