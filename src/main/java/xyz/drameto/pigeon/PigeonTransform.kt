/*
 * Runs as an Android Gradle transform over the class files of the whole project, finding route
 * nodes and injecting code through PigeonInjector. On an incremental run it starts from a
 * per-variant JSON cache; otherwise it deletes all previous outputs and starts from an empty
 * Cache. The scan must run before the inject step, and the injector's cache is then written back
 * for the next build. Each run prints how long the cache read, scan and injection took.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.JSON
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import java.io.File
import kotlin.concurrent.thread

class PigeonTransform(
        private val project: Project,
        private val config: PigeonConfig,
        private val androidPath: String) : Transform() {

    override fun getName(): String = "PigeonTransform"

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> = TransformManager.CONTENT_CLASS

    /**
     * Gradle is offered incremental runs only when the plugin config enables them; transform makes
     * a second check of its own.
     */
    override fun isIncremental(): Boolean = config.enableIncremental

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = TransformManager.SCOPE_FULL_PROJECT

    override fun transform(transformInvocation: TransformInvocation) {
        println("-----------start pigeon transform------------")
        // Both must hold: Gradle reporting an incremental invocation and the ConfigUtils flag,
        // which this method sets at the end of each run.
        val isIncremental = transformInvocation.isIncremental && ConfigUtils.isEnableIncremental()
        if (!isIncremental) {
            // A full run wipes every earlier output, so no stale classes from a previous build
            // survive.
            transformInvocation.outputProvider.deleteAll()
        }

        val context = transformInvocation.context
        val variantName = context.variantName
        val startReadCacheTime = System.currentTimeMillis()
        // A full run ignores any saved cache, because the scan rebuilds its contents.
        val cache = if (isIncremental) readCache(variantName) else Cache()
        val injector = PigeonInjector(
                transformInvocation,
                cache,
                androidPath,
                isIncremental)
        val startScanRouteNodesTime = System.currentTimeMillis()
        injector.scanRouteNodes()
        val startInjectTime = System.currentTimeMillis()
        injector.inject()
        val endInjectTime = System.currentTimeMillis()
        // The cache is read back from the injector rather than reusing the local value, so it
        // reflects what the scan and injection recorded.
        saveCache(variantName, injector.cache)
        ConfigUtils.enableIncremental()
        println("-----------end pigeon transform------------")
        // Each timing is the gap between two timestamps; for example, a read starting at 1000 and
        // a scan starting at 1040 prints 40ms.
        println("read cache cost : ${startScanRouteNodesTime - startReadCacheTime}ms")
        println("scan route nodes cost : ${startInjectTime - startScanRouteNodesTime}ms")
        println("inject file cost : ${endInjectTime - startInjectTime}ms")
        println("total cost : ${endInjectTime - startReadCacheTime}ms")
    }

    private fun readCache(variantName: String): Cache {
        val cacheFile = getCacheFile(variantName)
        return if (cacheFile.exists()) {
            // fastjson rebuilds the Cache from the saved JSON text.
            JSON.parseObject(FileUtils.readFileToString(cacheFile), Cache::class.java)
        } else Cache()
    }

    private fun saveCache(variantName: String, cache: Cache) {
        // The write runs on a new thread, and transform returns without waiting for it to finish.
        thread {
            FileUtils.writeStringToFile(getCacheFile(variantName), JSON.toJSONString(cache))
        }
    }

    private fun getCacheFile(variantName: String): File {
        // For the variant "debug" this gives buildDir/intermediates/pigeon-cache/debug, holding
        // pigeon-cache.json.
        val dirPath = arrayOf(project.buildDir.path, "intermediates", "pigeon-cache", variantName).joinToString(File.separator)
        return File(dirPath, "pigeon-cache.json")
    }
}
