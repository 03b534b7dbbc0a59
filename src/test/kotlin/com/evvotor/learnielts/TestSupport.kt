package com.evvotor.learnielts

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Starts the backend stand-in (stubs/backend.py) once per JVM on a free port with an empty state,
 * and points the app's base-URL setting at it.
 */
object StubBackend {
    private const val PROPERTY = "learnielts.api_base_url"

    fun start(): String {
        System.getProperty(PROPERTY)?.let { return it }
        val port = ServerSocket(0).use { it.localPort }
        val state = File.createTempFile("backend", ".db").apply { delete() }
        val process = ProcessBuilder("python3", "../stubs/backend.py", port.toString())
            .apply { environment()["STUB_DB"] = state.path; environment()["STUB_CONTENT_OVERLAY"] = contentOverlay.absolutePath }
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-backend.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stubs/backend.py did not start" }
            Thread.sleep(100)
        }
        return "http://127.0.0.1:$port/".also {
            System.setProperty(PROPERTY, it)
            // 空库里第一个注册的用户（id 1）是开发者账号（DEVELOPER_USER_IDS）
            call("POST", "register", """{"username":"$DEVELOPER","password":"secret1"}""")
        }
    }

    const val DEVELOPER = "developer"

    /** A test's own content: files here stand before stubs/content's (the stand-in's STUB_CONTENT_OVERLAY). */
    val contentOverlay = File("target/stub-content-overlay")
}

/**
 * AndroidViewModelFactory keeps the first Application in a static field, and Robolectric makes a
 * new Application for each test: without a reset, later tests' view models would get a stale
 * Application (and its SharedPreferences). Use as an outer rule, before the activity launches.
 */
fun freshViewModelFactory(): TestRule = object : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/** Calls the backend stand-in directly, as the app's own requests would (a test's set-up). */
fun call(method: String, path: String, body: String?, token: String? = null, type: String = "application/json"): String {
    val c = URL(StubBackend.start() + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Content-Type", type)
    token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    body?.let { b -> c.doOutput = true; c.outputStream.use { it.write(b.toByteArray()) } }
    return c.inputStream.bufferedReader().readText()
}

/** Registers a new user on the stand-in and logs in there, as the app's own requests would: (name, token). */
fun registerUser(prefix: String): Pair<String, String> {
    val name = "$prefix${System.nanoTime()}"
    call("POST", "register", """{"username":"$name","password":"secret1"}""")
    val login = call("POST", "login", "username=$name&password=secret1", type = "application/x-www-form-urlencoded")
    return name to Regex("\"access_token\": \"([^\"]+)\"").find(login)!!.groupValues[1]
}

/** Creates a STANDARD group and makes it the user's active content group, as the app does; returns its id. */
fun activateNewGroup(token: String, groupName: String): Int {
    val id = Regex("\"id\": (\\d+)").find(call("POST", "groups", """{"name":"$groupName","group_type":"STANDARD"}""", token))!!.groupValues[1].toInt()
    call("PUT", "users/me/active-content-group", """{"group_id":$id}""", token)
    return id
}

/**
 * Signs in through the app's own screens and opens the drawer once the profile has loaded: the
 * content group's prefix comes with it, and lists read that prefix once when they open.
 */
fun AndroidComposeTestRule<*, *>.signInAndOpenDrawer(name: String, shownAs: String = name) {
    signIn(name)
    onNodeWithContentDescription("打开菜单").performClick()
    waitForText(shownAs) // 抽屉里的昵称或用户名
}

/** Agrees to the privacy policy and signs in through the login screen, up to the home screen. */
fun AndroidComposeTestRule<*, *>.signIn(name: String) {
    logIn(name)
    passLaunchStages()
}

/** Agrees to the privacy policy and presses 登录 with the user's name and password. */
fun AndroidComposeTestRule<*, *>.logIn(name: String) {
    onNodeWithText("同意并开始").performClick()
    onNode(hasSetTextAction() and hasText("用户名")).performTextInput(name)
    onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret1")
    onNodeWithText("登录").performClick()
}

/** After sign-in: goes on (继续) through the launch stages (this week's words, the daily short) up to the home screen. */
fun AndroidComposeTestRule<*, *>.passLaunchStages() {
    val home = hasContentDescription("打开菜单")
    val next = hasText("继续") and hasClickAction()
    while (true) {
        waitUntil(15_000) { onAllNodes(home or next).fetchSemanticsNodes().isNotEmpty() }
        if (onAllNodes(home).fetchSemanticsNodes().isNotEmpty()) return
        onNode(next).performClick()
    }
}

private fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** The words shown bold inside the text nodes holding sentence (the words read or recited right). */
fun AndroidComposeTestRule<*, *>.boldWords(sentence: String): Set<String> =
    onAllNodes(hasText(sentence)).fetchSemanticsNodes().flatMap { node ->
        node.config[SemanticsProperties.Text].flatMap { t -> t.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.map { t.text.substring(it.start, it.end) } }
    }.toSet()
