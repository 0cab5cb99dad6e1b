/*
 * Exposes directional process patterns held in a small item inventory to the storage network and
 * drives one adjacent machine, the block next to the host cable on the part's face, when those
 * patterns run. Patterns are parsed from the inventory on demand and cached until the inventory
 * changes or is reloaded. A crafting step calls pushToMachine with the ingredients, which selects
 * a matching pattern and remembers it as the active one; pullFromMachine later uses that pattern's
 * output face and clears it. Fluids are handled separately by probing every side of the machine.
 * setHost must be called before any machine access or pattern parsing can succeed.
 */
package net.solvetro.greatstorage.cable.part;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.api.crafting.IProcessPatternHandler;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.crafting.DirectionalProcessPattern;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.world.inventory.AdvancedProviderPartMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

public class AdvancedProviderCablePart implements ICablePart, ICraftingPatternSource, IProcessPatternHandler {

    /**
     * Slot count used by the no-argument constructor; slot counts of 6 and 9 select the enhanced
     * and elite variants instead.
     */
    public static final int DEFAULT_patternSlots = 3;

    private final CablePartType type;
    /**
     * Accepts only directional pattern items; any change to it discards the cached pattern list.
     */
    private final ItemStackHandler patternHandler;
    private final int patternSlots;

    /**
     * The cable the part sits on and the side it faces; both stay null until setHost, and every
     * machine lookup returns nothing while they are.
     */
    @Nullable
    private CableBlockEntity host;
    @Nullable
    private Direction hostFace;

    /**
     * Parsed patterns, rebuilt lazily by getPatterns; null means the list must be rebuilt.
     */
    @Nullable
    private List<ICraftingPattern> cachedPatterns;

    /**
     * Pattern chosen by the last successful pushToMachine, read by pullFromMachine to pick the
     * output face and then reset to null.
     */
    @Nullable
    private DirectionalProcessPattern activePattern;

    public AdvancedProviderCablePart() {
        this(CablePartType.ADVANCED_PROVIDER, DEFAULT_patternSlots);
    }

