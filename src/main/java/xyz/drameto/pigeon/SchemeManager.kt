/*
 * Gathers interceptors, dispatchers and class paths into sets, so an entry equal to one already
 * present is stored once. mergeSchemeManager copies all three sets from another manager into this
 * one, leaving the other unchanged. clear empties only the three sets. The Javassist class handle
 * is kept out of JSON serialization and deserialization.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

data class SchemeManager(
        var interceptors: MutableSet<Interceptor> = mutableSetOf(),//拦截器集合,去重
        var dispatchers: MutableSet<Dispatcher> = mutableSetOf(),//可能存在多个dispatcher
        var classPaths: MutableSet<String> = mutableSetOf(),
        @JSONField(serialize = false, deserialize = false)
        var schemeManagerCtClass: CtClass? = null
) {

    /**
     * schemeManagerCtClass is left as it is.
     */
    fun clear() {
        interceptors.clear()
        dispatchers.clear()
        classPaths.clear()
    }

    fun addDispatcher(dispatcher: Dispatcher) {
        dispatchers.add(dispatcher)
    }

    fun addInterceptor(interceptor: Interceptor) {
        interceptors.add(interceptor)
    }

    fun addClassPath(classPath: String) {
        classPaths.add(classPath)
        // The path is printed even when the set already held it and nothing was added.
        println("addClassPath : $classPath")
    }

    /**
     * The merge goes through the add methods, so every merged class path is printed as well.
     */
    fun mergeSchemeManager(schemeManager: SchemeManager) {
        schemeManager.dispatchers.forEach {
            addDispatcher(it)
        }
        schemeManager.interceptors.forEach {
            addInterceptor(it)
        }
        schemeManager.classPaths.forEach {
            addClassPath(it)
        }
    }
}
