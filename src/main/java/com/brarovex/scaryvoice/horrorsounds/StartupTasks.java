/*
 * Holds start-up work for the application's onCreate; run does nothing, and the private
 * constructor blocks instances.
 */
package com.brarovex.scaryvoice.horrorsounds;

/**
 * Start-up work run by {@link AndromoApplication#onCreate()}; this build has none.
 */
final class StartupTasks {
    private StartupTasks() {
    }

    static void run() {
    }
}
