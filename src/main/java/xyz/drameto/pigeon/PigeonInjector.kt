/*
 * Scans an Android transform's compiled classes for pigeon annotations, keeps the results in a
 * Cache across builds, and writes generated or rewritten classes into the transform outputs.
 * scanRouteNodes copies each changed input to its output and drops cache entries that came from
 * that input or class. It then rescans the input and binds each newly found @InjectPoint to its
 * single @Impl. inject reads the cache to generate a route map, per-page extra injectors and a
 * dispatcher into the first directory output, append registration code to SchemeManager's
 * constructors and replace inject-point bodies. Every class goes back to the output that holds its
 * origin.
 */
package xyz.drameto.pigeon

import com.android.build.api.transform.*
import javassist.*
import javassist.bytecode.*
import javassist.bytecode.annotation.Annotation
import javassist.bytecode.annotation.StringMemberValue
import org.apache.commons.io.FileUtils
import java.io.*
import java.nio.file.*
import java.util.jar.JarFile

class PigeonInjector(transformInvocation: TransformInvocation, val cache: Cache, androidPath: String, private val isIncremental: Boolean) {

    private val pool = ClassPool()
    private val jars = transformInvocation.inputs.flatMap { it.jarInputs }
    private val dirs = transformInvocation.inputs.flatMap { it.directoryInputs }
    /**
     * Keyed by input path, valued with the jar file or directory where that input's output goes;
     * output paths are not keys, so lookups with them fall through.
     */
    private val outputs = (jars + dirs).associate {
        it.file.path to transformInvocation.outputProvider.getContentLocation(it.name, it.contentTypes, it.scopes, if (it is JarInput) Format.JAR else Format.DIRECTORY)
    }
    private val container = InjectContainer()

    init {
        (listOf(androidPath) + outputs.keys.filter { File(it).exists() }).forEach { pool.appendClassPath(it) }
        pool.appendSystemPath()
    }

    fun scanRouteNodes() = fallback {
        val scanned = Cache()
        jars.forEach { jar ->
            val path = jar.file.path
            // A full build treats every jar as ADDED; the null class name makes update drop every
            // cache entry from this jar before it is rescanned whole.
            update(if (isIncremental) jar.status else Status.ADDED, jar.file, outputs[path]!!, path, null) {
                JarFile(jar.file).use { file -> file.entries().toList().filter { it.name.endsWith(".class") }.forEach { scan(scanned, file.getInputStream(it), path, true) } }
            }
        }
        dirs.forEach { dir ->
            val path = dir.file.path
            (if (isIncremental) dir.changedFiles else dir.file.walk().associateWith { Status.ADDED }).forEach { (file, status) ->
                val name = file.toRelativeString(dir.file)
                // In a full build every walked file, directories included, counts as ADDED, but
                // update only copies and scans real files; xyz/a/B.class maps to class name
                // xyz.a.B.
                update(status, file, File(outputs[path], name), path, name.removeSuffix(".class").replace(File.separatorChar, '.')) {
                    if (name.endsWith(".class")) file.inputStream().use { scan(scanned, it, path, false) }
                }
            }
        }
        scanned.injectPoints.forEach { point ->
            val type = Descriptor.getReturnType(point.methodSignature, pool)
            // scan writes impls straight into cache, so candidates include this pass and unchanged
            // inputs from earlier builds; a point returning Runnable with only App$Service
            // implementing it gives found = [App$Service].
            val found = cache.impls.keys.filter { pool.get(it).subtypeOf(type) }
            // check throws IllegalStateException, which fallback rethrows.
            check(found.size == 1) { "@InjectPoint ${point.className}.${point.methodName} needs one @Impl of ${type.name}, found $found" }
            point.implClassName = found[0]
        }
        cache.addIncrementalCache(scanned)
    }

    fun inject() = fallback {
        // make writes to classPathInDir, so it must be set before any class is generated;
        // dirs.first() throws when there is no directory input.
        cache.classPathInDir = outputs[dirs.first().file.path]!!.path
        val pages = cache.routeNodes.filter { it.params.isNotEmpty() }
        pages.forEach { node ->
            make(node.className + "_Injector", "public static void inject(Object page) {${node.className} p = (${node.className}) page;" +
                    "android.content.Intent i = p.getIntent();" + node.params.joinToString("") { "p.${it.fieldName} = ${extra(it)};" } + "}")
        }
        make("xyz.drameto.pigeon.runtime.InjectorDispatcher", "public static void inject(Object page) {" +
                pages.joinToString("") { "if (page instanceof ${it.className}) ${it.className}_Injector.inject(page);" } + "}")
        make("xyz.drameto.pigeon.runtime.RouteMap", "public Class get(String url) {" +
                cache.routeNodes.joinToString("") { "if (\"${it.url}\".equals(url)) return ${it.className}.class;" } + "return null;}")

        val schemeManager = cache.schemeManager
        if (schemeManager.classPaths.isNotEmpty()) {
            val code = schemeManager.dispatchers.joinToString("") { "addDispatcher(\"${it.path}\", new ${it.className}());" } +
                    schemeManager.interceptors.sortedBy { if (it.index < 0) Int.MAX_VALUE else it.index }.joinToString("") { "addInterceptor(${it.index}, new ${it.className}());" }
            // insertAfter puts the registrations at the end of every constructor, so each new
            // instance gets them.
            val ctClass = pool.get(SCHEME_MANAGER).apply { declaredConstructors.forEach { it.insertAfter("{$code}") } }
            schemeManager.classPaths.forEach { container.addTarget(it, ctClass) }
        }

        cache.injectPoints.forEach { point ->
            val impl = point.implClassName
            // The member ends in ";", so make adds it as a field: one instance built at class init
            // and returned on every call.
            if (point.isSingleton) make("${impl}_Factory", "public static final $impl INSTANCE = new $impl();")
            container.addTarget(point.classPath, pool.get(point.className).apply {
                getMethod(point.methodName, point.methodSignature).setBody(if (point.isSingleton) "return ${impl}_Factory.INSTANCE;" else "return new $impl();")
            })
        }

        container.targets.forEach { (path, classes) ->
            val out = outputs[path] ?: File(path)
            // Directory outputs take class files directly; a jar output is rewritten in place
            // through a zip file system at the class's package path.
            if (!out.isFile) classes.forEach { it.writeFile(out.path) }
            else FileSystems.newFileSystem(out.toPath(), null as ClassLoader?).use { jar -> classes.forEach { Files.write(jar.getPath(it.name.replace('.', '/') + ".class"), it.toBytecode()) } }
        }
    }

