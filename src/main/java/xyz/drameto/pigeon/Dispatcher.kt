/*
 * Records a class's name and path, and whether its class file is in a jar or in a folder.
 */
package xyz.drameto.pigeon

data class Dispatcher(var className: String = "",
                      var path: String = "",
                      // 表明这个class的类文件是在jar中
                      var inJar: Boolean = false,
                      // 本class在本文件夹内，则写在这里
                      var classPath: String = "")
