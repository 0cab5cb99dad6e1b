/*
 * Drives the pattern encoder screen on both sides: the player puts ghost copies of items into a
 * 3x3 grid and output slots, the menu derives or accepts a result for the current mode, and
 * encode() turns one blank pattern into an encoded pattern while decode() turns it back. When
 * built with a block entity, the constructor restores the saved grid and pattern slots, and
 * slotsChanged, broadcastChanges, encode, decode, setMode and clearGrid write them back. The
 * manualResultSet flag, set by clicks and the ghost setters, decides whether slotsChanged may
 * overwrite the result slot. The mode reaches the client through one data slot. The stock list
 * handed to setNetworkItems is filtered and sorted in applyStockFilter and paged by a row-based
 * scroll offset.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.PatternEncoderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.BlankPatternItem;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.packet.PatternEncoderSortPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pattern encoding menu — supports 4 modes: Crafting / Stonecutter / Smithing / Process.
 * <p>
 * Slot layout:
 *   SLOT_RESULT = 0         （幽灵槽，非合成模式下可手动指定输出）
 *   SLOT_GRID   = 1–9       （幽灵槽，模式切换时清空）
 *   SLOT_BLANK  = 10        （空白样板槽）
 *   SLOT_ENCODED= 11        （编码产物）
 *   SLOT_INV    = 12–38     （主背包 27 格）
 *   SLOT_HOTBAR = 39–47     （快速栏 9 格）
 *   SLOT_PROC_OUT2/3 = 48–49（流程模式额外输出幽灵槽）
 */
public class PatternEncoderMenu extends AbstractContainerMenu implements ITerminalMenu {

    // ---- 模式常量 ----
    public static final int MODE_CRAFTING    = 0;
    public static final int MODE_STONECUTTER = 1;
    public static final int MODE_SMITHING    = 2;
    /**
     * MODE_PROCESS is the upper bound checked by setMode, so the four mode values must stay
     * contiguous from MODE_CRAFTING; the same int is stored in the block entity and synced as a
     * data slot.
     */
    public static final int MODE_PROCESS     = 3;

    // ---- 布局常量 ----
    public static final int GUI_WIDTH   = 195;
    /**
     * Used both for paging (row count = ceil(items / STOCK_COLS)) and for mapping a visible cell
     * to a list index in getStockStackAt.
     */
    public static final int STOCK_COLS  = 9;    // 库存列数（每格 18px）
    public static final int GRID_X      = 24;   // 合成网格起始 X
    public static final int RESULT_X    = 90;   // 合成结果槽 X
    public static final int BLANK_X     = 152;  // 空白样板槽 X
    /**
     * Blank and encoded slots share this X and are separated only by blankY and encodedY, which
     * differ by 36 pixels.
     */
    public static final int ENCODED_X   = 152;  // 编码样板槽 X （与空白同列，上下排列）
    public static final int INV_X       = 16;   // 玩家背包起始 X
    // Y 坐标由库存行数动态计算，见构造函数
    // 服务端构造时使用的默认库存行数
    private static final int STOCK_ROWS_DEFAULT = 2;

    // Y 坐标（构造函数赋值，外部通过 getter 读取）
    private final int stockRows;
    private final int gridY;
    private final int resultY;
    private final int blankY;
    private final int encodedY;
    private final int invY;
    private final int hotbarY;
    private final int guiHeight;

    public int getStockRows()  { return stockRows;  }
    public int getGridY()      { return gridY;       }
    public int getResultY()    { return resultY;     }
    public int getBlankY()     { return blankY;      }
    public int getEncodedY()   { return encodedY;    }
    public int getInvY()       { return invY;        }
    public int getHotbarY()    { return hotbarY;     }
    public int getGuiHeight()  { return guiHeight;   }

    // ---- 槽位索引 ----
    public static final int SLOT_RESULT  = 0;
    /**
     * The grid spans SLOT_GRID..SLOT_GRID+8, and slotId - SLOT_GRID is the craftMatrix index, so
     * slot 1 is the top-left cell and slot 9 the bottom-right.
     */
    public static final int SLOT_GRID    = 1;
    public static final int SLOT_BLANK   = 10;
    public static final int SLOT_ENCODED = 11;
    /**
     * Ranges passed to moveItemStackTo treat the end as exclusive, so SLOT_INV..SLOT_HOTBAR covers
     * the 27 main slots and SLOT_HOTBAR..SLOT_HOTBAR+9 covers the hotbar.
     */
    public static final int SLOT_INV     = 12;
    public static final int SLOT_HOTBAR  = 39;

    // ---- 流程模式多输出槽位索引 ----
    public static final int SLOT_PROC_OUT2 = 48;
    public static final int SLOT_PROC_OUT3 = 49;

