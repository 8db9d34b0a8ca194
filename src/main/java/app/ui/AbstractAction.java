/*
 * Empty abstract base for actions typed as Kotlin zero-argument functions (Function0), with no
 * members of its own.
 */
package app.ui;

import kotlin.jvm.functions.Function0;

public abstract class AbstractAction implements Function0 {}
