/*
 * Holds the app key that is attached to every audio chunk sent for recognition.
 */
package com.cylerex.livecaption.inner.service

class HiServiceConnection(var appKey:String)
