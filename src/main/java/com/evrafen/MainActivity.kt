/*
 * Hosts the whole UI in one activity: onCreate sets Compose content that wraps MainAppNavigation
 * in MyApplicationTheme, so every screen gets the theme.
 */
package com.evrafen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evrafen.ui.navigation.MainAppNavigation
import com.evrafen.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                MainAppNavigation()
            }
        }
    }
}
