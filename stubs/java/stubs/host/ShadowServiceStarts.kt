// Stand-in for the system's starting of the app's services (ActivityManager's part), which
// Robolectric only records: a start request (startService, startForegroundService) that names one
// of the app's services reaches, on the main thread as on a device, the instance that the stand-in
// runs, or one it creates for it, in onStartCommand. Such a service ends (onDestroy) once it calls
// stopSelf() or is named by stopService. A service the app has bound (whose binder the test
// registered with Robolectric) is running already and keeps running as it is: a start request
// creates no second one. Only what the app calls is covered. Registered for every Robolectric run
// in src/test/resources/robolectric.properties.
package stubs.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowService

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowServiceStarts : ShadowContextImpl() {
    @Implementation
    override fun startService(intent: Intent): ComponentName? {
        val name = super.startService(intent)
        val app = RuntimeEnvironment.getApplication()
        val type = intent.component?.takeIf { it.packageName == app.packageName }
            ?.let { runCatching { Class.forName(it.className) }.getOrNull() }
            ?.takeIf { Service::class.java.isAssignableFrom(it) }?.asSubclass(Service::class.java) ?: return name
        Handler(Looper.getMainLooper()).post {
            if (services(app) { type.name in bound } != false) return@post
            // A service that has stopped itself takes no more starts: the next one gets a new instance.
            services(app) { running[type.name] }?.takeIf { Shadow.extract<ShadowService>(it).isStoppedBySelf }?.let { end(app, type.name) }
            val service = services(app) { running[type.name] } ?: create(app, type, intent)
            service.onStartCommand(intent, 0, services(app) { ++lastStartId } ?: 0)
        }
        return name
    }

    @Implementation
    override fun stopService(intent: Intent): Boolean {
        val stopped = super.stopService(intent)
        end(RuntimeEnvironment.getApplication(), intent.component?.className)
        return stopped
    }

    @Implementation
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        intent.component?.let { services(RuntimeEnvironment.getApplication()) { bound += it.className } }
        return super.bindService(intent, connection, flags)
    }

    private companion object {
        private val running = HashMap<String, Service>()
        private val bound = HashSet<String>()
        private var lastStartId = 0
        private var device: Application? = null

        /** The services of [app], under one lock; null once another test's application runs. */
        fun <T> services(app: Application, block: () -> T): T? = synchronized(running) {
            if (device !== RuntimeEnvironment.getApplication()) {
                running.clear()
                bound.clear()
                lastStartId = 0
                device = RuntimeEnvironment.getApplication()
            }
            if (app === device) block() else null
        }

        /** Creates [type] as the system does, and watches for its stopSelf() (which Robolectric only records). */
        fun create(app: Application, type: Class<out Service>, intent: Intent): Service {
            val service = Robolectric.buildService(type, intent).create().get()
            val shadow = Shadow.extract<ShadowService>(service)
            services(app) { running[type.name] = service }
            thread(isDaemon = true, name = "service-${type.simpleName}") {
                while (services(app) { running[type.name] === service } == true) {
                    if (shadow.isStoppedBySelf) end(app, type.name)
                    Thread.sleep(100)
                }
            }
            return service
        }

        /** Ends the running service [name] on the main thread, as the system does. */
        fun end(app: Application, name: String?) {
            val service = services(app) { running.remove(name) } ?: return
            Handler(Looper.getMainLooper()).post { if (services(app) { true } == true) service.onDestroy() }
        }
    }
}
