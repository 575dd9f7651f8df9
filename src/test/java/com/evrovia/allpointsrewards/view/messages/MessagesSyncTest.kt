package com.evrovia.allpointsrewards.view.messages

import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.evrovia.allpointsrewards.model.database.notificationsDao
import com.evrovia.allpointsrewards.testing.ServerRule
import com.evrovia.allpointsrewards.testing.waitUntil
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.EmailHolder
import com.evrovia.allpointsrewards.view.launcher.GuidHolder
import com.evrovia.allpointsrewards.view.launcher.LoginCredentials
import com.evrovia.allpointsrewards.view.launcher.LoginIdHolder
import com.evrovia.allpointsrewards.view.launcher.PasswordHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesSyncTest {

    @get:Rule
    val serverRule = ServerRule()

    private val dao get() = AllPointRewardsApplication.instance.database.notificationsDao()

    /** WorkManager keeps one instance per process; each test's application needs its own. */
    @Before
    fun freshWorkManager() {
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.getInstance(AllPointRewardsApplication.instance)
    }

    @Test
    fun signedOutFetchesNothing() {
        assertNull(GetMessagesWorker.enqueue())
    }
}
