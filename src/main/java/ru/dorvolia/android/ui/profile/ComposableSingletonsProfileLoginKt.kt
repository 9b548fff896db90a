/*
 * Holds fixed composable lambdas for the login screen's buttons and field labels. Each is built
 * once, so the same lambda instance can be passed on every recomposition.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsProfileLogin {
  /**
   * Screen readers skip the icon, which has no content description. The bold text, padded 9 dp
   * from the icon, names the action of signing in through the external account.
   */
  internal val yandexLoginLabel: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Outlined.OpenInBrowser, contentDescription = null)
      Text(text = "Войти через Яндекс", modifier =
          Modifier.padding(start = 9.dp), fontWeight = FontWeight.Bold)
  }

  internal val createAccountLabel: @Composable RowScope.() -> Unit = {
      Text("Создать аккаунт")
  }

  /**
   * These labels take no RowScope receiver, so they fit slots that provide no row.
   */
  internal val passwordLabel: @Composable () -> Unit = {
      Text("Пароль")
  }

  internal val emailLabel: @Composable () -> Unit = {
      Text("Почта")
  }

  internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
      Text("Забыли пароль?")
  }
}
