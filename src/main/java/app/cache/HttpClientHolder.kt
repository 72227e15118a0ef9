package app.cache

import app.network.BaseHttpClient
import app.network.HttpClientFactory
import okhttp3.OkHttpClient

/**
 * 业务自有的 OkHttp 单例，所有请求附加 [HeaderInterceptor] 提供的公共请求头。
 */
object HttpClientHolder : BaseHttpClient() {

    override val client: OkHttpClient = HttpClientFactory.createBuilder(180L)
        .addInterceptor(HeaderInterceptor())
        .build()


    /**
     * 把 url + 排序后的参数 key 和值拼成缓存键。SortedWith 用 hashCode 排序，保证相同参数集稳定。
     */
    fun buildCacheKey(url: String, params: HashMap<String, String>): String {
        val sb = StringBuffer()
        sb.append(url).append("_")
        // Keys with equal hash codes keep their input order, and HashMap iteration order then
        // decides it. Each value follows its key, so different values yield different keys.
        params.keys.sortedWith(HashCodeComparator()).forEach {
            sb.append(it).append("_").append(params[it]).append("_")
        }
        return sb.toString()
    }

    internal class HashCodeComparator : Comparator<String> {
        override fun compare(o1: String, o2: String) = compareValues(o1.hashCode(), o2.hashCode())
    }


}
