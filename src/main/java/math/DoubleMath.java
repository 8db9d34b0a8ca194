package math;

import java.math.RoundingMode;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;

import app.iptv.m_2;
import app.iptv.r_2;

/**
 * Entry points assume double bit layout; several rely on Math.getExponent, which reports
 * Double.MIN_EXPONENT - 1 for zero and subnormals.
 */
public abstract class DoubleMath {
  public static final int ZERO_INT;

  static {
    ZERO_INT = 0;
    Math.log(2.0);
  }

  /**
   * Returns {@code true} if {@code x} represents a mathematical integer.
   *
   * <p>
   * This is equivalent to, but not necessarily implemented as, the expression
   * {@code !Double.isNaN(x) && !Double.isInfinite(x) && (x == Math.rint(x))}.
   */
  public static boolean isMathematicalInteger(double x) {
    // Zero is tested on its own because its exponent is below every finite count. For 0.5,
    // Math.getExponent is -1, so the check passes only when the trailing-zero count exceeds 52.
    return Doubles.isFinite(x) && (x == 0.0 || 52 - Long.numberOfTrailingZeros(r_2.e(x)) <= Math.getExponent(x));
  }

  /**
   * Returns {@code true} if {@code x} is a power of two.
   */
  public static boolean isPowerOfTwo(double x) {
    if (x > ZERO_INT && Doubles.isFinite(x)) {
      long significand = r_2.e(x);
      // Clearing the lowest set bit leaves zero only when a single bit was set.
      return (significand & (significand - 1)) == ZERO_INT;
    } else {
      return false;
    }
  }

  /**
   * Returns the base-2 logarithm of {@code x}, rounded up.
   */
  public static int log2Ceiling(double x) {
    RoundingMode mode = RoundingMode.CEILING;
    Preconditions.checkArgument(x > 0 && Doubles.isFinite(x), "x must be positive and finite");
    int exponent = Math.getExponent(x);
    // Normal values have an exponent of at least Double.MIN_EXPONENT. Multiplying a subnormal, at
    // least 2^-1074, by 2^52 gives at least 2^-1022, which is normal, so the recursion stops after
    // one step.
    if (Math.getExponent(x) >= Double.MIN_EXPONENT) {
      boolean increment;
      switch (mode) {
        case UNNECESSARY:
          m_2.d(isPowerOfTwo(x));
          // fall through
        case FLOOR:
          increment = false;
          break;
        case CEILING:
          // For example, 5.0 has exponent 2 and gives 3, while 4.0 is a power of two and stays at
          // 2.
          increment = !isPowerOfTwo(x);
          break;
        case DOWN:
          increment = exponent < ZERO_INT
              & !isPowerOfTwo(x);
          break;
        case UP:
          increment = exponent >= ZERO_INT
              & !isPowerOfTwo(x);
          break;
        case HALF_EVEN:
        case HALF_UP:
        case HALF_DOWN:
          // significand scaled into [1, 2); its square is compared with 2
          double xScaled = Double.longBitsToDouble(Double.doubleToRawLongBits(x)
              & 0xfffffffffffffL | 0x3ff0000000000000L);
          increment = xScaled * xScaled > 2.0;
          break;
        default:
          throw new AssertionError();
      }
      return increment ? exponent + 1 : exponent;
    } else {
      // subnormal input: scale by 2^52 and correct the exponent
      return log2Ceiling(x * 4.503599627370496E15) - 52;
    }
  }
}
