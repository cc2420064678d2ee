/*
 * Describes one routed page: its url, class name, class path, whether it sits in a jar, and its
 * parameters. fastjson stores it in the cache, but the Javassist class handle is skipped both
 * ways. A node counts only with a non-blank url and class name.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

data class RouteNode(
        var url: String = "",// 该页面声明的 url
        var className: String = "",//该页面的完整类名
        var inJar: Boolean = false,
        var classPath: String = "",//该页面对应的classPath
        @JSONField(serialize = false, deserialize = false)
        var injectorCtClass: CtClass? = null,
        var params: MutableList<Param> = mutableListOf()
) {

    fun addParam(param: Param) {
        params.add(param)
    }

    /**
     * A string of only whitespace counts as blank, so such a node is invalid.
     */
    fun isValid(): Boolean = url.isNotBlank() && className.isNotBlank()

}
