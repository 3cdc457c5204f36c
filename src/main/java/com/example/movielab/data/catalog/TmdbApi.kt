package com.example.movielab.data.catalog

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface TmdbApi {
    /**
     * Callers pass the request path on every call, and the Authorization header or null to send none.
     */
    @GET
    suspend fun discover(@Url path: String, @QueryMap query: Map<String, String>, @Header("Authorization") authorization: String?): TmdbPage
}
