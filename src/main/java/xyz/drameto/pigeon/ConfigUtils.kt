/*
 * Stores one incremental-compile flag as JSON in build/intermediates/pigeon-cache/config.json
 * under the project's build directory. project must be set before any call, or getConfigFile
 * throws. The forbid and enable writes run on new threads that are not awaited, so a read right
 * afterwards may still see the old value.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.JSON
import org.apache.commons.io.FileUtils
import org.gradle.api.Project
import java.io.File
import kotlin.concurrent.thread

class ConfigUtils {

    companion object {

        var project: Project? = null

        fun isEnableIncremental(): Boolean {
            val configFile = getConfigFile()
            if (configFile.exists()) {
                val config = JSON.parseObject(FileUtils.readFileToString(configFile), Config::class.java)
                return config.enableIncremental
            }
            // With no config file yet, incremental compile counts as enabled.
            return true
        }

        private fun getConfigFile(): File {
            val dirPath = arrayOf(project!!.buildDir.path, "intermediates", "pigeon-cache").joinToString(File.separator)
            return File(dirPath, "config.json")
        }

        /**
         * 禁止增量编译
         */
        fun forbidIncremental() {
            thread {
                FileUtils.writeStringToFile(getConfigFile(), JSON.toJSONString(Config(false)))
            }
        }

        /**
         * 启用增量编译
         */
        fun enableIncremental() {
            thread {
                FileUtils.writeStringToFile(getConfigFile(), JSON.toJSONString(Config(true)))
            }
        }
    }

    data class Config(var enableIncremental: Boolean = true)
}
