/*
 * Describes one injection point as a mutable data class. Every parameter has a default, so it can
 * be built without arguments. Fastjson serializes the string and flag fields, while the two
 * Javassist class handles stay in memory.
 */
package xyz.drameto.pigeon

import com.alibaba.fastjson.annotation.JSONField
import javassist.CtClass

data class InjectPoint(
        var className: String = "",
        var implClassName: String = "",

        var methodName: String = "",
        var methodSignature: String = "",
        var inJar: Boolean = false,//这个接口的Injectpoint是否在jar包里
        var classPath: String = "",//classfile文件地址

        var isSingleton: Boolean = false,

        // 不参与json序列化
        @JSONField(serialize = false, deserialize = false)
        var injectCtClass: CtClass? = null,
        @JSONField(serialize = false, deserialize = false)
        var factoryCtClass: CtClass? = null
)
