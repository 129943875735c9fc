/*
 * Starts an asynchronous token request through the application's Retrofit service and hands the
 * raw response to the given callback.
 */
package ma.snrt.live.network;

import ma.snrt.live.SnrtApplication;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public class ApiCall {

    public static void getToken(Callback<ResponseBody> callback){
        ApiInterface service = SnrtApplication.getAPIService();
        service.getToken().enqueue(callback);
    }
}
