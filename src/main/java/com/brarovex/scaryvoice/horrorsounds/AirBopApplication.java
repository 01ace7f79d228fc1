package com.brarovex.scaryvoice.horrorsounds;

import android.app.Application;

/**
 * Base application class of {@link AndromoApplication}.
 */
public class AirBopApplication extends Application {
}
