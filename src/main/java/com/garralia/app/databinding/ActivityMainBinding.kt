/*
 * Inflates the main layout and looks up the views the activity needs, throwing at once if any id
 * is missing. AppBarMainBinding does the same for the toolbar views inside the included app bar.
 */
package com.garralia.app.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garralia.app.R
import com.google.android.material.navigation.NavigationView

// Written by hand in place of the view binding that Android's Gradle plugin generates for
// layout/activity_main and its included layout/app_bar_main.
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val appBarMain: AppBarMainBinding,
    val drawerLayout: DrawerLayout,
    val navView: NavigationView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // No parent is passed, so the inflated tree is detached; attaching it to a window is
            // left to the caller.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            // root and drawerLayout are the same DrawerLayout object, because the layout's root is
            // the drawer itself.
            return ActivityMainBinding(
                root,
                AppBarMainBinding(ViewCompat.requireViewById(root, R.id.app_bar_main)),
                root,
                ViewCompat.requireViewById(root, R.id.nav_view)
            )
        }
    }
}

class AppBarMainBinding(root: View) {
    val toolbar: Toolbar = ViewCompat.requireViewById(root, R.id.toolbar)
    val toolbarTitle: AppCompatTextView = ViewCompat.requireViewById(root, R.id.toolbar_title)
}
