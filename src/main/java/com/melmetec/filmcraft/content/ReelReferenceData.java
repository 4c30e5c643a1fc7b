/*
 * Persists per-reel reference counts in the overworld's saved-data storage. This lets the tracker
 * account for copies sitting in unloaded chunks. Counts rise only through observe and fall one at
 * a time through destroyed. An entry that reaches zero is removed, and every change marks the data
 * dirty so it is written on the next save.
 */
package com.melmetec.filmcraft.content;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

final class ReelReferenceData extends SavedData {
    private static final SavedData.Factory<ReelReferenceData> FACTORY = new SavedData.Factory<>(
            ReelReferenceData::new,
            ReelReferenceData::load,
            DataFixTypes.SAVED_DATA_MAP_DATA
    );

    /**
     * Only positive counts are kept; an absent reel means zero.
     */
    private final Map<UUID, Integer> counts = new HashMap<>();

    static ReelReferenceData get(MinecraftServer server) {
        // Stored on the overworld, so a single instance is shared across all dimensions and
        // created empty on first access.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "frame_by_frame_reel_references");
    }

    private static ReelReferenceData load(CompoundTag tag, HolderLookup.Provider registries) {
        ReelReferenceData data = new ReelReferenceData();
        // A missing "Counts" tag reads as an empty compound, so the data loads with no references.
        // Counts of zero or less are dropped, and keys that are not valid UUIDs are skipped
        // through the caught exception.
        CompoundTag stored = tag.getCompound("Counts");
        for (String key : stored.getAllKeys()) {
            try {
                int count = stored.getInt(key);
                if (count > 0) {
                    data.counts.put(UUID.fromString(key), count);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    int count(UUID reelId) {
        return counts.getOrDefault(reelId, 0);
    }

    /**
     * Raises the stored count to the loaded count but never lowers it. Stored 3 with 1 loaded
     * stays 3; stored 1 with 3 loaded becomes 3.
     */
    void observe(UUID reelId, int loadedCopies) {
        if (loadedCopies > count(reelId)) {
            counts.put(reelId, loadedCopies);
            setDirty();
        }
    }

    /**
     * Removes one reference and returns what is left. At a stored count of 0 or 1 the entry is
     * removed and 0 is returned, so repeated calls never go negative.
     */
    int destroyed(UUID reelId) {
        int next = Math.max(0, count(reelId) - 1);
        if (next == 0) {
            counts.remove(reelId);
        } else {
            counts.put(reelId, next);
        }
        setDirty();
        return next;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each reel is written as its UUID string mapped to its count, the same form load reads
        // back.
        CompoundTag stored = new CompoundTag();
        counts.forEach((reelId, count) -> stored.putInt(reelId.toString(), count));
        tag.put("Counts", stored);
        return tag;
    }
}
