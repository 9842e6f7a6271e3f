/*
 * Wires the client's HUD, crosshair, status-effect, tooltip and screen hooks into Fabric's event
 * and HUD registries, and registers the FairPlay payload types. Each callback wraps the draw
 * context in a new CanvasImpl and hands it to Hooks, HudRenderer or AllavelBadge. Click and key
 * listeners negate the hook's result, so a hook that reports it handled an input stops vanilla
 * from also receiving it. registerRenderHooks sets all of this up, ending with the payload
 * registration.
 */
package com.allavel.client.platform;

import com.allavel.client.Hooks;
import com.allavel.client.core.fairplay.FairPlay;
import com.allavel.client.hud.HudRenderer;
import com.allavel.client.ui.AllavelBadge;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Fabric binding: HUD and screen hooks plus FairPlay's payload channels. */
public final class FabricPlatform extends PlatformImpl {

    @Override
    public void registerRenderHooks() {
        // The custom HUD layer sits just before vanilla chat, so chat is drawn over it, and
        // renderAll runs on every HUD pass.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
            Identifier.fromNamespaceAndPath("enzonicclient", "hud"),
            (graphics, delta) -> HudRenderer.renderAll(new CanvasImpl(graphics)));
        // vanilla crosshair is drawn only when the hook did not take over
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, vanilla -> (graphics, delta) -> {
            // Hooks.crosshair returns true once it has drawn its own crosshair, so the vanilla one
            // is then skipped.
            if (!Hooks.crosshair(new CanvasImpl(graphics))) {
                vanilla.extractRenderState(graphics, delta);
            }
        });
        HudElementRegistry.replaceElement(VanillaHudElements.MOB_EFFECTS, vanilla -> (graphics, delta) -> {
            // While hideVanillaEffects is true, the vanilla status-effect icons are skipped.
            if (!Hooks.hideVanillaEffects()) {
                vanilla.extractRenderState(graphics, delta);
            }
        });
        // Tooltips for every item stack go through appendTooltips, which receives the mutable
        // tooltip line list.
        ItemTooltipCallback.EVENT.register(
            (stack, context, flag, lines) -> appendTooltips(stack, lines));
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The chat check comes before the badge check, so chat hooks attach even on screens
            // the badge does not apply to.
            if (screen instanceof ChatScreen) registerChatScreen(screen);
            if (!AllavelBadge.appliesTo(screen)) return;
            ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, delta) ->
                AllavelBadge.render(s, new CanvasImpl(graphics), mouseX, mouseY));
            // The badge gets first claim on the click, and a true result consumes it.
            ScreenMouseEvents.allowMouseClick(screen).register((s, event) ->
                !AllavelBadge.click(s, event.x(), event.y(), normalizeMouseButton(event.button())));
        });
        registerFairPlay();
    }

    @Override
    protected KeyMapping createMenuKey() {
        KeyMapping.Category category = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("enzonicclient", "main"));
        // 344 = right shift
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.enzonicclient.menu", InputConstants.Type.KEYSYM,
            344, category));
    }

    @Override
    protected List<AbstractWidget> screenWidgets(Screen screen) {
        return Screens.getWidgets(screen);
    }

    /** Quick-chat hooks on the chat screen. */
    private static void registerChatScreen(Screen screen) {
        Hooks.chatScreenOpened();
        // Listeners are attached to this screen instance only, after the hooks are told the chat
        // screen opened.
        ScreenEvents.afterExtract(screen).register((s, graphics, mouseX, mouseY, delta) ->
            Hooks.chatScreenRender(new CanvasImpl(graphics), mouseX, mouseY));
        ScreenMouseEvents.allowMouseClick(screen).register((s, event) ->
            !Hooks.chatScreenClick(event.x(), event.y(), normalizeMouseButton(event.button())));
        // modifier bit 2 = control
        ScreenKeyboardEvents.allowKeyPress(screen).register((s, event) ->
            !Hooks.chatScreenKey(InputConstants.getKey(event).getName(),
                (event.modifiers() & 2) != 0));
    }

    /** Registers a payload type for every FairPlay channel. */
    private static void registerFairPlay() {
        for (String channel : FairPlay.CHANNELS) {
            // One payload type is registered per entry in FairPlay.CHANNELS.
            FairPlayNet.register(new CustomPacketPayload.Type<>(Identifier.tryParse(channel)));
        }
    }
}
