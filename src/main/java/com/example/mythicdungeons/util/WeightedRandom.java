/*
 * Picks one list element at random, with a chance in proportion to its weight. Negative weights
 * count as zero, a null or empty list gives null, and if every weight is zero the pick is uniform.
 */
package com.example.mythicdungeons.util;

import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

public final class WeightedRandom {
    private WeightedRandom() {
    }

    public static <T> T pick(List<T> values, ToDoubleFunction<T> weightFunction, Random random) {
        if (values == null || values.isEmpty()) {
            return null;
        }

        double total = 0;
        for (T value : values) {
            total += Math.max(0, weightFunction.applyAsDouble(value));
        }

        if (total <= 0) {
            return values.get(random.nextInt(values.size()));
        }

        // Example: weights 1 and 3 give a total of 4; a roll of 2.5 passes the first cumulative 1
        // and lands within 4, so the second element is picked.
        double roll = random.nextDouble() * total;
        double cumulative = 0;
        for (T value : values) {
            cumulative += Math.max(0, weightFunction.applyAsDouble(value));
            if (roll <= cumulative) {
                return value;
            }
        }
        // This is reached only if no cumulative sum reaches the roll, for example when the weight
        // function returns different values on its second call.
        return values.get(values.size() - 1);
    }
}
