/*
 * Tests the disk storage providers directly, with no blocks or network. A test item disk of
 * capacity 100 and a test fluid disk of capacity 2000 are registered once. drive puts one, with a
 * fresh id, into a one-slot handler. Two of the tests then save the level's data storage, load it
 * into a new level and build a new provider over the same slot, so the contents must come back
 * through that saved data and the id on the stack.
 */
package net.solvetro.greatstorage.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import org.junit.jupiter.api.Test;

class DiskStorageTest {
    static final StorageDiskItem ITEM_DISK = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("great_storage", "test_item_disk"),
            new StorageDiskItem(new Item.Properties().stacksTo(1), () -> 100));
    static final FluidDiskItem FLUID_DISK = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("great_storage", "test_fluid_disk"),
            new FluidDiskItem(new Item.Properties().stacksTo(1), () -> 2000));

    /**
     * Item and fluid disks set their id through their own class, chosen by the item's type.
     */
    private static ItemStackHandler drive(Item diskItem, UUID id) {
        ItemStack disk = new ItemStack(diskItem);
        if (diskItem instanceof StorageDiskItem) StorageDiskItem.setDiskId(disk, id);
        else FluidDiskItem.setDiskId(disk, id);
        ItemStackHandler slots = new ItemStackHandler(1);
        slots.setStackInSlot(0, disk);
        return slots;
    }

    @Test
    void itemDiskStoresUpToCapacityAndTypeLimitAndKeepsItsItemsOverSaveAndLoad() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ItemStackHandler slots = drive(ITEM_DISK, UUID.randomUUID());
        DiskStorageProvider disk = new DiskStorageProvider(slots, level);
        ItemStorageKey quartz = ItemStorageKey.of(new ItemStack(Items.QUARTZ));
        ItemStorageKey ice = ItemStorageKey.of(new ItemStack(Items.ICE));

        assertEquals(60, disk.insert(quartz, 60, Action.EXECUTE));
        // After 60 quartz, 40 of the 100 are free, so simulating 70 ice accepts 40 and the real
        // insert takes the same 40; the disk is then full and refuses even 1 quartz.
        assertEquals(40, disk.insert(ice, 70, Action.SIMULATE));
        assertEquals(40, disk.insert(ice, 70, Action.EXECUTE));
        assertEquals(0, disk.insert(quartz, 1, Action.EXECUTE));
        assertEquals(25, disk.extract(quartz, 25, Action.EXECUTE));
        // 35 quartz left after taking 25, plus 40 ice, makes 75 used.
        assertEquals(75, disk.getUsed());

        ServerLevel reloaded = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        reloaded.getDataStorage().loadAll(level.getDataStorage().saveAll());
        DiskStorageProvider again = new DiskStorageProvider(slots, reloaded);
        // Asking for 99 in simulation returns only what is stored: 35 quartz and 40 ice.
        assertEquals(35, again.extract(quartz, 99, Action.SIMULATE));
        assertEquals(40, again.extract(ice, 99, Action.SIMULATE));
        assertEquals(2, again.getStored().size());
    }

    @Test
    void itemDiskRefusesATypeBeyondItsLimit() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        DiskStorageProvider disk = new DiskStorageProvider(drive(ITEM_DISK, UUID.randomUUID()), level);
        // Only 64 items go in, well under the capacity of 100, so a refusal can only come from the
        // count of types: 64 distinct quartz variants fit and a 65th type does not.
        for (int i = 0; i < 64; i++) {
            ItemStack tagged = new ItemStack(Items.QUARTZ);
            // The loop variable changes, so the lambda captures this effectively final copy; each
            // value of n gives the stack different custom data and so a different key.
            int n = i;
            net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, tagged, t -> t.putInt("n", n));
            assertEquals(1, disk.insert(ItemStorageKey.of(tagged), 1, Action.EXECUTE));
        }
        assertEquals(0, disk.insert(ItemStorageKey.of(new ItemStack(Items.ICE)), 1, Action.EXECUTE));
    }

    @Test
    void fluidDiskStoresBucketsAndKeepsThemOverSaveAndLoad() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ItemStackHandler slots = drive(FLUID_DISK, UUID.randomUUID());
        FluidDiskStorageProvider disk = new FluidDiskStorageProvider(slots, level);
        // The amount of 1 in these stacks only names the fluid; amounts go in as the separate
        // argument.
        FluidStack water = new FluidStack(Fluids.WATER, 1);
        FluidStack lava = new FluidStack(Fluids.LAVA, 1);

        assertEquals(1500, disk.insert(water, 1500, Action.EXECUTE));
        // Water uses 1500 of the 2000, so of 900 lava only 500 fit.
        assertEquals(500, disk.insert(lava, 900, Action.EXECUTE));
        assertEquals(200, disk.extract(water, 200, Action.EXECUTE));

        ServerLevel reloaded = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        reloaded.getDataStorage().loadAll(level.getDataStorage().saveAll());
        FluidDiskStorageProvider again = new FluidDiskStorageProvider(slots, reloaded);
        // 1300 water is the 1500 put in less the 200 taken; extracting all of it leaves the 500
        // lava as the used amount.
        assertEquals(1300, again.extract(water, 5000, Action.EXECUTE));
        assertEquals(500, again.getUsed());
    }
}