    private fun make(name: String, vararg members: String) = pool.makeClass(name).apply {
        // A trailing ";" marks a field declaration, anything else a method.
        members.forEach { if (it.endsWith(";")) addField(CtField.make(it, this)) else addMethod(CtNewMethod.make(it, this)) }
        container.addTarget(cache.classPathInDir, this)
    }

    private fun update(status: Status, src: File, dest: File, classPath: String, className: String?, scan: () -> Unit) {
        if (status == Status.NOTCHANGED) return
        // A null className (jar inputs) makes every entry from classPath stale; otherwise only
        // that one class's entries are.
        fun stale(path: String, name: String) = path == classPath && name == (className ?: name)
        cache.routeNodes.removeIf { stale(it.classPath, it.className) }
        cache.injectPoints.removeIf { stale(it.classPath, it.className) }
        cache.schemeManager.dispatchers.removeIf { stale(it.classPath, it.className) }
        cache.schemeManager.interceptors.removeIf { stale(it.classPath, it.className) }
        cache.impls.entries.removeIf { stale(it.value, it.key) }
        // Copying comes before scanning, so classes without annotations still reach the output; a
        // REMOVED input only loses its output copy.
        if (status == Status.REMOVED) FileUtils.deleteQuietly(dest) else if (src.isFile) {
            FileUtils.copyFile(src, dest)
            scan()
        }
    }

    private fun scan(scanned: Cache, stream: InputStream, classPath: String, inJar: Boolean) {
        val classFile = ClassFile(DataInputStream(stream))
        val name = classFile.name
        val annotations = classFile.attributes
        if (name == SCHEME_MANAGER) scanned.schemeManager.addClassPath(classPath)
        // Impls go into cache, not scanned, so the binding step at the end of scanRouteNodes sees
        // them in the same pass.
        if (annotations.find("Impl") != null) cache.impls[name] = classPath
        annotations.find("RouteNode")?.let {
            val node = RouteNode(it.value("value")!!, name, inJar, classPath)
            classFile.fields.forEach { field ->
                field.attributes.find("Param")?.let { node.addParam(Param(it.value("value")!!, field.name, Descriptor.toClassName(field.descriptor))) }
            }
            scanned.routeNodes.add(node)
        }
        annotations.find("Dispatcher")?.let { scanned.schemeManager.addDispatcher(Dispatcher(name, it.value("path")!!, inJar, classPath)) }
        // An absent index reads as null and becomes -1, matching the annotation's default.
        annotations.find("Interceptor")?.let { scanned.schemeManager.addInterceptor(Interceptor(name, it.value("index")?.toInt() ?: -1, inJar, classPath)) }
        classFile.methods.forEach { method ->
            method.attributes.find("InjectPoint")?.let {
                // implClassName stays empty until scanRouteNodes binds it; the singleton flag is
                // read through toString, giving "true" or "false".
                scanned.injectPoints.add(InjectPoint(name, "", method.name, method.descriptor, inJar, classPath, it.value("singleton") == "true"))
            }
        }
    }

    /**
     * Primitive extras pass the field's current value as default, so a missing extra leaves it
     * unchanged; a String has no default, and any other type is cast from getParcelableExtra.
     */
    private fun extra(param: Param) = when (val type = param.fieldType) {
        "java.lang.String" -> "i.getStringExtra(\"${param.key}\")"
        in "int long float double short char boolean".split(" ") -> "i.get${type.replaceFirstChar { it.uppercase() }}Extra(\"${param.key}\", p.${param.fieldName})"
        else -> "($type) i.getParcelableExtra(\"${param.key}\")"
    }

    private fun List<AttributeInfo>.find(name: String) =
            filterIsInstance<AnnotationsAttribute>().firstNotNullOfOrNull { it.getAnnotation("xyz.drameto.pigeon.annotation.$name") }

    /**
     * String members are unwrapped; others use toString, so index = 1 reads as "1".
     */
    private fun Annotation.value(member: String) = getMemberValue(member)?.let { (it as? StringMemberValue)?.value ?: it.toString() }

    private fun fallback(block: () -> Unit) = try {
        block()
    } catch (e: Exception) {
        // Any failure calls ConfigUtils.forbidIncremental before the exception propagates.
        ConfigUtils.forbidIncremental()
        throw e
    }
}

private const val SCHEME_MANAGER = "xyz.drameto.pigeon.runtime.SchemeManager"
