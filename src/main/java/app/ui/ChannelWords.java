/*
 * Value holder pairing three display strings for the mono, stereo and surround layouts with a
 * PlayerCallbacks value, giving field-by-field equality, a matching hash and a readable toString.
 */
package app.ui;

import app.util.ObjectHelpers;

/**
 * Words shown for the mono, stereo and surround channel layouts.
 */
public final class ChannelWords {
    public final String mono;
    public final String stereo;
    public final String surround;
    /**
     * Takes part in equals and hashCode like the strings, so two instances are equal only when
     * their count values are equal too.
     */
    public final PlayerCallbacks count;

    public ChannelWords(String str, String str2, String str3, PlayerCallbacks playerCallbacks) {
        this.mono = str;
        this.stereo = str2;
        this.surround = str3;
        this.count = playerCallbacks;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof ChannelWords) {
            ChannelWords that = (ChannelWords) other;
            // Calls equals on each field of this instance directly, so a null string or count here
            // throws NullPointerException instead of comparing.
            return this.mono.equals(that.mono) && this.stereo.equals(that.stereo) && this.surround.equals(that.surround) && this.count.equals(that.count);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts from mono's hash times 31, folds stereo and then surround in through combineHash
        // with 31, then adds count's hash; every field that equals compares feeds the result.
        return this.count.hashCode() + ObjectHelpers.combineHash(ObjectHelpers.combineHash(this.mono.hashCode() * 31, 31, this.stereo), 31, this.surround);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ChannelWords(mono=");
        sb.append(this.mono);
        sb.append(", stereo=");
        sb.append(this.stereo);
        sb.append(", surround=");
        sb.append(this.surround);
        sb.append(", count=");
        sb.append(this.count);
        sb.append(")");
        return sb.toString();
    }
}
