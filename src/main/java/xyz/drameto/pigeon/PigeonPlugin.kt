/*
 * Registers a PigeonTransform with the compile SDK's android.jar path; the Android application
 * plugin must be applied first, since the AppExtension lookup throws otherwise.
 */
package xyz.drameto.pigeon

import com.android.build.gradle.AppExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import java.io.File

class PigeonPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        ConfigUtils.project = project
        val config = project.extensions.create("pigeonConfig", PigeonConfig::class.java)
        val android = project.extensions.getByType(AppExtension::class.java)
        android.registerTransform(PigeonTransform(project, config, File(android.sdkDirectory, "platforms/${android.compileSdkVersion}/android.jar").path))
    }
}
