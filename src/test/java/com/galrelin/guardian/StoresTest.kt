/*
 * Checks SettingsManager, AlertHistoryStore and DevicePolicyController with no UI. The areas
 * covered are the package lists, the stored login and its clearing, history capping and parsing,
 * and the install block applied at startup. Before history reads, the store's in-memory cache is
 * wiped by reflection, so the copy checked is the one in SharedPreferences. Malformed JSON is
 * written straight into the preference files to check that it reads as empty. The stores are read
 * straight after each write, with no activity involved.
 */
package com.galrelin.guardian

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.UserManager
import androidx.test.core.app.ApplicationProvider
import com.galrelin.guardian.admin.DevicePolicyController
import com.galrelin.guardian.history.AlertHistoryStore
import com.galrelin.guardian.history.AlertRecord
import com.galrelin.guardian.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stores the jobs rest on, initialised by GuardianApp as at the start. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun whitelistsAndBlacklist() {
        // Whitespace is trimmed and the duplicate dropped: " com.b ", "com.a", "com.a" read back
        // as [com.a, com.b].
        SettingsManager.addToWhitelist("  com.b ")
        SettingsManager.addToWhitelist("com.a")
        SettingsManager.addToWhitelist("com.a")
        assertEquals(listOf("com.a", "com.b"), SettingsManager.whitelist())
        // The remote set counts toward isPackageWhitelisted alongside the local list.
        SettingsManager.remoteWhitelist = setOf("com.r")
        assertTrue(SettingsManager.isPackageWhitelisted("com.r"))
        SettingsManager.removeFromWhitelist("com.a")
        assertFalse(SettingsManager.isPackageWhitelisted("com.a"))
        assertTrue(SettingsManager.isPackageWhitelisted("com.b"))
        SettingsManager.remoteBlacklist = setOf("com.evil")
        assertTrue(SettingsManager.isPackageBlacklisted("com.evil"))
        // a store that is not JSON reads as empty
        context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE).edit().putString("whitelist", "{oops").commit()
        assertEquals(emptyList<String>(), SettingsManager.whitelist())
    }

    @Test
    fun authIsKeptUntilClearedAndOtherSettingsSurvive() {
        assertFalse(SettingsManager.isLoggedIn)
        // saveAuth alone is enough for isLoggedIn.
        SettingsManager.saveAuth("tok", "u1", "Ann", "100001")
        SettingsManager.role = SettingsManager.ROLE_TEEN
        // The PIN is trimmed, so " 1234 " reads back as 1234.
        SettingsManager.parentPin = " 1234 "
        assertTrue(SettingsManager.isLoggedIn)
        // guardMode follows role: TEEN gives TEEN, while PARENT gives ELDER.
        assertEquals("TEEN", SettingsManager.guardMode)
        // clearAuth wipes the login fields but keeps the role and the PIN.
        SettingsManager.clearAuth()
        assertFalse(SettingsManager.isLoggedIn)
        assertEquals("", SettingsManager.authDisplayName)
        assertEquals("TEEN", SettingsManager.role)
        assertEquals("1234", SettingsManager.parentPin)
        SettingsManager.role = SettingsManager.ROLE_PARENT
        assertEquals("ELDER", SettingsManager.guardMode)
    }

    private fun resetHistoryCache() {
        // Nulling the private cache forces the next read to load from storage.
        AlertHistoryStore::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(AlertHistoryStore, null)
    }

    @Test
    fun historyKeepsTheNewest50FirstAndSurvivesReload() {
        resetHistoryCache()
        (1..51).forEach { AlertHistoryStore.add(AlertRecord(it.toLong(), "p$it", "App $it", "HIGH", null, it.toLong())) }
        resetHistoryCache()
        val all = AlertHistoryStore.all()
        // Only the newest 50 are kept: p1 is dropped, p51 comes first and p2 comes last.
        assertEquals(50, all.size)
        assertEquals("p51", all.first().packageName)
        assertEquals("p2", all.last().packageName)
        assertEquals(null, all.first().source)
    }

    @Test
    fun malformedHistoryReadsAsEmpty() {
        resetHistoryCache()
        context.getSharedPreferences("guardian_history", Context.MODE_PRIVATE).edit()
            .putString("records", """[{"id":1,"packageName":"p"}]""").commit()
        assertEquals(emptyList<AlertRecord>(), AlertHistoryStore.all())
    }

    @Test
    fun startupSyncReappliesOrClearsTheInstallBlock() {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = DevicePolicyController.adminComponent(context)
        // The app's admin component is made active so the policy calls take effect.
        shadowOf(dpm).setActiveAdmin(admin)
        SettingsManager.role = "TEEN"
        SettingsManager.installBlockEnabled = true
        val um = context.getSystemService(UserManager::class.java)
        // With role TEEN and the block flag on, the startup sync sets DISALLOW_INSTALL_APPS.
        DevicePolicyController.syncOnStartup(context)
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
        assertTrue(SettingsManager.installBlockEnabled)

        SettingsManager.role = "ELDER"
        // With ELDER, the same sync lifts the restriction and clears the flag.
        DevicePolicyController.syncOnStartup(context)
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
        assertFalse(SettingsManager.installBlockEnabled)

        // without an active admin nothing is applied
        dpm.removeActiveAdmin(admin)
        SettingsManager.role = "TEEN"
        SettingsManager.installBlockEnabled = true
        // With no admin, applyInstallBlock returns false and sets no restriction.
        assertFalse(DevicePolicyController.applyInstallBlock(context, true))
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
    }
}
