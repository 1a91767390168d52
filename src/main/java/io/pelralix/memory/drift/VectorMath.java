package io.pelralix.memory.drift;

import org.apache.lucene.util.VectorUtil;

/**
 * Pure vector arithmetic for drift detection.
 *
 * <p>Backed by Lucene's {@link VectorUtil} for the float paths. Everything here
 * is a <em>pure function</em> with no state and no I/O.
 */
public final class VectorMath {

    private VectorMath() {
        // static utility
    }

    /** Dot product; both vectors must be non-empty and of equal length. */
    public static float dot(float[] a, float[] b) {
        requireSameLength(a, b);
        return VectorUtil.dotProduct(a, b);
    }

    /** Euclidean (L2) norm. */
    public static float norm(float[] a) {
        if (a.length == 0) {
            throw new IllegalArgumentException("vector must be non-empty");
        }
        return (float) Math.sqrt(VectorUtil.dotProduct(a, a));
    }

    /**
     * Cosine similarity in [-1,1]; 1 = same direction, 0 = orthogonal. A zero-norm
     * vector yields 0 rather than NaN, so a degenerate vector registers as
     * "unmoored" instead of poisoning the signal.
     */
    public static float cosine(float[] a, float[] b) {
        requireSameLength(a, b);
        if (VectorUtil.dotProduct(a, a) == 0f || VectorUtil.dotProduct(b, b) == 0f) {
            return 0f;
        }
        return VectorUtil.cosine(a, b);
    }

    /** Cosine distance = {@code 1 - cosine}; 0 = identical direction, 2 = opposite. */
    public static float cosineDistance(float[] a, float[] b) {
        return 1f - cosine(a, b);
    }

    /** Squared Euclidean distance. */
    public static float squareDistance(float[] a, float[] b) {
        requireSameLength(a, b);
        return VectorUtil.squareDistance(a, b);
    }

    /** Returns a new L2-normalized copy (the input is not mutated). */
    public static float[] normalize(float[] a) {
        if (a.length == 0) {
            throw new IllegalArgumentException("vector must be non-empty");
        }
        final float[] out = a.clone();
        return VectorUtil.l2normalize(out, false);
    }

    /**
     * Running-centroid update: folds {@code sample} into a centroid that already
     * aggregates {@code count} samples, returning {@code centroid + (sample - centroid) / (count + 1)}.
     * With no centroid or {@code count <= 0} the result is a copy of the sample.
     */
    public static float[] foldCentroid(float[] centroid, long count, float[] sample) {
        if (centroid == null || count <= 0) {
            return sample.clone();
        }
        requireSameLength(centroid, sample);
        final float[] out = new float[centroid.length];
        final float w = 1f / (count + 1f);
        for (int i = 0; i < centroid.length; i++) {
            out[i] = centroid[i] + (sample[i] - centroid[i]) * w;
        }
        return out;
    }

    /**
     * A symmetric-int8 quantized vector: {@code codes[i] = round(v[i] / scale)}, clamped to
     * [-127,127], with {@code scale = maxAbs / 127} mapping the largest-magnitude component to
     * the int8 extremes. Dequantize via {@code v[i] ≈ codes[i] * scale}.
     */
    public record Int8Vector(byte[] codes, float scale) {}

    /** Quantizes a float vector to symmetric int8 (see {@link Int8Vector}). */
    public static Int8Vector quantizeInt8(float[] v) {
        float maxAbs = 0f;
        for (float x : v) {
            float abs = Math.abs(x);
            if (abs > maxAbs) {
                maxAbs = abs;
            }
        }
        final float scale = maxAbs == 0f ? 1f : maxAbs / 127f;
        final byte[] codes = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            int q = Math.round(v[i] / scale);
            if (q > 127) {
                q = 127;
            } else if (q < -127) {
                q = -127;
            }
            codes[i] = (byte) q;
        }
        return new Int8Vector(codes, scale);
    }

    /** Restores an approximate float vector from a quantized int8 vector. */
    public static float[] dequantizeInt8(Int8Vector q) {
        final float[] out = new float[q.codes().length];
        for (int i = 0; i < out.length; i++) {
            out[i] = q.codes()[i] * q.scale();
        }
        return out;
    }

    /**
     * Binary quantization: one bit per dimension, set iff the component is
     * non-negative. Dimension {@code i} is bit {@code i % 64} of block {@code i / 64}.
     * Comparison is by {@link #hamming(long[], long[])} distance.
     */
    public static long[] quantizeBinary(float[] v) {
        final long[] bits = new long[(v.length + 63) >>> 6];
        for (int i = 0; i < v.length; i++) {
            if (v[i] >= 0f) {
                bits[i >>> 6] |= 1L << (i & 63);
            }
        }
        return bits;
    }

    /** Hamming distance between two binary codes of equal block length. */
    public static int hamming(long[] a, long[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException(
                "binary vectors differ in length: " + a.length + " vs " + b.length);
        }
        int d = 0;
        for (int i = 0; i < a.length; i++) {
            d += Long.bitCount(a[i] ^ b[i]);
        }
        return d;
    }

    private static void requireSameLength(float[] a, float[] b) {
        if (a.length == 0 || a.length != b.length) {
            throw new IllegalArgumentException(
                "vectors must be non-empty and equal length: " + a.length + " vs " + b.length);
        }
    }
}
