/*
 * Builds an EMI recipe panel laid out in one row: input slots from left to right, a filling arrow,
 * then the output slot, with optional grey text lines underneath. The constructor sizes the panel
 * from the input and line counts, and addWidgets then places widgets at matching pixel offsets, so
 * the size helpers and the layout must be changed together.
 */
package net.solvetro.greatstorage.compat.emi;

import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * 机器的 EMI 配方显示。
 * 显示输入（数量自适应）、箭头和输出，下方附加若干行文本描述。
 */
public class MachineEmiRecipe extends BasicEmiRecipe {

    private final EmiStack output;
    private final List<Component> lines;

    private static final int SLOT = 18;
    private static final int ARROW = 28;

    public MachineEmiRecipe(EmiRecipeCategory category, ResourceLocation id,
                            List<EmiIngredient> ins, EmiStack out, List<Component> lines) {
        // The size is worked out in static helpers because the super call must come first, before
        // any field can be set.
        super(category, id, width(ins.size()), height(lines.size()));
        this.inputs = ins;
        this.outputs = List.of(out);
        this.output = out;
        this.lines = lines;
    }

    private static int width(int inCount) {
        // Left margin, input slots, arrow gap, output slot and right padding; for example, two
        // inputs give 2 + 36 + 28 + 18 + 4 = 88 pixels.
        return 2 + (inCount * SLOT) + ARROW + SLOT + 4;
    }

    private static int height(int lineCount) {
        // The 24 pixels cover the slot row, and each text line adds 10; for example, three lines
        // give 54.
        return lineCount == 0 ? 24 : 24 + (lineCount * 10);
    }

    @Override
    public void addWidgets(WidgetHolder w) {
        int x = 2;
        for (EmiIngredient in : this.inputs) {
            w.addSlot(in, x, 4);
            x += SLOT;
        }
        // The arrow starts 2 pixels into the ARROW gap and takes 2000 ms to fill.
        w.addFillingArrow(x + 2, 5, 2000);
        x += ARROW;
        w.addSlot(this.output, x, 4).drawBack(true).recipeContext(this);

        // The text starts just below the 24-pixel slot row, and its 10-pixel step matches
        // height().
        int ty = 26;
        for (Component c : this.lines) {
            w.addText(c, 2, ty, 0xFF808080, false);
            ty += 10;
        }
    }
}