    /**
     * The tier is derived from patternSlots alone, not from type, for energy use, the dropped item
     * and the menu.
     */
    public AdvancedProviderCablePart(CablePartType type, int patternSlots) {
        this.type = type;
        this.patternSlots = patternSlots;
        this.patternHandler = new ItemStackHandler(patternSlots) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return stack.getItem() instanceof DirectionalPatternItem;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Clearing the cache here makes the next getPatterns reflect the new slot
                // contents; the host is marked changed so the inventory gets saved.
                cachedPatterns = null;
                if (host != null) host.setChanged();
            }
        };
    }

    public int getPatternSlots() {
        return patternSlots;
    }

    public void setHost(CableBlockEntity host, Direction face) {
        this.host = host;
        this.hostFace = face;
    }

    public ItemStackHandler getPatternHandler() {
        return patternHandler;
    }

    @Override
    public CablePartType getType() {
        return type;
    }

    @Override
    public int getEnergyUsage() {
        // Example: 9 slots give the elite energy cost, 6 the enhanced one, and 3 or any other
        // count the advanced one.
        if (patternSlots == 9) {
            return GreatStorageConfig.eliteProviderPartEnergy.get();
        } else if (patternSlots == 6) {
            return GreatStorageConfig.enhancedProviderPartEnergy.get();
        }
        return GreatStorageConfig.advancedProviderPartEnergy.get();
    }

    @Override
    public void tick(INetwork network, Level level, BlockPos cablePos, Direction face) {
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Patterns", patternHandler.serializeNBT(registries));
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("Patterns")) {
            // If the tag has no pattern data the current inventory is kept, but the cache is
            // cleared either way.
            patternHandler.deserializeNBT(registries, tag.getCompound("Patterns"));
        }
        cachedPatterns = null;
    }

    @Override
    public Item getDropItem() {
        if (patternSlots == 9) {
            return GreatStorageModItems.ELITE_PROVIDER_PART.get();
        } else if (patternSlots == 6) {
            return GreatStorageModItems.ENHANCED_PROVIDER_PART.get();
        }
        return GreatStorageModItems.ADVANCED_PROVIDER_PART.get();
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        // Stacks are dropped at the cable position but left in the handler, so the caller is
        // responsible for discarding the part afterwards.
        for (int i = 0; i < patternHandler.getSlots(); i++) {
            ItemStack stack = patternHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
    }

    @Override
    public MenuProvider createMenuProvider(CableBlockEntity cable, Direction face) {
        String translationKey;
        MenuType<?> menuType;

        // Picks the title key and menu type by slot count, using the same 9, 6 and fallback split
        // as getEnergyUsage.
        if (patternSlots == 9) {
            translationKey = "item.great_storage.elite_provider_part";
            menuType = GreatStorageModMenus.ELITE_PROVIDER_PART.get();
        } else if (patternSlots == 6) {
            translationKey = "item.great_storage.enhanced_provider_part";
            menuType = GreatStorageModMenus.ENHANCED_PROVIDER_PART.get();
        } else {
            translationKey = "item.great_storage.advanced_provider_part";
            menuType = GreatStorageModMenus.ADVANCED_PROVIDER_PART.get();
        }

        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable(translationKey);
            }

            @Override
            @Nullable
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                // The menu is given the cable, face and slot count rather than this part, so it
                // must locate the part through the cable.
                return new AdvancedProviderPartMenu(menuType, id, inv, cable, face, patternSlots);
            }
        };
    }

    @Override
    public List<ICraftingPattern> getPatterns() {
        if (cachedPatterns != null) return cachedPatterns;

        List<ICraftingPattern> patterns = new ArrayList<>();
        // With no host or level an empty list is returned without caching it, so a later call
        // after setHost will parse again.
        if (host == null || host.getLevel() == null) return patterns;
        HolderLookup.Provider registries = host.getLevel().registryAccess();
        for (int i = 0; i < patternSlots; i++) {
            ItemStack stack = patternHandler.getStackInSlot(i);
            if (stack.getItem() instanceof DirectionalPatternItem) {
                // Parsing needs the level's registries; stacks that fail to parse are skipped, so
                // the list can be shorter than the number of filled slots.
                DirectionalProcessPattern p = DirectionalProcessPattern.fromItem(stack, registries, this);
                if (p != null) {
                    patterns.add(p);
                }
            }
        }
        cachedPatterns = patterns;
        return patterns;
    }

    @Nullable
    private BlockPos getMachinePos() {
        if (host == null || hostFace == null) return null;
        return host.getBlockPos().relative(hostFace);
    }

    @Nullable
    private Level getLevel() {
        return host != null ? host.getLevel() : null;
    }

    /**
     * Returns the first pattern whose inputs contain every non-empty, non-phantom ingredient,
     * ignoring counts. An empty or all-phantom ingredient list therefore matches the first
     * directional pattern found, and null is returned when none matches.
     */
    private DirectionalProcessPattern findPatternForIngredients(List<ItemStack> ingredients) {
        for (ICraftingPattern p : getPatterns()) {
            if (p instanceof DirectionalProcessPattern dpp) {
                boolean match = true;
                for (ItemStack ingredient : ingredients) {
                    if (ingredient.isEmpty() || FilterPhantomItem.isPhantom(ingredient)) continue;
                    boolean found = false;
                    for (ItemStack input : dpp.getInputs()) {
                        if (ItemStack.isSameItemSameComponents(input, ingredient)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        match = false;
                        break;
                    }
                }
                if (match) return dpp;
            }
        }
        return null;
    }

    /**
     * Ingredients go in two passes against the machine's item handler on each ingredient's face: a
     * simulated pass that rejects the whole push if any stack does not fully fit, then a real
     * pass. Example: a pattern with inputs iron on UP and coal on NORTH sends each stack to its
     * own side.
     */
    @Override
    public boolean pushToMachine(List<ItemStack> ingredients) {
        Level level = getLevel();
        BlockPos machinePos = getMachinePos();
        if (level == null || machinePos == null) return false;

        DirectionalProcessPattern pattern = findPatternForIngredients(ingredients);
        if (pattern == null) return false;

        // Simulate every insertion first so nothing is inserted unless all ingredients fit
        for (ItemStack ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            int inputIndex = findInputIndex(pattern, ingredient);
            // An ingredient not listed among the pattern's inputs, for example a phantom filter
            // stack, goes to the DOWN face.
            Direction face = inputIndex >= 0 ? pattern.getInputFace(inputIndex) : Direction.DOWN;
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, machinePos, face);
            if (handler == null) return false;

            // Copies are inserted so the caller's stacks are not consumed by either pass.
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, ingredient.copy(), true);
            if (!remainder.isEmpty()) return false;
        }

        for (ItemStack ingredient : ingredients) {
            if (ingredient.isEmpty()) continue;
            int inputIndex = findInputIndex(pattern, ingredient);
            Direction face = inputIndex >= 0 ? pattern.getInputFace(inputIndex) : Direction.DOWN;
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, machinePos, face);
            if (handler != null) {
                ItemHandlerHelper.insertItemStacked(handler, ingredient.copy(), false);
            }
        }

        // Recorded only after the real insertion, so a failed push leaves any earlier active
        // pattern in place.
        activePattern = pattern;
        return true;
    }

    private int findInputIndex(DirectionalProcessPattern pattern, ItemStack ingredient) {
        for (int i = 0; i < pattern.getInputs().size(); i++) {
            if (ItemStack.isSameItemSameComponents(pattern.getInputs().get(i), ingredient)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public List<ItemStack> pullFromMachine(List<ItemStack> expectedOutputs) {
        Level level = getLevel();
        BlockPos machinePos = getMachinePos();
        if (level == null || machinePos == null) return List.of();

        Direction outFace = Direction.DOWN;
        // Without an active pattern, the output face comes from the first pattern whose first
        // output matches the first expected stack; if none matches, DOWN is used.
        if (activePattern == null) {
            for (ICraftingPattern p : getPatterns()) {
                if (p instanceof DirectionalProcessPattern dpp) {
                    if (!dpp.getOutputs().isEmpty() && !expectedOutputs.isEmpty()
                            && ItemStack.isSameItemSameComponents(dpp.getOutput(), expectedOutputs.get(0))) {
                        outFace = dpp.getOutputFace();
                        break;
                    }
                }
            }
        } else {
            outFace = activePattern.getOutputFace();
        }

        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, machinePos, outFace);
        if (handler == null) return List.of();

        // First pass only simulates extraction and gives up with an empty list if any expected
        // stack cannot be gathered in full from the handler's slots.
        for (ItemStack expected : expectedOutputs) {
            int needed = expected.getCount();
            int found = 0;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack inSlot = handler.getStackInSlot(slot);
                if (ItemStack.isSameItemSameComponents(inSlot, expected)) {
                    // Asks for at most the shortfall; example: needing 10 with 4 already found and
                    // 16 in the slot requests 6.
                    int canExtract = handler.extractItem(slot, Math.min(needed - found, inSlot.getCount()), true).getCount();
                    found += canExtract;
                    if (found >= needed) break;
                }
            }
            if (found < needed) return List.of();
        }

        List<ItemStack> extracted = new ArrayList<>();
        // Second pass extracts for real, slot by slot, until each expected count is taken.
        for (ItemStack expected : expectedOutputs) {
            int remaining = expected.getCount();
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack inSlot = handler.getStackInSlot(slot);
                if (ItemStack.isSameItemSameComponents(inSlot, expected)) {
                    ItemStack got = handler.extractItem(slot, Math.min(remaining, inSlot.getCount()), false);
                    remaining -= got.getCount();
                }
            }
            extracted.add(expected.copyWithCount(expected.getCount()));
        }

        // Clearing the active pattern means the next pull falls back to searching the patterns
        // unless another push happens first.
        activePattern = null;
        return extracted;
    }

    @Override
    public boolean pushFluidToMachine(FluidStack fluid, long amount) {
        Level level = getLevel();
        BlockPos machinePos = getMachinePos();
        if (level == null || machinePos == null || fluid.isEmpty() || amount <= 0) return false;

        // Fluid stacks hold int amounts, so the long amount is capped at Integer.MAX_VALUE.
        FluidStack toInsert = fluid.copyWithAmount((int) Math.min(amount, Integer.MAX_VALUE));

        // Sides are tried in Direction order and the first one that accepts the full amount in
        // simulation is filled for real; partial fills are never performed.
        for (Direction face : Direction.values()) {
            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, machinePos, face);
            if (handler != null) {
                int simulated = handler.fill(toInsert.copy(), IFluidHandler.FluidAction.SIMULATE);
                if (simulated >= toInsert.getAmount()) {
                    handler.fill(toInsert, IFluidHandler.FluidAction.EXECUTE);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long pullFluidFromMachine(FluidStack expectedFluid, long expectedAmount) {
        Level level = getLevel();
        BlockPos machinePos = getMachinePos();
        if (level == null || machinePos == null || expectedFluid.isEmpty()) return 0;

        FluidStack toDrain = expectedFluid.copyWithAmount((int) Math.min(expectedAmount, Integer.MAX_VALUE));

        for (Direction face : Direction.values()) {
            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, machinePos, face);
            if (handler != null) {
                FluidStack drained = handler.drain(toDrain.copy(), IFluidHandler.FluidAction.SIMULATE);
                // Draining happens only on a side whose simulated drain reaches the expected
                // amount; the amount actually drained is returned, and 0 when no side qualifies.
                if (!drained.isEmpty() && drained.getAmount() >= expectedAmount) {
                    FluidStack actual = handler.drain(toDrain, IFluidHandler.FluidAction.EXECUTE);
                    return actual.getAmount();
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isFluidOutputReady(FluidStack expectedFluid, long expectedAmount) {
        Level level = getLevel();
        BlockPos machinePos = getMachinePos();
        if (level == null || machinePos == null || expectedFluid.isEmpty()) return false;

        FluidStack toDrain = expectedFluid.copyWithAmount((int) Math.min(expectedAmount, Integer.MAX_VALUE));

        // Same probe as pullFluidFromMachine but simulation only, so it can be polled without
        // moving fluid.
        for (Direction face : Direction.values()) {
            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, machinePos, face);
            if (handler != null) {
                FluidStack drained = handler.drain(toDrain.copy(), IFluidHandler.FluidAction.SIMULATE);
                if (!drained.isEmpty() && drained.getAmount() >= expectedAmount) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<BlockPos> getAdjacentMachinePositions() {
        BlockPos machinePos = getMachinePos();
        // At most one machine position, the block on the part's face.
        return machinePos != null ? List.of(machinePos) : List.of();
    }
}
