// Stand-in for Vista's VistaLevelRenderer (optional mod, never loaded here): renders the level from a set-up camera into a perspective texture.
package net.mehvahdjukaar.vista.client.renderer;

import net.mehvahdjukaar.vista.client.textures.PerspectiveTexture;
import net.minecraft.client.Camera;

public final class VistaLevelRenderer {
    private static boolean renderingLiveFeed;

    private VistaLevelRenderer() {}

    @FunctionalInterface
    public interface CameraSetup {
        void setup(Camera camera, float partialTick);
    }

    public static void render(PerspectiveTexture texture, Object token, CameraSetup cameraSetup, float fov, boolean renderHand,
                              Object postChain, Object effect, int renderDistance) {
        renderingLiveFeed = true;
        try {
            cameraSetup.setup(new Camera(), 0.0F);
            texture.getRenderTarget().clear(false);
        } finally {
            renderingLiveFeed = false;
        }
    }

    public static boolean isRenderingLiveFeed() { return renderingLiveFeed; }
}
