/*
 * Holds the data gathered for a build: route nodes, inject points, schemes, impls and the class
 * folder. It also holds two CtClass handles that fastjson skips, so they are null after the cache
 * is read back from JSON.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

data class Cache(var routeNodes: MutableSet<RouteNode> = mutableSetOf(),
                 var injectPoints: MutableSet<InjectPoint> = mutableSetOf(),
                 var schemeManager: SchemeManager = SchemeManager(),
                 var impls: MutableMap<String, String> = mutableMapOf(),
                 // 结果路由表class所在的class文件夹
                 var classPathInDir: String = "",
                 // 结果路由表的CtClass，不参与序列化
                 @JSONField(serialize = false, deserialize = false)
                 var routeMapCtClass: CtClass? = null,
                 // 注入工具的CtClass，不参与序列化
                 @JSONField(serialize = false, deserialize = false)
                 var injectorDispatcherCtClass: CtClass? = null) {

    /**
     * clear caches.
     */
    fun clear() {
        routeNodes.clear()
        injectPoints.clear()
        schemeManager.clear()
        impls.clear()
        classPathInDir = ""
        // Clearing drops both CtClass handles; nothing here recreates them.
        routeMapCtClass = null
        injectorDispatcherCtClass = null
    }

    /**
     * 合并增量compile产生的cache
     */
    fun addIncrementalCache(incrementalCache: Cache) {
        // Only schemes, route nodes and inject points are merged. impls, classPathInDir and both
        // CtClass fields keep this cache's values, and each set drops entries equal to ones it
        // already holds.
        schemeManager.mergeSchemeManager(incrementalCache.schemeManager)
        routeNodes.addAll(incrementalCache.routeNodes)
        injectPoints.addAll(incrementalCache.injectPoints)
    }
}
