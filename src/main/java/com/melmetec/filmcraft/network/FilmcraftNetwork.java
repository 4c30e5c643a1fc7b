/*
 * Registers the mod's client-to-server and server-to-client payloads and holds their handlers. The
 * handlers check each request against the sender's inventory, worn camera or a nearby camera stand
 * before changing items or entities. Video recording is a two-step exchange: a progress packet
 * with zero frames opens an ActiveRecording entry for the sender, and a later packet with a
 * positive count closes it and adds frames to the matching reel. Those frames are queued in a
 * pending map when no loaded camera holds that reel. Shutter-button remotes, recording sounds and
 * viewfinder poses share per-player state in concurrent maps keyed by player UUID, which the login
 * and logout listeners replay or clear. Every server-to-client handler forwards its payload to a
 * client class found by name through reflection, while splicer and reel-transfer requests are
 * handed to separate manager classes.
 */
package com.melmetec.filmcraft.network;

import com.melmetec.filmcraft.compat.SableCompatibility;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.ShutterButtonItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.entity.CameraHolder;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.item.camera.Attachment;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class FilmcraftNetwork {
    /**
     * Frames that finished recording but found no camera holding their reel, summed per reel UUID
     * until applyPendingRecordProgress finds that reel loaded in a camera; for example two queued
     * batches of 40 and 25 frames leave 65.
     */
    private static final Map<UUID, Integer> PENDING_REEL_PROGRESS = new ConcurrentHashMap<>();
    /**
     * One open recording per player UUID, created by a zero-frame progress packet and removed by
     * the matching non-zero one or on logout; a new start replaces any earlier entry for that
     * player.
     */
    private static final Map<UUID, ActiveRecording> ACTIVE_RECORDINGS = new ConcurrentHashMap<>();
    /**
     * Players whose hand-held viewfinder pose is shown to others; read at login so a joining
     * player sees poses already raised in the same level.
     */
    private static final Set<UUID> ACTIVE_HANDHELD_VIEWFINDERS = ConcurrentHashMap.newKeySet();
    /**
     * Maps the player who pressed a shutter button to the UUID of the camera stand it fired,
     * letting beginRecording accept that stand beyond the 64-block range; cleared when the
     * recording ends or the player logs out.
     */
    private static final Map<UUID, UUID> REMOTE_VIDEO_TARGETS = new ConcurrentHashMap<>();
    /**
     * Source id meaning the camera worn in the head slot; ids of zero or more name a camera stand
     * entity, and other negative ids mean a camera held in hand or carried in the inventory.
     */
    private static final int HEAD_CAMERA_SOURCE_ID = -2;

    /**
     * Reel and source id of a started recording; the finishing packet must repeat both to be
     * accepted.
     */
    private record ActiveRecording(UUID reelId, int cameraStandId) {}

    private FilmcraftNetwork() {
    }

    /**
     * Pairs each payload type with its codec and handler; playToServer entries are requests from
     * clients and playToClient entries are pushed by the server. NeoForge compares the version
     * string given to the registrar between client and server, so it has to change whenever the
     * payload set or a codec changes.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("13");
        registrar.playToServer(
                OpenCameraAttachmentsPayload.TYPE,
                OpenCameraAttachmentsPayload.STREAM_CODEC,
                FilmcraftNetwork::openAttachments);
        registrar.playToServer(
                EquipCameraOnHeadPayload.TYPE,
                EquipCameraOnHeadPayload.STREAM_CODEC,
                FilmcraftNetwork::equipCameraOnHead);
        registrar.playToServer(
                LinkShutterButtonPayload.TYPE,
                LinkShutterButtonPayload.STREAM_CODEC,
                FilmcraftNetwork::linkShutterButton);
        registrar.playToServer(
                TriggerShutterButtonPayload.TYPE,
                TriggerShutterButtonPayload.STREAM_CODEC,
                FilmcraftNetwork::triggerShutterButton);
        registrar.playToClient(
                RemoteVideoShutterPayload.TYPE,
                RemoteVideoShutterPayload.STREAM_CODEC,
                FilmcraftNetwork::remoteVideoShutter);
        registrar.playToServer(
                RecordProgressPayload.TYPE, RecordProgressPayload.STREAM_CODEC, FilmcraftNetwork::recordProgress);
        registrar.playToServer(
                RecordingSoundRequestPayload.TYPE,
                RecordingSoundRequestPayload.STREAM_CODEC,
                FilmcraftNetwork::recordingSoundRequest);
        registrar.playToClient(
                RecordingSoundStatePayload.TYPE,
                RecordingSoundStatePayload.STREAM_CODEC,
                FilmcraftNetwork::recordingSoundState);
        registrar.playToServer(
                ViewfinderPoseRequestPayload.TYPE,
                ViewfinderPoseRequestPayload.STREAM_CODEC,
                FilmcraftNetwork::viewfinderPoseRequest);
        registrar.playToClient(
                ViewfinderPoseStatePayload.TYPE,
                ViewfinderPoseStatePayload.STREAM_CODEC,
                FilmcraftNetwork::viewfinderPoseState);
        registrar.playToServer(
                TurnCameraStandPayload.TYPE, TurnCameraStandPayload.STREAM_CODEC, FilmcraftNetwork::turnCameraStand);
        registrar.playToServer(
                CameraSettingsPayload.TYPE, CameraSettingsPayload.STREAM_CODEC, FilmcraftNetwork::cameraSettings);
        registrar.playToServer(
                BindInterplanarVideoPayload.TYPE,
                BindInterplanarVideoPayload.STREAM_CODEC,
                FilmcraftNetwork::bindInterplanarVideo);
        registrar.playToServer(
                RenameSplicerFilmPayload.TYPE,
                RenameSplicerFilmPayload.STREAM_CODEC,
                FilmcraftNetwork::renameSplicerFilm);
        registrar.playToServer(
                MarkSplicerFinalizedPayload.TYPE,
                MarkSplicerFinalizedPayload.STREAM_CODEC,
                FilmcraftNetwork::markSplicerFinalized);
        registrar.playToServer(
                SplicerRenderResultPayload.TYPE,
                SplicerRenderResultPayload.STREAM_CODEC,
                FilmcraftNetwork::splicerRenderResult);
        registrar.playToClient(
                DeleteReelFolderPayload.TYPE,
                DeleteReelFolderPayload.STREAM_CODEC,
                FilmcraftNetwork::deleteReelFolder);
        registrar.playToServer(
                ReelTransferControlPayload.TYPE,
                ReelTransferControlPayload.STREAM_CODEC,
                FilmcraftNetwork::reelTransferControl);
        registrar.playToServer(
                ReelUploadChunkPayload.TYPE,
                ReelUploadChunkPayload.STREAM_CODEC,
                FilmcraftNetwork::reelUploadChunk);
        registrar.playToClient(
                ReelTransferInstructionPayload.TYPE,
                ReelTransferInstructionPayload.STREAM_CODEC,
                FilmcraftNetwork::reelTransferInstruction);
        registrar.playToClient(
                ReelDownloadChunkPayload.TYPE,
                ReelDownloadChunkPayload.STREAM_CODEC,
                FilmcraftNetwork::reelDownloadChunk);
        registrar.playToClient(
                ServerProjectorFramePayload.TYPE,
                ServerProjectorFramePayload.STREAM_CODEC,
                FilmcraftNetwork::serverProjectorFrame);
        registrar.playToClient(
                ServerProjectorAudioPayload.TYPE,
                ServerProjectorAudioPayload.STREAM_CODEC,
                FilmcraftNetwork::serverProjectorAudio);
        registrar.playToServer(
                ServerSplicerOpenPayload.TYPE,
                ServerSplicerOpenPayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerOpen);
        registrar.playToServer(
                ServerSplicerFrameRequestPayload.TYPE,
                ServerSplicerFrameRequestPayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerFrameRequest);
        registrar.playToServer(
                ServerSplicerAudioRequestPayload.TYPE,
                ServerSplicerAudioRequestPayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerAudioRequest);
        registrar.playToServer(
                ServerSplicerClosePayload.TYPE,
                ServerSplicerClosePayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerClose);
        registrar.playToServer(
                ServerSplicerEditPayload.TYPE,
                ServerSplicerEditPayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerEdit);
        registrar.playToClient(
                ServerSplicerClipPayload.TYPE,
                ServerSplicerClipPayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerClip);
        registrar.playToClient(
                ServerSplicerFramePayload.TYPE,
                ServerSplicerFramePayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerFrame);
        registrar.playToClient(
                ServerSplicerAudioPayload.TYPE,
                ServerSplicerAudioPayload.STREAM_CODEC,
                FilmcraftNetwork::serverSplicerAudio);
    }

    /**
     * Applies only when the sender still has a splicer menu open with the same container id, so a
     * rename sent for a menu that has since closed or been replaced is dropped.
     */
    private static void renameSplicerFilm(RenameSplicerFilmPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player.containerMenu instanceof VideoSplicerMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.renameFilm(payload.name());
            }
        });
    }

    /**
     * Same menu check as renameSplicerFilm, then links the reel id to the given splicer slot with
     * its finalized flag.
     */
    private static void markSplicerFinalized(MarkSplicerFinalizedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player.containerMenu instanceof VideoSplicerMenu menu
                    && menu.containerId == payload.containerId()) {
                menu.linkLegacyDevelopedReel(payload.slot(), payload.reelId(), payload.finalized());
            }
        });
    }

    /**
     * Looks up the splicer block entity at the reported position in the reported dimension and
     * passes the outcome on, tagged with the sender's UUID; an unknown dimension or a position
     * without a splicer ends the request silently.
     */
    private static void splicerRenderResult(SplicerRenderResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ResourceKey<Level> dimension =
                    ResourceKey.create(Registries.DIMENSION, payload.dimension());
            ServerLevel level = player.getServer().getLevel(dimension);
            if (level == null || !(level.getBlockEntity(payload.splicerPos())
                    instanceof VideoSplicerBlockEntity splicer)) {
                return;
            }
            splicer.completeFinalization(
                    player.getUUID(),
                    payload.reelId(),
                    payload.successful(),
                    payload.durationNanos());
        });
    }

    /**
     * A camera stand id of zero or more selects that stand, and anything negative selects an
     * inventory slot. The stand must be within 64 blocks (4096 is 64 squared, measured through
     * SableCompatibility). An inventory slot outside the container falls back to the selected
     * hotbar slot.
     */
    private static void bindInterplanarVideo(
            BindInterplanarVideoPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (payload.cameraStandId() >= 0) {
                Entity entity = player.level().getEntity(payload.cameraStandId());
                if (!(entity instanceof CameraStandEntity stand)
                        || SableCompatibility.distanceSquared(
                        player.level(), player.position(), stand.position()) > 4096.0) {
                    return;
                }
                // The camera is edited and then handed back through setCamera, so the stand's
                // stored camera receives the change.
                ItemStack camera = stand.getCamera();
                if (applyInterplanarVideo(camera, payload.url(), payload.pixelized())) {
                    stand.setCamera(camera);
                    playInterplanarSuccess(stand);
                }
                return;
            }
            int slot = payload.inventorySlot();
            if (slot < 0 || slot >= player.getInventory().getContainerSize()) {
                slot = player.getInventory().selected;
            }
            ItemStack camera = player.getInventory().getItem(slot);
            if (applyInterplanarVideo(camera, payload.url(), payload.pixelized())) {
                // The slot's stack was edited in place, so the inventory is only marked dirty and
                // the open menu resyncs it to the client.
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
                playInterplanarSuccess(player);
            }
        });
    }

    /**
     * Plays the projection sound for all nearby players, since a null player excludes nobody. On
     * the server it also bursts portal particles about 1.2 blocks above the entity: 16 batches of
     * 2 particles with Gaussian offsets scaled by 0.30.
     */
    private static void playInterplanarSuccess(Entity source) {
        source.level().playSound(
                null,
                source.blockPosition(),
                Exposure.SoundEvents.INTERPLANAR_PROJECT.get(),
                source.getSoundSource(),
                0.8f,
                1.1f);
        if (source.level() instanceof ServerLevel level) {
            for (int index = 0; index < 16; index++) {
                level.sendParticles(
                        ParticleTypes.PORTAL,
                        source.getX(),
                        source.getY() + 1.2,
                        source.getZ(),
                        2,
                        source.getRandom().nextGaussian() * 0.30,
                        source.getRandom().nextGaussian() * 0.30,
                        source.getRandom().nextGaussian() * 0.30,
                        0.01);
            }
        }
    }

    /**
     * Succeeds only when every check passes: a FilmCameraItem, an interplanar projector in its
     * filter attachment, a supported URL after trimming (null becomes an empty string) and a color
     * VideoFilmItem loaded. On success the reel gets an id if it had none, and the URL and
     * pixelized flag are stored on the film with its audio setting kept.
     */
    private static boolean applyInterplanarVideo(
            ItemStack camera, String requestedUrl, boolean pixelized) {
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) {
            return false;
        }
        ItemStack filter = Attachment.FILTER.get(camera).getForReading();
        if (!filter.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) {
            return false;
        }
        String url = requestedUrl == null ? "" : requestedUrl.trim();
        if (!VideoFilmItem.isSupportedInterplanarUrl(url)) {
            return false;
        }
        ItemStack film = cameraItem.getLoadedFilm(camera);
        if (!(film.getItem() instanceof VideoFilmItem videoFilm) || !videoFilm.isColor()) {
            return false;
        }
        VideoFilmItem.getOrCreateReelId(film);
        VideoFilmItem.setInterplanarVideo(
                film, url, pixelized, videoFilm.hasAudioTrack());
        cameraItem.setLoadedFilm(camera, film);
        // Clearing the filter consumes the projector, so each projector binds one video.
        Attachment.FILTER.set(camera, ItemStack.EMPTY);
        return true;
    }

    /**
     * Upload control messages and chunks go to ReelTransferManager on the server thread together
     * with the sending player.
     */
    private static void reelTransferControl(
            ReelTransferControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ReelTransferManager.handleControl(payload, (ServerPlayer) context.player()));
    }

    private static void reelUploadChunk(
            ReelUploadChunkPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ReelTransferManager.handleUpload(payload, (ServerPlayer) context.player()));
    }

    /**
     * Instructions and downloaded chunks are forwarded to ClientReelTransfer by method name.
     */
    private static void reelTransferInstruction(
            ReelTransferInstructionPayload payload, IPayloadContext context) {
        invokeClientTransfer("handleInstruction", ReelTransferInstructionPayload.class, payload, context);
    }

    private static void reelDownloadChunk(
            ReelDownloadChunkPayload payload, IPayloadContext context) {
        invokeClientTransfer("handleDownloadChunk", ReelDownloadChunkPayload.class, payload, context);
    }

    /**
     * Projector frames and audio are forwarded to ServerProjectorStream by method name.
     */
    private static void serverProjectorFrame(
            ServerProjectorFramePayload payload, IPayloadContext context) {
        invokeClientProjector("handleFrame", ServerProjectorFramePayload.class, payload, context);
    }

    private static void serverProjectorAudio(
            ServerProjectorAudioPayload payload, IPayloadContext context) {
        invokeClientProjector("handleAudio", ServerProjectorAudioPayload.class, payload, context);
    }

    /**
     * Each splicer playback request is handed to ServerSplicerPlaybackManager on the server
     * thread; onPlayerLogout also tells that manager when a player leaves.
     */
    private static void serverSplicerOpen(
            ServerSplicerOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ServerSplicerPlaybackManager.open(payload, (ServerPlayer) context.player()));
    }

    private static void serverSplicerFrameRequest(
            ServerSplicerFrameRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ServerSplicerPlaybackManager.requestFrame(payload, (ServerPlayer) context.player()));
    }

    private static void serverSplicerAudioRequest(
            ServerSplicerAudioRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ServerSplicerPlaybackManager.requestAudio(payload, (ServerPlayer) context.player()));
    }

    private static void serverSplicerClose(
            ServerSplicerClosePayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ServerSplicerPlaybackManager.close(payload, (ServerPlayer) context.player()));
    }

    private static void serverSplicerEdit(
            ServerSplicerEditPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                ServerSplicerPlaybackManager.saveEdit(payload, (ServerPlayer) context.player()));
    }

    /**
     * Clip, frame and audio data sent back for the splicer go to ServerSplicerStream on the
     * client.
     */
    private static void serverSplicerClip(
            ServerSplicerClipPayload payload, IPayloadContext context) {
        invokeClientSplicer("handleClip", ServerSplicerClipPayload.class, payload, context);
    }

    private static void serverSplicerFrame(
            ServerSplicerFramePayload payload, IPayloadContext context) {
        invokeClientSplicer("handleFrame", ServerSplicerFramePayload.class, payload, context);
    }

    private static void serverSplicerAudio(
            ServerSplicerAudioPayload payload, IPayloadContext context) {
        invokeClientSplicer("handleAudio", ServerSplicerAudioPayload.class, payload, context);
    }

    /**
     * Looks up the client class by name and calls its static method that takes exactly the given
     * payload class. A missing class or method becomes an IllegalStateException thrown from the
     * queued task. Because the class is named only in a string, this class holds no direct
     * reference to it.
     */
    private static void invokeClientSplicer(
            String method, Class<?> parameter, Object payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> stream = Class.forName(
                        "com.melmetec.filmcraft.client.ServerSplicerStream");
                stream.getMethod(method, parameter).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not handle server Splicer stream", exception);
            }
        });
    }

    /**
     * Same reflective dispatch as invokeClientSplicer, aimed at the projector stream class.
     */
    private static void invokeClientProjector(
            String method, Class<?> parameter, Object payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> stream = Class.forName(
                        "com.melmetec.filmcraft.client.ServerProjectorStream");
                stream.getMethod(method, parameter).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not handle server projector stream", exception);
            }
        });
    }

    /**
     * Same reflective dispatch as invokeClientSplicer, aimed at the client reel transfer class.
     */
    private static void invokeClientTransfer(
            String method, Class<?> parameter, Object payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> transfer = Class.forName(
                        "com.melmetec.filmcraft.client.ClientReelTransfer");
                transfer.getMethod(method, parameter).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not handle a reel file transfer", exception);
            }
        });
    }

    /**
     * Asks the client's RecordingStorage to delete the local folder of the given reel, using the
     * same by-name lookup.
     */
    private static void deleteReelFolder(
            DeleteReelFolderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> storage = Class.forName("com.melmetec.filmcraft.client.RecordingStorage");
                storage.getMethod("requestReelDeletion", UUID.class)
                        .invoke(null, payload.reelId());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not delete a destroyed reel's recording folder", exception);
            }
        });
    }

    /**
     * A non-negative slot names an inventory slot, and an out-of-range slot falls back to the
     * selected one. If that stack is not a FilmCameraItem, the first inventory slot holding one is
     * used instead. The fromInventory flag is passed through to the camera item.
     */
    private static void openAttachments(
            OpenCameraAttachmentsPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            int slot = payload.slot();
            if (slot < 0) {
                // Negative slots carry a camera stand entity id as -(id + 1).
                int standEntityId = -slot - 1;
                Entity entity = player.level().getEntity(standEntityId);
                if (!(entity instanceof CameraStandEntity stand)
                        || !(stand.getCamera().getItem() instanceof FilmCameraItem cameraItem)
                        || !stand.isInInteractionRange(player)) {
                    return;
                }
                cameraItem.openVideoCameraAttachments(player, stand);
                return;
            }
            if (slot < 0 || slot >= player.getInventory().getContainerSize()) {
                slot = player.getInventory().selected;
            }
            ItemStack camera = player.getInventory().getItem(slot);
            if (!(camera.getItem() instanceof FilmCameraItem)) {
                // findVideoCameraSlot returns -1 when no slot holds a video camera, which ends the
                // request.
                slot = findVideoCameraSlot(player);
                if (slot < 0) {
                    return;
                }
                camera = player.getInventory().getItem(slot);
            }
            if (camera.getItem() instanceof FilmCameraItem cameraItem) {
                cameraItem.openVideoCameraAttachments(player, slot, payload.fromInventory());
            }
        });
    }

    /**
     * Swaps the camera in the chosen hand with whatever is on the head: the head gets a copy of
     * the camera and the hand gets a copy of the old head item, which is empty when the head slot
     * was empty. Any CameraItem qualifies, not only video cameras.
     */
    private static void equipCameraOnHead(
            EquipCameraOnHeadPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            InteractionHand hand = payload.offhand()
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
            ItemStack camera = player.getItemInHand(hand);
            if (!(camera.getItem() instanceof CameraItem)) {
                return;
            }
            ItemStack previousHead = player.getItemBySlot(EquipmentSlot.HEAD);
            // Outside creative mode, an occupied head slot whose item has the prevent-armor-change
            // enchantment effect blocks the swap, the same rule that keeps such armor in place.
            if (!previousHead.isEmpty() && !player.isCreative()
                    && EnchantmentHelper.has(
                    previousHead,
                    EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
                return;
            }
            // Both slots receive copies, so the stacks read above are not shared between the two
            // slots after the swap.
            player.setItemSlot(EquipmentSlot.HEAD, camera.copy());
            player.setItemInHand(hand, previousHead.copy());
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
        });
    }

    /**
     * Stores on the held shutter button a link to an entity within 8 blocks (64 is 8 squared):
     * either a camera stand, or a player whose head slot holds a camera. The link keeps the
     * target's UUID, its dimension and whether it is a head camera, which triggerShutterButton
     * uses to find it again.
     */
    private static void linkShutterButton(
            LinkShutterButtonPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ItemStack remote = player.getItemInHand(payload.offhand()
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND);
            if (!remote.is(FilmcraftItems.SHUTTER_BUTTON.get())) {
                return;
            }

            Entity target = player.level().getEntity(payload.targetEntityId());
            if (target == null || player.distanceToSqr(target) > 64.0) {
                return;
            }
            boolean headCamera;
            ItemStack camera;
            if (target instanceof CameraStandEntity stand) {
                headCamera = false;
                camera = stand.getCamera();
            } else if (target instanceof Player targetPlayer) {
                headCamera = true;
                camera = targetPlayer.getItemBySlot(EquipmentSlot.HEAD);
            } else {
                return;
            }
            // A stand without a camera, or a player without a camera on the head, is refused with
            // a message, and the remote keeps its old link.
            if (!(camera.getItem() instanceof CameraItem)) {
                player.displayClientMessage(Component.literal(
                        "That target has no camera to link."), true);
                return;
            }

            ShutterButtonItem.setLink(
                    remote,
                    target.getUUID(),
                    target.level().dimension().location(),
                    headCamera);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            // Head links are named after the wearer; stands get a fixed label.
            String name = headCamera
                    ? target.getName().getString()
                    : "camera on tripod";
            player.displayClientMessage(Component.literal(
                    "Linked to " + name + "."), true);
        });
    }

    /**
     * Fires the linked camera; the remote must be in the given hand and off cooldown, and the
     * target is found again from the stored link. A head link is looked up by UUID in the server's
     * player list, so it follows the player across dimensions, while a stand link is looked up
     * only in the stored dimension.
     */
    private static void triggerShutterButton(
            TriggerShutterButtonPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ItemStack remote = player.getItemInHand(payload.offhand()
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND);
            if (!remote.is(FilmcraftItems.SHUTTER_BUTTON.get())
                    || player.getCooldowns().isOnCooldown(FilmcraftItems.SHUTTER_BUTTON.get())) {
                return;
            }

            ShutterButtonItem.TargetLink link = ShutterButtonItem.getLink(remote).orElse(null);
            if (link == null) {
                player.displayClientMessage(Component.literal(
                        "Shift + right-click a tripod camera or a player wearing a camera first."), true);
                return;
            }
            Entity target;
            if (link.headCamera()) {
                target = player.getServer().getPlayerList().getPlayer(link.target());
            } else {
                ResourceKey<Level> dimension = ResourceKey.create(
                        Registries.DIMENSION,
                        link.dimension());
                ServerLevel level = player.getServer().getLevel(dimension);
                target = level == null ? null : level.getEntity(link.target());
            }
            if (target == null) {
                player.displayClientMessage(Component.literal("The linked camera is not available."), true);
                return;
            }

            // A head link needs a player target and reads that player's head slot, and a stand
            // gives its mounted camera. Any other target yields an empty stack, which fails the
            // next check.
            ItemStack camera = link.headCamera() && target instanceof Player targetPlayer
                    ? targetPlayer.getItemBySlot(EquipmentSlot.HEAD)
                    : target instanceof CameraStandEntity stand
                    ? stand.getCamera()
                    : ItemStack.EMPTY;
            if (!(camera.getItem() instanceof CameraItem cameraItem)) {
                player.displayClientMessage(Component.literal(
                        "The linked camera is no longer there."), true);
                return;
            }

            // The 20-tick cooldown, one second at the normal tick rate, starts only after the
            // camera has been found, so a failed press can be retried at once.
            player.getCooldowns().addCooldown(FilmcraftItems.SHUTTER_BUTTON.get(), 20);
            player.level().playSound(
                    null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    Exposure.SoundEvents.CAMERA_BUTTON_CLICK.get(),
                    SoundSource.PLAYERS,
                    0.5f,
                    1.0f);

            // Video cameras record on a client. A linked head camera fires on its wearer's client.
            // A stand fires on the pressing player's client, and that stand is stored in
            // REMOTE_VIDEO_TARGETS so the zero-frame start packet from that client passes
            // beginRecording without the 64-block range limit. A head link whose target is not a
            // ServerPlayer sends nothing.
            if (cameraItem instanceof FilmCameraItem) {
                ServerPlayer recordingClient;
                if (link.headCamera() && target instanceof ServerPlayer headPlayer) {
                    recordingClient = headPlayer;
                } else if (target instanceof CameraStandEntity stand) {
                    recordingClient = player;
                    REMOTE_VIDEO_TARGETS.put(recordingClient.getUUID(), stand.getUUID());
                } else {
                    return;
                }
                PacketDistributor.sendToPlayer(
                        recordingClient,
                        new RemoteVideoShutterPayload(target.getId(), link.headCamera()));
                return;
            }

            // Other cameras take the shot on the server: a stand is given the pressing player as
            // owner before releasing, and a worn camera is released through the wearer as its
            // CameraHolder and then written back to the head slot.
            if (target instanceof CameraStandEntity stand) {
                stand.setOwnerPlayer(player);
                stand.release();
            } else if (target instanceof ServerPlayer headPlayer) {
                cameraItem.release((CameraHolder) (Object) headPlayer, camera);
                headPlayer.setItemSlot(EquipmentSlot.HEAD, camera);
            }
        });
    }

    /**
     * Calls CameraClientControls.handleRemoteVideoShutter by name with the payload carrying the
     * target entity id and head flag.
     */
    private static void remoteVideoShutter(
            RemoteVideoShutterPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> controls = Class.forName(
                        "com.melmetec.filmcraft.client.CameraClientControls");
                controls.getMethod(
                                "handleRemoteVideoShutter",
                                RemoteVideoShutterPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not fire linked video camera", exception);
            }
        });
    }

    /**
     * Scans slots from 0 upward and returns the first one holding a FilmCameraItem, or -1 if none
     * does.
     */
    private static int findVideoCameraSlot(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).getItem() instanceof FilmCameraItem) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Accepts frame counts from 0 to 3840 (120 times 32); a null reel or a count outside that
     * range is dropped. Zero starts a recording. A positive count ends it and is accepted only if
     * the sender's ActiveRecording has the same source id and reel.
     */
    private static void recordProgress(
            RecordProgressPayload payload,
            IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        if (payload.reelId() == null
                || payload.framesAdded() < 0
                || payload.framesAdded() > 120 * 32) {
            return;
        }

        if (payload.framesAdded() == 0) {
            beginRecording(player, payload.reelId(), payload.cameraStandId());
            return;
        }

        ActiveRecording active = ACTIVE_RECORDINGS.get(player.getUUID());
        if (active == null
                || active.cameraStandId() != payload.cameraStandId()
                || !active.reelId().equals(payload.reelId())) {
            return;
        }
        // remove(key, value) drops exactly the entry just checked, leaving any other entry for the
        // same player in place.
        ACTIVE_RECORDINGS.remove(player.getUUID(), active);
        REMOTE_VIDEO_TARGETS.remove(player.getUUID());
        // Frames go to the stand's camera first, then to any camera in the sender's inventory
        // loaded with that reel, and are queued in PENDING_REEL_PROGRESS if neither accepts them.
        // If the stand entity is not found in the sender's level, the inventory is tried directly.
        if (payload.cameraStandId() >= 0) {
            Entity entity = player.level().getEntity(payload.cameraStandId());
            if (entity instanceof CameraStandEntity stand) {
                ItemStack camera = stand.getCamera();
                if (applyProgress(camera, payload.reelId(), payload.framesAdded())) {
                    stand.setCamera(camera);
                } else if (payload.framesAdded() > 0
                        && !applyProgressToInventory(
                        player, payload.reelId(), payload.framesAdded())) {
                    queuePendingProgress(payload.reelId(), payload.framesAdded());
                }
            } else if (payload.framesAdded() > 0) {
                if (!applyProgressToInventory(
                        player, payload.reelId(), payload.framesAdded())) {
                    queuePendingProgress(payload.reelId(), payload.framesAdded());
                }
            }
        } else if (payload.cameraStandId() == HEAD_CAMERA_SOURCE_ID) {
            // Head-camera progress goes only to the worn camera; if its reel no longer matches,
            // the frames are queued instead of searching the inventory.
            ItemStack camera = player.getItemBySlot(EquipmentSlot.HEAD);
            if (applyProgress(camera, payload.reelId(), payload.framesAdded())) {
                player.setItemSlot(EquipmentSlot.HEAD, camera);
            } else {
                queuePendingProgress(payload.reelId(), payload.framesAdded());
            }
        } else if (!applyProgressToInventory(player, payload.reelId(), payload.framesAdded())) {
            // Any other negative source id is a held camera, so every inventory slot is searched
            // for the reel before the frames are queued.
            queuePendingProgress(payload.reelId(), payload.framesAdded());
        }
    }

    /**
     * Opens an ActiveRecording only when the named source holds a FilmCameraItem loaded with a
     * VideoFilmItem whose reel id equals the requested one and that has at least one frame left. A
     * stand must be within 64 blocks unless it is the one the player just fired through a shutter
     * button. Negative ids other than HEAD_CAMERA_SOURCE_ID use the camera in hand, found by
     * heldCamera.
     */
    private static void beginRecording(
            ServerPlayer player,
            UUID reelId,
            int cameraStandId) {
        ItemStack camera;
        if (cameraStandId >= 0) {
            Entity entity = player.level().getEntity(cameraStandId);
            if (!(entity instanceof CameraStandEntity stand)
                    || (!stand.getUUID().equals(REMOTE_VIDEO_TARGETS.get(player.getUUID()))
                    && SableCompatibility.distanceSquared(
                    player.level(), player.position(), stand.position()) > 4096.0)) {
                return;
            }
            camera = stand.getCamera();
        } else if (cameraStandId == HEAD_CAMERA_SOURCE_ID) {
            camera = player.getItemBySlot(EquipmentSlot.HEAD);
        } else {
            camera = heldCamera(player);
        }
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) {
            return;
        }
        ItemStack film = cameraItem.getLoadedFilm(camera);
        if (!(film.getItem() instanceof VideoFilmItem)
                || VideoFilmItem.getReelId(film).filter(reelId::equals).isEmpty()
                || VideoFilmItem.getRemainingFrames(film) <= 0) {
            return;
        }
        // Overwrites any earlier recording entry for this player.
        ACTIVE_RECORDINGS.put(player.getUUID(), new ActiveRecording(reelId, cameraStandId));
    }

    /**
     * The main hand wins when both hands hold a video camera, and an empty stack is returned when
     * neither does.
     */
    private static ItemStack heldCamera(ServerPlayer player) {
        if (player.getMainHandItem().getItem() instanceof FilmCameraItem) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().getItem() instanceof FilmCameraItem) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    /**
     * A start request is broadcast only while the sender has an ActiveRecording on the same source
     * id, so a sound cannot start without a recording begun through recordProgress. Stop requests
     * are broadcast without that check.
     */
    private static void recordingSoundRequest(
            RecordingSoundRequestPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer source = (ServerPlayer) context.player();
            int standId = payload.cameraStandId();
            if (payload.recording()) {
                ActiveRecording active = ACTIVE_RECORDINGS.get(source.getUUID());
                if (active == null || active.cameraStandId() != standId) {
                    return;
                }
            }
            broadcastRecordingSound(source, payload.recording(), standId);
        });
    }

    /**
     * Sends the sender's recording state and source id to every other player in the sender's
     * level, skipping the sender.
     */
    private static void broadcastRecordingSound(
            ServerPlayer source,
            boolean recording,
            int standId) {
        RecordingSoundStatePayload state = new RecordingSoundStatePayload(
                source.getUUID(), recording, standId);
        for (ServerPlayer listener : ((ServerLevel) source.level()).players()) {
            if (!listener.getUUID().equals(source.getUUID())) {
                PacketDistributor.sendToPlayer(listener, state);
            }
        }
    }

    /**
     * Forwards the state to RemoteRecordingSoundManager.handle on the client by name.
     */
    private static void recordingSoundState(
            RecordingSoundStatePayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> manager = Class.forName(
                        "com.melmetec.filmcraft.client.RemoteRecordingSoundManager");
                manager.getMethod("handle", RecordingSoundStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not update a remote video-camera sound", exception);
            }
        });
    }

    /**
     * The pose counts as raised only if it was requested and the sender holds a FilmCameraItem in
     * either hand. The set is updated with that result, and the result, not the requested flag, is
     * broadcast to the others in the level.
     */
    private static void viewfinderPoseRequest(
            ViewfinderPoseRequestPayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer source = (ServerPlayer) context.player();
            boolean active = payload.active()
                    && heldCamera(source).getItem() instanceof FilmCameraItem;
            if (active) {
                ACTIVE_HANDHELD_VIEWFINDERS.add(source.getUUID());
            } else {
                ACTIVE_HANDHELD_VIEWFINDERS.remove(source.getUUID());
            }
            broadcastViewfinderPose(source, active);
        });
    }

    /**
     * Forwards the pose to CameraClientControls.handleRemoteViewfinderPose on the client by name.
     */
    private static void viewfinderPoseState(
            ViewfinderPoseStatePayload payload,
            IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> controls = Class.forName(
                        "com.melmetec.filmcraft.client.CameraClientControls");
                controls.getMethod(
                                "handleRemoteViewfinderPose",
                                ViewfinderPoseStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not update a remote viewfinder pose", exception);
            }
        });
    }

    private static void broadcastViewfinderPose(ServerPlayer source, boolean active) {
        ViewfinderPoseStatePayload state = new ViewfinderPoseStatePayload(
                source.getUUID(), active);
        for (ServerPlayer listener : ((ServerLevel) source.level()).players()) {
            if (!listener.getUUID().equals(source.getUUID())) {
                PacketDistributor.sendToPlayer(listener, state);
            }
        }
    }

    /**
     * Ignores null reels and non-positive counts; merge with Integer::sum adds to any count
     * already queued for the reel.
     */
    private static void queuePendingProgress(UUID reelId, int framesAdded) {
        if (reelId != null && framesAdded > 0) {
            PENDING_REEL_PROGRESS.merge(reelId, framesAdded, Integer::sum);
        }
    }

    /**
     * Moves the frames queued for the reel loaded in this camera onto its film. It returns true
     * when the camera stack changed, in which case the caller must store the stack back on its
     * holder. The entry is removed before applying and merged back if applyProgress refuses it, so
     * frames queued in between are added to it rather than overwritten.
     */
    public static boolean applyPendingRecordProgress(ItemStack camera) {
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)
                || PENDING_REEL_PROGRESS.isEmpty()) {
            return false;
        }
        UUID reelId = VideoFilmItem.getReelId(cameraItem.getLoadedFilm(camera)).orElse(null);
        if (reelId == null) {
            return false;
        }
        Integer frames = PENDING_REEL_PROGRESS.remove(reelId);
        if (frames == null || frames <= 0) {
            return false;
        }
        if (applyProgress(camera, reelId, frames)) {
            return true;
        }
        PENDING_REEL_PROGRESS.merge(reelId, frames, Integer::sum);
        return false;
    }

    /**
     * Turns a stand holding a FilmCameraItem within 64 blocks of the sender. Yaw is taken as sent,
     * while pitch is clamped to -85..85 degrees, so a request of 120 becomes 85.
     */
    private static void turnCameraStand(TurnCameraStandPayload payload, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        Entity entity = player.level().getEntity(payload.entityId());
        if (!(entity instanceof CameraStandEntity stand)
                || !(stand.getCamera().getItem() instanceof FilmCameraItem)
                || SableCompatibility.distanceSquared(
                player.level(), player.position(), stand.position()) > 4096.0) {
            return;
        }
        stand.setYRot(payload.yRot());
        stand.setXRot(Mth.clamp(payload.xRot(), -85.0f, 85.0f));
        // Setting the previous-tick rotations to the new ones makes the turn take effect without
        // interpolating from the old angle, before the rotation is pushed to clients.
        stand.yRotO = stand.getYRot();
        stand.xRotO = stand.getXRot();
        stand.syncRotationToClients();
    }

    /**
     * Clamps the settings from the packet first. It then writes them to a stand's camera (stand id
     * of zero or more, within 64 blocks) or to the FilmCameraItem in the given inventory slot.
     * Unlike bindInterplanarVideo, an out-of-range slot ends the request rather than falling back
     * to the selected slot.
     */
    private static void cameraSettings(CameraSettingsPayload payload, IPayloadContext context) {
        ServerPlayer player = (ServerPlayer) context.player();
        FilmCameraItem.VideoSettings settings = new FilmCameraItem.VideoSettings(
                payload.composition(),
                payload.framesPerSecond(),
                payload.focalLength(),
                payload.timerActive(),
                payload.timerSeconds(),
                payload.singleShot()).clamped();
        if (payload.cameraStandId() >= 0) {
            Entity entity = player.level().getEntity(payload.cameraStandId());
            if (!(entity instanceof CameraStandEntity stand)
                    || !(stand.getCamera().getItem() instanceof FilmCameraItem)
                    || !(SableCompatibility.distanceSquared(
                    player.level(), player.position(), stand.position()) <= 4096.0)) {
                return;
            }
            // The stand's camera is copied, edited and set back, so the change goes through
            // setCamera.
            ItemStack camera = stand.getCamera().copy();
            FilmCameraItem.setVideoSettings(camera, settings);
            stand.setCamera(camera);
            return;
        }
        int slot = payload.inventorySlot();
        if (slot < 0 || slot >= player.getInventory().getContainerSize()) {
            return;
        }
        ItemStack camera = player.getInventory().getItem(slot);
        if (!(camera.getItem() instanceof FilmCameraItem)) {
            return;
        }
        FilmCameraItem.setVideoSettings(camera, settings);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Returns false unless the camera is a FilmCameraItem loaded with a VideoFilmItem of the same
     * reel. Added frames are capped at what the film has left: with 30 remaining and 50 added,
     * used frames grow by 30 and the other 20 are dropped. A count of zero or less still rewrites
     * the film and returns true.
     */
    private static boolean applyProgress(
            ItemStack camera,
            UUID reelId,
            int framesAdded) {
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) {
            return false;
        }
        ItemStack film = cameraItem.getLoadedFilm(camera);
        if (!(film.getItem() instanceof VideoFilmItem)) {
            return false;
        }
        if (VideoFilmItem.getReelId(film).filter(reelId::equals).isEmpty()) {
            return false;
        }
        if (framesAdded > 0) {
            int acceptedFrames = Math.min(framesAdded, VideoFilmItem.getRemainingFrames(film));
            VideoFilmItem.setUsedFrames(
                    film,
                    VideoFilmItem.getUsedFrames(film) + acceptedFrames);
        }
        cameraItem.setLoadedFilm(camera, film);
        return true;
    }

    /**
     * Stops at the first inventory camera whose loaded reel matches and accepts the frames, so
     * progress is never split across several cameras.
     */
    private static boolean applyProgressToInventory(
            ServerPlayer player,
            UUID reelId,
            int framesAdded) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack camera = player.getInventory().getItem(slot);
            if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) {
                continue;
            }
            ItemStack film = cameraItem.getLoadedFilm(camera);
            if (VideoFilmItem.getReelId(film).filter(reelId::equals).isEmpty()) {
                continue;
            }
            if (applyProgress(camera, reelId, framesAdded)) {
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * When a camera stand enters a server level, frames queued for the reel in its camera are
     * applied. The stand's camera is set again only if something changed.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof CameraStandEntity stand)) {
            return;
        }
        ItemStack camera = stand.getCamera();
        if (applyPendingRecordProgress(camera)) {
            stand.setCamera(camera);
        }
    }

    /**
     * Ends the leaving player's splicer sessions and drops its recording and remote-stand entries.
     * It then tells the others in its level to stop its recording sound and lower its viewfinder,
     * but only when such state was present.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerSplicerPlaybackManager.playerLeft(player.getUUID());
            ActiveRecording active = ACTIVE_RECORDINGS.remove(player.getUUID());
            REMOTE_VIDEO_TARGETS.remove(player.getUUID());
            if (active != null) {
                broadcastRecordingSound(player, false, active.cameraStandId());
            }
            if (ACTIVE_HANDHELD_VIEWFINDERS.remove(player.getUUID())) {
                broadcastViewfinderPose(player, false);
            }
        }
    }

    /**
     * Tells the joining player about every viewfinder currently raised by a player in the same
     * level; players in other levels or no longer online are skipped.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joining)) {
            return;
        }
        for (UUID sourceId : ACTIVE_HANDHELD_VIEWFINDERS) {
            ServerPlayer source = joining.getServer().getPlayerList().getPlayer(sourceId);
            if (source != null && source.level() == joining.level()) {
                PacketDistributor.sendToPlayer(
                        joining, new ViewfinderPoseStatePayload(sourceId, true));
            }
        }
    }
}
