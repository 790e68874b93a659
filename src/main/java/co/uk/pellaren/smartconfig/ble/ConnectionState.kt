/*
 * Connection stages of a device, declared in order from disconnected through connecting and
 * connected to ready.
 */
package co.uk.pellaren.smartconfig.ble

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, READY }
