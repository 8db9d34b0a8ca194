package app.ui;

public final class UnsetTimeSource extends u1.h {
    public final int kind;

    public UnsetTimeSource(int i, int i2) {
        super(i);
        this.kind = i2;
    }

    /**
     * Returns null for every kind.
     */
    @Override
    public final h3.f_2 a(androidx.recyclerview.widget.b0_2 recycler, e4.z_2 finder) {
        switch (kind) {
            case 0:
                return null;
            default:
                return null;
        }
    }

    /**
     * Both kinds return -9223372036854775807, which is Long.MIN_VALUE plus one.
     */
    @Override
    public final long c(e4.z_2 finder) {
        switch (kind) {
            case 0:
                return -9223372036854775807L;
            default:
                return -9223372036854775807L;
        }
    }
}
