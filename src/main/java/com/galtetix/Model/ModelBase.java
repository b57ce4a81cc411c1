/*
 * Base model for an Android activity that calls a remote API and keeps versions, favorites and
 * resource dates in the activity's SharedPreferences. Each call* method builds a query string,
 * usually signed with getSignature, and hands it to CallAPI, which runs a CallAPIRunnable on a new
 * thread and gives the typed response to an APIHandler. Most handlers store the returned version
 * so the next call sends it, and re-request with version "0" on Reload or when the response is
 * empty. Image and audio lists are passed to DownloadResource, which fetches only files whose
 * stored modification date has changed. The static RegisterId, UUID and offset samples are shared
 * by every instance.
 */
package com.galtetix.Model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtetix.BusinessEntity.BEBase;
import com.galtetix.BusinessEntity.BEEventList;
import com.galtetix.BusinessEntity.BEEventdetail2;
import com.galtetix.BusinessEntity.BEGetAdvertiseResponse;
import com.galtetix.BusinessEntity.BELanguage;
import com.galtetix.BusinessEntity.BEServerTime;
import com.galtetix.BusinessEntity.sub.BEResource;
import com.galtetix.Enum.EnumDeviceType;
import com.galtetix.Enum.EnumResourceType;
import com.galtetix.SPower.R;
import com.galtetix.TiUtil.Util;
import com.galtetix.iface.IAPICallback;
import com.galtetix.iface.IDataSource;
import com.galtetix.iface.IDownloading;
import com.galtetix.object.APIHandler;
import com.galtetix.object.AsyncDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public abstract class ModelBase<T extends Activity> {

    protected SharedPreferences sharedPref;
    /**
     * Adapter that lets APIHandler-based calls read and write this model's preferences; saveValue
     * picks deleteValue or SaveValue by comparing data with the empty-string literal.
     */
    public final IDataSource<String> dataSource = new IDataSource<String>() {
        @Override
        public String getValue(String key) {
            return GetValue(key);
        }

        @Override
        public void saveValue(String key, String data) {
            if (data == "")
                deleteValue(key);
            else
                SaveValue(key, data);
        }
    };
    /**
     * Static push-registration id; while it is null, callUpdateToken sends nothing.
     */
    public static String RegisterId;
    /**
     * Device id built in the constructor and sent with every signed request; being static, the
     * last constructed model sets it.
     */
    public static String UUID;
    protected final T activity;
    protected final String APIBase;
    /**
     * Private app directory "app"; resource files live below it in resources/<type>.
     */
    protected final File localBase;
    /**
     * Set once the event-detail handler reports a network issue, so the no-connection toast shows
     * only once per model.
     */
    protected boolean offline = false;

    /**
     * Clock-offset samples from callServerTime, shared by all instances and cleared after every
     * fifth sample.
     */
    public static ArrayList<Long> numbers = new ArrayList<>();
    public static final String APPFOLDER = "app";

    public static final String LangKey = "language_updated";
    public static final String EVENTLISTKEY = "event_list";
    public static final String EVENTDETAILKEY = "event_detail";
    public static final String ADVERTISEMENTKEY = "advertisement";
    public static final String FAVORITES = "favorites";

    /**
     * The host activity supplies the resources, directories and preferences, so it must be alive
     * when the model is built.
     */
    public ModelBase(T host) {
        this.activity = host;
        this.APIBase = activity.getResources().getString(R.string.APIUrl);
        this.localBase = activity.getDir(APPFOLDER, Context.MODE_PRIVATE);
        this.sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference), Context.MODE_PRIVATE);
        // init() runs after sharedPref is set but before UUID is computed; subclass fields with
        // initializers are not yet assigned at this point.
        init();
        String tmpUUID = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // pad the Android ID with leading zeros to 16 characters
        if (tmpUUID.length() < 16) {
            // For an id of 14 characters the format is "%02d%s", which prints "00" followed by the
            // id; ids of 16 or more characters stay as they are.
            String format = "%0" + (16 - tmpUUID.length()) + "d%s";
            tmpUUID = String.format(format, 0, tmpUUID);
        }
        UUID = tmpUUID;
    }


    //==================================================public methods
    public String getBasePath() {
        return localBase.getAbsolutePath();
    }

    /**
     * For example, with type image the path is <localBase>/resources/image, built from
     * type.toString().
     */
    public String getResourcesPath(EnumResourceType type) {
        final String ResourceDir = "/resources/";
        return this.localBase.getAbsolutePath() + ResourceDir + type.toString();
    }

    protected void ThreadLoadResource(BEResource Images) {
    }

    /**
     * commit() writes synchronously, so the value is on disk before the method returns.
     */
    protected void SaveValue(String key, String value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    protected void deleteValue(String key) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Missing keys come back as "", which the call* methods then replace with version "0".
     */
    public String GetValue(String key) {
        return sharedPref.getString(key, "");
    }

    protected void CallAPI(int APIid, String para, APIHandler parser) {
        CallAPI(APIid, para, dataSource, parser);
    }

    /**
     * The URL is the APIUrl resource, then the named API string resource, then "?" and the
     * parameters; the request runs on its own thread, so this returns before any response.
     */
    protected void CallAPI(int APIid, String para, IDataSource source, APIHandler parser) {
        String API = this.APIBase + this.activity.getResources().getString(APIid);
        Log.i("logInAPP", "API: " + API);

        String url = API + "?" + para;

        new Thread(new CallAPIRunnable(url, activity, source, parser)).start();
    }

    //==================================================favorites
    public String getFavorite() {
        return GetValue(FAVORITES);
    }

    /**
     * Favorites are stored as JSON mapping key.toString() to a list of activity IDs; the updated
     * list for that key alone is then sent to the server.
     */
    public void addFavorite(Integer key, int activityID, final IAPICallback callback) {

        String stored = getFavorite();
        Gson gson = new Gson();
        HashMap<String, ArrayList<Integer>> favorites = new HashMap<>();
        // A stored string Gson cannot parse is logged and then treated as no favorites.
        try {
            favorites = gson.fromJson(stored,
                    new TypeToken<HashMap<String, ArrayList<Integer>>>() {
                    }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (favorites == null)
            favorites = new HashMap<>();
        // No duplicate check: adding an ID already present appends a second copy.
        if (!favorites.containsKey(key.toString()))
            favorites.put(key.toString(), new ArrayList<>(Arrays.asList(activityID)));
        else
            favorites.get(key.toString()).add(activityID);
        SaveValue(FAVORITES, gson.toJson(favorites));
        callSetFavorites(gson.toJson(favorites.get(key.toString())), callback);
        Log.d("favorite", "save:" + gson.toJson(favorites));
    }

    protected void callSetFavorites(String favorites, final IAPICallback icallback) {
        // The JSON array "[3,5]" becomes "3,5", and an empty list "[]" becomes "", which is both
        // signed and sent as ActivityIDs.
        final String act = favorites.replace("[", "").replace("]", "");
        // getSignature joins its arguments in order, so the same values in another order give
        // another signature.
        String sign = getSignature(act, EnumDeviceType.Android.toValue() + "", UUID);
        String para = "UUID=" + UUID + "&ActivityIDs=" + act + "&DeviceType=" + EnumDeviceType.Android.toValue() + "&Signature=" + sign;
        CallAPI(R.string.API_SetFavorites, para, new APIHandler(BEBase.class, icallback));
    }

    public void removeFavorite(Integer key, int activityID, final IAPICallback callback) {

        String stored = getFavorite();
        Gson gson = new Gson();
        HashMap<String, ArrayList<Integer>> favorites = gson.fromJson(stored,
                new TypeToken<HashMap<String, ArrayList<Integer>>>() {
                }.getType());

        // Nothing is saved or sent when the key has no list.
        if (favorites != null && favorites.containsKey(key.toString())) {
            ArrayList<Integer> arr = favorites.get(key.toString());
            int index = -1;
            // remove(int) deletes by position, and the loop repeats until no copy of activityID is
            // left, so duplicates added by addFavorite all go.
            while ((index = arr.indexOf(activityID)) >= 0)
                arr.remove(index);
            SaveValue(FAVORITES, gson.toJson(favorites));
            callSetFavorites(gson.toJson(favorites.get(key.toString())), callback);
            Log.d("favorite", "save:" + gson.toJson(favorites));
        }
    }

    //==================================================API CALL
    public void callServerTime(final IAPICallback icallback) {

        final long currentTime1 = System.currentTimeMillis();
        // A no-op data source is passed, so nothing is read from or written to preferences for
        // this call.
        CallAPI(R.string.API_GetServerTime, "t=" + System.currentTimeMillis(), new IDataSource() {
            @Override
            public Object getValue(String key) {
                return null;
            }

            @Override
            public void saveValue(String key, Object data) {
            }
        }, new APIHandler<BEServerTime>(BEServerTime.class) {

            @Override
            public void finish(BEServerTime result, boolean offline) {
                long currentTime2 = System.currentTimeMillis();
                // Example: sent at 1000, received at 1200, server time 5100 gives (10200 - 2200) /
                // 2 = 4000, that is, the server time minus the round-trip midpoint 1100.
                long t = Long.parseLong(result.Timestamp);
                // offset between server and local clock, taking the midpoint of the round trip
                long offset = (2 * t - currentTime2 - currentTime1) / 2;

                numbers.add(offset);
                // Every fifth sample triggers a second callback argument, the filtered average,
                // and resets the shared list; earlier samples get only the timestamp.
                if (numbers.size() >= 5) {
                    long average = cal();
                    numbers.clear();

                    icallback.Callback(result.Timestamp, average);
                } else
                    icallback.Callback(result.Timestamp);
            }
        });
    }

    // average of the collected offsets, dropping those too far from the median
    private long cal() {
        // Sorting first makes the element at size/2 the median, which is the reference for
        // dropping outliers.
        Collections.sort(numbers);
        long x = numbers.get(numbers.size() / 2);
        long avg = Util.getAVG(numbers);
        double SD = Util.getSD(numbers, avg);
        ArrayList<Long> tmp = new ArrayList<>();
        for (long i : numbers) {
            if (Math.abs(i - x) <= SD) {
                tmp.add(i);
            }
        }
        // The filtered average replaces the full one only when some but not all of the five
        // samples lie within one SD of the median; if all five or none qualify, the average of all
        // samples is returned.
        if (tmp.size() != 0 && tmp.size() != 5) {
            avg = Util.getAVG(tmp);
        }
        return avg;
    }

    public void callLang(final IAPICallback icallback) {
        // Sends the last stored language version, or "0" when none has been saved.
        callLang(icallback, (GetValue(LangKey) == "" ? "0" : GetValue(LangKey)));
    }

    public static String getLocale() {
        // For example, the default locale en_US gives "en-us".
        return Locale.getDefault().toString().toLowerCase().replace("_", "-");
    }

    public void callLang(final IAPICallback icallback, String version) {
        final String para = "Lang=" + getLocale() + "&Version=" + version;
        CallAPI(R.string.API_GetLanguage, para, new APIHandler<BELanguage>(BELanguage.class) {
            public void finish(BELanguage result, boolean offline) {
                if (!offline) {
                    Gson gson = new Gson();
                    // Example: "Lang=en-us&Version=0" with result.Version 7 becomes
                    // "Lang=en-us&Version=7", and the JSON is saved under the API path, "?" and
                    // that string.
                    String newPara = para.replaceAll("Version=\\d+", "Version=" + result.Version);

                    SaveValue(activity.getResources().getString(R.string.API_GetLanguage) + "?" + newPara, gson.toJson(result));
                    // Stored only when online, so the next callLang() asks for changes since this
                    // version.
                    SaveValue(LangKey, result.Version + "");
                }
                // Called in both the online and offline cases, with whatever Language the result
                // holds.
                icallback.Callback(result.Language);
            }

            @Override
            public void Reload() {
                // Reload asks again from version "0", that is, for the full language data.
                callLang(icallback, "0");
            }
        });
    }

    public void callUpdateToken(final IAPICallback icallback) {
        if (RegisterId != null) {
            String Lang = getLocale();
            String sign = getSignature(EnumDeviceType.Android.toValue() + "", Lang, RegisterId, UUID);
            CallAPI(R.string.API_UpdateToken,
                    "Uuid=" + UUID + "&DeviceType=" + EnumDeviceType.Android.toValue() + "&Token=" + RegisterId
                            + "&Signature=" + sign + "&Lang="
                            + Lang,
                    new APIHandler(BEBase.class, icallback));
        }
    }

    public static String getSignature(String... paras) {
        String salt = "YOUR_SIGNATURE_SALT";
        String token = "";
        for (int i = 0; i < paras.length; ++i)
            token += paras[i];
        // The salt is appended after all parameters and the whole string is hashed with
        // Util.MD5encode.
        token += salt;
        token = Util.MD5encode(token);
        return token;
    }

    public void callSetStatus(int EventID, int ActivityID, int SelectionID, final IAPICallback icallback) {
        String sign = getSignature(ActivityID + "", EnumDeviceType.Android.toValue() + "", EventID + "", SelectionID + "", UUID);
        CallAPI(R.string.API_SetStatus,
                "UUID=" + UUID + "&DeviceType=" + EnumDeviceType.Android.toValue() + "&EventID=" + EventID + "&ActivityID=" + ActivityID + "&SelectionID=" + SelectionID + "&Signature=" + sign,
                new APIHandler(BEBase.class, icallback));
    }

    public void callLog(String action, String para, final IAPICallback icallback) {
        String sign = getSignature(action, EnumDeviceType.Android.toValue() + "", para, UUID);
        // Action and Parameters are URI-encoded in the query but signed unencoded.
        CallAPI(R.string.API_Log,
                "UUID=" + UUID + "&DeviceType=" + EnumDeviceType.Android.toValue() + "&Action=" + Uri.encode(action) + "&Parameters=" + Uri.encode(para) + "&Signature=" + sign,
                new APIHandler(BEBase.class, icallback));
    }

    /**
     * Uses the event-detail version last saved; "0" when none is stored.
     */
    public void callEventDetail(IAPICallback icallback, int id) {
        String s = GetValue(EVENTDETAILKEY);
        if (s.equals("")) s = "0";
        callEventDetail(icallback, id, s);
    }

    //==================================================Advertisement
    public void callGetAdvertisement(final IAPICallback icallback) {
        String s = GetValue(ADVERTISEMENTKEY);
        if (s.equals("")) s = "0";
        callGetAdvertisement(icallback, s);
    }

    public void callGetAdvertisement(final IAPICallback icallback, String version) {
        String para = "Version=" + version;
        CallAPI(R.string.API_GetAdvertisement, para, new APIHandler<BEGetAdvertiseResponse>(BEGetAdvertiseResponse.class) {
            @Override
            public void finish(final BEGetAdvertiseResponse result, boolean offline) {
                // The version is saved only for live responses, so offline data never advances it.
                if (!offline) {
                    SaveValue(ADVERTISEMENTKEY, result.AdvertisementList.Version);
                }

                // The advertisement callback runs only after the image download has finished.
                DownloadResourceThread(EnumResourceType.image, result.AdvertisementList.Images, false, new IAPICallback() {
                    @Override
                    public void Callback(Object... para) {
                        icallback.Callback(result.AdvertisementList.Advertisements, result.AdvertisementList.Images);
                    }
                });
            }

            @Override
            public void onNoOfflineData() {
                // With nothing cached, the ads are requested again from version "0".
                super.onNoOfflineData();
                callGetAdvertisement(icallback, "0");
            }
        });
    }

    /**
     * Runs DownloadResource on a new thread, because the handler's finish would otherwise block
     * its own thread during the size check and file setup.
     */
    protected void DownloadResourceThread(final EnumResourceType type, final List<? extends BEResource> resources, final boolean showUI, final IAPICallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadResource(type, resources, showUI, callback);
            }
        }).start();
    }

    public void callEventDetail(final IAPICallback icallback, int id, String time) {
        CallAPI(R.string.API_GetEventDetail, "Lang=" + getLocale() + "&id=" + id + "&Version=" + time, new APIHandler<BEEventdetail2>(BEEventdetail2.class) {
            // Keeps the EventDetail as an untyped Gson object, and that object is what the caller
            // receives, while the typed result drives versioning and downloads.
            RawEventDetail raw;

            @Override
            public BEEventdetail2 parseJSON(String body) {
                Gson gson = new Gson();
                raw = gson.fromJson(body, RawEventDetail.class);
                // The body is parsed twice, once into raw here and once by the superclass into the
                // typed result.
                return super.parseJSON(body);
            }

            @Override
            public void onNetworkIssue() {
                super.onNetworkIssue();
                if (!ModelBase.this.offline) {
                    ModelBase.this.offline = true;
                    Toast.makeText(activity, R.string.noconnection, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void finish(final BEEventdetail2 result, boolean offline) {
                if (result.EventDetail != null) {
                    SaveValue(EVENTDETAILKEY, result.EventDetail.Version);
                    // Images are shown with showUI true and gate the callback; audio downloads
                    // start at the same time, but nothing waits for them.
                    DownloadResourceThread(EnumResourceType.image, result.EventDetail.Images, true, new IAPICallback() {
                        @Override
                        public void Callback(Object... para) {
                            icallback.Callback(raw.EventDetail);
                        }
                    });

                    DownloadResourceThread(EnumResourceType.audio, result.EventDetail.Audios, false, new IAPICallback() {
                        @Override
                        public void Callback(Object... para) {
                            Log.e("download finish", para.length + "");
                        }
                    });
                } else if (!time.equals("0")) {
                    // Without an EventDetail in the response, the full detail is requested again
                    // with version "0"; without one at version "0" either, the page gets null.
                    callEventDetail(icallback, id, "0");
                } else
                    icallback.Callback((Object[]) null);
            }

            @Override
            public void onNoOfflineData() {
                super.onNoOfflineData();
                // When no cached detail exists, the page receives null instead of waiting.
                icallback.Callback((Object[]) null);
            }

            @Override
            public void Reload() {
                super.Reload();
                // Reload fetches the full detail again at version "0".
                callEventDetail(icallback, id, "0");
            }

            class RawEventDetail {
                Object EventDetail;
            }
        });
    }

    public void DownloadResource(final EnumResourceType type, List<? extends BEResource> list, final boolean showUI, final IAPICallback callback) {
        HashMap<String, String> downloadPair = new HashMap<>();
        final HashMap<String, BEResource> res = new HashMap<>();
        Iterator<? extends BEResource> iter = list.iterator();
        // Creates resources/<type> under the app folder on first use, so that the finish step has
        // a place to move files to.
        if (!new File(getResourcesPath(type)).exists()) {
            Util.createDirs(activity.getDir(APPFOLDER, Context.MODE_PRIVATE), "/resources/" + type.toString());
        }
        // only download resources whose modification date differs from the stored one
        while (iter.hasNext()) {
            BEResource ev = iter.next();
            if (!isPlainFileName(ev.FileName)) {
                continue;
            }
            // The key is "<type>-<ID>", for example "image-42"; a resource is queued only when the
            // stored ModifiedOn differs, which includes never having been downloaded.
            if (!GetValue(type + "-" + ev.ID).equals(ev.ModifiedOn)) {
                downloadPair.put(ev.Url, ev.FileName);
                // Entries are keyed by file name, so two resources with the same name keep only
                // the later one.
                res.put(ev.FileName, ev);
            }
        }
        new AsyncDownload(new IDownloading<String>() {
            @Override
            public void setProgress(int progress, String message) {
                Log.i("Downloading", "test:" + message);
            }

            @Override
            public void finish(ArrayList<String> paths) {
                String destDir = getResourcesPath(type) + "/";
                for (String dest : paths) {
                    File file = new File(dest);
                    // ModifiedOn is recorded only after the file has been moved from the cache
                    // into place, so a failed move leaves the resource queued for the next call.
                    if (file.renameTo(new File(destDir + file.getName()))) {
                        BEResource entry = res.get(file.getName());
                        SaveValue(type + "-" + entry.ID, entry.ModifiedOn);
                    }
                }
                // The caller's callback always runs on the UI thread and receives the downloaded
                // cache paths.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.Callback(paths);
                    }
                });
            }
        }, activity.getCacheDir().getPath()).execute(downloadPair);
    }

    /**
     * Accepts only a bare name such as "a.png"; "..", "a/b" and "..\\x" are rejected, so a
     * downloaded file cannot be placed outside the resources folder.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    /**
     * Uses the event-list version last saved, or "0" when none is stored.
     */
    public void callEventList(IAPICallback icallback) {
        String s = GetValue(EVENTLISTKEY);
        if (s.equals("")) s = "0";
        callEventList(icallback, s);
    }

    public void callEventList(final IAPICallback icallback, String time) {
        CallAPI(R.string.API_GetEventList, "Lang=" + getLocale() + "&Version=" + time, new APIHandler<BEEventList>(BEEventList.class) {
            @Override
            public void finish(final BEEventList result, boolean offline) {
                // The download runs on a new thread so the handler returns at once; the result
                // reaches icallback only after the images are done.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String imageFolder = "/resources/images";
                        if (!new File(getResourcesPath(EnumResourceType.image)).exists()) {
                            Util.createDirs(activity.getDir(APPFOLDER, Context.MODE_PRIVATE), imageFolder);
                        }
                        DownloadResource(EnumResourceType.image, result.EventList.Images, false, new IAPICallback() {
                            @Override
                            public void Callback(Object... values) {
                                icallback.Callback(result);
                                // The list version is saved after the caller is notified and only
                                // once the downloads finish, so an unfinished download leaves the
                                // old version in place for the next request.
                                SaveValue(EVENTLISTKEY, result.EventList.Version + "");
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onError(int returnCode) {
                // Shows the return code to the user and does not call icallback.
                Toast.makeText(activity, "Connection encounter issue,plz try later.Error code=" + returnCode, Toast.LENGTH_LONG).show();
            }

            @Override
            public void Reload() {
                super.Reload();
                // Reload requests the whole list again with version "0".
                callEventList(icallback, "0");
            }
        });
    }

    //==================================================abstract
    abstract void init();

}
