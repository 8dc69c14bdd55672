/*
 * Exception carrying just a message, like the gateway's error text.
 */
package ai.telretix.net

class ApiError(msg: String) : Exception(msg)
