/*
 * Builds Retrofit HeatApi clients for a base URL, each on a new OkHttp client with short timeouts.
 * Its interceptor reads the shared password on every request, so a password set later also applies
 * to clients already built.
 */
package sk.privelix.reg

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    // Heslo appky; ak nie je prázdne, každá požiadavka dostane hlavičku X-Setup-Password
    val password = AtomicReference("")

    private val gson = Gson()

    fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val pw = password.get()
            val req = if (pw.isNotEmpty()) chain.request().newBuilder().header("X-Setup-Password", pw).build() else chain.request()
            chain.proceed(req)
        }
        .build()

    fun api(base: String): HeatApi {
        // Retrofit rejects a base URL that lacks a trailing slash, so a base of "x" becomes "x/".
        val b = if (base.endsWith("/")) base else "$base/"
        return Retrofit.Builder()
            .baseUrl(b)
            .client(client())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build().create(HeatApi::class.java)
    }

    fun gson(): Gson = gson
}
