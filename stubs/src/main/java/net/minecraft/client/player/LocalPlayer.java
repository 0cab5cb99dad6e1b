// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player controlled on this client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, GameProfile gameProfile) {
        super(level, pos, 0.0F, gameProfile);
    }

    /** Closes the open screen, then falls back to the player's own inventory menu. */
    @Override
    public void closeContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == this) {
            minecraft.setScreen(null);
        }
        super.closeContainer();
    }
}
