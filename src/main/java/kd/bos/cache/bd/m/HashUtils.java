package kd.bos.cache.bd.m;

import java.nio.charset.StandardCharsets;

public class HashUtils {

    /**
     * FNV-1a 64 bit hash algorithm
     * Good collision probability, high speed, and fixed-length output(long)
     * Suitable for short keys(like cache keys, identifiers)
     *
     * <p>
     * but when collision occurs, you can use {@link String#hashCode}
     * or you can combine both
     * using composite hashing to further reduce the probability of collision by
     * {@code fnv1a64Hash(key) ^ key.hashCode()}
     * </p>
     */
    public static long fnv1a64Hash(String input) {
        // Null maps to 0.
        if (input == null) {
            return 0L;
        }
        final long FNV_OFFSET_BASIS = 0xcbf29ce484222325L;
        final long FNV_PRIME = 0x100000001b3L;

        long hash = FNV_OFFSET_BASIS;
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);

        // Masking treats each UTF-8 byte as unsigned 0..255; the multiply overflows and wraps
        // modulo 2^64 as FNV expects.
        for (byte b : bytes) {
            hash ^= (b & 0xff);
            hash *= FNV_PRIME;
        }

        return hash;
    }
}
