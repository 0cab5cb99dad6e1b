/*
 * Registers the single Resonite armor material under the great_storage namespace through a
 * deferred register. ResoniteToolHandler compares worn armor against its RESONITE holder.
 */
package net.solvetro.greatstorage.init;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredRegister;

public class GreatStorageModArmorMaterials {

    public static final DeferredRegister<ArmorMaterial> REGISTRY = DeferredRegister.create(Registries.ARMOR_MATERIAL, "great_storage");

    /**
     * Defense is 3 for the helmet, 8 for the chestplate, 6 for the leggings and 3 for the boots,
     * with 6 for BODY. 18 is enchantability. Repair uses the resonite ingot, looked up lazily
     * through a supplier, and there is one texture layer. Toughness is 3 and knockback resistance
     * is 0.1.
     */
    public static final Holder<ArmorMaterial> RESONITE = REGISTRY.register("resonite", () -> new ArmorMaterial(
            Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                map.put(ArmorItem.Type.BOOTS, 3);
                map.put(ArmorItem.Type.LEGGINGS, 6);
                map.put(ArmorItem.Type.CHESTPLATE, 8);
                map.put(ArmorItem.Type.HELMET, 3);
                map.put(ArmorItem.Type.BODY, 6);
            }), 18, SoundEvents.ARMOR_EQUIP_NETHERITE,
            () -> Ingredient.of(GreatStorageModItems.RESONITE_INGOT.get()),
            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("great_storage", "resonite"))),
            3, 0.1f
    ));
}
