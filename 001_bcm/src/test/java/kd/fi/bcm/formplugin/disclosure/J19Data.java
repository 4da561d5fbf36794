/*
 * Gives each run a fresh data file of the j19 disclosure records and reads back, as compact text,
 * what a run wrote there.
 */
package kd.fi.bcm.formplugin.disclosure;

import java.nio.file.Files;
import java.nio.file.Paths;

import kd.fi.bcm.j13.J13Data;

/**
 * The disclosure records of the J19..J21 tests (j19/disclosure.json, copied under target/j19/ by J13Data): the j17 records with the
 * disclosure model sharing its id (100) with its source model, as the model wizard makes it, plus the source model's dimensions and members.
 */
public final class J19Data {
    private J19Data() {
    }

    /** The launcher's data: step on a fresh copy. */
    public static String copy() throws Exception {
        // Each call makes a new copy, so no test sees another test's writes.
        return "data:" + J13Data.copy("j19", "disclosure.json");
    }

    /** The records a run wrote back to the data file of {@link #copy()}, as compact JSON text. */
    public static String stored(String data) throws Exception {
        // Cuts the "data:" prefix and removes every whitespace character, including spaces inside
        // stored values, so contains checks must be written without spaces.
        return new String(Files.readAllBytes(Paths.get(data.substring("data:".length()))), "UTF-8").replaceAll("\\s", "");
    }
}
