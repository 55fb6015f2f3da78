package com.zalrinix.android

import android.content.Context
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalrinix.android.db.AuthManager
import com.zalrinix.android.host.GatewayProcess
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Base of the tests that drive the app as a user does: each test gets its own gateway replacement
 * (started with [gatewayConfig]), the app pointed at it through its stored settings, and launches
 * MainActivity when it is ready.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected lateinit var gateway: GatewayProcess
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The gateway replacement's start configuration (JSON), null for its defaults. */
    protected open val gatewayConfig: String? = null

    @Before fun startGateway() {
        // Lifecycle keeps the first test's Application in a static factory; without this reset every
        // later test's ChatViewModel would keep its archive in that first test's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        gateway = GatewayProcess.start(gatewayConfig)
        gateway.pointApp(context)
    }

    @After fun stopGateway() {
        scenario?.close()
        gateway.close()
    }

    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    protected fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) {
        try {
            compose.waitUntil(timeout) {
                compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" not shown; screen:\n" + compose.onAllNodes(isRoot()).printToString(maxDepth = 99), e)
        }
    }

    protected fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
    }

    /** Ticks both boxes of the consent gate and enters. */
    protected fun acceptConsent() {
        tap("我已阅读并同意《隐私政策》")
        tap("我已阅读并同意《用户服务协议》")
        tap("同意并继续")
    }

    /** Launches, accepts the consent gate and waits for the chat screen (the default gateway offers no update). */
    protected fun enterApp(): ActivityScenario<MainActivity> = launch().also {
        acceptConsent()
        waitFor("描述故障或提问…")
    }

    /**
     * Registers an account through the app's AuthManager with the SMS code that the gateway
     * replacement logged, which signs it in. Needs the local consent (after [acceptConsent]).
     */
    protected fun signUp(phone: String = "13800000001", password: String = "secret123", name: String = "测试用户"): JSONObject {
        check(AuthManager.requestRegisterCode(context, phone).optBoolean("ok")) { "no register code" }
        val code = JSONObject(gateway.admin("sms?phone=$phone")).getString("latest")
        return AuthManager.register(context, phone, password, code, name)
    }
}
