/*
 * Plays a looping motor sound for one projector position at low volume and pitch, with linear
 * falloff, starting at that block's center. Each tick it stops itself once the client level is
 * gone, the block there is no longer a playing projector, or that projector's film is empty.
 * Otherwise it moves to the position reported by SableCameraCompatibility.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class ProjectorMotorSoundInstance extends AbstractTickableSoundInstance {
	private final BlockPos projectorPos;

	ProjectorMotorSoundInstance(BlockPos projectorPos) {
		super(FilmcraftSounds.CAMERA_SHOOTING.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
		this.projectorPos = projectorPos.immutable();
		this.looping = true;
		this.delay = 0;
		this.volume = 0.035f;
		this.pitch = 0.52f;
		this.relative = false;
		this.attenuation = Attenuation.LINEAR;
		this.x = projectorPos.getX() + 0.5;
		this.y = projectorPos.getY() + 0.5;
		this.z = projectorPos.getZ() + 0.5;
	}

	void updatePosition(Vec3 position) {
		this.x = position.x;
		this.y = position.y;
		this.z = position.z;
	}

	@Override
	public void tick() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null
			|| !(minecraft.level.getBlockEntity(projectorPos) instanceof ProjectorBlockEntity projector)
			|| !projector.isPlaying() || projector.getFilm().isEmpty()) {
			stop();
			return;
		}
		// A partial tick of 1.0 is passed, and a null result falls back to the block center.
		Vec3 transformed = SableCameraCompatibility.blockCenter(projector, 1.0f);
		updatePosition(transformed == null ? Vec3.atCenterOf(projectorPos) : transformed);
	}

	/**
	 * Lets an outside caller end the loop without waiting for tick to find the projector stopped.
	 */
	void finish() {
		stop();
	}
}
