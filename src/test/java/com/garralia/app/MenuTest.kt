/*
 * Checks the drawer menu against the local site that StubSite serves on port 8089. The menu
 * entries should appear once loaded and the first entry's page should open. Tapping an entry
 * should load its URL and close the drawer, and an unreachable site should leave the menu empty
 * without finishing the activity.
 */
package com.garralia.app

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.StubSite

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Test
    fun drawerMenuFromTheSiteNavigates() {
        val site = StubSite.start()
        try {
            val activity = launch()
            val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
            // The menu loads off the main thread, so the test polls until all three items exist.
            waitFor { menu.size() == 3 }
            assertEquals(listOf("首页", "视频", "关于"), List(3) { menu.getItem(it).title.toString() })
            // The third entry is expected to carry an action view, unlike the others checked here.
            assertNotNull(menu.getItem(2).actionView)
            assertEquals("http://localhost:8089/index.html", activity.shadowWeb.lastLoadedUrl)

            val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
            drawer.openDrawer(GravityCompat.START, false)
            // Item ids are expected to equal list positions, so id 1 is the second entry.
            menu.performIdentifierAction(1, 0)
            // Robolectric does not draw, and drawing is what steps the drawer's slide
            waitFor { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
            assertEquals("http://localhost:8089/video.html", activity.shadowWeb.lastLoadedUrl)
        } finally {
            site.stop(0)
        }
    }

    @Test
    fun unreachableSiteLeavesTheMenuEmpty() {
        val activity = launch()
        // The wait is on the page load, since the menu would read as empty whether or not loading
        // had finished.
        waitFor { activity.shadowWeb.lastLoadedUrl != null }
        assertEquals(0, activity.findViewById<NavigationView>(R.id.nav_view).menu.size())
        assertFalse(activity.isFinishing)
    }
}
