/*
 * Keeps one query-string token and appends it to request URLs. create builds the single instance
 * from a Config. For a PROTECTED status it starts an RxJava timer that fetches a token at once and
 * then every validityInSeconds, storing each reply in currentToken on the main thread. addTokenTo
 * fetches the token synchronously if none has arrived yet. For an OPEN status no fetch ever runs
 * and URLs pass through unchanged.
 */
package com.beldevel.token;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.beldevel.peerclient.Config;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@SuppressLint("CheckResult")
public class TokenManager {
   private static final String URL_PARAM = "url=";
   private static final String TAG = TokenManager.class.getSimpleName();

   private String currentToken = "";
   private String url;
   private int validityInSeconds;
   private TokenStatus tokenStatus;

   private static TokenManager instance;
   private Disposable tokenTask;

   private TokenManager(Config config) {
      tokenStatus = config.tokenStatus;
      url = config.tokenUrl;

      // Refresh one second before the token expires, but never more often than every 10 seconds
      validityInSeconds = Math.max(10, Integer.parseInt(config.tokenDurationInSeconds) - 1);

      startScheduling();
   }

   private void onInterval(Long tick) throws Exception {
      fetchToken();
   }

   private static void onIntervalError(Throwable e) throws Exception {
      Log.e(TAG, "Error in token task: " + e.getMessage());
   }

   /**
    * Only the first call uses its config; later calls keep the first settings and just restart the
    * timer.
    */
   public static void create(Config config) {
      Log.d(TAG, "create");
      if (instance == null) {
         instance = new TokenManager(config);
      } else {
         instance.startScheduling();
      }
   }

   /**
    * The text after the first "url=" is sent as the url parameter, so ".../t?url=abc" sends "abc";
    * without "url=" it stays null and Retrofit omits the parameter. Errors are only logged and
    * keep the previous token.
    */
   private void fetchToken() {
      Log.d(TAG, "fetchToken");
      String targetUrl = null;
      if (url.contains(URL_PARAM)) {
         int tokenPosition = url.indexOf(URL_PARAM);
         targetUrl = url.substring(tokenPosition + URL_PARAM.length());
      }
      Token.tokenApi(url)
         .getToken(targetUrl)
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(this::onTokenReceived, TokenManager::onFetchError);
   }

   private void fetchTokenSync() {
      Log.d(TAG, "fetchTokenSync");
      try {
         String targetUrl = null;
         if (url.contains(URL_PARAM)) {
            int tokenPosition = url.indexOf(URL_PARAM);
            targetUrl = url.substring(tokenPosition + URL_PARAM.length());
         }
         String body = Token.tokenApi(url).getTokenSync(targetUrl).execute().body();
         // A missing body, as Retrofit gives for an error status, and an IOException both leave
         // the token empty, so addTokenTo returns URLs unchanged.
         currentToken = body != null ? body : "";
         Log.v(TAG, "Token fetched");
      } catch (IOException ioException) {
         Log.e(TAG, "Error fetching token sync.: " + ioException.getMessage());
         currentToken = "";
      }
   }

   private String getToken() {
      if (tokenStatus == TokenStatus.PROTECTED && TextUtils.isEmpty(currentToken)) {
         fetchTokenSync();
      }
      return currentToken;
   }

   /**
    * Returns null until create has been called.
    */
   public static TokenManager instance() {
      return instance;
   }

   private void startScheduling() {
      if (tokenStatus != TokenStatus.PROTECTED) {
         Log.i(TAG, "No token protection");
         return;
      }
      Log.d(TAG, "startScheduling");
      // A refresh timer already running is ended first, so only one keeps running.
      cancelScheduling();
      // The zero initial delay fires the first fetch immediately; surplus ticks are dropped rather
      // than buffered.
      tokenTask = Flowable.interval(0, validityInSeconds, TimeUnit.SECONDS)
         .onBackpressureDrop()
         .subscribeOn(Schedulers.io())
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(this::onInterval, TokenManager::onIntervalError);
   }

   public String addTokenTo(String url) {
      String token = getToken();
      // Example: token "?k=1" becomes "k=1", so "a.ts" gives "a.ts?k=1" and "a.ts?x=2" gives
      // "a.ts?x=2&k=1". An empty token returns the URL as given.
      String query = token.substring(token.startsWith("?") ? 1 : 0);
      boolean questionMarkIsThere = url.contains("?");
      if (TextUtils.isEmpty(token)) {
         return url;
      }
      return questionMarkIsThere
         ? url + "&" + query
         : url + "?" + query;
   }

   public void cancelScheduling() {
      Log.d(TAG, "cancelScheduling");
      if (tokenTask != null) {
         tokenTask.dispose();
      }
   }

   private void onTokenReceived(String token) throws Exception {
      Log.v(TAG, "Token fetched");
      this.currentToken = token;
   }

   private static void onFetchError(Throwable e) throws Exception {
      Log.e(TAG, "Error fetching token: " + e.getMessage());
   }

}
