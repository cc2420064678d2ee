/*
 * Open class, so it can be subclassed, holding one mutable incremental flag.
 */
package xyz.drameto.pigeon

open class PigeonConfig(
        // 增量编译默认开启
        var enableIncremental: Boolean = true
)
