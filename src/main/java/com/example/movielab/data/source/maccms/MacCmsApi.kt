package com.example.movielab.data.source.maccms

import com.example.movielab.data.model.MacCmsResponse
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * MacCMS API 接口
 * 
 * 接口参数：
 * - 列表接口: ?ac=detail&t={分类ID}&pg={页码}&wd={关键词}
 * - 详情接口: ?ac=detail&ids={视频ID}
 * - 分类接口: ?ac=list (获取分类列表)
 */
interface MacCmsApi {
    
    /**
     * 获取视频列表
     * 
     * @param url 完整API地址（支持http/https）
     * @param ac 固定参数，通常为 "detail"
     * @param typeId 分类ID，null为全部分类
     * @param page 页码
     * @param keyword 搜索关键词
     */
    @GET
    suspend fun getVideos(
        @Url url: String,
        @Query("ac") ac: String = "detail",
        @Query("t") typeId: String? = null,
        @Query("pg") page: Int = 1,
        @Query("wd") keyword: String? = null
    ): MacCmsResponse

    /**
     * 获取视频详情
     * 
     * @param url 完整API地址
     * @param ac 固定参数
     * @param ids 视频ID
     */
    @GET
    suspend fun getVideoDetail(
        @Url url: String,
        @Query("ac") ac: String = "detail",
        @Query("ids") ids: String
    ): MacCmsResponse

    /**
     * 获取分类列表
     * 
     * @param url 完整API地址
     * @param ac 固定参数，通常为 "list"
     */
    @GET
    suspend fun getCategories(
        @Url url: String,
        @Query("ac") ac: String = "list"
    ): MacCmsResponse
}
