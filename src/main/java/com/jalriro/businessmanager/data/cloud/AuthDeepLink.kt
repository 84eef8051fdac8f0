package com.jalriro.businessmanager.data.cloud

import kotlinx.coroutines.flow.MutableSharedFlow

/** Bus global : émis quand un e-mail de confirmation aboutit. */
object AuthDeepLink {
    /**
     * One buffer slot lets tryEmit succeed. An event sent while nothing collects is lost.
     */
    val emailVerified = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
