package com.jalriro.businessmanager.data

import java.util.UUID

/**
 * Crée ou met à jour une « Happy Hour particulière ». Un identifiant local est conservé pour
 * les mises à jour, mais un nouvel identifiant métier est généré uniquement à la création.
 */
suspend fun saveHappyHour(
    repo: PosRepository,
    id: Long,
    name: String,
    adjustments: List<HappyHourAdjustment>,
): Long {
    // id 0 means creation; only then is a new UUID generated, so updates keep the existing one.
    val happyHourId = if (id == 0L) {
        repo.happyHourDao.insert(
            HappyHour(0, name.trim(), false, UUID.randomUUID().toString(), true),
        )
    } else {
        repo.happyHourDao.rename(id, name.trim())
        id
    }

    // Adjustments are replaced wholesale; id 0 makes each insert fresh, and an empty list leaves
    // none.
    repo.happyHourDao.clearAdjustments(happyHourId)
    if (adjustments.isNotEmpty()) {
        repo.happyHourDao.insertAdjustments(
            adjustments.map { it.copy(happyHourId = happyHourId, id = 0) },
        )
    }
    return happyHourId
}
