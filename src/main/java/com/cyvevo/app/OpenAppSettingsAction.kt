package com.cyvevo.app

/** Lambda factory for MainActivity.openAppSettings. */
internal fun MainActivity.openAppSettingsAction(): () -> Unit = {
    openAppSettings()
}
