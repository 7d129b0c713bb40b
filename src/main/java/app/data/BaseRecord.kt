/*
 * Sealed, so a when over its result kinds needs no else.
 */
package app.data

sealed class BaseRecord<out T>
