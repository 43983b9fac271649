/*
 * Holds one radar site and range and coordinates the loaders that fill it. The constructor starts
 * four transparency layer loads and the loop page load at once, each a LoadUrlThread on its own
 * thread. The page thread then calls setScaleRangeLatLng, newObservationLayer and
 * newDynamicFrameLoad, and each frame load adds a RadarImageFrame whose bitmap arrives later.
 * Callers read scales, frame dates and bitmaps through the getters and poll isLoadComplete to
 * learn when every started loader has finished.
 */
package au.com.selvaria.ozradar2;

import android.content.Context;
import android.graphics.Bitmap;

import au.com.selvaria.ozradar2.activity.ImageUpdateCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadarReader {

    float _rangeScale = 0;
    float _latScale = 0;
    float _lngScale = 0;
    final boolean _lastImageOnly;
    final ImageUpdateCallback _dataOutput;
    final Context _context;
    String _areaNo;
    String _range;
    StationList.Station _station;
    List<LoadUrlThread> _loadingThreads;
    List<RadarImageFrame> _dynamicFrames;

    /**
     * Inner class, so each frame belongs to its reader; _time comes from the URL, and _image stays
     * null until a LoadUrlThread sets it.
     */
    public class RadarImageFrame {
        Date _time;
        volatile Bitmap _image;

        public Date getTime(){ return _time; }
        public void setImage(Bitmap bmp) { _image = bmp; }
        public Bitmap getImage() { return _image; }

        public RadarImageFrame(String url) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            try {
                // Takes the text after ".T." inside the "/radar/" to ".png" part of the URL as
                // twelve digits, year through minute, read as UTC. If either marker is missing or
                // parsing fails, the frame gets the current time.
                String timeString = SHTools.between(SHTools.between(url, "/radar/", ".png"), ".T.", null);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                _time = sdf.parse(timeString);
            }
            catch (Exception e) {
                _time = new Date();
            }
            _image = null;
        }
    }

    public RadarReader(ImageUpdateCallback  dataOutput, String areaNo, String range, Context context, boolean lastImageOnly) {
        _lastImageOnly = lastImageOnly;
        _dataOutput = dataOutput;
        _areaNo = areaNo;
        _range = range;
        _context = context;
        _station = StationList.getStationByAreaNo(_areaNo);
        // The page thread adds frames and their loads while timers and the UI read both lists.
        _loadingThreads = new CopyOnWriteArrayList<LoadUrlThread>();
        _dynamicFrames = new CopyOnWriteArrayList<RadarImageFrame>();

        // Layer loads start before the page load; loadBackground first clears each view through
        // the callback.
        _loadingThreads.add(loadBackground("background", R.id.imageBackground));
        _loadingThreads.add(loadBackground("locations", R.id.imageLocations));
        _loadingThreads.add(loadBackground("range", R.id.imageRange));
        _loadingThreads.add(loadBackground("topography", R.id.imageTopography));
        _loadingThreads.add(new LoadUrlThread("https://www.bom.gov.au/products/IDR" + _areaNo + _range + ".loop.shtml",
                LoadUrlThread.PAGE_LOAD_RESOURCE_ID,
                 null,
                 this,
                _dataOutput,
                _context,
                _lastImageOnly));
    }

    public String getAreaNo() {
        return _areaNo;
    }

    public String getRange() {
        return _range;
    }

    /**
     * Called from the page-loading thread. The frame is listed before its download begins, so
     * numberOfFrames already counts it and frameImage returns null until the image arrives.
     */
    public void newDynamicFrameLoad(String urlString) {

        RadarImageFrame frame = new RadarImageFrame(urlString);
        _dynamicFrames.add(frame);
        String finalURL = urlString;
        // http links on the radar site become https; anything not already an https link there is
        // treated as a site path and given the https root.
        if (finalURL.startsWith("http://www.bom.gov.au/")) {
            finalURL = "https://" + finalURL.substring("http://".length());
        }
        else if (finalURL.startsWith("https://www.bom.gov.au/") == false) {
            finalURL = "https://www.bom.gov.au/" + finalURL;
        }
        _loadingThreads.add(new LoadUrlThread(finalURL, LoadUrlThread.DYNAMIC_FRAME_RESOURCE_ID, frame , null, _dataOutput, _context, false));
    }

    public void newObservationLayer(String urlString) {
        // The path is appended to the site root with no separator, so it must begin with "/".
        _loadingThreads.add(loadBackground("https://www.bom.gov.au" + urlString,R.id.imageObservations));
    }

    public int numberOfFrames() { return _dynamicFrames.size(); }

   public void setScaleRangeLatLng(float rangeScale, float latScale, float lngScale) {
        _rangeScale = rangeScale;
        _latScale = latScale;
        _lngScale = lngScale;
   }

    public float getRangeScale() {
        return _rangeScale;
    }

    public float getLngScale() {
        return _lngScale;
    }

    public float getLatScale() {
        return _latScale;
    }

    /**
     * Wind ("I") and totals (a letter A to D) ranges use transparency suffix "3" in loadBackground
     * instead of their own range.
     */
    public boolean isWindRange() {
        return _range.equalsIgnoreCase("I");
    }

    public boolean isTotalsRange() {
        return "ABCD".contains(_range);
    }

    public Date frameDate(int index) {
        return _dynamicFrames.get(index).getTime();
    }

    public Bitmap frameImage(int index) {
        return _dynamicFrames.get(index).getImage();
    }

    /**
     * layer is either a full https URL, loaded as is, or a layer name built into the transparency
     * image URL from area number, range suffix and name.
     */
    private LoadUrlThread loadBackground(String layer, int resourceID) {

        // Clear Background
        _dataOutput.onUpdateImage(resourceID,null);

        if(layer.startsWith("https://")) {
            return new LoadUrlThread(layer, resourceID, null, null, _dataOutput, _context, false);
        }
        else {
            String inputSuffix = _range;
            if(isWindRange() || isTotalsRange()) {
               inputSuffix = "3";
            }
            return new LoadUrlThread("https://www.bom.gov.au/products/radar_transparencies/IDR" + _areaNo + inputSuffix + "." + layer + ".png", resourceID, null, null, _dataOutput, _context, false);
          }
    }

    /**
     * True once no loader started so far is alive; the copy-on-write list is iterated as a
     * snapshot, so loaders added during the check are not seen.
     */
    public boolean isLoadComplete() {

        for(LoadUrlThread loader : _loadingThreads) {
             if(loader._runner.isAlive()) {
                 return false;
             }
        }
        return true;
    }
}
