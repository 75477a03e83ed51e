/*
 * Picks the screen from the login state and role in SettingsManager: login first, then onboarding,
 * then the parent screen, else the four guarded-device tabs. A screen that may change the account
 * calls a callback that bumps accountVersion, and reading it in composition makes the block re-run
 * and read the settings again. The same guarded flag starts or stops MonitorService. QQ login
 * results reach QQAuthManager through onActivityResult.
 */
package com.galrelin.guardian

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import com.galrelin.guardian.auth.QQAuthManager
import com.galrelin.guardian.monitor.MonitorService
import com.galrelin.guardian.settings.SettingsManager
import com.galrelin.guardian.ui.HomeScreen
import com.galrelin.guardian.ui.LoginScreen
import com.galrelin.guardian.ui.OnboardingScreen
import com.galrelin.guardian.ui.ProfileScreen
import com.galrelin.guardian.ui.SettingsScreen
import com.galrelin.guardian.ui.TabScaffold
import com.galrelin.guardian.ui.UsageScreen
import com.galrelin.parent.ParentScreen

class MainActivity : ComponentActivity() {

    /** Bumped when login state or role may have changed, so the flow below is read again. */
    private val accountVersion = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val changed: () -> Unit = { accountVersion.intValue++ }
        setContent {
            MaterialTheme {
                Surface {
                    // Read only to subscribe: each bump from a callback or from onResume re-runs
                    // this block, and with it the SettingsManager reads below.
                    accountVersion.intValue
                    // Monitoring runs only on a guarded device: logging out or choosing PARENT stops it.
                    val guarded = SettingsManager.isLoggedIn && SettingsManager.isRoleSet &&
                        SettingsManager.role != SettingsManager.ROLE_PARENT
                    // Keyed on guarded, so it runs on first composition and again only when the
                    // flag flips. A logged-in device with a non-parent role starts the service,
                    // and picking PARENT or logging out stops it. A bump that leaves the flag
                    // unchanged does nothing here.
                    LaunchedEffect(guarded) {
                        if (guarded) MonitorService.start(this@MainActivity) else MonitorService.stop(this@MainActivity)
                    }
                    when {
                        !SettingsManager.isLoggedIn -> LoginScreen(onLoggedIn = changed)
                        !SettingsManager.isRoleSet -> OnboardingScreen(onDone = changed)
                        SettingsManager.role == SettingsManager.ROLE_PARENT -> ParentScreen(onAccountChanged = changed)
                        else -> {
                            // Tab indices 0 to 3 match the four titles; the else branch takes
                            // index 3.
                            TabScaffold(listOf("守护", "时长", "设置", "我的")) { tab ->
                                when (tab) {
                                    0 -> HomeScreen()
                                    1 -> UsageScreen()
                                    2 -> SettingsScreen(Modifier.verticalScroll(rememberScrollState()))
                                    else -> ProfileScreen(onAccountChanged = changed)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** A WeChat login finishes in WXEntryActivity, so the login state is read again on return. */
    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, which costs one extra recomposition.
        accountVersion.intValue++
    }

    @Deprecated("QQ SDK delivers its login result here")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        QQAuthManager.handleActivityResult(requestCode, resultCode, data)
    }
}
