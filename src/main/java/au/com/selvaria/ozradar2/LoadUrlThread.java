/*
 * Loads radar data on a background thread, one job per instance, and the thread starts as soon as
 * the object is built. Without a RadarReader, it fetches one image from the app's private file
 * cache or, failing that, over HTTP. It stores a PNG copy under a name derived from the URL, then
 * hands the image to a RadarImageFrame or to the ImageUpdateCallback. With a RadarReader, it reads
 * the radar loop page, reusing a cached copy up to five minutes old. It parses scale, observation
 * layer and frame image names from the page and calls back into the reader, which starts further
 * instances for each image.
 */
package au.com.selvaria.ozradar2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import au.com.selvaria.ozradar2.activity.ImageUpdateCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadUrlThread implements Runnable {

    final static String LOG = "Oz Radar Load Thread";
    /**
     * Negative ids mark loads with no target view: the page-source job and animation frames, whose
     * images go to a RadarImageFrame instead of onUpdateImage.
     */
    final static int PAGE_LOAD_RESOURCE_ID  = -1;
    final static int DYNAMIC_FRAME_RESOURCE_ID  = -2;


    String  _url;
    Bitmap  _bitmapReceived;
    final Context _context;
    final int _resourceID;
    /**
     * Kept so RadarReader.isLoadComplete can poll isAlive on each loader.
     */
    final Thread _runner;
    final ImageUpdateCallback _dataOutput;
    /**
     * When set, the decoded image goes into this frame rather than to the callback.
     */
    RadarReader.RadarImageFrame _radarImageFrame;
    /**
     * Non-null selects the page-source job in run; image loads pass null.
     */
    RadarReader _radarReader;
    /**
     * When true, only the last frame name found on the page is queued, giving a single image
     * instead of a full loop.
     */
    final boolean _lastImageOnly;


    public LoadUrlThread(String url, int resourceID, RadarReader.RadarImageFrame radarImageFrame, RadarReader radarReader, ImageUpdateCallback dataOutput, Context context, boolean lastImageOnly) {
         _lastImageOnly = lastImageOnly;
         _dataOutput = dataOutput;
         _bitmapReceived = null;
        _url = url;
        _resourceID = resourceID;
        _radarImageFrame = radarImageFrame;
        _radarReader = radarReader;
        _context = context;

        // The thread starts inside the constructor, so every field above must be assigned before
        // this line; it is named after the URL.
        _runner = new Thread(this,url);
        _runner.start();
   }


    @Override
    public void run() {
         if(_radarReader == null) {
             runLoadImage();
          }
        else {
             runLoadPageSource();
        }
    }



    public void runLoadImage() {

        try {
            // Cache file name from the URL, so a frame path containing "/radar/IDR" yields a name
            // containing "_radar_IDR", which runLoadPageSource deletes once the file is an hour
            // old.
            String filename = SHTools.urlToFileName(_url);
              _bitmapReceived = null;

            try {
                File mediaFile = _context.getFileStreamPath(filename);
                // A cached file is used whatever its age; a failed read is only printed and leaves
                // the bitmap null so the download below runs.
                if (mediaFile.exists()) {
                    FileInputStream FileStream  = _context.openFileInput(filename);
                    _bitmapReceived = BitmapFactory.decodeStream(FileStream);
                    FileStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(_bitmapReceived == null) {

                URL url = new URL(_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);
                urlConnection.connect();

                int response = urlConnection.getResponseCode();
                // A non-200 status is only logged; for error statuses getInputStream below throws,
                // and the outer catch turns that into a load error.
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.e("JM.IO", "Server returned HTTP " + response + " " + urlConnection.getResponseMessage());
                }

                InputStream urlInputStream = urlConnection.getInputStream();
                // decodeStream returns null for data it cannot decode; compress below then throws
                // inside its own catch, so nothing is cached and the callback reports an error.
                _bitmapReceived = BitmapFactory.decodeStream(urlInputStream);
                urlInputStream.close();

                // Re-encodes as lossless PNG, where the quality argument is ignored, so the next
                // request for this URL is served from local storage.
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    _bitmapReceived.compress(Bitmap.CompressFormat.PNG , 100, bytes);
                    FileOutputStream fo = _context.openFileOutput(filename, Context.MODE_PRIVATE);
                    bytes.writeTo(fo);
                    fo.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e) {
             Log.e(LOG, "ERROR : Load URL Exception " + e.toString());
        }

        // Each load ends in one outcome: an error report, or the image delivered to one target.
        if(_bitmapReceived == null) {
            _dataOutput.onLoadErrorOccurred();
       }
        else {
            Bitmap finalBMP = Bitmap.createBitmap(_bitmapReceived);
            // Frame images go into the frame's volatile field for the UI to read through
            // RadarReader.frameImage; other loads go to the view identified by _resourceID.
            if(_radarImageFrame == null) {
                _dataOutput.onUpdateImage(_resourceID, finalBMP);
            }
            else {
                _radarImageFrame.setImage(finalBMP);
             }
        }
    }

    /**
     * Reads the whole response line by line, restoring each line break, and parses it as one JSON
     * object; network and parse errors propagate to the caller.
     */
    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {

        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();

        String json = sb.toString();
        System.out.println("JSON: " + json);
        return new JSONObject(json);

    }


    /**
     * Same fetch as getJSONObjectFromURL but returns the raw text, each line ending in "\n" even
     * when the body's last line had none.
     */
    public static String getStringFromURL(String url) throws IOException, JSONException {

        URL urlObject = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(urlObject.openStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();

        String result = sb.toString();
        System.out.println("JSON: " + result);
        return result;

    }

    /**
     * Returns the body as bytes, copied in 1024-byte chunks until read reports end of stream;
     * connection failures and error statuses surface as IOException.
     */
    public static byte[] getDataFromURL(String url) throws IOException {

        URL urlObject = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(5000);
        urlConnection.setConnectTimeout(5000);
        urlConnection.connect();

        int response = urlConnection.getResponseCode();
        if (response != HttpURLConnection.HTTP_OK) {
            Log.e("JM.IO", "Server returned HTTP " + response + " " + urlConnection.getResponseMessage());
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        InputStream dataInputStream = urlConnection.getInputStream();

        byte[] buffer = new byte[1024];
        int count;
        while ((count = dataInputStream.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, count);
        }
        dataInputStream.close();
        return byteArrayOutputStream.toByteArray();
    }



    /**
     * Prunes old cache files, gets the loop page from cache or network, then feeds the RadarReader
     * scale, observation layer and frame URLs in that order. Any failure not caught locally
     * reports onLoadErrorOccurred once.
     */
    public void runLoadPageSource() {

        try {

            // Delete old cached items older than an hour
            try {
                Date currentTime = new Date();

                for (String filename : _context.fileList()) {
                    // Matches cached frame images, whose names come from urlToFileName on paths
                    // containing "/radar/IDR"; other cached files are kept.
                    if(filename.contains("_radar_IDR")) {
                        File f = _context.getFileStreamPath(filename);
                        Date lastModDate = new Date(f.lastModified()) ;
                        long diffInMS = currentTime.getTime() - lastModDate.getTime();
                        // 1000 * 60 * 60 = 3,600,000 ms, one hour; the int product fits without
                        // overflow.
                        if(diffInMS >= (1000 * 60 * 60) ) {
                            f.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
           }



            String pageSource = null;
            String filename = SHTools.urlToFileName(_url);


            // FETCH PAGE SOURCE
            try {
                File mediaFile = _context.getFileStreamPath(filename);
                if (mediaFile.exists()) {
                    // Age in minutes as a float: 180,000 ms gives 180 s and then 3.0 minutes,
                    // which is under 5, so the cached page is reused.
                    long diff = new Date().getTime() - mediaFile.lastModified();
                    float minutes = diff;
                    minutes = minutes / 1000;   // in seconds
                    minutes = minutes / 60;     // in mins

                    if (minutes < 5) {
                        FileInputStream FileStream = _context.openFileInput(filename);
                        StringBuffer fileContent = new StringBuffer("");
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = FileStream.read(buffer)) != -1) {
                            // Each 1024-byte chunk is turned into text on its own using the
                            // default charset.
                            fileContent.append(new String(buffer, 0, count));
                        }
                        FileStream.close();
                        pageSource = fileContent.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // An empty cached file counts as a miss; a network failure here is not caught locally
            // and ends the job through the outer catch.
            if(pageSource == null || pageSource.length() < 1) {
                pageSource = getStringFromURL(_url);

                try {
                    FileOutputStream fo = _context.openFileOutput(filename, Context.MODE_PRIVATE);
                    fo.write(pageSource.getBytes());
                    fo.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



            float rangeScale = 0;
            float latScale = 0;
            float lngScale = 0;

            // PARSE SCALE
            {
                // The three values are parsed together: if any is missing or not a number,
                // setScaleRangeLatLng is skipped and the reader keeps its earlier values,
                // initially 0.
                String s = SHTools.between(pageSource,"Km = " ,";");
                String slat = SHTools.between(pageSource,"lat = \"" ,"\";");
                String slng = SHTools.between(pageSource,"lon = \"" ,"\";");
                try {
                    rangeScale = Float.parseFloat(s);
                    latScale = Float.parseFloat(slat);
                    lngScale = Float.parseFloat(slng);
                    _radarReader.setScaleRangeLatLng(rangeScale,latScale,lngScale);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



            {
                 // Only the first observation image is used, and only when its path is longer than
                 // one character.
                 String s = SHTools.between(pageSource,"obsImg[0] = \"" ,"\";");
                 if(s != null && s.length() > 1) {
                     _radarReader.newObservationLayer(s);
                  }
            }


            String finalURL = null;
            int n = 0;
            // Reads theImageNames[0], [1], and so on until an index is missing. n is incremented
            // before the check, so it ends one above the count found: two names give n = 3, none
            // gives n = 1.
            for(;;) {
                String s = SHTools.between(pageSource,"theImageNames[" + n + "] = \"" ,"\";");
                n++;

                if(s==null || s.length() < 1) {
                    break;
                }

                // Only the last name survives the loop and is queued once below.
                if(_lastImageOnly) {
                    finalURL = s;
                }
                else {
                    _radarReader.newDynamicFrameLoad(s);
                }
            }

            if(finalURL != null) {
                _radarReader.newDynamicFrameLoad(finalURL);
            }

            // n < 2 means the page listed no frame images.
            if(n < 2) {
                _dataOutput.onNoRadarsFound();
            }

        }
        catch(Exception e) {
            Log.e(LOG, "ERROR : Load URL Exception " + e.toString());
            _dataOutput.onLoadErrorOccurred();
        }
    }
}
