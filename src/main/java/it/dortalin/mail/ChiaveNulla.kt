/*
 * Key function that ignores its argument and always returns null.
 */
package it.dortalin.mail

val ChiaveNulla: (Any?) -> Any? = { null }
