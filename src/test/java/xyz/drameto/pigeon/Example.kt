// The example does the host's part for the tests below: a full Android build can't run here (no Android SDK).
package xyz.drameto.pigeon

import android.app.Activity
import android.content.Intent
import com.android.build.api.transform.*
import com.android.build.gradle.AppExtension
import com.android.build.gradle.internal.pipeline.*
import com.android.build.gradle.internal.pipeline.TransformManager.*
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.*
import org.junit.*
import org.junit.runners.MethodSorters
import java.io.File
import java.lang.reflect.Proxy
import java.net.URLClassLoader
import sun.reflect.ReflectionFactory

/**
 * Builds a throwaway Gradle project with both plugins, feeds the given files to PigeonTransform as
 * one transform input, and returns a loader over the outputs.
 */
fun runTransform(projectDir: File, inputs: List<File>, changed: Map<File, Status>? = null): ClassLoader {
    val output = File(projectDir, "out")
    // PigeonPlugin looks for platforms/<compileSdkVersion>/android.jar, which
    // compileSdkVersion(28) below turns into android-28.
    File(ANDROID_ALL).copyTo(File(projectDir, "sdk/platforms/android-28/android.jar"), true)
    File(projectDir, "local.properties").writeText("sdk.dir=$projectDir/sdk")
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    project.pluginManager.apply("com.android.application")
    val android = project.extensions.getByType(AppExtension::class.java)
    android.compileSdkVersion(28)
    // Applied after the Android plugin, because PigeonPlugin looks up AppExtension.
    project.pluginManager.apply("xyz.drameto.pigeon")

    val (jars, dirs) = inputs.partition { it.name.endsWith(".jar") }
    val input = agp("ImmutableTransformInput",
            jars.map { agp("ImmutableJarInput", it.name, it, changed?.get(it) ?: Status.NOTCHANGED, CONTENT_CLASS, SCOPE_FULL_PROJECT) },
            dirs.map { agp("ImmutableDirectoryInput", it.name, it, CONTENT_CLASS, SCOPE_FULL_PROJECT, changed.orEmpty().filterKeys { file -> file.startsWith(it) }) }, null)
    // The context answers every call with "debug".
    val context = Proxy.newProxyInstance(Context::class.java.classLoader, arrayOf(Context::class.java)) { _, _, _ -> "debug" } as Context
    android.transforms.first { it is PigeonTransform }.transform(TransformInvocationBuilder(context).addInputs(listOf(input as TransformInput))
            .addOutputProvider(agp("TransformOutputProviderImpl", IntermediateFolderUtils(output, CONTENT_CLASS, SCOPE_FULL_PROJECT, false)) as TransformOutputProvider)
            .setIncrementalMode(changed != null).build())
    // One URL per entry directly under the output folder, so generated and rewritten classes load
    // from where the transform wrote them.
    return URLClassLoader(output.listFiles()!!.map { it.toURI().toURL() }.toTypedArray())
}

/**
 * Picks the first declared constructor with a matching argument count and opens it, because these
 * pipeline classes are internal.
 */
private fun agp(name: String, vararg args: Any?) = Class.forName("com.android.build.gradle.internal.pipeline.$name")
        .declaredConstructors.first { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args)

/**
 * The jar that provides android.content.Intent to the tests, used both as the SDK jar and as
 * javac's class path.
 */
private val ANDROID_ALL = Intent::class.java.protectionDomain.codeSource.location.path

// The tests run in order on one sample app; App.Lib and the stubs are a jar input.
private val root = File("target/pigeon-test").absoluteFile.apply { deleteRecursively() }
private val app = File(root, "app").apply {
    // App.java compiles against the annotation and runtime sources; the xyz package and App$Lib
    // then move into lib.jar, so each class sits in exactly one input.
    tool("javac", "-d", "$this", "-cp", ANDROID_ALL, "-sourcepath", "stubs", "src/test/sample/App.java")
    tool("jar", "cf", "$root/lib.jar", "-C", "$this", "xyz", "-C", "$this", "App\$Lib.class")
    File(this, "xyz").deleteRecursively()
    File(this, "App\$Lib.class").delete()
}
private val lib = File(root, "lib.jar")
/**
 * App$New.class is moved aside so the first builds miss it; f_incrementalBuild moves it back and
 * reports it ADDED.
 */
