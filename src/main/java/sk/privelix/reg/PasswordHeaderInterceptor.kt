/*
 * Adds the stored setup password to outgoing OkHttp requests as an X-Setup-Password header.
 */
package sk.privelix.reg

import okhttp3.Interceptor
import okhttp3.Response

class PasswordHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // An empty password sends the request unchanged.
        val pwd = ApiFactory.password.get()
        val request = if (pwd.isNotEmpty()) {
            // The header() call replaces any existing value of that name instead of adding a
            // second one.
            chain.request().newBuilder().header("X-Setup-Password", pwd).build()
        } else chain.request()
        return chain.proceed(request)
    }
}
