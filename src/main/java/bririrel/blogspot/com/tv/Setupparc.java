/*
 * Gathers setup data: it downloads a region list and a channel list, parses both with regular
 * expressions into cityList and channelList, and marks channels that are already favourites. The
 * two lists can be saved to and restored from settings.dat under a data folder chosen by a
 * preference, and SetChannels turns the checked channels back into the favourites string in
 * Workdata. Static helpers map category ids to drawables, download images, and clear folders under
 * the same data path.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Proxy;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Setupparc {
	private Context mContext;
	
	public WorkData    Workdata;
	public CityList    cityList;
	public SetupChannelList channelList;
    
	public Setupparc(Context context, WorkData rdata) {
		cityList = new CityList();
		channelList = new SetupChannelList();
		mContext = context;
		Workdata = rdata;
	}
	
	/**
	 * Regions load first; if they fail the method returns false before the channel list is
	 * touched.
	 */
	public boolean LoadSettings() {
		if(!LoadListRegions()) return false;
		if(!LoadListChannels()) return false;
		return true;
	}
	
	public boolean LoadListRegions() {
		cityList.clear();

		HttpURLConnection urlConnection = null;
		BufferedReader rd = null;
			
		String url = "http://swa.mail.ru/region_suggest?q=#query#&rId=#currentId#&M=#currentFetch#&N=#fetchCount#";
        
		try {
			URL urls = new URL(url);
			urlConnection = (HttpURLConnection) urls.openConnection();

			urlConnection.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:18.0) Gecko/20100101 Firefox/18.0");
			urlConnection.setRequestProperty("Referer", "http://tv.mail.ru/");
			urlConnection.setRequestProperty("Accept", "text/html%2Capplication/xhtml+xml%2Capplication/xml%3Bq%3D0.9%2C*/*%3Bq%3D0.8");
			urlConnection.setRequestProperty("Accept-Encoding", "none");
			urlConnection.connect();
			
			// Any status other than 200 is logged and returns false, with cityList already
			// cleared.
			int errcode = urlConnection.getResponseCode();
			if (errcode != 200) {
				urlConnection.disconnect();
				Logout.w("Setuparc", "Server response code:" + errcode);
				return false;
			}
			rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 4096);
								
			String line;
			StringBuilder lines = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				lines.append(line + '\n');
			}
			
			final String rreg = lines.toString();
			Matcher mat = nMat.matcher(rreg);
	        
			while (mat.find()){
				// Entries with an empty city name are skipped; group 1 becomes the city id and
				// group 2 its parent id.
				if(mat.group(3).length()!=0){
					cityList.add(new City(mat.group(3), Integer.valueOf(Integer.parseInt(mat.group(1))), Integer.parseInt(mat.group(2))));
				}
			}
		} catch (IOException e) {
			Logout.e("Setuparc","Don't get regionlist", e);
			return false;
		} finally {
			if (rd != null) {
				try {
					// A failing close returns false from the finally block, which overrides the
					// true return after a successful parse.
					rd.close();
				} catch (IOException e) {
					Logout.e("Setuparc", "Don't get regionlist", e);
					return false;
				}
			}
			if (urlConnection != null) urlConnection.disconnect();
		}
		return true;	       
	}
	
	public boolean LoadListChannels() {
		channelList.clear();
		int sid;
		String tvlistURL = "https://tv.mail.ru/ajax/favorites/tune/";

		HttpGet request = new HttpGet(tvlistURL);

		HttpClient httpClient = new DefaultHttpClient();
		
		// After this line Workdata is never null, so the region cookie always has a source and the
		// favourite check below always runs.
		if (Workdata == null) Workdata = new WorkData();
		request.addHeader("Cookie", "s=geo="+ Workdata.getRegion());		
		request.addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3");
		request.addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:18.0) Gecko/20100101 Firefox/18.0");
		request.addHeader("Accept", "text/html%2Capplication/xhtml+xml%2Capplication/xml%3Bq%3D0.9%2C*/*%3Bq%3D0.8");
		request.addHeader("Accept-Encoding", "none");

		try {
			HttpResponse response = httpClient.execute(request);
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			
			String line;
			StringBuilder lines = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				lines.append(line + '\n');
			}
			
			final String rreg = lines.toString();
			// Meter captures picture URL, name and id as groups 1 to 3; only name and id are used.
			Matcher mat = Meter.matcher(rreg);
			
			DataHelper db = new DataHelper(mContext);
			List<String> favoriteIds = Workdata != null ? Arrays.asList(Workdata.getFavChannelsArray()) : null;
			while (mat.find()){
				String idChannel = mat.group(3);
				boolean Checked = false;
				// A channel starts checked when its id is one of the favorite ids.
				if (Workdata != null) Checked = (favoriteIds.contains(idChannel)) ? true : false;
				// The index comes from the local database, not from the server response.
				sid = db.getindex(idChannel);
				channelList.add(new SetupChannel(idChannel, mat.group(2), Checked, sid));
			}
			
        } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
        } catch (IOException e) {
        	e.printStackTrace();
        	return false;
        }
        return true;
	}
	
	private class ChannelGroup {
        public int id;
	    public String content;

	    public ChannelGroup(int id, String content) {
	    	this.id = id;
	    	this.content = content;
	    }	
	}
	
	/**
	 * Each \S{3} spans the three non-space characters between a value and the next key, such as
	 * quote, comma and quote, so for {"id":"12","parentId":"3","cityName":"X","regionName":"Y"}
	 * groups are 12, 3, X and Y. Input with whitespace around separators does not match.
	 */
	private Pattern nMat = Pattern.compile("\\{\"id\":\"(\\d{1,})\\S{3}parentId\\S{3}(\\d{1,})\\S{3}cityName\\S{3}(.*?)\\S{3}regionName\\S{3}(.*?)\\S{1}\\}");
    /**
     * Groups are picture URL, channel name and numeric channel id, in that order.
     */
    private Pattern Meter = Pattern.compile("\\{\\Spic_url\\S{3}(.*?)\\S{3}name\\S{3}(.*?)\\S{3}id\\S{3}(\\d{1,})\\S");
	
	/**
	 * Deletes only the direct entries of the folder; subdirectories that are not empty stay
	 * because File.delete fails on them. Returns true even if some deletes fail, and false only
	 * when no data path is available.
	 */
	static public boolean clearCach(Context mContext, String Dir) {
		String	localFile = GetPathToData(mContext);
		if (localFile == null) return false;

		File dir = new File(localFile + File.separator + Dir);
		File[] entryList = dir.listFiles();
		
		if (entryList != null) {
			for(File entry: entryList) {
				entry.delete();
			}
		}
		return true;
	}
	
	/**
	 * Behaves exactly like clearCach: deletes the direct entries of the named folder under the
	 * data path.
	 */
	static public boolean clearOldProgram(Context mContext, String Dir) {
		String	localFile = GetPathToData(mContext);
		if (localFile == null) return false;

		File dir = new File(localFile + File.separator + Dir);
		File[] entryList = dir.listFiles();
		
		if (entryList != null) {
			for(File entry: entryList) {
				entry.delete();
			}
		}
		return true;
	}
	
	public static Bitmap getCategoryBitmap (Context mContext, String image_name){
		Resources res = mContext.getResources();
		return BitmapFactory.decodeResource(res, getCategoryImageId(image_name));
	}
	
	public static String getURItoCategoryImage(Context mContext, String image_name) {
		if ("138".equals(image_name)){
			return Uri.parse("drawable://"+R.drawable.c1).toString();
		} else if ("139".equals(image_name)){
			return Uri.parse("drawable://"+R.drawable.c2).toString();
		} else if ("141".equals(image_name)){
			return Uri.parse("drawable://"+R.drawable.c4).toString();
 		} else if ("140".equals(image_name)){
 			return Uri.parse("drawable://"+R.drawable.c10).toString();
 		} else if ("170".equals(image_name)){
 			return Uri.parse("drawable://"+R.drawable.c3).toString();
 		} else if ("142".equals(image_name)) {
 			return Uri.parse("drawable://"+R.drawable.c20).toString();
 		} else if ("143".equals(image_name)) {
 			return Uri.parse("drawable://"+R.drawable.c5).toString();
 		} else if ("171".equals(image_name)) {
 			return Uri.parse("drawable://"+R.drawable.c6).toString();
 		} else {
 			return Uri.parse("drawable://"+R.drawable.no_category).toString();
 		}
	}
	
	/**
	 * Same mapping as getURItoCategoryImage but returns the resource id for decodeResource; the
	 * initial -1 is always replaced.
	 */
	static public int getCategoryImageId(String image_name){
 		int id_category = -1;
 		
		if ("138".equals(image_name)){
			id_category = R.drawable.c1;
		} else if ("139".equals(image_name)){
			id_category = R.drawable.c2;
		} else if ("141".equals(image_name)){
 			id_category = R.drawable.c4;
 		} else if ("140".equals(image_name)){
 			id_category = R.drawable.c10;
 		} else if ("170".equals(image_name)){
 			id_category = R.drawable.c3;
 		} else if ("142".equals(image_name)) {
 			id_category = R.drawable.c20;
 		} else if ("143".equals(image_name)) {
 			id_category = R.drawable.c5;
 		} else if ("171".equals(image_name)) {
 			id_category = R.drawable.c6;
 		} else {
 			id_category = R.drawable.no_category;
 		}
 		return id_category;
	}
	
	static public Bitmap imageDownloader(String src) {
		
		String   Host  = Proxy.getDefaultHost();
		int		 Port  = Proxy.getDefaultPort();
		InputStream input = null;
		Bitmap bitmap = null;
		try {
			URL url = new URL(src);
			HttpsURLConnection connection = null;
			
			// A positive default proxy port means a system proxy is set, so the request is routed
			// through it as an HTTP proxy.
			if (Port > 0) {
				InetSocketAddress addr = new InetSocketAddress(Host, Port);
		        java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, addr);
		        // The cast requires src to be an https URL.
		        connection = (HttpsURLConnection) url.openConnection(proxy);
			} else {
				connection = (HttpsURLConnection) url.openConnection();
			}
			
	        connection.connect();

			input = connection.getInputStream();
			// decodeStream returns null for data it cannot decode, and an IOException also leaves
			// the result null.
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
			
			connection.disconnect();
			
		} catch (IOException e) {
			Logout.w("Setuparc", "Don't get bitmap", e);
		}

		return bitmap;
	}
	
	public static boolean checkStorage() {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
		    return true; 
		}
		return false;
	}
	
	/**
	 * settings.dat holds a city count followed by name, id and parent id per city, then a channel
	 * count followed by id, name and checked flag per channel. Load must read in this order.
	 */
	public boolean Save(Context mContext) {
		try{
			String filevalues; 
			
			if ((filevalues = GetPathToData(mContext)) == null) {
				return false;
			}
			File dir = new File(filevalues);
			dir.mkdirs();
			FileOutputStream  out = new FileOutputStream(filevalues + File.separator + "settings.dat");
			ObjectOutputStream s = new ObjectOutputStream(out);
			
			s.writeInt(cityList.size());
			for (int i = 0; i < cityList.size(); i++) {
				s.writeUTF(cityList.get(i).name);
				s.writeInt(cityList.get(i).id);
				s.writeInt(cityList.get(i).parentid);
			}
			
			s.writeInt(channelList.size());
			for (int i = 0; i < channelList.size(); i++) {
				s.writeUTF(channelList.get(i).id);
				s.writeUTF(channelList.get(i).name);
				// The channel index is not stored; Load rebuilds it from DataHelper.
				s.writeBoolean(channelList.get(i).checked);
			}

			s.flush();
			s.close();
		} catch (FileNotFoundException e1) {
			Logout.w("Setuparc", "Don't local save", e1);
			return false;
		} catch (IOException e) {
			Logout.w("Setuparc", "Don't local save", e);
			return false;
		}
		return true;
	}
	
	/**
	 * P_PATH selects the folder: 0 uses the app's external files directory only while external
	 * storage is mounted, 1 uses the cache directory, and any other value uses the stored
	 * save_prog_path string.
	 */
	public static String GetPathToData(Context mContext) {
		String private_path;
		SharedPreferences prog_preferences = mContext.getSharedPreferences("themes_preferences", Context.MODE_PRIVATE);
		int path = prog_preferences.getInt("P_PATH", 0);

		if (path == 0) {
			if (!checkStorage()) {
			  return null;
			}
			try {
				private_path = mContext.getExternalFilesDir(null).getAbsolutePath();
			} catch (NullPointerException e){
				return null;
			}
		} else if (path == 1){
			 try {
				private_path = mContext.getCacheDir().getAbsolutePath();
			} catch (NullPointerException e) {
				return null;
			}
		} else {
			 // Returns null when save_prog_path has never been stored.
			 private_path = prog_preferences.getString("save_prog_path", null);
		}
		return private_path;
	}
	
	public boolean Load(Context mContext) {
		try{
			String filename; 
			if ((filename = GetPathToData(mContext)) == null ) return false;

			File file = new File(filename, "settings.dat");
			if (!file.exists()) return false;

			FileInputStream	in = new FileInputStream(file);
			ObjectInputStream s = new ObjectInputStream(in);

			int size = s.readInt();
			cityList.clear();
			
			for (int i = 0; i < size; i++) {
				cityList.add(new City(s.readUTF(), Integer.valueOf(s.readInt()), s.readInt()));
			}
			
			size = s.readInt();
			channelList.clear();
			DataHelper db = new DataHelper(mContext);
			String Id;    
			for (int i = 0; i < size; i++) {
				Id = s.readUTF();
				// Java evaluates arguments left to right, so the name is read before the checked
				// flag, matching Save; the id is read first on its own because getindex needs it.
				channelList.add(new SetupChannel(Id, s.readUTF(), s.readBoolean(), db.getindex(Id)));
			}
			s.close();
		} catch (IOException e) {
			Logout.w("Setuparc", "Don't local load", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Sorts by index, then joins checked channels as "%name%id" with "." between them, so checked
	 * channels A (id 5) and B (id 7) give "%A%5.%B%7". Workdata must be set before this call.
	 */
	public void SetChannels() {
		StringBuilder bu = new StringBuilder();
		Collections.sort(channelList, SetupChannel.indexComparator);
		for (int i = 0; i < channelList.size(); i++) {
			if (channelList.get(i).checked) {
				bu.append("%");
				bu.append(channelList.get(i).name); 
				bu.append("%");
				bu.append(channelList.get(i).id);
				bu.append(".");
			}
		}
		String ss = bu.toString();
		// Drops the dot after the last entry; with no checked channels the result is an empty
		// string.
		if (ss.endsWith(".")) {
			ss = ss.substring(0, ss.length() - 1);
		}

		Workdata.favorites = ss;
	}
}
