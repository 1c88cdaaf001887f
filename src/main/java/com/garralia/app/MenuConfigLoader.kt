/*
 * Fetches the drawer menu as a JSON array of title/url objects on the IO dispatcher. It keeps the
 * last list passed to setMenuList for later reads; loadMenuFromUrl itself stores nothing.
 */
package com.garralia.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.URL

// 侧滑菜单配置：从站点取回 [{"title": ..., "url": ...}, ...]
object MenuConfigLoader {

    private const val TAG = "MenuConfigLoader"

    data class MenuEntry(val title: String, val url: String)

    // 配置地址，由 App 从 strings.xml 的 menu_config_url 设置
    var configUrl = ""

    private var menuList: List<MenuEntry> = emptyList()

    suspend fun loadMenuFromUrl(): List<MenuEntry> = withContext(Dispatchers.IO) {
        try {
            // An empty configUrl makes URL throw, and the catch turns that into an empty menu; a
            // single entry missing "title" or "url" also empties the whole list.
            val json = JSONArray(URL(configUrl).readText())
            List(json.length()) { i ->
                json.getJSONObject(i).run { MenuEntry(getString("title"), getString("url")) }
            }
        } catch (e: Exception) {
            // 取不到或读不懂的配置给出空菜单
            Log.w(TAG, "menu config not loaded from $configUrl", e)
            emptyList()
        }
    }

    fun setMenuList(list: List<MenuEntry>) {
        menuList = list
    }

    fun getMenuList(): List<MenuEntry> = menuList

    /**
     * Returns the empty string while no list, or an empty list, has been set.
     */
    fun getFirstMenuURL(): String = menuList.firstOrNull()?.url ?: ""
}
