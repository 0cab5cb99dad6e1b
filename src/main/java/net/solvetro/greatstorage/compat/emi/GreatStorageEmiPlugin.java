/*
 * Connects the mod to EMI in three ways. The same crafting-terminal recipe handler goes on three
 * menu types. Three terminal screens get exclusion areas taken from their getJeiExclusionAreas
 * rectangles. Four machine recipe categories are added, each with its own item as workstation.
 * Every machine recipe is a MachineEmiRecipe with a great_storage id, inputs, one output and
 * display lines. The synthesizer's figures come from config when register runs, while the other
 * machines show fixed text.
 */
package net.solvetro.greatstorage.compat.emi;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;

import java.util.List;

import net.solvetro.greatstorage.client.gui.CraftingTerminalScreen;
import net.solvetro.greatstorage.client.gui.PatternEncoderScreen;
import net.solvetro.greatstorage.client.gui.TerminalScreen;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * EMI 整合：合成終端一鍵裝格 + 四台設備的合成配方顯示 +
 * 幾個介面的 EMI exclusion area。
 */
@EmiEntrypoint
public class GreatStorageEmiPlugin implements EmiPlugin {

    @Override
    public void register(EmiRegistry registry) {
        // Each menu type gets its own handler instance, and all three behave the same way.
        registry.addRecipeHandler(GreatStorageModMenus.CRAFTING_TERMINAL.get(),
            new CraftingTerminalEmiHandler<>());
        registry.addRecipeHandler(GreatStorageModMenus.CRAFTING_TERMINAL_PART.get(),
            new CraftingTerminalEmiHandler<>());
        registry.addRecipeHandler(GreatStorageModMenus.WIRELESS_CRAFTING_TERMINAL.get(),
            new CraftingTerminalEmiHandler<>());

        // Each Rect2i is copied field for field into an EMI Bounds, so EMI keeps its panels clear
        // of those areas.
        registry.addExclusionArea(TerminalScreen.class, (screen, consumer) -> {
            for (Rect2i r : screen.getJeiExclusionAreas()) {
                consumer.accept(new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
            }
        });
        registry.addExclusionArea(CraftingTerminalScreen.class, (screen, consumer) -> {
            for (Rect2i r : screen.getJeiExclusionAreas()) {
                consumer.accept(new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
            }
        });
        registry.addExclusionArea(PatternEncoderScreen.class, (screen, consumer) -> {
            for (Rect2i r : screen.getJeiExclusionAreas()) {
                consumer.accept(new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
            }
        });

        // Runs after the handlers and exclusion areas are in place.
        registerMachineRecipes(registry);
    }

    // ── 晶体生长盆 / 核心灌输仪 / 聚晶熔炉 / 晶体合成仪 合成配方 ─────────────────────────

    private static ResourceLocation rl(String path) {
        // Every id built here shares the great_storage namespace.
        return ResourceLocation.fromNamespaceAndPath("great_storage", path);
    }

    private static EmiStack stack(ItemLike item) {
        // Always a single item; recipes that need another count build their own stack.
        return EmiStack.of(new ItemStack(item));
    }

    private void registerMachineRecipes(EmiRegistry registry) {
        // 晶体生长盆：原晶 + 催化物（+水桶）→ 异象/冰况/鸣响水晶，约 60 秒
        EmiRecipeCategory basin = new EmiRecipeCategory(rl("crystal_growth_basin"),
            stack(GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get()));
        // A category is added before its recipes and workstation refer to it.
        registry.addCategory(basin);
        registry.addWorkstation(basin, stack(GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get()));
        // The three basin recipes share the resonite crystal as input and differ only in catalyst
        // and output.
        addBasin(registry, basin, "igne", GreatStorageModItems.RESONITE_CRYSTAL.get(),
            Items.LAVA_BUCKET, GreatStorageModItems.IGNE_CRYSTAL.get());
        addBasin(registry, basin, "glacial", GreatStorageModItems.RESONITE_CRYSTAL.get(),
            Items.ICE, GreatStorageModItems.GLACIAL_CRYSTAL.get());
        addBasin(registry, basin, "resonant", GreatStorageModItems.RESONITE_CRYSTAL.get(),
            Items.AMETHYST_BLOCK, GreatStorageModItems.RESONANT_CRYSTAL.get());

        // 核心灌输仪：水晶 → 核心，约 10 秒
        EmiRecipeCategory infuser = new EmiRecipeCategory(rl("network_infuser"),
            stack(GreatStorageModItems.NETWORK_INFUSER.get()));
        registry.addCategory(infuser);
        registry.addWorkstation(infuser, stack(GreatStorageModItems.NETWORK_INFUSER.get()));
        // The infuser turns each of the three crystals into its matching core, and every one shows
        // the same energy and time text.
        addSimple(registry, infuser, "energy", GreatStorageModItems.IGNE_CRYSTAL.get(),
            GreatStorageModItems.ENERGY_CORE.get(),
            List.of(Component.literal("40 FE/t"), Component.literal("10s")));
        addSimple(registry, infuser, "storage", GreatStorageModItems.GLACIAL_CRYSTAL.get(),
            GreatStorageModItems.STORAGE_CORE.get(),
            List.of(Component.literal("40 FE/t"), Component.literal("10s")));
        addSimple(registry, infuser, "network", GreatStorageModItems.RESONANT_CRYSTAL.get(),
            GreatStorageModItems.NETWORK_CORE.get(),
            List.of(Component.literal("40 FE/t"), Component.literal("10s")));

        // 聚晶熔炉：聚晶体 → 三核，约 35 秒
        EmiRecipeCategory forge = new EmiRecipeCategory(rl("resonance_forge"),
            stack(GreatStorageModItems.RESONANCE_FORGE_CONTROLLER.get()));
        registry.addCategory(forge);
        registry.addWorkstation(forge, stack(GreatStorageModItems.RESONANCE_FORGE_CONTROLLER.get()));
        // The forge makes each of the three cores from the same resonite crystal input. Its keys
        // match the infuser's, and only the category path in the id keeps the recipes apart.
        addSimple(registry, forge, "energy", GreatStorageModItems.RESONITE_CRYSTAL.get(),
            GreatStorageModItems.ENERGY_CORE.get(),
            List.of(Component.literal("60 FE/t"), Component.literal("35s")));
        addSimple(registry, forge, "storage", GreatStorageModItems.RESONITE_CRYSTAL.get(),
            GreatStorageModItems.STORAGE_CORE.get(),
            List.of(Component.literal("60 FE/t"), Component.literal("35s")));
        addSimple(registry, forge, "network", GreatStorageModItems.RESONITE_CRYSTAL.get(),
            GreatStorageModItems.NETWORK_CORE.get(),
            List.of(Component.literal("60 FE/t"), Component.literal("35s")));

        // 晶体合成仪：晶种 + 深板岩 → 合成晶体原矿（× 产量倍率），能耗与时长取自配置
        EmiRecipeCategory synth = new EmiRecipeCategory(rl("resonite_synthesizer"),
            stack(GreatStorageModItems.RESONITE_SYNTHESIZER.get()));
        registry.addCategory(synth);
        registry.addWorkstation(synth, stack(GreatStorageModItems.RESONITE_SYNTHESIZER.get()));
        // These values are read once, when registration runs, so config changes show only when
        // this runs again.
        int mult = GreatStorageConfig.synthesizerOutputMultiplier.get();
        int fe = GreatStorageConfig.synthesizerFePerTick.get();
        // Converts ticks to seconds at 20 ticks per second with integer division. For example,
        // 1200 ticks shows 60s, while 30 ticks shows 1s.
        int secs = GreatStorageConfig.synthesizerCycleTicks.get() / 20;
        registry.addRecipe(new MachineEmiRecipe(synth, rl("/emi/synthesizer/raw"),
            List.of(stack(GreatStorageModItems.RESONITE_SEED.get()),
                    stack(Items.DEEPSLATE)),
            EmiStack.of(new ItemStack(GreatStorageModItems.RAW_SYNTHETIC_RESONITE.get(), mult)),
            List.of(Component.literal(fe + " FE/t"), Component.literal(secs + "s"))));
    }

    private void addBasin(EmiRegistry registry, EmiRecipeCategory cat, String key,
                          ItemLike input, ItemLike catalyst, ItemLike output) {
        // Every basin recipe gets a water bucket as a third input and a fixed "60s" line. The id
        // path is "/emi/basin/" plus the key.
        registry.addRecipe(new MachineEmiRecipe(cat, rl("/emi/basin/" + key),
            List.of(stack(input), stack(catalyst),
                EmiStack.of(new ItemStack(Items.WATER_BUCKET))),
            stack(output), List.of(Component.literal("60s"))));
    }

    private void addSimple(EmiRegistry registry, EmiRecipeCategory cat, String key,
                           ItemLike input, ItemLike output, List<Component> lines) {
        // The id includes the category path, so "energy" becomes "/emi/network_infuser/energy" in
        // one category and "/emi/resonance_forge/energy" in the other, which keeps them distinct.
        registry.addRecipe(new MachineEmiRecipe(cat,
            rl("/emi/" + cat.getId().getPath() + "/" + key),
            List.of(stack(input)),
            stack(output), lines));
    }
}
