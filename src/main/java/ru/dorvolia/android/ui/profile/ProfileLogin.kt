/*
 * Renders the sign-in panel of the profile screen as a stateless Compose function. It keeps only
 * the typed email and password locally and reports each user action through callbacks. The actual
 * login and the busy flag stay with the caller. While busy is true, the Yandex button, both fields
 * and the email button are disabled, and the local submit helper refuses to call onLogin.
 * loginProfile is a separate suspend wrapper that passes credentials straight to
 * AuthSessionManager.login.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.data.auth.AuthSessionManager

@Composable
internal fun ProfileLogin(
    busy: Boolean,
    onLogin: (String, String) -> Unit,
    onYandex: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit
) {
    // rememberSaveable keeps the typed email across configuration changes and activity recreation.
    val email = rememberSaveable { mutableStateOf("") }
    // Plain remember means the password is lost on recreation and is never written into saved
    // instance state.
    val password = remember { mutableStateOf("") }

    // Both the Done key on the password field and the email button call this. It trims surrounding
    // whitespace from the email only, so a password such as " abc" is sent with its leading space.
    // The busy check also covers the keyboard Done action, not just the button.
    fun submit() {
        if (!busy) onLogin(email.value.trim(), password.value)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Войти в Предание", color = DorvoliaColors.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Text(
            "Ваши подборки и будущие позиции воспроизведения будут связаны с аккаунтом.",
            color = DorvoliaColors.muted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
        Button(
            onClick = onYandex,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = DorvoliaColors.gold, contentColor = DorvoliaColors.ink)
        ) { Text("Войти с Yandex ID", fontWeight = FontWeight.SemiBold) }
        // The two dividers have equal weight, so they split the width left after the label evenly
        // and keep the label centred.
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(Modifier.weight(1f))
            Text("или", color = DorvoliaColors.muted, fontSize = 12.sp)
            HorizontalDivider(Modifier.weight(1f))
        }
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.Username + ContentType.EmailAddress },
            enabled = !busy,
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            singleLine = true
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.Password },
            enabled = !busy,
            label = { Text("Пароль") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = true
        )
        Button(
            onClick = ::submit,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (DorvoliaColors.darkMode) DorvoliaColors.gold else DorvoliaColors.ink,
                contentColor = if (DorvoliaColors.darkMode) DorvoliaColors.onGold else androidx.compose.ui.graphics.Color.White
            )
        ) { Text(if (busy) "Входим…" else "Войти по почте", fontWeight = FontWeight.Bold) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onRegister) { Text("Создать аккаунт") }
            TextButton(onClick = onForgotPassword) { Text("Забыли пароль?") }
        }
    }
}

/**
 * Suspends until AuthSessionManager.login returns and lets any exception it throws reach the
 * caller. It does no trimming or validation, so the credentials arrive exactly as ProfileLogin's
 * onLogin delivered them.
 */
suspend fun loginProfile(
    auth: AuthSessionManager,
    email: String,
    password: String,
) {
    auth.login(email, password)
}
