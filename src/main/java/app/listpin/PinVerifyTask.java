/*
 * Deferred task that, when invoked, first checks the PIN format and bumps the list's revision in
 * the store. It then derives a 32-byte key from the PIN with a fresh 16-byte random salt and
 * writes a colon-joined record under the list's key. It returns false if the format check or the
 * revision bump fails; otherwise it returns the result of the storage write.
 */
package app.listpin;

import app.background.PrefStore;

import java.security.SecureRandom;

/**
 * Deriva el hash de un PIN de lista con una sal nueva y lo guarda.
 */
public final class PinVerifyTask implements kotlin.jvm.functions.Function0 {

    public final String pin;
    public final PinStore store;
    public final String listId;
    public final boolean flagged;

    public PinVerifyTask(String pin, PinStore store, String listId, boolean flagged) {
        this.pin = pin;
        this.store = store;
        this.listId = listId;
        this.flagged = flagged;
    }

    @Override
    public final Object invoke() {
        String candidate = pin;

        if (!PinVerifier.isPinFormat(candidate))
            return Boolean.FALSE;
        if (!store.bumpRevision(listId))
            return Boolean.FALSE;

        PrefStore storage = store.getStorage();
        String key = PinStore.pinKey(listId);
        SecureRandom rng = new SecureRandom();

        if (!PinVerifier.isPinFormat(candidate))
            throw new IllegalArgumentException("PIN de lista no v\u00e1lido");

        byte[] salt = new byte[16];
        rng.nextBytes(salt);

        byte[] hash = PinVerifier.deriveKey(candidate, salt);

        // A derived key of any other length throws instead of being stored.
        boolean isValid = hash.length == 32;
        if (!isValid)
            throw new IllegalArgumentException("Failed requirement.");

        // Record layout is version 1, hex salt, hex hash, two zero fields, then the flag, for
        // example 1:salt:hash:0:0:1; a limit of -1 means the join is never cut short.
        String serialized = kotlin.collections.CollectionsKt.joinToString(kotlin.collections.ArraysKt.asList(new String[] {
                "1",
                app.compat.HexKt.toHex(salt),
                app.compat.HexKt.toHex(hash),
                String.valueOf(0),
                String.valueOf(0L),
                flagged ? "1" : "0"
        }), ":", "",
                "", -1, "...", null);

        boolean stored = storage.putValue(key, serialized);
        return stored ? Boolean.TRUE : Boolean.FALSE;
    }
}
