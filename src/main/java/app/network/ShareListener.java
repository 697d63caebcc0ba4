/*
 * Empty interface for the listener passed to WlanShareSession.
 */
package app.network;

interface ShareListener {
}
