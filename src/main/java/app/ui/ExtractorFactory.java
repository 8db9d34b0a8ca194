package app.ui;

import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.extractor.Extractor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ExtractorFactory implements ResolvingDataSource.Resolver {
    public final int kind;

    public ExtractorFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 2 returns FlacExtractor's int constructor, or null when FlacLibrary reports it is
     * unavailable. Every other kind returns MidiExtractor's no-argument constructor. A missing
     * class throws ClassNotFoundException.
     */
    public Constructor createExtractor() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        int kind = this.kind;
        Constructor constructor = null;
        switch (kind) {
            case 2:
                // FLAC is only offered when its native library is present
                return Boolean.TRUE.equals(Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                        .getMethod("isAvailable", null).invoke(null, null))
                        ? Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(Extractor.class)
                        .getConstructor(int.class) : constructor;
            default:
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(Extractor.class)
                        .getConstructor(null);
        }
    }

    /**
     * As the players' data-source resolver (kind 0), the request's address goes through the VPN
     * trial's rewriting (VpnManager.rewriteUrl); an unchanged address keeps the spec as it is.
     */
    @Override
    public DataSpec resolveDataSpec(DataSpec dataSpec) {
        String address = dataSpec.uri.toString();
        String rewritten = VpnManager.INSTANCE.rewriteUrl(address);
        return rewritten.equals(address) ? dataSpec : dataSpec.withUri(Uri.parse(rewritten));
    }
}
