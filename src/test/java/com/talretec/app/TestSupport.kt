package com.talretec.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talretec.app.data.AppRepository
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFormData
import com.talretec.app.data.network.ApiClient
import com.talretec.app.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/** Runs the stand-in server for one test, on the address the build gives BuildConfig. */
class StubServerRule(pageSize: Int = 20, accessTokenSeconds: Long = 3600) : ExternalResource() {
    val server = StubServer(pageSize = pageSize, accessTokenSeconds = accessTokenSeconds)

    override fun before() = server.start()

    override fun after() = server.shutdown()
}

/**
 * Starts MainActivity. The default view-model factory keeps the first Application it saw in a
 * static, while each Robolectric test has an Application of its own: it is dropped first.
 */
fun launchMain(): ActivityScenario<MainActivity> {
    // This must run before the launch. If the private field is renamed, getDeclaredField throws
    // NoSuchFieldException.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun app(): Application = ApplicationProvider.getApplicationContext()

/**
 * Each call builds a new SessionStore and ApiClient over the same Application, so they share the
 * stored session. A signIn through one repository is seen by the next.
 */
fun repository(): AppRepository = SessionStore(app()).let { AppRepository(ApiClient(app(), it), it) }

/** Registers (or signs in) through the app's repository, reading the captcha as a person would. */
fun StubServer.signIn(username: String, password: String = "secret1", register: Boolean = true) = runBlocking {
    val repository = repository()
    val captcha = repository.captcha()
    // captchaCode gives null for an unknown id, and the test fails here.
    val code = captchaCode(captcha.captchaId)!!
    if (register) repository.register(username, password, captcha.captchaId, code)
    else repository.login(username, password, captcha.captchaId, code)
}

/** Publishes an item as the signed-in user through the repository. */
fun publish(title: String, city: String = "上海", images: Int = 1): Item = runBlocking {
    // Image files are named after the title and index, so each image is a separate file.
    repository().createItem(ItemFormData(title, "$title 的描述", city, "浦东", "SELF_PICKUP", ""), List(images) { png("$title-$it") })
}

/** A small real PNG file, handed over as a Uri as the picker does. */
fun png(name: String, color: Int = 0xFF3366CC.toInt()): Uri {
    val file = File(app().cacheDir, "$name.png")
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** Lets the main looper run until the condition holds (view model work finishes on it). */
fun awaitMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle runs the queued main-looper tasks. The sleep gives background work time to post its
        // results. If the condition already holds, the function returns at once.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
