package ru.dorvolia.android

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * After the payment page returns to the app, tells the user that the payment's result comes from
 * the payment service: a signed-in user finds it in the cabinet's donation history.
 */
@Composable
fun AccountPaymentEffect(authenticated: Boolean, notice: Boolean, onShown: () -> Unit) {
    if (!notice) return
    AlertDialog(
        onDismissRequest = onShown,
        confirmButton = { TextButton(onClick = onShown) { Text("Понятно") } },
        title = { Text("Возврат со страницы оплаты") },
        text = {
            Text(
                if (authenticated) "Когда платёжный сервис подтвердит платёж, он появится в истории пожертвований в кабинете."
                else "Когда платёжный сервис подтвердит платёж, на почту придёт квитанция. Войдите, чтобы видеть историю пожертвований."
            )
        },
    )
}
