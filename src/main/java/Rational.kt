/*
 * Represents an exact fraction of two BigIntegers, which the constructor keeps in lowest terms
 * with a positive denominator. Every arithmetic operator builds its result through that
 * constructor, so each result is normalized. Any zero denominator, including division by zero,
 * raises a RuntimeException with ErrorMessage.E_ILD. Equality and comparison rely on this normal
 * form through cross-multiplication and sign tests, and the integer conversions truncate toward
 * zero.
 */
import java.math.BigInteger

/////////////////////////////////////////////////////////////////////////
//
//  有理数クラス
//
/////////////////////////////////////////////////////////////////////////
class Rational(numer_: BigInteger, denom_: BigInteger) : Number() {

    var numer : BigInteger
    var denom : BigInteger

    init {
        numer = numer_
        denom = denom_

        if (denom == BigInteger.ZERO) {
           throw RuntimeException(ErrorMessage.E_ILD)
        }

        // Zero always becomes 0/1, so that equals(Long) and toString see only one form.
        if (numer == BigInteger.ZERO) {
            denom = BigInteger.ONE;
        } else {
            // For example, 4/-6 gives na=4, nb=6 and g=2, and the branch below yields -2/3, while
            // -4/-6 yields 2/3.
            val na = if ( numer < BigInteger.ZERO ) numer.negate() else numer
            val nb = if ( denom < BigInteger.ZERO ) denom.negate() else denom
            val g = gcd(na,nb)

            if ( numer < BigInteger.ZERO ) {
                if ( denom < BigInteger.ZERO ) {
                    numer = na.divide(g)
                    denom = nb.divide(g)
                } else {
                    numer = numer.divide(g)
                    denom = denom.divide(g)
                }
            } else {
                if ( denom < BigInteger.ZERO ) {
                    numer = numer.divide(g).negate()
                    denom = nb.divide(g)
                } else {
                    numer = numer.divide(g)
                    denom = denom.divide(g)
                }
            }
        }
    }

    override fun toByte(): Byte {
        // BigInteger division truncates toward zero, so -7/2 converts to -3.
        return numer.divide(denom).toByte()
    }

    override fun toChar(): Char {
        return numer.divide(denom).toChar()
    }

    override fun toDouble(): Double {
        return numer.toDouble() / denom.toDouble();
    }

    override fun toFloat(): Float {
        return (numer.toDouble() / denom.toDouble()).toFloat()
    }

    override fun toInt(): Int {
        return numer.divide(denom).toInt()
    }

    override fun toLong(): Long {
        return numer.divide(denom).toLong();
    }

    override fun toShort(): Short {
        return numer.divide(denom).toShort();
    }


    override fun toString(): String {
        return "$numer/$denom"
    }

    /**
     * This is Euclid's algorithm. With the non-negative inputs from the constructor it returns a
     * positive divisor: gcd(4,6) → gcd(6,4) → gcd(4,2) → gcd(2,0) = 2.
     */
    private fun gcd(a: BigInteger, b: BigInteger): BigInteger {
        if (b == BigInteger.ZERO) {
            return a
        } else {
            return gcd(b, a.remainder(b))
        }
    }

    operator fun unaryMinus(): Rational {
        return Rational(numer.negate(), denom)
    }

    operator fun plus(rat: Rational): Rational {
        return Rational(
            numer * rat.denom + denom * rat.numer,
            denom * rat.denom)
    }

    operator fun plus(l: Long): Rational {
        return Rational(
            numer + BigInteger.valueOf(l)*denom,
            denom)
    }

    operator fun minus(rat: Rational): Rational {
        return Rational(
            numer * rat.denom - denom * rat.numer,
            denom * rat.denom)
    }

    operator fun minus(l: Long): Rational {
        return Rational(
            numer - BigInteger.valueOf(l)*denom,
            denom)
    }

    operator fun times(rat: Rational): Rational {
        return Rational(numer * rat.numer, denom * rat.denom)
    }

    operator fun times(l: Long): Rational {
        return Rational(numer * BigInteger.valueOf(l), denom)
    }

    operator fun div(rat: Rational): Rational {
        // If rat is zero, the new denominator is 0 and the constructor throws E_ILD.
        return Rational(numer * rat.denom, denom * rat.numer)
    }

    operator fun div(l: Long): Rational {
        // An l of 0 also throws E_ILD, and a negative l moves its sign to the numerator.
        return Rational(numer, denom * BigInteger.valueOf(l))
    }

    override operator fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        else if (other is Rational) {
            return ( numer * other.denom == denom * other.numer)
        }
        else if (other is Long) {
            // This matches only whole values, since a reduced integer always has denominator 1.
            return (numer == BigInteger.valueOf(other)
                    && denom == BigInteger.ONE)
        }
        else {
            return false
        }
    }

    operator fun compareTo( rat : Rational): Int {
        // The sign of the cross difference gives the ordering because both denominators are
        // positive; 1/3 against 1/2 gives 2-3, so the result is -1.
        return ( (numer * rat.denom) - (denom * rat.numer) ).signum()
    }

    operator fun compareTo( l : Long): Int {
        return ( numer - (BigInteger.valueOf(l)*denom) ).signum()
    }
}
