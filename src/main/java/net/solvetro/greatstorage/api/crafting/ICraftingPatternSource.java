/*
 * Reports a list of crafting patterns; ICraftingPattern.getSource can return one of these.
 */
package net.solvetro.greatstorage.api.crafting;

import java.util.List;

public interface ICraftingPatternSource {

    List<ICraftingPattern> getPatterns();
}
