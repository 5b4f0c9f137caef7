/*
 * Retrofit description of the controller's HTTP API. Relative paths resolve against the client's
 * base URL, GETs return typed models, and POSTs send loosely typed map bodies.
 */
package sk.privelix.reg

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Keeps Map<String, Any?> from becoming a wildcard type in the JVM signature, which Retrofit
 * cannot handle as a body parameter.
 */
@JvmSuppressWildcards
interface HeatApi {
    @GET("api/status")
    suspend fun status(): Status

    @GET("api/config")
    suspend fun heatConfig(): HeatConfig

    @GET("api/system")
    suspend fun system(): SystemInfo

    @GET("api/wifi/scan")
    suspend fun wifiScan(): Scan

    @POST("api/wifi/scan")
    suspend fun startScan(@Body body: Map<String, Any?>): OkBody

    @POST("api/wifi/connect")
    suspend fun connectWifi(@Body body: Map<String, Any?>): OkBody

    @POST("api/wifi/forget")
    suspend fun forget(@Body body: Map<String, Any?>): OkBody

    @POST("api/regulation")
    suspend fun regulation(@Body body: Map<String, Any?>): OkBody

    @POST("api/source")
    suspend fun source(@Body body: Map<String, Any?>): OkBody

    @POST("api/heatpump")
    suspend fun heatpump(@Body body: Map<String, Any?>): OkBody

    /**
     * n is substituted into the path, so n = 2 posts to api/circuit/2.
     */
    @POST("api/circuit/{n}")
    suspend fun circuit(
        @Path("n") n: Int,
        @Body body: Map<String, Any?>,
    ): OkBody

    @POST("api/config")
    suspend fun config(@Body body: Map<String, Any?>): OkBody

    @GET("api/sensors")
    suspend fun sensors(): Sensors

    @POST("api/sensors/scan")
    suspend fun sensorScan(@Body body: Map<String, Any?>): OkBody

    @POST("api/sensors/assign")
    suspend fun assign(@Body body: Map<String, Any?>): OkBody

    @POST("api/system/reboot")
    suspend fun reboot(@Body body: Map<String, Any?>): OkBody

    @POST("api/system/factory-reset")
    suspend fun factory(@Body body: Map<String, Any?>): OkBody

    /**
     * The only POST here that returns CloudBody instead of OkBody.
     */
    @POST("api/cloud")
    suspend fun cloud(@Body body: Map<String, Any?>): CloudBody
}
