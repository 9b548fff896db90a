package ru.dorvolia.android.data.auth

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Keeps the session in the app's private no-backup storage, so it survives restarts but is
 * neither readable by other apps nor carried to another device by backup.
 */
class SecureSessionStore(context: Context) : SessionStore {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "auth/session.json"))

    override suspend fun read(): AuthSession? = withContext(Dispatchers.IO) {
        if (!file.baseFile.exists()) return@withContext null
        AuthSession.parse(JSONObject(String(file.readFully(), Charsets.UTF_8)))
    }

    override suspend fun write(session: AuthSession) = withContext(Dispatchers.IO) {
        file.baseFile.parentFile?.mkdirs()
        val stream = file.startWrite()
        try {
            stream.write(session.toJson().toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        file.delete()
    }
}
