/*
 * Mutable record of key, fieldName and fieldType, all empty by default.
 */
package xyz.drameto.pigeon

data class Param(
        var key: String = "",
        var fieldName: String = "",
        var fieldType: String = ""
)
