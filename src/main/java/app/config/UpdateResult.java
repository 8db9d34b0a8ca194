/*
 * Names four possible results: skipped, updated, unchanged or failed.
 */
package app.config;

public enum UpdateResult {
    SKIPPED, UPDATED, UNCHANGED, FAILED
}