    // ---- 容器 ----
    private final TransientCraftingContainer craftMatrix = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer craftResult = new ResultContainer();
    /**
     * Rejects anything but blank patterns at container level, which also covers inserts that
     * bypass the Slot's own mayPlace check.
     */
    private final SimpleContainer blankContainer = new SimpleContainer(1) {
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return stack.getItem() instanceof BlankPatternItem;
        }
    };
    /**
     * Holds at most one encoded pattern; encode() refuses to run while it is occupied, and
     * decode() empties it.
     */
    private final SimpleContainer encodedContainer = new SimpleContainer(1);

    /**
     * 流程模式多输出槽位容器：2 个独立槽位，
     * 分别对应输出 2 (slot 48) 和 输出 3 (slot 49) 的 Slot 对象。
     */
    private final SimpleContainer procOutContainer = new SimpleContainer(2);

    // ---- BlockEntity（客户端为 null，服务端有值） ----
    @Nullable
    private final PatternEncoderBlockEntity be;
    /**
     * Taken from the player on both sides, so recipe lookups in slotsChanged and isValidForSlot
     * also run on the client.
     */
    private final Level level;

    /** 当前模式，同步到客户端 */
    private int mode = MODE_CRAFTING;

    /**
     * 用户是否已手动设置输出（幽灵物品）。
     * 切石/锻造模式下为 true 时阻止 slotsChanged() 用自动配方结果覆盖输出槽。
     */
    private boolean manualResultSet = false;

    // ---- 库存搜索（客户端使用） ----
    private List<StorageStack<ItemStorageKey>> networkItems = new ArrayList<>();
    /**
     * Always rebuilt from networkItems by applyStockFilter; the screen reads this list, never
     * networkItems.
     */
    private List<StorageStack<ItemStorageKey>> filteredItems = new ArrayList<>();
    /**
     * Counted in rows of STOCK_COLS items, not in items, and kept within
     * 0..getMaxStockScrollOffset().
     */
    private int stockScrollOffset = 0;
    private String stockSearchText = "";

    // ---- 排序 ----
    private TerminalMenu.SortMode sortMode = TerminalMenu.SortMode.NAME;
    private boolean sortAscending = true;

    public TerminalMenu.SortMode getSortMode() { return sortMode; }
    public boolean isSortAscending() { return sortAscending; }

    @Nullable
    public PatternEncoderBlockEntity getBlockEntity() { return be; }

    /** 在名称/数量排序之间切换，并同步到服务端 */
    public void toggleSortMode() {
        // Flips between NAME and COUNT, re-sorts locally at once, then sends the new mode and
        // direction to the server in one packet.
        sortMode = sortMode == TerminalMenu.SortMode.NAME ? TerminalMenu.SortMode.COUNT : TerminalMenu.SortMode.NAME;
        applyStockFilter();
        PacketDistributor.sendToServer(new PatternEncoderSortPacket(sortMode, sortAscending));
    }

    /** 切换升序/降序，并同步到服务端 */
    public void toggleSortDirection() {
        // The COUNT/NAME mode is kept; only the comparator is reversed in applyStockFilter.
        sortAscending = !sortAscending;
        applyStockFilter();
        PacketDistributor.sendToServer(new PatternEncoderSortPacket(sortMode, sortAscending));
    }

    // ---- 客户端构造（从网络包读取） ----
    public PatternEncoderMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Builds the client layout from the window height instead of STOCK_ROWS_DEFAULT, so client
        // and server Y coordinates can differ while slot indices stay the same.
        this(id, inv, null, computeClientStockRows());
        // The position is read only to advance the buffer; the read order (position, sort mode,
        // ascending flag) must match the order the opening data was written.
        buf.readBlockPos();
        // BE 为 null，服务端会在 TerminalUpdatePacket 中发回真实列表
        this.sortMode = buf.readEnum(TerminalMenu.SortMode.class);
        this.sortAscending = buf.readBoolean();
    }

    // ---- 服务端构造 ----
    public PatternEncoderMenu(int id, Inventory inv, @Nullable PatternEncoderBlockEntity be) {
        // Without a block entity the sort settings stay at NAME ascending.
        this(id, inv, be, STOCK_ROWS_DEFAULT);
        if (be != null) {
            this.sortMode = be.getSortMode();
            this.sortAscending = be.isSortAscending();
        }
    }

    /**
     * Slot order here fixes every SLOT_ index constant, so addSlot calls must not be reordered.
     */
    private PatternEncoderMenu(int id, Inventory inv, @Nullable PatternEncoderBlockEntity be, int stockRows) {
        super(GreatStorageModMenus.PATTERN_ENCODER.get(), id);
        this.be = be;
        this.level = inv.player.level();
        // Read before the data slot is registered, so the first sync already carries the stored
        // mode.
        if (be != null) mode = be.getMode();

        // ---- 根据 stockRows 动态计算各区域纵坐标 ----
        // 其中 stockHeight = 20 + stockRows * 18，其余区域均以此为基准向下偏移
        final int stockHeight = 20 + stockRows * 18;
        this.stockRows = stockRows;
        this.gridY     = stockHeight + 20;
        this.resultY   = stockHeight + 38;
        this.blankY    = stockHeight + 20;
        this.encodedY  = stockHeight + 56;
        this.invY      = stockHeight + 102;
        this.hotbarY   = stockHeight + 164;
        this.guiHeight = stockHeight + 186;

        // ---- 合成结果槽 ----
        addSlot(new Slot(craftResult, 0, RESULT_X, resultY) {
            // Neither placing nor taking is allowed, so vanilla click handling never moves a real
            // item here; clicked writes ghost results itself in every mode but crafting.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player p) { return false; }
        });

        // ---- 九宫格合成区（幽灵槽） ----
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row-major index, so row 1 col 2 gives 5, matching the order asCraftInput and the
                // saved craft slots use.
                int idx = col + row * 3;
                addSlot(new Slot(craftMatrix, idx, GRID_X + col * 18, gridY + row * 18) {
                    // Placement is refused so only clicked can fill a cell, with a copy; pickup is
                    // still allowed by the slot but clicked intercepts grid clicks before vanilla
                    // logic runs.
                    @Override public boolean mayPlace(ItemStack stack) { return false; }
                });
            }
        }

        // ---- 空白样板槽 ----
        addSlot(new Slot(blankContainer, 0, BLANK_X, blankY) {
            // Same blank-pattern rule as blankContainer, checked here for player placement.
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof BlankPatternItem;
            }
        });
        // ---- 编码样板产物槽（仅取出） ----
        addSlot(new Slot(encodedContainer, 0, ENCODED_X, encodedY) {
            // Output only: the encoded pattern can be taken out but nothing can be put in by hand.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });

        // ---- 玩家主背包（索引 12–38） ----
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9–35 hold the main rows, so row 0 col 0 maps to
                // inventory index 9.
                addSlot(new Slot(inv, col + (row + 1) * 9, INV_X + col * 18, invY + row * 18));
            }
        }
        // ---- 快速栏（索引 39–47） ----
        for (int col = 0; col < 9; col++) {
            // Hotbar uses player inventory indices 0–8.
            addSlot(new Slot(inv, col, INV_X + col * 18, hotbarY));
        }

        // ---- 流程模式多输出幽灵槽（索引 48–49） ----
        // 对应输出 2 (x=108) 和 输出 3 (x=126)，均在 resultY
        // 通过 procOutContainer 的 index 0/1 访问，非流程模式下仍在槽位范围内
        addSlot(new Slot(procOutContainer, 0, 108, resultY) {
            // Same no-place, no-pickup rule as the result slot; clicked fills them only in process
            // mode.
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player p) { return false; }
        });
        addSlot(new Slot(procOutContainer, 1, 126, resultY) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player p) { return false; }
        });

        // ---- 同步模式数据 ----
        this.addDataSlots(new SimpleContainerData(1) {
            // Both directions go straight to the mode field, so the server value is read when
            // broadcasting and the client field is overwritten on receipt, without calling
            // setMode.
            @Override public int get(int index) { return mode; }
            @Override public void set(int index, int value) { mode = value; }
        });

        // ---- 恢复持久化槽位 ----
        if (be != null) {
            // Only non-empty saved cells are copied, leaving the other cells empty as created.
            NonNullList<ItemStack> saved = be.getCraftSlots();
            for (int i = 0; i < 9; i++) {
                if (!saved.get(i).isEmpty()) {
                    craftMatrix.setItem(i, saved.get(i).copy());
                }
            }
            // The block entity's pattern handler keeps the blank in index 0 and the encoded
            // pattern in index 1; broadcastChanges, encode and decode keep that order.
            blankContainer.setItem(0, be.getPatternHandler().getStackInSlot(0).copy());
            encodedContainer.setItem(0, be.getPatternHandler().getStackInSlot(1).copy());
            // Recomputes the result from the restored grid; manualResultSet is still false here,
            // so stonecutter and smithing results are recomputed too.
            slotsChanged(craftMatrix);
        }
    }

    /**
     * 根据客户端窗口高度（78%）估算库存行数，限制在 2–12 行之间。
     */
    private static int computeClientStockRows() {
        // 客户端侧 Minecraft.getInstance() 可直接访问，取窗口高度估算
        int screenH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        // Only 78% of the scaled screen height is budgeted for the whole menu.
        int guiScale = (int)(screenH * 0.78);
        // 根据布局公式反推行数：
        // guiHeight = 20 + stockRows*18 + 186  →  stockRows = (guiScale - 206) / 18
        int fixedH = 186; // guiHeight 中固定部分
        // For a scaled height of 400, guiScale is 312, available is 106, and 106 / 18 gives 5
        // rows; results below 2 or above 12 are clamped.
        int available = guiScale - 20 - fixedH;
        int rows = Math.max(2, Math.min(12, available / 18));
        return rows;
    }

    // ================================================================
    //  clicked — 槽位点击路由：幽灵槽只记录物品副本，不消耗真实物品
    // ================================================================

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Grid clicks never reach vanilla handling: the cell is set to a copy of the carried
        // stack, or cleared when the hand is empty or on shift-click.
        if (slotId >= SLOT_GRID && slotId <= SLOT_GRID + 8) {
            int gridIdx = slotId - SLOT_GRID;
            // Stonecutter uses only cell 0 and smithing only cells 0–2 (template, base, addition);
            // clicks on other cells are ignored.
            if (mode == MODE_STONECUTTER && gridIdx != 0) return;
            if (mode == MODE_SMITHING   && gridIdx > 2)   return;
            ItemStack carried = getCarried();
            // Carried items that fail isValidForSlot leave the cell unchanged rather than clearing
            // it.
            if (clickType != ClickType.QUICK_MOVE && !carried.isEmpty()) {
                if (!isValidForSlot(carried, gridIdx)) return;
                // Only process mode keeps counts: carrying 16 items, a left-click records 16 and a
                // right-click records 1; every other mode records a count of 1.
                int n = (mode == MODE_PROCESS)
                        ? (clickType == ClickType.PICKUP && button == 1 ? 1 : carried.getCount())
                        : 1;
                craftMatrix.setItem(gridIdx, carried.copyWithCount(n));
            } else {
                craftMatrix.setItem(gridIdx, ItemStack.EMPTY);
            }
            // Any grid change drops a manual result, so the stonecutter or smithing result is
            // recomputed from the new input.
            manualResultSet = false;
            slotsChanged(craftMatrix);

        } else if (slotId == SLOT_RESULT && mode != MODE_CRAFTING) {
            // In crafting mode this branch is skipped and the click falls to super.clicked, where
            // the locked result slot does nothing.
            ItemStack carried = getCarried();
            if (clickType != ClickType.QUICK_MOVE && !carried.isEmpty()) {
                int n = (mode == MODE_PROCESS)
                        ? (clickType == ClickType.PICKUP && button == 1 ? 1 : carried.getCount())
                        : 1;
                craftResult.setItem(0, carried.copyWithCount(n));
                // Marks the result as user-chosen so slotsChanged stops overwriting it in
                // stonecutter and smithing modes.
                manualResultSet = true;
            } else {
                craftResult.setItem(0, ItemStack.EMPTY);
                manualResultSet = false;
            }

        } else if ((slotId == SLOT_PROC_OUT2 || slotId == SLOT_PROC_OUT3) && mode == MODE_PROCESS) {
            // Slot 48 maps to procOutContainer index 0 and slot 49 to index 1; outside process
            // mode these clicks go to vanilla handling and do nothing.
            int idx = slotId - SLOT_PROC_OUT2;
            ItemStack carried = getCarried();
            if (clickType != ClickType.QUICK_MOVE && !carried.isEmpty()) {
                int n = clickType == ClickType.PICKUP && button == 1 ? 1 : carried.getCount();
                procOutContainer.setItem(idx, carried.copyWithCount(n));
            } else {
                procOutContainer.setItem(idx, ItemStack.EMPTY);
            }
        } else {
            // Real slots (pattern slots and player inventory) use normal vanilla click behavior.
            super.clicked(slotId, button, clickType, player);
        }
    }

    // ================================================================
    //  slotsChanged
    // ================================================================

    @Override
    public void slotsChanged(Container container) {
        // Both sides run the recipe lookup below, so the client shows the same derived result
        // before the server syncs.
        if (level == null) return;
        // Crafting mode always recomputes, ignoring manualResultSet, because its result slot
        // cannot be set by hand.
        if (mode == MODE_CRAFTING) {
            // ---- 合成模式：用配方自动计算输出 ----
            CraftingInput input = craftMatrix.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> recipe =
                    level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
            craftResult.setItem(0, recipe
                    .map(r -> r.value().assemble(input, level.registryAccess()))
                    .orElse(ItemStack.EMPTY));
        } else if (mode == MODE_STONECUTTER) {
            // ---- 切石模式：仅在用户未手动指定输出时自动计算 ----
            if (!manualResultSet) {
                // Only cell 0 is the stonecutter input; an empty input clears the result, and the
                // first matching stonecutting recipe is used.
                ItemStack input0 = craftMatrix.getItem(0);
                if (input0.isEmpty()) {
                    craftResult.setItem(0, ItemStack.EMPTY);
                } else {
                    SingleRecipeInput ri = new SingleRecipeInput(input0);
                    Optional<RecipeHolder<StonecutterRecipe>> recipe =
                            level.getRecipeManager().getRecipeFor(RecipeType.STONECUTTING, ri, level);
                    craftResult.setItem(0, recipe
                            .map(r -> r.value().assemble(ri, level.registryAccess()))
                            .orElse(ItemStack.EMPTY));
                }
            }
        } else if (mode == MODE_SMITHING) {
            // ---- 锻造模式：仅在用户未手动指定输出时自动计算 ----
            if (!manualResultSet) {
                ItemStack template = craftMatrix.getItem(0);
                ItemStack base     = craftMatrix.getItem(1);
                ItemStack addition = craftMatrix.getItem(2);
                // Empty cells are passed as they are, so the recipe manager decides whether a
                // partial input still matches.
                SmithingRecipeInput ri = new SmithingRecipeInput(template, base, addition);
                Optional<RecipeHolder<SmithingRecipe>> recipe =
                        level.getRecipeManager().getRecipeFor(RecipeType.SMITHING, ri, level);
                craftResult.setItem(0, recipe
                        .map(r -> r.value().assemble(ri, level.registryAccess()))
                        .orElse(ItemStack.EMPTY));
            }
        }
        // 流程模式输出完全由用户手动指定，不自动刷新

        // 持久化九宫格
        if (be != null && !level.isClientSide) {
            // Saved server-side only and as copies, so later grid edits do not change what the
            // block entity holds.
            NonNullList<ItemStack> slotsCopy = NonNullList.withSize(9, ItemStack.EMPTY);
            for (int i = 0; i < 9; i++) slotsCopy.set(i, craftMatrix.getItem(i).copy());
            be.saveCraftSlots(slotsCopy);
        }
    }

    /**
     * 尝试解析当前合成网格对应的配方 ID，编码时写入样板。
     * 如果无匹配配方返回 null。
     */
    @Nullable
    private ResourceLocation resolveRecipeId() {
        // Looks up the crafting recipe again from the current grid, independent of the stored
        // result, so the ID always matches the grid at encode time.
        if (level == null) return null;
        CraftingInput input = craftMatrix.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipeOpt =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
        return recipeOpt.map(r -> r.id()).orElse(null);
    }

    // ================================================================
    //  getter / setter
    // ================================================================

    public int getMode() { return mode; }

    public void setMode(int newMode) {
        // Out-of-range values and the current mode are ignored, so nothing is cleared when the
        // same mode is chosen again.
        if (newMode < MODE_CRAFTING || newMode > MODE_PROCESS || newMode == mode) return;
        mode = newMode;
        manualResultSet = false;
        // Switching mode clears every ghost input and output, because a grid arranged for one mode
        // is not meaningful in another.
        for (int i = 0; i < 9; i++) craftMatrix.setItem(i, ItemStack.EMPTY);
        craftResult.setItem(0, ItemStack.EMPTY);
        procOutContainer.setItem(0, ItemStack.EMPTY);
        procOutContainer.setItem(1, ItemStack.EMPTY);
        // Runs whenever a block entity is present, on either side, unlike the isClientSide checks
        // elsewhere.
        if (be != null) {
            be.setMode(newMode);
            // 持久化清空的槽位，防止保存/加载时恢复旧数据
            be.saveCraftSlots(NonNullList.withSize(9, ItemStack.EMPTY));
        }
    }

    public TransientCraftingContainer getCraftMatrix() { return craftMatrix; }

    /**
     * 幽灵物品：将物品副本设置到网格指定位置，不消耗真实物品。
     */
    public void setGhostGrid(int index, ItemStack stack) {
        // Indices outside 0–8 are ignored; manualResultSet is left as it is.
        if (index >= 0 && index < 9) {
            craftMatrix.setItem(index, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        }
    }

    /**
     * 将幽灵物品设置到结果槽（slot 0）。
     * 非空物品视为手动指定输出，阻止 slotsChanged() 自动覆盖。
     */
    public void setGhostResult(ItemStack stack) {
        // Passing EMPTY clears the result and also drops the manual flag, letting slotsChanged
        // take over again.
        craftResult.setItem(0, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        manualResultSet = !stack.isEmpty();
    }

    /**
     * 将幽灵物品设置到流程模式输出槽（slot SLOT_PROC_OUT2=48 / SLOT_PROC_OUT3=49）。
     * 支持 EMPTY（清空该输出槽）。
     */
    public void setGhostOutput(int slotId, ItemStack stack) {
        // Any slotId other than 48 or 49 is ignored, and no mode check is made here.
        if (slotId == SLOT_PROC_OUT2) procOutContainer.setItem(0, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
        else if (slotId == SLOT_PROC_OUT3) procOutContainer.setItem(1, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
    }

    // ================================================================
    //  ITerminalMenu 实现
    // ================================================================

    @Override
    public void setNetworkItems(List<StorageStack<ItemStorageKey>> items) {
        // The list is stored as given, then filtered and sorted into filteredItems right away.
        this.networkItems = items;
        applyStockFilter();
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        // Null on the client, where no block entity is held.
        return be != null ? be.getNetwork() : null;
    }

    @Override
    public void sendUpdateToPlayer(ServerPlayer player) {
        // Client instances never send updates.
        if (be == null) return;
        INetwork net = be.getNetwork();
        // A missing or inactive network sends an empty list, clearing the stock display rather
        // than leaving stale entries.
        if (net == null || !net.isActive()) {
            PacketDistributor.sendToPlayer(player, new TerminalUpdatePacket(Collections.emptyList()));
            return;
        }
        Collection<StorageStack<ItemStorageKey>> stored = net.getStorage().getStored(ItemStorageChannel.INSTANCE);
        // Starts with every stored stack at its real count.
        List<StorageStack<ItemStorageKey>> all = new ArrayList<>(stored);
        // Keys of stored stacks decide which craftable items are added; a craftable item that is
        // also stored appears only once, with its stored count.
        Set<ItemStorageKey> storedKeys = new HashSet<>();
        for (StorageStack<ItemStorageKey> s : stored) {
            storedKeys.add(s.resource());
        }
        // 仅可合成、未库存的物品以数量 0 追加
        for (ItemStack craftable : net.getCrafting().getCraftableItems()) {
            // Craftable items not in storage are added with count 0, which applyStockFilter uses
            // to place them after stocked items.
            if (!craftable.isEmpty()) {
                ItemStorageKey key = ItemStorageKey.of(craftable);
                if (!storedKeys.contains(key)) {
                    all.add(new StorageStack<>(key, 0L));
                }
            }
        }
        // The full list is sent each time, not a difference from the last update.
        PacketDistributor.sendToPlayer(player, new TerminalUpdatePacket(all));
    }

    // ---- 库存搜索与滚动 ----

    public List<StorageStack<ItemStorageKey>> getFilteredStockItems() {
        return filteredItems;
    }

    /**
     * Number of skipped rows, not items.
     */
    public int getStockScrollOffset() { return stockScrollOffset; }

    public int getMaxStockScrollOffset() {
        // With 40 items and 9 columns there are ceil(4.44) = 5 rows; with 2 visible rows the
        // maximum offset is 3, and it is never below 0.
        return Math.max(0, (int) Math.ceil(filteredItems.size() / (double) STOCK_COLS) - stockRows);
    }

    public void setStockScrollOffset(int offset) {
        // Clamping here means a shrinking list after filtering cannot leave the view scrolled past
        // its end.
        stockScrollOffset = Math.max(0, Math.min(offset, getMaxStockScrollOffset()));
    }

    /**
     * 设置库存搜索文本（不区分大小写），并重置滚动位置。
     */
    public void setStockSearchText(String text) {
        // Stored in lower case because applyStockFilter compares it against lower-cased item
        // names.
        this.stockSearchText = text.toLowerCase();
        this.stockScrollOffset = 0;
        applyStockFilter();
    }

    @Nullable
    public StorageStack<ItemStorageKey> getStockStackAt(int gridIndex) {
        // Offset 2 and cell 4 give index 2 * 9 + 4 = 22; indices outside the list return null so
        // the screen can draw empty cells.
        int abs = stockScrollOffset * STOCK_COLS + gridIndex;
        return (abs >= 0 && abs < filteredItems.size()) ? filteredItems.get(abs) : null;
    }

    private void applyStockFilter() {
        // Always a fresh copy, so filtering and sorting never change networkItems.
        filteredItems = new ArrayList<>(networkItems);
        // ---- 名称过滤 ----
        if (!stockSearchText.isEmpty()) {
            // Keeps entries whose lower-cased display name contains the search text as a
            // substring.
            filteredItems.removeIf(entry -> {
                String name = entry.resource().toStack(1).getHoverName().getString().toLowerCase();
                return !name.contains(stockSearchText);
            });
        }
        // ---- 排序 ----
        Comparator<StorageStack<ItemStorageKey>> cmp;
        switch (sortMode) {
            case COUNT: cmp = Comparator.comparingLong(StorageStack::count); break;
            // Name sort compares display strings as they are, so upper- and lower-case letters
            // order by character code.
            default:    cmp = Comparator.comparing(e -> e.resource().toStack(1).getHoverName().getString()); break;
        }
        // Reversing here affects only the secondary order; the stocked-first rule below is applied
        // after it.
        if (!sortAscending) cmp = cmp.reversed();
        // 有库存的物品（count>0）始终排在仅可合成的物品（count==0）之前
        final Comparator<StorageStack<ItemStorageKey>> finalCmp = cmp;
        // Stocked items (count not 0) always come first, even when descending: counts 0, 5 and 64
        // sorted by count descending give 64, 5, then 0.
        filteredItems.sort((a, b) -> {
            boolean ka = a.count() != 0, kb = b.count() != 0;
            if (ka && !kb) return -1;
            if (!ka && kb) return 1;
            return finalCmp.compare(a, b);
        });
    }

    // ================================================================
    //  broadcastChanges — 持久化样板槽 + 定期推送库存更新
    // ================================================================

    @Override
    public void broadcastChanges() {
        // The vanilla broadcast runs first on both sides; the work below is server-only.
        super.broadcastChanges();
        if (be == null || level.isClientSide) return;
        // Mirrors the real blank and encoded items into the block entity on every broadcast, so
        // items taken or inserted by hand are saved without a separate hook.
        be.getPatternHandler().setStackInSlot(0,
                blankContainer.getItem(0).copy());
        be.getPatternHandler().setStackInSlot(1,
                encodedContainer.getItem(0).copy());
        // 每 10 tick 推送一次库存更新给所有打开此菜单的玩家
        if (level.getGameTime() % 10 == 0) {
            // The game time check sends at most once per 10 ticks, and only to players whose open
            // menu is this exact instance.
            for (Player p : level.players()) {
                if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                    sendUpdateToPlayer(sp);
                }
            }
        }
    }

    // ================================================================
    //  编码
    // ================================================================

    public boolean encode() {
        // Server-only; the client returns false without changing anything.
        if (be == null || level.isClientSide) return false;
        ItemStack result = craftResult.getItem(0);
        // Process mode accepts an encode if any of its three outputs is set; every other mode
        // needs the result slot.
        if (mode == MODE_PROCESS) {
            // 流程模式：result 槽和 proc 输出槽都要检查
            boolean hasAnyOutput = !result.isEmpty()
                    || !procOutContainer.getItem(0).isEmpty()
                    || !procOutContainer.getItem(1).isEmpty();
            if (!hasAnyOutput) return false;
        } else { if (result.isEmpty()) return false; }
        ItemStack blank = blankContainer.getItem(0);
        // The blank must be a blank pattern item and the encoded slot empty, so an existing
        // encoded pattern is never overwritten.
        if (blank.isEmpty() || !(blank.getItem() instanceof BlankPatternItem)) return false;
        if (!encodedContainer.getItem(0).isEmpty()) return false;

        // 消耗空白样板
        blank.shrink(1);
        // The blank is used up before the mode-specific checks below, so each later failure path
        // calls rollbackBlank to return it.
        blankContainer.setItem(0, blank.isEmpty() ? ItemStack.EMPTY : blank);

        ItemStack encoded;
        // Crafting patterns keep all nine cells in position, including empty ones, plus the result
        // and the recipe ID, which may be null.
        if (mode == MODE_CRAFTING) {
            // 合成模式：记录精确网格 + 源配方 ID
            NonNullList<ItemStack> inputs = NonNullList.withSize(9, ItemStack.EMPTY);
            for (int i = 0; i < 9; i++) inputs.set(i, craftMatrix.getItem(i).copy());
            ResourceLocation recipeId = resolveRecipeId();
            encoded = CraftingPatternItem.encode(blank, inputs, result.copy(), recipeId, level.registryAccess());
        } else if (mode == MODE_STONECUTTER) {
            // Stonecutter patterns store only the cell-0 input and the result, with type 1.
            List<ItemStack> sc1 = new java.util.ArrayList<>();
            ItemStack s = craftMatrix.getItem(0);
            if (!s.isEmpty()) sc1.add(s.copy());
            // An empty input means nothing to encode, so the blank is returned and nothing is
            // produced.
            if (sc1.isEmpty()) { rollbackBlank(); return false; }
            encoded = ProcessPatternItem.encode(1, sc1, List.of(result.copy()), level.registryAccess());
        } else if (mode == MODE_SMITHING) {
            // Smithing patterns keep only non-empty cells among 0–2, in template, base, addition
            // order, with type 2.
            List<ItemStack> smChk = new java.util.ArrayList<>();
            for (int i = 0; i <= 2; i++) {
                ItemStack s = craftMatrix.getItem(i);
                if (!s.isEmpty()) smChk.add(s.copy());
            }
            if (smChk.isEmpty()) { rollbackBlank(); return false; }
            encoded = ProcessPatternItem.encode(2, smChk, List.of(result.copy()), level.registryAccess());
        } else {
            // Process patterns drop empty cells, so inputs are stored packed rather than by grid
            // position, with type 3.
            List<ItemStack> pi = new java.util.ArrayList<>();
            for (int i = 0; i < 9; i++) {
                ItemStack s = craftMatrix.getItem(i);
                if (!s.isEmpty()) pi.add(s.copy());
            }
            if (pi.isEmpty()) { rollbackBlank(); return false; }
            // Outputs are collected in the order result, output 2, output 3, skipping empty ones.
            List<ItemStack> pout = new java.util.ArrayList<>();
            if (!result.isEmpty()) pout.add(result.copy());
            // 流程模式多输出：追加第 2、3 个输出（从 procOutContainer 读取）
            ItemStack proc2 = procOutContainer.getItem(0);
            ItemStack proc3 = procOutContainer.getItem(1);
            if (!proc2.isEmpty()) pout.add(proc2.copy());
            if (!proc3.isEmpty()) pout.add(proc3.copy());
            if (pout.isEmpty()) { rollbackBlank(); return false; }
            encoded = ProcessPatternItem.encode(3, pi, pout, level.registryAccess());
        }

        // The new pattern goes to the encoded slot and both pattern slots are saved at once,
        // instead of waiting for the next broadcast.
        encodedContainer.setItem(0, encoded);
        be.getPatternHandler().setStackInSlot(0,
                blankContainer.getItem(0).copy());
        be.getPatternHandler().setStackInSlot(1,
                encodedContainer.getItem(0).copy());
        be.setChanged();
        return true;
    }

    /**
     * Only checks modes with fixed input roles; crafting and process modes, and cells outside the
     * checked ranges, accept any item.
     */
    private boolean isValidForSlot(ItemStack stack, int gridIdx) {
        if (stack.isEmpty()) return true;
        // A stonecutter input is valid if it matches the first ingredient of at least one
        // stonecutting recipe, which scans every stonecutting recipe on each click.
        if (mode == MODE_STONECUTTER && gridIdx == 0) {
            return level.getRecipeManager()
                .getAllRecipesFor(RecipeType.STONECUTTING).stream()
                .anyMatch(r -> {
                    var ing = r.value().getIngredients();
                    return !ing.isEmpty() && ing.get(0).test(stack);
                });
        }
        // Each of the three smithing cells is checked against its own role in any smithing recipe.
        if (mode == MODE_SMITHING && gridIdx < 3) {
            return level.getRecipeManager()
                .getAllRecipesFor(RecipeType.SMITHING).stream()
                .anyMatch(r -> matchesSmithingSlot(r.value(), stack, gridIdx));
        }
        return true;
    }

    /**
     * Slot 0 is the template, 1 the base and 2 the addition; any other index matches nothing.
     */
    private static boolean matchesSmithingSlot(
            SmithingRecipe r, ItemStack stack, int slot) {
        return switch (slot) {
            case 0 -> r.isTemplateIngredient(stack);
            case 1 -> r.isBaseIngredient(stack);
            case 2 -> r.isAdditionIngredient(stack);
            default -> false;
        };
    }

    /** 编码失败时退回已消耗的空白样板 */
    private void rollbackBlank() {
        // When the shrink emptied the slot, a fresh single blank pattern is created; otherwise the
        // existing stack grows by one.
        ItemStack rollback = blankContainer.getItem(0);
        if (rollback.isEmpty()) {
            blankContainer.setItem(0, new ItemStack(GreatStorageModItems.BLANK_PATTERN.get()));
        } else {
            rollback.grow(1);
        }
    }

    // ================================================================
    //  解码
    // ================================================================

    /**
     * 将 encodedContainer 中的已编码样板解码回网格，并退回一个空白样板。
     *
     * @return true 若解码成功
     */
    public boolean decode() {
        // Server-only, like encode.
        if (be == null || level.isClientSide) return false;
        ItemStack encoded = encodedContainer.getItem(0);
        if (encoded.isEmpty()) return false;
        // Patterns that are not encoded, or of another item type, return false and leave every
        // slot unchanged.
        if (encoded.getItem() instanceof CraftingPatternItem && CraftingPatternItem.isEncoded(encoded)) {
            // setMode clears the grid and outputs first, unless the mode was already crafting, in
            // which case the cells are overwritten below.
            setMode(MODE_CRAFTING);
            NonNullList<ItemStack> inputs = CraftingPatternItem.getInputs(encoded, level.registryAccess());
            // All nine stored cells are written back in position, then the result is recomputed
            // from the recipe instead of read from the pattern.
            for (int i = 0; i < 9; i++) craftMatrix.setItem(i, inputs.get(i).copy());
            manualResultSet = false;
            slotsChanged(craftMatrix); // 按配方重新计算结果
        } else if (encoded.getItem() instanceof ProcessPatternItem && ProcessPatternItem.isEncoded(encoded)) {
            // Type 1 maps to stonecutter and 2 to smithing; any other type, including 3, opens
            // process mode.
            int type = ProcessPatternItem.getType(encoded);
            switch (type) {
                case 1  -> setMode(MODE_STONECUTTER);
                case 2  -> setMode(MODE_SMITHING);
                default -> setMode(MODE_PROCESS);
            }
            List<ItemStack> inputs = ProcessPatternItem.getInputs(encoded, level.registryAccess());
            // Stored inputs refill cells from 0 upward, and cells past the stored list are
            // cleared.
            for (int i = 0; i < 9; i++) {
                craftMatrix.setItem(i, i < inputs.size() ? inputs.get(i).copy() : ItemStack.EMPTY);
            }
            // 多输出恢复：输出 0/1/2 分别恢复到 result 槽、procOutContainer[0]、procOutContainer[1]
            List<ItemStack> outputs = ProcessPatternItem.getOutputs(encoded, level.registryAccess());
            // Outputs are restored by list position: the first to the result slot, the second and
            // third to the process output slots.
            craftResult.setItem(0, outputs.size() > 0 ? outputs.get(0).copy() : ItemStack.EMPTY);
            procOutContainer.setItem(0, outputs.size() > 1 ? outputs.get(1).copy() : ItemStack.EMPTY);
            procOutContainer.setItem(1, outputs.size() > 2 ? outputs.get(2).copy() : ItemStack.EMPTY);
            // A restored result counts as manual so slotsChanged keeps it; stonecutter and
            // smithing patterns always set the flag.
            manualResultSet = !craftResult.getItem(0).isEmpty();
            // 切石/锻造 模式：保留样板中的结果，阻止 slotsChanged 自动覆盖
            if (type == 1 || type == 2) manualResultSet = true;
        } else {
            return false;
        }
        // The encoded pattern is consumed before one blank is handed back.
        encodedContainer.setItem(0, ItemStack.EMPTY);

        // 退回空白样板
        ItemStack blank = blankContainer.getItem(0);
        // Same return rule as rollbackBlank: create one blank if the slot is empty, otherwise grow
        // the stack by one.
        if (blank.isEmpty()) {
            blankContainer.setItem(0, new ItemStack(GreatStorageModItems.BLANK_PATTERN.get()));
        } else {
            blank.grow(1);
        }

        // Pattern slots, grid and mode are all saved here because decode changes all three at
        // once.
        be.getPatternHandler().setStackInSlot(0,
                blankContainer.getItem(0).copy());
        be.getPatternHandler().setStackInSlot(1, ItemStack.EMPTY);

        NonNullList<ItemStack> slotsCopy = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < 9; i++) slotsCopy.set(i, craftMatrix.getItem(i).copy());
        be.saveCraftSlots(slotsCopy);
        be.setMode(mode);
        be.setChanged();
        return true;
    }

    // ================================================================
    //  其他工具方法
    // ================================================================

    /** 清空九宫格、结果槽和流程输出槽 */
    public void clearGrid() {
        // Clears locally on both sides; only the server instance also saves the empty grid.
        for (int i = 0; i < 9; i++) craftMatrix.setItem(i, ItemStack.EMPTY);
        craftResult.setItem(0, ItemStack.EMPTY);
        procOutContainer.setItem(0, ItemStack.EMPTY);
        procOutContainer.setItem(1, ItemStack.EMPTY);
        manualResultSet = false;
        if (be != null && !level.isClientSide) {
            be.saveCraftSlots(NonNullList.withSize(9, ItemStack.EMPTY));
            be.setChanged();
        }
    }

    /** 当前合成结果物品 */
    public ItemStack getCraftResultStack() {
        return craftResult.getItem(0);
    }

    /**
     * 是否存在任意输出：结果槽，或流程模式下的额外输出槽（48/49）。
     */
    public boolean hasAnyOutput() {
        // Uses the same test as encode(), so a screen can enable its encode button on the same
        // condition.
        if (!craftResult.getItem(0).isEmpty()) return true;
        if (mode == MODE_PROCESS) {
            return !procOutContainer.getItem(0).isEmpty() || !procOutContainer.getItem(1).isEmpty();
        }
        return false;
    }

    // ================================================================
    //  Shift+点击（QUICK_MOVE）
    // ================================================================

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // 结果槽：不支持 shift 点击
        if (index == SLOT_RESULT) {
            // Ghost slots hold no real items, so shift-click on them moves nothing.
            return ItemStack.EMPTY;
        }
        // 网格槽：不支持 shift 点击
        if (index >= SLOT_GRID && index <= SLOT_GRID + 8) {
            return ItemStack.EMPTY;
        }
        // 流程输出槽（48/49）：不支持 shift 点击
        if (index == SLOT_PROC_OUT2 || index == SLOT_PROC_OUT3) {
            return ItemStack.EMPTY;
        }

        ItemStack result = ItemStack.EMPTY;
        // Only real slots reach this point: the two pattern slots and the player inventory.
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return result;
        ItemStack stack = slot.getItem();
        result = stack.copy();

        // 空白样板槽 / 编码产物槽：移回玩家背包
        if (index == SLOT_BLANK || index == SLOT_ENCODED) {
            // Pattern slots empty into the whole player inventory range, main rows first.
            if (!this.moveItemStackTo(stack, SLOT_INV, SLOT_HOTBAR + 9, false)) return ItemStack.EMPTY;
        }
        // 空白样板：移入空白样板槽
        else if (stack.getItem() instanceof BlankPatternItem) {
            // Any blank pattern shift-clicked from the inventory goes to the single blank slot,
            // ahead of the normal inventory-to-hotbar swap.
            if (!this.moveItemStackTo(stack, SLOT_BLANK, SLOT_ENCODED, false)) return ItemStack.EMPTY;
        }
        else if (index < SLOT_HOTBAR) {
            // 主背包 → 快速栏
            if (!this.moveItemStackTo(stack, SLOT_HOTBAR, SLOT_HOTBAR + 9, false)) return ItemStack.EMPTY;
        } else {
            // 快速栏 → 主背包
            if (!this.moveItemStackTo(stack, SLOT_INV, SLOT_HOTBAR, false)) return ItemStack.EMPTY;
        }

        // Standard vanilla ending: an unchanged count returns EMPTY, which stops repeated
        // shift-click moves.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // Client instances have no block entity and always stay open; the server decides when to
        // close.
        if (be == null) return true;
        // 3D 距离 < 8 格
        if (player.distanceToSqr(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5) >= 64) return false;
        // Beyond 8 blocks from the block centre (squared distance 64) the menu closes; with no
        // network there is no permission check.
        var net = be.getNetwork();
        return net == null || net.getPermissions(player).blocks();
    }
}