private val added = File(app, "App\$New.class").apply { renameTo(File(root, "New")) }
private lateinit var outputs: ClassLoader

/**
 * Runs a JDK tool in-process and asserts exit code 0.
 */
private fun tool(vararg args: String) = assertEquals(0, java.util.spi.ToolProvider.findFirst(args[0]).get().run(System.out, System.err, *args.drop(1).toTypedArray()))

private fun run(vararg inputs: File, changed: Map<File, Status>? = null) {
    outputs = runTransform(root, inputs.toList(), changed)
}

/**
 * Instantiates the class and invokes its first method of that name, so a route prints as "class
 * App$Main" or "null".
 */
private fun call(name: String, method: String, vararg args: Any) = "${outputs.loadClass(name).run { methods.first { it.name == method }.invoke(newInstance(), *args) }}"

private fun route(url: String) = call("xyz.drameto.pigeon.runtime.RouteMap", "get", url)

/**
 * Polls up to 201 times, 50 ms apart, for the cache file to contain the text.
 */
private fun await(file: String, text: String) = assertTrue(file, (0..200).any { Thread.sleep(50); File(root, "build/intermediates/pigeon-cache/$file").run { exists() && readText().contains(text) } })

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PigeonTest {

    @Test
    fun a_fallbackToFullBuild() {
        // no @Impl for the inject points
        assertTrue(assertThrows(IllegalStateException::class.java) { run(lib) }.message!!.contains("App\$Lib.s"))
        // The inject points sit in lib.jar while their impls are in the app directory, so binding
        // fails.
        await("config.json", "false")
        // An incremental request with an empty change map marks no input as changed.
        run(lib, app, changed = emptyMap())
        await("config.json", "true")
    }

    @Test
    fun b_routeTable() = assertEquals("class App\$Main null", route("main") + " " + route("x"))

    @Test
    fun c_pageParameters() {
        // an Activity, not constructed: that needs native code
        val page = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(outputs.loadClass("App\$Main"), Any::class.java.getConstructor()).newInstance() as Activity
        page.intent = Intent().putExtra("name", "pigeon").putExtra("age", 3).putExtra("vip", true)
        call("xyz.drameto.pigeon.runtime.InjectorDispatcher", "inject", page)
        // toString concatenates name, age and vip, so this proves all three extras were injected.
        assertEquals("pigeon3true", "$page")
    }

    @Test
    fun d_schemeDispatch() = assertEquals("{web=Web}[First, Second, Last]", call("xyz.drameto.pigeon.runtime.SchemeManager", "toString").replace(Regex("App.|@\\w+"), ""))

    @Test
    fun e_injectPoints() {
        // service builds a new instance on each call, while shared returns one factory instance
        // both times.
        val services = List(2) { call("App\$Lib", "service") } + List(2) { call("App\$Lib", "shared") }
        assertTrue("$services", services[0].startsWith("App\$Service@") && services[0] != services[1] && services[2] == services[3])
    }

    @Test
    fun f_incrementalBuild() {
        await("debug/pigeon-cache.json", "old")
        val removed = File(app, "App\$Old.class").apply { delete() }
        File(root, "New").renameTo(added)
        // New's inject point returns Other, whose only @Impl is still in the cache because
        // unchanged classes are not rescanned.
        run(lib, app, changed = mapOf(added to Status.ADDED, removed to Status.REMOVED))
        assertEquals("class App\$New null", route("new") + " " + route("old"))
        // Web and the interceptors were not touched, so their registrations survive from the
        // cache.
        d_schemeDispatch()
    }
}
