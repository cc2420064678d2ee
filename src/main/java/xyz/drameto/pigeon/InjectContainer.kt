/*
 * Groups CtClasses to inject by route path. addTarget ignores null classes and creates a path's
 * set on first use, and getInjectTargets returns null for a path that was never added.
 */
package xyz.drameto.pigeon

import javassist.CtClass

/**
 * 属性注入需要一个container去保存：
 * <p>
 * 哪些路由路径上需要进行参数注入，以及每个路由路径所对应的需要注入的CtClass
 */
data class InjectContainer(var targets: MutableMap<String, MutableSet<CtClass>> = mutableMapOf()) {

    fun addTarget(path: String, ctClass: CtClass?) {
        ctClass?.let {
            if (!targets.containsKey(path)) {
                targets[path] = mutableSetOf()
            }
            targets[path]!!.add(it)
        }
    }

    /**
     * 返回路径path所对应的注入目标
     */
    fun getInjectTargets(path: String): MutableSet<CtClass>? {
        return targets[path]
    }
}
