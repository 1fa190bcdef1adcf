/*
 * Declares the app's server calls for Retrofit. Most are suspend functions returning an
 * ApiResponse wrapper, so callers run them in a coroutine such as BaseViewModel.http, which checks
 * the wrapper's code. The companion supplies the server address from a system property. The two
 * streaming downloads return the raw ResponseBody instead of a wrapper.
 */
package com.renvivo.app.app.network

import com.renvivo.app.data.model.bean.ApiResponse
import com.renvivo.app.data.model.bean.cloud.AddFolderRequest
import com.renvivo.app.data.model.bean.cloud.AddFolderResponse
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.data.model.bean.cloud.CapacityInfoResponse
import com.renvivo.app.data.model.bean.cloud.CloudPageResponse
import com.renvivo.app.data.model.bean.cloud.CloudSources
import com.renvivo.app.data.model.bean.cloud.Collection
import com.renvivo.app.data.model.bean.cloud.DepartmentTreeResponse
import com.renvivo.app.data.model.bean.cloud.FolderInfoResponse
import com.renvivo.app.data.model.bean.cloud.RecentVisitsData
import com.renvivo.app.data.model.bean.cloud.SetFolderVisibleRequest
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The app's API (Retrofit), one block of endpoints per part of the app.
 */
interface ApiService {
    /**
     * BASE_URL is a getter, so the property is read on each access, falling back to a local
     * address when unset.
     */
    companion object {
        /** The server address, a setting: system property "renvivo.api.url". */
        val BASE_URL: String get() = System.getProperty("renvivo.api.url", "http://127.0.0.1:8080/")

        /** A web page of the server's site. */
        fun getWebDomainNameUrl(path: String): String = BASE_URL + path
    }

    // cloud disk

    @GET("cloud/sources")
    suspend fun getCloudSources(
        @Query("type") type: Int?,
        @Query("parentId") parentId: String?,
        @Query("keyword") keyword: String?,
        @Query("isFolder") isFolder: String?,
        @Query("isMine") isMine: String?,
        @Query("allianceId") allianceId: String?,
    ): ApiResponse<CloudPageResponse<CloudSources>>

    /**
     * Retrofit puts sourceId into the path, URL-encoded.
     */
    @GET("cloud/sources/{sourceId}")
    suspend fun getCloudFolderInfo(@Path("sourceId") sourceId: String): ApiResponse<FolderInfoResponse>

    /**
     * The request object is sent as the body through Retrofit's converter.
     */
    @POST("cloud/folders")
    suspend fun addCloudFolder(@Body request: AddFolderRequest): ApiResponse<AddFolderResponse>

    /**
     * The new name goes in the query string, not the body.
     */
    @PUT("cloud/sources/{sourceId}/name")
    suspend fun reNameCloudSource(@Path("sourceId") sourceId: String, @Query("name") name: String): ApiResponse<Any?>

    /**
     * Visibility settings travel in the body; the source is named in the path.
     */
    @PUT("cloud/sources/{sourceId}/visible")
    suspend fun setCloudSourceVisible(
        @Path("sourceId") sourceId: String,
        @Body request: SetFolderVisibleRequest,
    ): ApiResponse<Any?>

    /**
     * One endpoint for both directions: starred true stars the source, false unstars it.
     */
    @PUT("cloud/sources/{sourceId}/star")
    suspend fun starCloudSource(@Path("sourceId") sourceId: String, @Query("starred") starred: Boolean): ApiResponse<Any?>

    /**
     * Deletes the source named in the path.
     */
    @DELETE("cloud/sources/{sourceId}")
    suspend fun delCloudSource(@Path("sourceId") sourceId: String): ApiResponse<Any?>

    /**
     * Pages through starred items, with page and perPage sent as query values.
     */
    @GET("cloud/stars")
    suspend fun getCloudCollectionList(
        @Query("page") page: Int,
        @Query("perPage") perPage: Int,
    ): ApiResponse<CloudPageResponse<Collection>>

    /**
     * Paged like the collection list, with page and prePage sent as query values.
     */
    @GET("cloud/visits")
    suspend fun getCloudRecentVisits(
        @Query("page") page: Int,
        @Query("prePage") prePage: Int,
    ): ApiResponse<CloudPageResponse<RecentVisitsData>>

    /**
     * Removes a single entry from the recent-visits list.
     */
    @DELETE("cloud/visits/{sourceId}")
    suspend fun delCloudRecentVisit(@Path("sourceId") sourceId: String): ApiResponse<Any?>

    /**
     * Both values go as query parameters of a POST with no body.
     */
    @POST("cloud/actions")
    suspend fun reportCloudAction(
        @Query("fileId") fileId: String,
        @Query("operlogType") operlogType: String,
    ): ApiResponse<Any?>

    /**
     * Fetches the department tree in one call, without parameters.
     */
    @GET("cloud/departmentTree")
    suspend fun getDepartmentTree(): ApiResponse<DepartmentTreeResponse>

    /**
     * Returns the alliances as a plain list, not a paged response.
     */
    @GET("cloud/alliances")
    suspend fun getMyAlliancesList(): ApiResponse<List<Authorizer>>

    /**
     * Fetches the cloud storage capacity details in one call.
     */
    @GET("cloud/capacity")
    suspend fun getCloudCapacity(): ApiResponse<CapacityInfoResponse>

    /** Sends a file's bytes into the folder [parentId] of space [type]. */
    @POST("cloud/files")
    suspend fun uploadCloudFile(
        @Query("parentId") parentId: String,
        @Query("type") type: Int,
        @Query("name") name: String,
        @Body body: RequestBody,
    ): ApiResponse<CloudSources>

    @Streaming
    @GET("cloud/files/download")
    suspend fun downloadCloudFile(@Query("key") key: String, @Query("bucketCode") bucketCode: String): ResponseBody

    /** The bytes at a signed address. */
    @Streaming
    @GET
    suspend fun downloadUrl(@Url url: String): ResponseBody
}
