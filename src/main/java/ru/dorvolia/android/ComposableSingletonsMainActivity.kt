/*
 * Holds fixed Russian-language Compose lambdas, each rendering one Material 3 Text with a
 * hard-coded string, so callers can share them instead of building new lambdas.
 */
package ru.dorvolia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Being an object, every lambda here is created once and reused by all callers.
 */
internal object ComposableSingletonsMainActivity {
  val addBookLabel: @Composable () -> Unit = {
    Text(text = "Добавляем книгу")
  }

  val readFb2Label: @Composable () -> Unit = {
    Text(text = "Читаем FB2 и готовим его для читалки…")
  }

  /**
   * The RowScope receiver means this lambda can only be invoked from inside a RowScope.
   */
  val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  val continuePlaybackQuestion: @Composable () -> Unit = {
    Text(text = "Продолжить воспроизведение?")
  }

  val continueButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Продолжить")
  }

  val fromStartButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "С начала")
  }

  val returnedFromPaymentText: @Composable () -> Unit = {
    Text(text = "Вы вернулись из оплаты")
  }

  /**
   * This is the one long multi-sentence message here.
   */
  val returnNotConfirmedText: @Composable () -> Unit = {
    Text(text = "Возврат в приложение не подтверждает зачисление пожертвования. Статус платежа смотрите на странице оплаты или в письме от фонда.")
  }

  val understoodButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
  }
}
