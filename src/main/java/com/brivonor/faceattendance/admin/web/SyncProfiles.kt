/*
 * Asks the recognition repository to sync server profiles for the session's school ID and passes
 * its Result through unchanged.
 */
package com.brivonor.faceattendance.admin.web

import com.brivonor.faceattendance.domain.model.AuthSession

internal suspend fun WebPanelServer.syncProfiles(authSession: AuthSession): Result<Int> =
    recognitionRepository.syncProfilesFromServer(authSession.schoolId)
