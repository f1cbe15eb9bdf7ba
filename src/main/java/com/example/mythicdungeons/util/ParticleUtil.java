/*
 * Spawns particles one per computed point in three shapes: a flat ring, a rising spiral, and a
 * cone that opens along a direction. Each point is an offset added to a clone of the given
 * location, so the caller's location is never changed. Every spawn uses count 1 with no spread and
 * no speed. A points value of zero or less spawns nothing.
 */
package com.example.mythicdungeons.util;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.util.Vector;

public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void circle(World world, Location center, Particle particle, double radius, int points, double yOffset) {
        for (int i = 0; i < points; i++) {
            // Each step is i/points of a full turn. With points 4 the ring gets angles 0, π/2, π
            // and 3π/2.
            double angle = 2.0 * Math.PI * i / points;
            Location point = center.clone().add(Math.cos(angle) * radius, yOffset, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    public static void spiral(World world, Location base, Particle particle, double radius, double height, int turns, int points) {
        for (int i = 0; i < points; i++) {
            // Progress runs from 0 up to (points - 1)/points, so the last point falls one step
            // short of full height and of the final turn.
            double progress = (double) i / points;
            double angle = 2.0 * Math.PI * turns * progress;
            Location point = base.clone().add(Math.cos(angle) * radius, height * progress, Math.sin(angle) * radius);
            world.spawnParticle(particle, point, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    public static void cone(World world, Location origin, Vector direction, Particle particle, double length, double radius, int points) {
        Vector axis = direction.clone().normalize();
        // For a near-vertical axis the x axis is used, because (-z, 0, x) would be close to zero
        // length. Otherwise side is a horizontal unit vector perpendicular to the axis, and up =
        // side × axis completes the frame.
        Vector side = Math.abs(axis.getY()) > 0.99 ? new Vector(1, 0, 0) : new Vector(-axis.getZ(), 0, axis.getX()).normalize();
        Vector up = side.getCrossProduct(axis);
        for (int i = 0; i < points; i++) {
            // Using i + 1 makes progress run from 1/points to exactly 1, so the last point sits at
            // full length and full radius.
            double progress = (double) (i + 1) / points;
            double angle = i * 2.39996;
            Vector offset = axis.clone().multiply(length * progress)
                    .add(side.clone().multiply(Math.cos(angle) * radius * progress))
                    .add(up.clone().multiply(Math.sin(angle) * radius * progress));
            world.spawnParticle(particle, origin.clone().add(offset), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }
}
