/*
 * Re-exports the core in-app message listener contract here without adding members.
 */
package ir.beltetra.android.sdk

interface InAppMessageListener : sdk.main.core.InAppMessageListener
