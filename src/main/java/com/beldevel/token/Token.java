/*
 * Builds one cached Retrofit client for the token service. Both methods send a GET to the base URL
 * itself, with an optional url query parameter inserted without further percent-encoding. The
 * response body comes back as a plain string, either as an RxJava Single or as a blocking Call.
 */
package com.beldevel.token;

import com.beldevel.peerclient.LoggingNetworkInterceptor;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Single;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class Token {

   public interface Api {
      @GET(".")
      Single<String> getToken(@Query(value = "url", encoded = true) final String url);

      @GET(".")
      Call<String> getTokenSync(@Query(value = "url", encoded = true) final String url);
   }

   private static Api api;
   private static final String TAG = Api.class.getSimpleName();

   private Token() {
   }

   /**
    * The client is built on the first call only; every later call returns that same instance
    * whatever insertionPoint it passes. A trailing slash is added when missing because Retrofit
    * rejects base URLs without one.
    */
   static Api tokenApi(String insertionPoint) {
      if (api == null) {
         OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new LoggingNetworkInterceptor(TAG))
            .build();

         api = new Retrofit.Builder()
            .baseUrl(insertionPoint.endsWith("/") ? insertionPoint : insertionPoint + "/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(client)
            .build().create(Api.class);
      }
      return api;
   }

}
