// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton holding the player, level, open screen and render helpers.
package net.minecraft.client;

import java.util.function.Function;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    private final Window window = new Window(427, 240);
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager, new ModelBlockRenderer());
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final RenderBuffers renderBuffers = new RenderBuffers();

    private Minecraft() {
    }

    /**
     * Creates the client on first call, whereas Minecraft's getInstance only returns the instance
     * set when the game starts.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is laid out for the window. */
    public void setScreen(@Nullable Screen newScreen) {
        Screen old = screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        // A null screen just closes the current one here, whereas Minecraft opens the title screen
        // for null when no level is loaded.
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlasLocation) {
        return modelManager.getAtlas(atlasLocation)::getSprite;
    }
}
