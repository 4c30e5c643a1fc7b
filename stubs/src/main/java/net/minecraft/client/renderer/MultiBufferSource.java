// Stand-in for Minecraft's MultiBufferSource: one recording BufferBuilder per RenderType; endBatch keeps each type's last batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
        private final Map<RenderType, MeshData> drawn = new LinkedHashMap<>();

        public BufferSource() {}

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return building.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode(), type.format()));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(building.keySet())) endBatch(type);
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = building.remove(renderType);
            MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) drawn.put(renderType, mesh);
        }

        /** Stand-in read-back: the vertices given for a type, still pending or else in its last drawn batch. */
        public List<BufferBuilder.Vertex> vertices(RenderType renderType) {
            BufferBuilder builder = building.get(renderType);
            if (builder != null) return builder.vertices();
            MeshData mesh = drawn.get(renderType);
            return mesh == null ? List.of() : mesh.vertices();
        }

        /** Stand-in read-back: every type given vertices, pending or drawn. */
        public Set<RenderType> renderTypes() {
            Set<RenderType> types = new LinkedHashSet<>(drawn.keySet());
            types.addAll(building.keySet());
            return types;
        }
    }
}
