/*
 * Runs once when the process starts and sets up state shared by the whole app: it keeps the
 * application context in a static field, starts the Mobile Ads SDK, and builds one Retrofit
 * instance for BASE_URL. That Retrofit uses an OkHttp client with 60-second read, connect and
 * write timeouts, no response cache, and the Gson instance from GsonHelper. Other code reaches
 * this state through the static getters, which depend on onCreate having already run.
 */
package ma.snrt.live;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.TimeUnit;

import ma.snrt.live.network.ApiInterface;
import ma.snrt.live.network.GsonHelper;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SnrtApplication extends Application {
    public static final String BASE_URL = "http://live-tv.example/";
    private static Retrofit retrofit = null;
    private static ApiInterface service = null;
    private static Context mContext;

    public static Context getAppContext() {
        return SnrtApplication.mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        MobileAds.initialize(this);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .cache(null)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonHelper.getGson()))
                .build();

        // Creating the service here means later callers get the cached proxy rather than building
        // one themselves.
        service = getAPIService();
    }

    public static ApiInterface getAPIService() {
        // The proxy is built at most once and then reused, and building it needs the retrofit
        // field set by onCreate.
        if (service == null) {
            service = retrofit.create(ApiInterface.class);
        }
        return service;
    }
}
