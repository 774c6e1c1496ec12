/*
 * Stores string pairs in a private SharedPreferences file; Downloader keeps url to saved file name
 * here, through one editor reused for every write.
 */
package ir.zalrevik.app.downloader;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private final String TAG = getClass().getSimpleName();
    private static final String SP_NAME = "downloader";
    protected SharedPreferences pref;
    protected SharedPreferences.Editor editor;


    public PrefManager(Context context) {
        pref = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }
    public void setValue(String key, String value) {
        // commit() writes synchronously on the calling thread.
        editor.putString(key, value).commit();
    }

    public String getValue(String key) {
        // Null means absent, which start() treats as a cache miss.
        return pref.getString(key, null);
    }
}
