/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves. It is only a
 * kit that Fabric.with can be handed; it reports nothing.
 */
package com.crashlytics.android

class Crashlytics
