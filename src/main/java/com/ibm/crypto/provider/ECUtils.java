/*
 * Adds and multiplies elliptic-curve points given as java.security.spec objects. scalarMultiply
 * drives addPoints, which handles the point at infinity itself and then picks prime-field or
 * binary-field formulas by the curve's field; the binary branch inverts with the local extended
 * Euclidean routine and calls ECDHKeyAgreement.f2mMultiply for the products.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Elliptic curve point arithmetic in affine coordinates, over prime fields
 * (y^2 = x^3 + ax + b mod p) and binary fields in polynomial basis
 * (y^2 + xy = x^3 + ax^2 + b).
 */
final class ECUtils
{
    private ECUtils()
    {
    }

    /**
     * Returns k * point, by double and add.
     */
    static ECPoint scalarMultiply(BigInteger k, ECPoint point, EllipticCurve curve)
    {
        // Scans k from its top bit, doubling and then adding point on a set bit: k = 5 (binary
        // 101) gives P, then 2P, then 4P + P = 5P, and k = 0 returns infinity because the loop
        // never runs.
        ECPoint result = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--)
        {
            result = addPoints(result, result, curve);
            if (k.testBit(i))
                result = addPoints(result, point, curve);
        }
        return result;
    }

    /**
     * Returns p1 + p2 (p1 + p1 doubles).
     */
    static ECPoint addPoints(ECPoint p1, ECPoint p2, EllipticCurve curve)
    {
        // Infinity is the identity and must be caught here, since POINT_INFINITY has no affine
        // coordinates for the formulas below to read.
        if (ECPoint.POINT_INFINITY.equals(p1))
            return p2;
        if (ECPoint.POINT_INFINITY.equals(p2))
            return p1;
        ECField field = curve.getField();
        if (field instanceof ECFieldFp)
            return addFp(p1, p2, curve.getA(), ((ECFieldFp) field).getP());
        // Every field that is not ECFieldFp is treated as ECFieldF2m; a normal-basis ECFieldF2m
        // reports a null reduction polynomial and is refused.
        BigInteger rp = ((ECFieldF2m) field).getReductionPolynomial();
        if (rp == null)
            throw new IllegalArgumentException("Normal basis fields are not supported");
        return addF2m(p1, p2, curve.getA(), ((ECFieldF2m) field).getM(), rp);
    }

    private static ECPoint addFp(ECPoint p1, ECPoint p2, BigInteger a, BigInteger p)
    {
        BigInteger x1 = p1.getAffineX(), y1 = p1.getAffineY();
        BigInteger x2 = p2.getAffineX(), y2 = p2.getAffineY();
        BigInteger lambda;
        if (x1.equals(x2))
        {
            // With equal x, either p2 is -p1 (y1 + y2 = 0 mod p, which also covers doubling a
            // point with y = 0) and the sum is infinity, or, for points on the curve, the two are
            // equal and the tangent slope is used.
            if (y1.add(y2).mod(p).signum() == 0)
                return ECPoint.POINT_INFINITY;
            // tangent: (3x^2 + a) / 2y
            lambda = x1.multiply(x1).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        }
        else
        {
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }

    private static ECPoint addF2m(ECPoint p1, ECPoint p2, BigInteger a, int m, BigInteger rp)
    {
        BigInteger x1 = p1.getAffineX(), y1 = p1.getAffineY();
        BigInteger x2 = p2.getAffineX(), y2 = p2.getAffineY();
        BigInteger lambda, x3;
        if (x1.equals(x2))
        {
            // -P = (x, x + y); doubling a point with x = 0 also gives infinity
            if (!y1.equals(y2) || x1.signum() == 0)
                return ECPoint.POINT_INFINITY;
            // lambda = x + y/x, x3 = lambda^2 + lambda + a
            lambda = x1.xor(ECDHKeyAgreement.f2mMultiply(y1, inverse(x1, rp), m, rp));
            x3 = ECDHKeyAgreement.f2mMultiply(lambda, lambda, m, rp).xor(lambda).xor(a);
        }
        else
        {
            // lambda = (y1 + y2)/(x1 + x2), x3 = lambda^2 + lambda + x1 + x2 + a
            lambda = ECDHKeyAgreement.f2mMultiply(y1.xor(y2), inverse(x1.xor(x2), rp), m, rp);
            x3 = ECDHKeyAgreement.f2mMultiply(lambda, lambda, m, rp).xor(lambda).xor(x1).xor(x2).xor(a);
        }
        // In GF(2^m) addition is xor, so every sum here is a xor; y3 = lambda(x1 + x3) + x3 + y1
        // serves both branches.
        BigInteger y3 = ECDHKeyAgreement.f2mMultiply(lambda, x1.xor(x3), m, rp).xor(x3).xor(y1);
        return new ECPoint(x3, y3);
    }

    // inverse of a non-zero a modulo rp, by the extended Euclidean algorithm over GF(2)[x]
    private static BigInteger inverse(BigInteger a, BigInteger rp)
    {
        // Keeps g1 * a = u and g2 * a = v modulo rp while cancelling the top bit, so g1 is the
        // inverse once u reaches 1. For a = x (2), rp = x^2 + x + 1 (7): a swap gives u = 7, then
        // u = 3 with g1 = 2, then u = 1 with g1 = 3, so the inverse is x + 1.
        BigInteger u = a, v = rp, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
        while (!u.equals(BigInteger.ONE))
        {
            int j = u.bitLength() - v.bitLength();
            if (j < 0)
            {
                BigInteger t = u; u = v; v = t;
                t = g1; g1 = g2; g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return g1;
    }
}
