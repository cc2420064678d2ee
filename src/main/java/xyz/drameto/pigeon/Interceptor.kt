/*
 * Mutable interceptor record in which index defaults to -1 and every field has a default.
 */
package xyz.drameto.pigeon

data class Interceptor(var className: String = "",
                       var index: Int = -1,
                       var inJar: Boolean = false,//这个拦截器是否在jar包里
                       var classPath: String = ""//classfile文件地址
)
