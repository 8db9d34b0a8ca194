/*
 * Implements nv1 and declares no fields or methods of its own.
 */
package app.listeners;

import yads.nv1;

public final class EmptyListener implements nv1 {}
