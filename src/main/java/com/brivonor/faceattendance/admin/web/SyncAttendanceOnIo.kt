/*
 * Runs pendingAttendanceStore.syncPending on the IO dispatcher and hands its Int result back to
 * the suspended caller.
 */
package com.brivonor.faceattendance.admin.web

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebPanelServer.syncAttendanceOnIo(): Int = withContext(Dispatchers.IO) {
    pendingAttendanceStore.syncPending(apiService)
}
