/*
 * Retrofit endpoint: a GET to TokenGenerator.php that returns the raw response body.
 */
package ma.snrt.live.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiInterface {

    @GET("TokenGenerator.php")
    Call<ResponseBody> getToken();
}
