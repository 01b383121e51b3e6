/*
 * Stand-in for the Expo runtime's Queues: where an async function runs. MAIN runs it on the main
 * looper; DEFAULT runs it on the caller's thread.
 */
package expo.modules.kotlin.functions

enum class Queues { DEFAULT, MAIN }
