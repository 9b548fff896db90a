package ru.dorvolia.android.ui.notifications

/**
 * UI-модель переключателя уведомлений.
 * [enabled] — сохранённый выбор пользователя.
 * [systemAllowed] — разрешены ли уведомления системой.
 * [changeEnabled] — пользователь переключил рычажок; передаётся новое значение.
 * [openSettings] — открыть настройки телефона.
 */
public data class NotificationPermissionUi(
  val enabled: Boolean,
  val systemAllowed: Boolean,
  val changeEnabled: (Boolean) -> Unit,
  val openSettings: () -> Unit,
)
