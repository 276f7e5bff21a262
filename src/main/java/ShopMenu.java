public class ShopMenu {

    /**
     * Used in place of setupTabs alone when the list is filled for state 28: after setupTabs has
     * hidden the groups of panel 56 that don't match tab type n, it turns elements 19 and 20 back
     * on, shows 11 and 12 except for types 6 and 10, and shows 14 and 15 except for type 5.
     * Because setupTabs first makes every element 0 to 35 visible, these calls only settle the
     * final state of six elements.
     */
    public static void updateTabVisibility(int n) {
        setupTabs(n);
        Gui.setVisible(56, 19, true);
        Gui.setVisible(56, 20, true);
        Gui.setVisible(56, 11, n != 6 && n != 10);
        Gui.setVisible(56, 12, n != 6 && n != 10);
        Gui.setVisible(56, 15, n != 5);
        Gui.setVisible(56, 14, n != 5);
    }

    /**
     * Blinks Game.blinkElement of panel 27 while a cycle started by beginCycle is active, for at
     * most n2 * 2 phase changes, that is n2 full on/off blinks; onStateChange calls it each frame
     * with n = 1000 and n2 = 5, which allows ten changes. Effects.blink(n) gives the wanted phase,
     * and only when it differs from blinkOn is the element updated, the scene flagged with 8 and
     * the change counted, so frames inside one phase do nothing.
     */
    public static void advanceCounter(int n, int n2) {
        if (Game.blinkActive && Game.blinkCount < n2 * 2) {
            final boolean blink = Effects.blink(n);
            if (blink != Game.blinkOn) {
                // The element takes the phase stored so far and the new phase is stored just
                // after, so the visible state follows blinkOn as it stood before this change.
                Gui.setVisible(27, Game.blinkElement, Game.blinkOn);
                SceneController.setFlags(8);
                Game.blinkOn = blink;
                ++Game.blinkCount;
            }
        }
    }

    /**
     * Divides property 24 of the unit that World.findUnit(1, 0, n, false) returns by ten; the byte
     * cast keeps only the low eight bits, so a quotient above 127 (a property of 1280 or more)
     * wraps to a negative value. The unit found must be non-null, since get is called on it
     * directly.
     */
    static byte getDisplayPercent(final int n) {
        return (byte)(World.findUnit(1, 0, n, false).get(24) / 10);
    }

    static void setHintVisible(final boolean b) {
        // Shows or hides elements 16 to 18 of panel 60 together; openShop calls it with true every
        // time it lays out a shop.
        Gui.setRangeVisible(60, 16, 18, b);
    }

    // table entries are stored XOR-masked with 0xFFFFFFEF
    public static final int getTableValue(final int n) {
        // The row is the player's level minus one, capped at the last row, so level 1 reads row 0
        // and any level past the table reads the last row; a level of 0 or less gives row -1 and
        // throws. The same mask constant unmasks productTable entries in getItemPrice and
        // getItemCost.
        return Game.levelTable[Platform.min(Game.levelTable.length, Player.level()) - 1][n] ^ 0xFFFFFFEF;
    }

    /**
     * Rebuilds the per-row arrays that pushItemArrays binds, one entry per item of Game.shopItems
     * in list order, so it must run after the list is filled and before pushItemArrays. Each row
     * gets a back frame (31 when unlocked, 33 when not), a name id, a level text from property 13,
     * a sprite id, unlocked and locked flags, a selectable flag, a badge, and the colour of
     * element 7 of panel 56; itemAltColors keeps the zeros it is allocated with.
     */
    public static void buildItemArrays() {
        final int size = Game.shopItems.size();
        Game.itemBackFrames = new short[size];
        Game.itemNameIds = new short[size];
        Game.itemLevelTexts = new String[size];
        Game.itemSpriteIds = new short[size];
        Game.itemUnlocked = new short[size];
        Game.itemLocked = new short[size];
        Game.itemBadges = new short[size];
        Game.itemHiddenFlags = new short[size];
        Game.itemShownFlags = new short[size];
        Game.itemAltColors = new short[size];
        Game.itemColors = new short[size];
        // Selecting element 7 of panel 56 loads its colour into Gui.selColor, which is read once
        // here and reused for every row.
        Gui.select(56, 7);
        final int color = Gui.selColor;
        Game.itemSelectable = new short[size];
        for (int n = 0; n < size; ++n) {
            final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n);
            Game.itemBackFrames[n] = (short)(isUnlocked(battleUnit) ? 31 : 33);
            Game.itemNameIds[n] = (short)battleUnit.nameId;
            Game.itemLevelTexts[n] = Game.formatText(336, String.valueOf(battleUnit.get(13)));
            Game.itemSpriteIds[n] = (short)battleUnit.spriteId;
            Game.itemUnlocked[n] = unlockFlag(battleUnit);
            // itemLocked is the complement of itemUnlocked (1 - 1 = 0, 1 - 0 = 1), so a column
            // bound to one always shows the reverse of a column bound to the other.
            Game.itemLocked[n] = (short)(1 - Game.itemUnlocked[n]);
            // A row is selectable only when the item is unlocked and the screen is not read-only;
            // populateListSimple and populateEquipList bind the list with this array as its
            // per-row flags.
            Game.itemSelectable[n] = (short)((Game.itemUnlocked[n] == 1 && !Game.readOnlyMode) ? 1 : 0);
            Game.itemHiddenFlags[n] = 0;
            Game.itemShownFlags[n] = 1;
            Game.itemColors[n] = (short)color;
            // Badges depend on the state: in state 28 (unless read-only) a badge means Inventory
            // still has at least one available entry for the unit's kind; in state 22 it marks
            // unlocked items that Inventory reports as new. In any other state, and for kinds
            // other than 1, 2, 7, 8 and 9 in state 28, the badge keeps the 0 it was allocated
            // with.
            switch (Game.state) {
                case 28: {
                    if (Game.readOnlyMode) {
                        Game.itemBadges[n] = 0;
                        break;
                    }
                    switch (battleUnit.kind) {
                        case 1: {
                            Game.itemBadges[n] = (short)((Inventory.availableUnits(battleUnit) > 0) ? 1 : 0);
                            break;
                        }
                        case 2: {
                            Game.itemBadges[n] = (short)((Inventory.availableBuildings(battleUnit) > 0) ? 1 : 0);
                            break;
                        }
                        case 7: {
                            Game.itemBadges[n] = (short)((Inventory.availableAnimals(battleUnit) > 0) ? 1 : 0);
                            break;
                        }
                        case 8: {
                            Game.itemBadges[n] = (short)((Inventory.availableItems(battleUnit) > 0) ? 1 : 0);
                            break;
                        }
                        case 9: {
                            Game.itemBadges[n] = (short)((Inventory.availableExtras(battleUnit) > 0) ? 1 : 0);
                            break;
                        }
                    }
                    break;
                }
                case 22: {
                    Game.itemBadges[n] = (short)((Game.itemUnlocked[n] != 1 || !Inventory.isNew(battleUnit)) ? 0 : 1);
                    break;
                }
            }
        }
    }

    /**
     * Starts the blink for currency n and, when the op gate is open (opActive left true by
     * tryRefresh or tryBeginOp), shows error elements 11 and 12 of panel 60 with text 2170 filled
     * with the shortfall n2 and the currency's label, and clears errorPending so a queued error
     * isn't shown twice. Both reportShortfall and the queued path in openShopAlt and
     * refreshShopView call it. Sound 67 plays even when the gate is closed and no message appears.
     */
    static void showPurchaseError(final int n, final int n2) {
        beginCycle(n);
        if (tryEndOp()) {
            Game.errorPending = false;
            Gui.setVisible(60, 12, true);
            Gui.setVisible(60, 11, true);
            // Currencies 0 to 3 get the same labels getCurrencyLabel gives them in gem mode; any
            // other currency leaves n3 at -1, so the elements appear but their text is left as it
            // was.
            int n3 = -1;
            switch (n) {
                case 0: {
                    n3 = 358;
                    break;
                }
                case 1: {
                    n3 = 359;
                    break;
                }
                case 2: {
                    n3 = 357;
                    break;
                }
                case 3: {
                    n3 = 356;
                    break;
                }
                default: {
                    n3 = -1;
                    break;
                }
            }
            if (n3 != -1) {
                Gui.setText(60, 12, Game.formatArgs(2170, new String[] { Game.formatNumber(n2, false), Text.get(n3) }));
            }
        }
        Effects.playSound(67);
    }

    /**
     * tryBeginOp and tryEndOp form a one-bit gate on Game.opActive: each returns true only when it
     * flips the flag, so two begins in a row give true and then false. tryRefresh opens the gate
     * while hiding the error elements and showPurchaseError closes it while showing them, so at
     * most one error message is shown between refreshes.
     */
    static boolean tryBeginOp() {
        if (!Game.opActive) {
            Game.opActive = true;
            return true;
        }
        return false;
    }

    /**
     * Hides the error message and stops the blink only when the gate was closed; if the gate is
     * already open the message is already hidden and nothing happens. It runs before each tap is
     * handled, on leaving the screen and before each deferred tab refresh.
     */
    static void tryRefresh() {
        if (tryBeginOp()) {
            resetGate();
            Gui.setVisible(60, 12, false);
            Gui.setVisible(60, 11, false);
        }
    }

    /**
     * True only for kind 8 items whose property 37 lies in 34 to 67 inclusive, so 34 and 67 count
     * while 33 and 68 do not. filterItemList leaves these out of tab 5, and populateEquipList
     * flags them per row.
     */
    static boolean isSpecialItem(final BattleUnit battleUnit) {
        if (battleUnit.kind == 8) {
            final int special = battleUnit.get(37);
            return special >= 34 && special <= 67;
        }
        return false;
    }

    /**
     * Refills Game.shopItems from Game.allItems in allItems order with the items that belong to
     * tab type n; a type with no case (11 and above) leaves the list empty. Tabs 0 to 3 take kind
     * 2 items by property 21, tab 4 featured items whose text count is under 10, tab 5 kind 8
     * items that are not special, tabs 6 to 8 items passing a Services kind test at inventory
     * stage 1, and tabs 9 and 10 go by kind alone.
     */
    public static void filterItemList(final int n) {
        Game.shopItems.removeAllElements();
        switch (n) {
            case 0: {
                for (int i = 0; i < Game.allItems.size(); ++i) {
                    final BattleUnit battleUnit = (BattleUnit)Game.allItems.elementAt(i);
                    // isBlockedItem is true only for kind 2 items missing from Game.excludedIds,
                    // so tabs 0 to 3 list kind 2 items minus the excluded ones.
                    if (battleUnit.get(21) == 0 && isBlockedItem(battleUnit)) {
                        Game.shopItems.addElement(battleUnit);
                    }
                }
                break;
            }
            case 1: {
                for (int j = 0; j < Game.allItems.size(); ++j) {
                    final BattleUnit battleUnit2 = (BattleUnit)Game.allItems.elementAt(j);
                    if (battleUnit2.get(21) == 8 && isBlockedItem(battleUnit2)) {
                        Game.shopItems.addElement(battleUnit2);
                    }
                }
                break;
            }
            case 2: {
                for (int k = 0; k < Game.allItems.size(); ++k) {
                    final BattleUnit battleUnit3 = (BattleUnit)Game.allItems.elementAt(k);
                    // Tab 2 takes both property-21 values 1 and 10.
                    if ((battleUnit3.get(21) == 1 || battleUnit3.get(21) == 10) && isBlockedItem(battleUnit3)) {
                        Game.shopItems.addElement(battleUnit3);
                    }
                }
                break;
            }
            case 3: {
                for (int l = 0; l < Game.allItems.size(); ++l) {
                    final BattleUnit battleUnit4 = (BattleUnit)Game.allItems.elementAt(l);
                    // Property-21 values 2 to 6 all belong to tab 3; any other value falls through
                    // the switch and the item is skipped.
                    switch (battleUnit4.get(21)) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            if (isBlockedItem(battleUnit4)) {
                                Game.shopItems.addElement(battleUnit4);
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 4: {
                for (int n2 = 0; n2 < Game.allItems.size(); ++n2) {
                    final BattleUnit battleUnit5 = (BattleUnit)Game.allItems.elementAt(n2);
                    // Text.countOf on property 6 must be below 10, so a featured item drops out of
                    // tab 4 once that count reaches 10.
                    if (isFeatured(battleUnit5) && Text.countOf(battleUnit5.get(6)) < 10) {
                        Game.shopItems.addElement(battleUnit5);
                    }
                }
                break;
            }
            case 5: {
                for (int n3 = 0; n3 < Game.allItems.size(); ++n3) {
                    final BattleUnit battleUnit6 = (BattleUnit)Game.allItems.elementAt(n3);
                    if (battleUnit6.kind == 8 && !isSpecialItem(battleUnit6)) {
                        Game.shopItems.addElement(battleUnit6);
                    }
                }
                break;
            }
            case 6: {
                for (int n4 = 0; n4 < Game.allItems.size(); ++n4) {
                    final BattleUnit battleUnit7 = (BattleUnit)Game.allItems.elementAt(n4);
                    // Only items at inventory stage 1 are taken; items in Game.lockedIds are still
                    // listed in state 22 but left out in every other state.
                    if (Services.isFirstKind(battleUnit7) && Inventory.stage(battleUnit7) == 1 && (Game.state == 22 || !isLocked(battleUnit7))) {
                        Game.shopItems.addElement(battleUnit7);
                    }
                }
                break;
            }
            case 7: {
                for (int n5 = 0; n5 < Game.allItems.size(); ++n5) {
                    final BattleUnit battleUnit8 = (BattleUnit)Game.allItems.elementAt(n5);
                    if (Services.isSecondKind(battleUnit8) && Inventory.stage(battleUnit8) == 1 && (Game.state == 22 || !isLocked(battleUnit8))) {
                        Game.shopItems.addElement(battleUnit8);
                    }
                }
                break;
            }
            case 8: {
                for (int n6 = 0; n6 < Game.allItems.size(); ++n6) {
                    final BattleUnit battleUnit9 = (BattleUnit)Game.allItems.elementAt(n6);
                    if (Services.isThirdKind(battleUnit9) && Inventory.stage(battleUnit9) == 1 && (Game.state == 22 || !isLocked(battleUnit9))) {
                        Game.shopItems.addElement(battleUnit9);
                    }
                }
                break;
            }
            case 9: {
                for (int n7 = 0; n7 < Game.allItems.size(); ++n7) {
                    final BattleUnit battleUnit10 = (BattleUnit)Game.allItems.elementAt(n7);
                    if (battleUnit10.kind == 9) {
                        Game.shopItems.addElement(battleUnit10);
                    }
                }
                break;
            }
            case 10: {
                for (int n8 = 0; n8 < Game.allItems.size(); ++n8) {
                    final BattleUnit battleUnit11 = (BattleUnit)Game.allItems.elementAt(n8);
                    if (battleUnit11.kind == 7) {
                        Game.shopItems.addElement(battleUnit11);
                    }
                }
                break;
            }
        }
    }

    public static void setupMenuButtons() {
        Gui.setVisible(40, 7, false);
        Gui.setVisible(40, 3, false);
        Gui.setVisible(40, 8, true);
        Gui.setVisible(40, 9, true);
        Gui.setVisible(40, 10, true);
        Gui.setVisible(40, 11, true);
        Gui.setVisible(40, 12, true);
        Gui.setVisible(40, 13, true);
        Gui.setVisible(40, 14, true);
        if (!Game.hideExtras) {
            Gui.setVisible(40, 15, true);
            Gui.setVisible(40, 16, true);
        }
        else {
            Gui.setVisible(40, 15, false);
            Gui.setVisible(40, 16, false);
        }
    }

    /**
     * Fills the list for tab type 10. In states 22 and 41 it sets the tab's elements and filters
     * the items, in state 28 Progress.prepareTab supplies them, and in any other state the current
     * shopItems is used as it stands. Each row gets a price label, a frame, the owned count,
     * property 34 minus one and a description; the list is bound with an all-ones per-row array
     * rather than Game.itemSelectable, then the shared and the page columns are pushed and the
     * list's clip offset is saved.
     */
    public static void populateItemList(final int n, final int n2) {
        switch (n) {
            case 22:
            case 41: {
                setupTabs(n2);
                filterItemList(n2);
                break;
            }
            case 28: {
                updateTabVisibility(n2);
                Progress.prepareTab(n2);
                break;
            }
        }
        Gui.setSelection(56, 4, -1);
        Gui.setScrollSpeed(56, 4, 100);
        final int size = Game.shopItems.size();
        final String[] array = new String[size];
        final short[] array2 = new short[size];
        final short[] array3 = new short[size];
        final String[] array4 = new String[size];
        final short[] array5 = new short[size];
        final String[] array6 = new String[size];
        final short[] array7 = new short[size];
        final short[] array8 = new short[size];
        for (int n3 = 0; n3 < size; ++n3) {
            final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n3);
            array5[n3] = 0;
            // Price text is filled only for unlocked items and only in states 22, 41 and 23; other
            // rows keep a null label. In state 23 a maxed item shows text 2139 instead of a price.
            if (isUnlocked(battleUnit)) {
                if (Game.state == 22 || Game.state == 41) {
                    // The label is the formatted price followed by text 358 when the item's
                    // currency is 0 and 359 for any other currency, as getCurrencyLabel labels
                    // currencies 0 and 1 in gem mode.
                    array[n3] = Game.formatNumber(Inventory.price(battleUnit, true, false), false) + Text.get((Inventory.currency(battleUnit, true) == 0) ? 358 : 359);
                }
                else if (Game.state == 23) {
                    if (Progress.isMaxed(battleUnit)) {
                        array[n3] = Text.get(2139);
                    }
                    else {
                        array[n3] = Game.formatNumber(Inventory.price(battleUnit, true, false), false) + Text.get((Inventory.currency(battleUnit, true) == 0) ? 358 : 359);
                    }
                }
            }
            array2[n3] = (short)((Inventory.currency(battleUnit, true) == 0) ? 0 : 4);
            array3[n3] = (short)battleUnit.frame;
            array4[n3] = String.valueOf(Progress.countOwned(battleUnit));
            // Property 34 is stored one lower, so a value of 1 is bound as 0.
            array7[n3] = (short)(battleUnit.get(34) - 1);
            array6[n3] = Inventory.describe(battleUnit);
            array8[n3] = 1;
        }
        // array8 holds 1 for every row, unlike the lists that bind Game.itemSelectable and so
        // depend on the unlock and read-only state.
        Gui.bindList(60, 4, 56, 13, array8, 1, true, false);
        buildItemArrays();
        pushItemArrays();
        Gui.setShortColumn(4, 0, array3);
        Gui.setTextColumn(12, 6, array);
        Gui.setTextColumn(20, 6, array4);
        Gui.setTextColumn(10, 6, array6);
        Gui.setShortColumn(4, 8, array7);
        // Saves SceneEngine.clipX so buyItem and sellItem can put the list back at this offset
        // after they rewrite a column.
        Game.savedListOffset = SceneEngine.clipX;
    }

    /**
     * Opens the shop for the current state at saved tab slot 2, first showing an error that
     * reportShortfall queued while the screen was not in shop mode, then sets title text 2074,
     * hides element 15 of panel 60 and aligns elements 20 and 19 five pixels left of element 34.
     * It differs from openShopAlt only in the saved slot.
     */
    public static void refreshShopView() {
        if (Game.errorPending) {
            Platform.log(" ShowShopErrorMessage  333333 ");
            showPurchaseError(Game.errorCurrency, Game.errorAmount);
        }
        openShop(Game.state, Game.savedTabs[2]);
        Gui.setTextId(60, 2, 2074);
        Gui.setVisible(60, 15, false);
        Gui.select(56, 34);
        Gui.alignElements(56, new int[] { 20, 19 }, Gui.selX - 5);
    }

    static boolean tryEndOp() {
        if (Game.opActive) {
            Game.opActive = false;
            return true;
        }
        return false;
    }

    /**
     * Replaces shopItems with new units built from productTable rows of category n (1 or 2, from
     * mapCategoryIndex); each carries a name id and a frame counted up from a per-category base,
     * plus a price and a reward. Any other n uses bases of 0.
     */
    static void buildCategoryItems(final int n) {
        Game.shopItems.removeAllElements();
        int n2 = 0;
        int n3 = 0;
        switch (n) {
            case 1: {
                n2 = 366;
                n3 = 67;
                break;
            }
            case 2: {
                n2 = 372;
                n3 = 73;
                break;
            }
        }
        int n4 = 0;
        // Matching rows are taken in table order and n4 counts them, so the first gets base + 0,
        // the next base + 1. getItemPrice and getItemCost find the row again with
        // findIndexForCategory(n, n4), which adds n4 to the first matching row, so one category's
        // rows must be contiguous: with category rows at 4, 5 and 6, n4 values 0 to 2 map back to
        // rows 4 to 6.
        for (int i = 0; i < Game.productTable.length; ++i) {
            if (Game.productTable[i][1] == n) {
                final BattleUnit battleUnit = new BattleUnit();
                battleUnit.nameId = n2 + n4;
                battleUnit.frame = n3 + n4;
                battleUnit.price = getItemPrice(n, n4);
                battleUnit.reward = getItemCost(n, n4);
                Game.shopItems.addElement(battleUnit);
                ++n4;
            }
        }
    }

    /**
     * Moves the highlight over the three buttons of panel 61 while the store menu is open
     * (Game.iapMenuOpen), reading one key code per call. Keys 1 and 8 close the menu and give back
     * the focus and list selection saved when it opened; keys 5 and 11 activate the highlighted
     * button and close the menu.
     */
    public static void handleNavInput() {
        final int key = Platform.keyCode();
        if (key != -1) {
            switch (key) {
                case 1:
                case 8: {
                    Game.iapMenuOpen = false;
                    Panels.focus(Game.returnPanel, Game.returnElement);
                    Game.returnPanel = -1;
                    Game.returnElement = -1;
                    SceneEngine.focusIndex = Game.savedSelection;
                    Game.focusIndex = Game.savedFocus;
                    Game.savedSelection = -1;
                    Effects.playSound(90);
                    Platform.clearKeys();
                    break;
                }
                case 3:
                // Keys 3 and 10 step the highlight 1 to 2, 0 to 1 and 2 to 0; the step from 0
                // needs a signed-in store, so without one selection 0 stays put. Each branch
                // breaks, so one key press moves once: from 1 it stops at 2 and doesn't carry on
                // to 0.
                case 10: {
                    if (Game.iapSelection == 1) {
                        Effects.playSound(91);
                        Game.iapSelection = 2;
                        Engine.highlight(61, Game.iapSelection);
                        break;
                    }
                    if (Game.iapSelection == 0 && Platform.store.isSignedIn()) {
                        Effects.playSound(91);
                        Game.iapSelection = 1;
                        Engine.highlight(61, Game.iapSelection);
                        break;
                    }
                    if (Game.iapSelection == 2) {
                        Effects.playSound(91);
                        Game.iapSelection = 0;
                        Engine.highlight(61, Game.iapSelection);
                        break;
                    }
                    break;
                }
                case 4:
                // Keys 4 and 12 step the other way: 1 to 0, 0 to 2 (signed-in store only) and 2 to
                // 1.
                case 12: {
                    if (Game.iapSelection == 1) {
                        Effects.playSound(91);
                        Game.iapSelection = 0;
                        Engine.highlight(61, Game.iapSelection);
                        break;
                    }
                    if (Game.iapSelection == 0 && Platform.store.isSignedIn()) {
                        Effects.playSound(91);
                        Game.iapSelection = 2;
                        Engine.highlight(61, Game.iapSelection);
                        break;
                    }
                    if (Game.iapSelection == 2) {
                        Effects.playSound(91);
                        Game.iapSelection = 1;
                        Engine.highlight(61, Game.iapSelection);
                        break;
                    }
                    break;
                }
                case 5:
                case 11: {
                    Engine.activate(61, Game.iapSelection);
                    Panels.focus(Game.returnPanel, Game.returnElement);
                    Game.iapMenuOpen = false;
                    break;
                }
            }
        }
    }

    /**
     * Copies the current scroll offset and the five-entry visible range into slot n so
     * setScrollPos and scrollBy can restore them when the shop is opened again; those read slot 0
     * in state 22, slot 1 in state 28 and slot 2 in state 41. Slot numbers other than 0 to 2 are
     * ignored.
     */
    static void saveScrollState(final int n) {
        switch (n) {
            case 0: {
                Game.savedScrollY[0] = Game.scrollY;
                System.arraycopy(Game.visibleRange, 0, Game.savedVisibleRange[0], 0, 5);
                break;
            }
            case 1: {
                Game.savedScrollY[1] = Game.scrollY;
                System.arraycopy(Game.visibleRange, 0, Game.savedVisibleRange[1], 0, 5);
                break;
            }
            case 2: {
                Game.savedScrollY[2] = Game.scrollY;
                System.arraycopy(Game.visibleRange, 0, Game.savedVisibleRange[2], 0, 5);
                break;
            }
        }
    }

    /**
     * Maps tab type 11 to product category 1 and type 12 to category 2; any other type gives -1.
     */
    static int mapCategoryIndex(final int n) {
        switch (n) {
            case 11: {
                return 1;
            }
            case 12: {
                return 2;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Places the tab strip of panel 64: every tab row element is hidden, then each type in
     * Game.tabTypes has its three elements (15 + type, 30 + type and 1 + type) shown and moved to
     * row i. An element is picked by the tab's type but placed by the tab's index in tabTypes;
     * with base 100, spacing 40 and types {12, 0, 5}, type 12 sits at Y 100, type 0 at 140 and
     * type 5 at 180.
     */
    static void layoutGrid() {
        Gui.setRangeVisible(64, 15, 28, false);
        Gui.setRangeVisible(64, 30, 43, false);
        Gui.setRangeVisible(64, 1, 14, false);
        Gui.select(64, 15 + Game.tabOffsets[0]);
        final int selectedHeight = Gui.selHeight;
        // Measured only while tabBaseY still holds -1: the base Y from element 0, the spacing as
        // the Y gap between elements 1 and 2, and the label offset as element 1's Y minus the
        // base. Later layouts reuse these values, so they reflect the panel as it was on the first
        // call.
        if (Game.tabBaseY == -1) {
            Gui.select(64, 0);
            Game.tabBaseY = Gui.selY;
            Gui.select(64, 1);
            final int firstY = Gui.selY;
            Gui.select(64, 2);
            Game.tabSpacing = Gui.selY - firstY;
            Gui.select(64, 1);
            Game.tabLabelOffset = Gui.selY - Game.tabBaseY;
        }
        // The scroll area is one spacing per tab tall, so 8 tabs at 40 px give 320.
        Gui.setContentHeight(Game.tabPanel, Game.tabScrollArea, Game.tabTypes.length * Game.tabSpacing);
        for (int i = 0; i < Game.tabTypes.length; ++i) {
            Gui.setVisible(64, 30 + Game.tabTypes[i], true);
            Gui.setVisible(64, 1 + Game.tabTypes[i], true);
            Gui.setElementY(64, 15 + Game.tabTypes[i], Game.tabBaseY + Game.tabSpacing * i);
            Gui.setElementY(64, 30 + Game.tabTypes[i], Game.tabBaseY + Game.tabSpacing * i + Game.tabLabelOffset);
            Gui.setElementY(64, 1 + Game.tabTypes[i], Game.tabBaseY + Game.tabSpacing * i + Game.tabLabelOffset);
        }
        // This compares references: the texts change only when tabTypes is the very
        // Game.specialTabs array that openShop assigns for state 28.
        Gui.setTextId(64, 15, (Game.tabTypes == Game.specialTabs) ? 2587 : 2088);
        Gui.setTextId(64, 21, (Game.tabTypes == Game.specialTabs) ? 2586 : 2094);
    }

    /**
     * In state 28 every item counts as unlocked. Otherwise kind 9 is unlocked, kind 7 is unlocked
     * once any is owned, and everything else needs the player level to reach property 13; at level
     * 5 an item needing 6 is locked and one needing 5 is not.
     */
    public static boolean isUnlocked(final BattleUnit battleUnit) {
        if (Game.state == 28) {
            return true;
        }
        if (battleUnit.kind == 7) {
            if (Progress.countOwned(battleUnit) == 0) {
                return battleUnit.get(13) <= Player.level();
            }
            return true;
        }
        else if (battleUnit.kind == 9) {
            return true;
        }
        else {
            return battleUnit.get(13) <= Player.level();
        }
    }

    /**
     * Binds the arrays made by buildItemArrays to the list's template columns, so it must follow
     * buildItemArrays, since clearLists leaves them null. Several columns share one array, so an
     * entry of itemLocked, itemUnlocked, itemBadges or itemHiddenFlags shows in every column it is
     * bound to.
     */
    public static void pushItemArrays() {
        Gui.setTextColumn(9, 6, Game.itemLevelTexts);
        Gui.setShortColumn(11, 0, Game.itemBackFrames);
        Gui.setShortColumn(7, 2, Game.itemNameIds);
        Gui.setShortColumn(4, 9, Game.itemSpriteIds);
        Gui.setShortColumn(7, 14, Game.itemColors);
        Gui.setShortColumn(7, 13, Game.itemAltColors);
        Gui.setShortColumn(7, 17, Game.itemAltColors);
        Gui.setShortColumn(6, 5, Game.itemLocked);
        Gui.setShortColumn(8, 5, Game.itemLocked);
        Gui.setShortColumn(9, 5, Game.itemLocked);
        Gui.setShortColumn(30, 5, Game.itemBadges);
        Gui.setShortColumn(29, 5, Game.itemBadges);
        Gui.setShortColumn(0, 5, Game.itemUnlocked);
        Gui.setShortColumn(4, 5, Game.itemUnlocked);
        // For tab type 5 in state 28 columns 15 and 14 are left unbound and listShown is false; in
        // every other case they take itemUnlocked and listShown is true.
        if (Tabs.typeAt(Game.currentTab, Game.tabTypes) == 5 && Game.state == 28) {
            Game.listShown = false;
        }
        else {
            Gui.setShortColumn(15, 5, Game.itemUnlocked);
            Gui.setShortColumn(14, 5, Game.itemUnlocked);
            Game.listShown = true;
        }
        // itemHiddenFlags holds 0 in every row, as buildItemArrays sets it, so each of these
        // columns gets 0 for all rows.
        Gui.setShortColumn(17, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(18, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(22, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(21, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(23, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(25, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(24, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(26, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(27, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(28, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(10, 5, Game.itemHiddenFlags);
        Gui.setShortColumn(31, 5, Game.itemHiddenFlags);
    }

    /**
     * Charges n2 in currency n through canAfford, which deducts on success, then adds the unit to
     * the game with its stacked setting; on failure the shortfall is reported against shop state
     * 41 and nothing is added.
     */
    public static boolean tryPurchase(final BattleUnit battleUnit, final int n, final int n2) {
        if (canAfford(n, n2)) {
            Game.addItem(battleUnit, battleUnit.isStacked());
            return true;
        }
        reportShortfall(n, n2, 41);
        return false;
    }

    /**
     * Makes elements 21 to 24 of panel 27, the elements beginCycle blinks, visible and flags the
     * scene with 8; beginCycle and resetGate call it so all four are shown when a blink starts or
     * stops.
     */
    static void hideHints() {
        Gui.setVisible(27, 23, true);
        Gui.setVisible(27, 21, true);
        Gui.setVisible(27, 22, true);
        Gui.setVisible(27, 24, true);
        SceneController.setFlags(8);
    }

    /**
     * Game.spriteAliases is a flat list of (from, to) pairs; the first pair whose first entry is n
     * gives its second entry, and an id with no pair comes back unchanged. The list must have an
     * even length, since entry i + 1 is read for each even i.
     */
    public static int mapItemId(final int n) {
        for (int i = 0; i < Game.spriteAliases.length; i += 2) {
            if (Game.spriteAliases[i] == n) {
                return Game.spriteAliases[i + 1];
            }
        }
        return n;
    }

    /**
     * Sets the five-entry visible tab window, either from n or, with restore, from the slot saved
     * for the current state.
     */
    static void setScrollPos(final int n, final boolean restore) {
        if (restore) {
            switch (Game.state) {
                case 22: {
                    // setScrollPos writes consecutive values, so a saved range has entry 1 one
                    // above entry 0 (0 and 1 at the very top); both entries 0 marks a slot that
                    // holds no saved range, and the code falls through.
                    if (Game.savedVisibleRange[0][0] == 0 && Game.savedVisibleRange[0][1] == 0) {
                        break;
                    }
                    System.arraycopy(Game.savedVisibleRange[0], 0, Game.visibleRange, 0, 5);
                    return;
                }
                case 41: {
                    if (Game.savedVisibleRange[2][0] == 0 && Game.savedVisibleRange[2][1] == 0) {
                        break;
                    }
                    System.arraycopy(Game.savedVisibleRange[2], 0, Game.visibleRange, 0, 5);
                    return;
                }
                case 28: {
                    if (Game.savedVisibleRange[1][0] == 0 && Game.savedVisibleRange[1][1] == 0) {
                        break;
                    }
                    System.arraycopy(Game.savedVisibleRange[1], 0, Game.visibleRange, 0, 5);
                    return;
                }
            }
            // With nothing saved, the window is filled from n only when scrollResetPending is set,
            // and the flag is cleared; otherwise the window keeps its current values.
            if (!Game.scrollResetPending) {
                return;
            }
            Game.scrollResetPending = false;
        }
        // Fills five consecutive tab indexes, so n = 3 gives 3, 4, 5, 6, 7; handleScroll compares
        // the cursor with entries 0 and 4 to decide when to scroll.
        for (int i = 0; i < 5; ++i) {
            Game.visibleRange[i] = n + i;
        }
    }

    /**
     * Handles keys while the tab strip has focus: confirm keys rebuild the list for the current
     * tab, and down and up keys move tabCursor with wrap-around and scroll the strip to keep the
     * cursor inside the five-row window. Nothing happens while Game.isBusy().
     */
    static void handleScroll() {
        if (Game.isBusy()) {
            return;
        }
        // Elements 23 and 24 of the menu panel show only while the strip has no focus and the list
        // has text.
        Gui.setVisible(Game.menuPanel, 23, !Game.tabFocus && SceneEngine.textCount > 0);
        Gui.setVisible(Game.menuPanel, 24, !Game.tabFocus && SceneEngine.textCount > 0);
        if (!Game.tabFocus) {
            return;
        }
        if (Platform.keyCode() != -1) {
            switch (Platform.keyCode()) {
                case 14:
                case 2:
                case 5:
                case 11: {
                    // In state 28 confirming needs a non-empty list; other states confirm anyway.
                    // The panel is rebuilt now and tabRefreshed set, so hasPendingRefresh won't
                    // rebuild it again on the next frame.
                    if (SceneEngine.textCount > 0 || Game.state != 28) {
                        Effects.playSound(90);
                        final int j = Tabs.indexOf(Game.currentTab, Game.trackedTabs);
                        refreshPanel(Game.state, Game.currentTab);
                        Game.tabRefreshed = true;
                        if (j != -1) {
                            Inventory.showArrow();
                        }
                        Game.confirmedTab = Game.tabCursor;
                        Popup.refresh();
                        Gui.setState(Game.menuPanel, Game.menuElement, 2);
                        Gui.setVisible(Game.menuPanel, 21, false);
                        Gui.setVisible(Game.menuPanel, 22, false);
                        Gui.setVisible(Game.menuPanel, 20, true);
                        break;
                    }
                    break;
                }
                case 4:
                case 12: {
                    // Moving down past the last tab wraps to the first and scrolls to the top.
                    // Otherwise, with more than five tabs, passing window entry 4 scrolls up by
                    // one tab height and moves the window so the cursor is its last row: with 8
                    // tabs and window 0 to 4, cursor 4 to 5 scrolls by -tabHeight and the window
                    // becomes 1 to 5.
                    ++Game.tabCursor;
                    if (Game.tabCursor <= Game.tabTypes.length - 1) {
                        if (Game.tabCursor > Game.visibleRange[4] && Game.tabTypes.length > 5) {
                            scrollBy(-Game.tabHeight, false);
                            setScrollPos(Game.tabCursor - 4, false);
                        }
                    }
                    else {
                        Game.tabCursor = 0;
                        scrollToIndex(Game.tabCursor, 0, true);
                    }
                    // selectNext makes the cursor the current tab but doesn't rebuild the list;
                    // the next frame's hasPendingRefresh does, because previousTab now differs and
                    // tabRefreshed is false.
                    selectNext();
                    break;
                }
                case 3:
                case 10: {
                    // Moving up mirrors this: wrapping to the last tab scrolls to it through
                    // scrollToIndex, and passing window entry 0 scrolls down by one tab height and
                    // starts the window at the cursor.
                    --Game.tabCursor;
                    if (Game.tabCursor >= 0) {
                        if (Game.tabCursor < Game.visibleRange[0] && Game.tabTypes.length > 5) {
                            scrollBy(Game.tabHeight, false);
                            setScrollPos(Game.tabCursor, false);
                        }
                    }
                    else {
                        Game.tabCursor = Game.tabTypes.length - 1;
                        scrollToIndex(Game.tabCursor, 0, true);
                    }
                    selectNext();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the unit's sprite with the second entry of each pair whose first entry matches. The
     * loop keeps going after a match and later pairs are tested against the new sprite, so with
     * pairs (a, b) then (b, c) a unit with sprite a ends at c. populateListSimple calls it per
     * row; revertMapping undoes it in handleItemTap, releaseItem and phase 1 of onStateChange.
     */
    public static void remapItemId(final BattleUnit battleUnit) {
        for (int i = 0; i < Game.spriteAliases.length; i += 2) {
            if (battleUnit.spriteId == Game.spriteAliases[i]) {
                battleUnit.setSprite(Game.spriteAliases[i + 1]);
            }
        }
    }

    /**
     * Fills the list for tab types 6 to 8; the item source works as in populateItemList. Each row
     * gets a price or, for an item in Game.lockedIds, text 2285, a Y offset from getItemY,
     * properties 28 and 29, the placed count, property 24 and properties 54 and 56. The list is
     * bound with an all-ones per-row array and the clip offset is saved for buyItem.
     */
    public static void populateShopList(final int n, final int n2) {
        Gui.setState(56, 4, 0);
        Gui.setScrollSpeed(56, 4, 100);
        switch (n) {
            case 22:
            case 41: {
                setupTabs(n2);
                filterItemList(n2);
                break;
            }
            case 28: {
                updateTabVisibility(n2);
                Progress.prepareTab(n2);
                break;
            }
        }
        final int size = Game.shopItems.size();
        final String[] array = new String[size];
        final short[] array2 = new short[size];
        final short[] array3 = new short[size];
        final String[] array4 = new String[size];
        final String[] array5 = new String[size];
        final short[] array6 = new short[size];
        final String[] array7 = new String[size];
        final String[] array8 = new String[size];
        final short[] array9 = new short[size];
        final short[] array10 = new short[size];
        final short[] array11 = new short[size];
        final short[] array12 = new short[size];
        final short[] array13 = new short[size];
        for (int n3 = 0; n3 < size; ++n3) {
            final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n3);
            array6[n3] = 0;
            if (isUnlocked(battleUnit)) {
                // An unlocked item that is also in lockedIds shows text 2285 instead of a price;
                // handleItemTap opens screen 30 for such an item rather than buying it.
                if (isLocked(battleUnit)) {
                    array[n3] = Text.get(2285);
                }
                else {
                    array[n3] = Game.formatNumber(Inventory.price(battleUnit, true, false), false) + Text.get((Inventory.currency(battleUnit, true) == 0) ? 358 : 359);
                    array6[n3] = 1;
                }
            }
            array2[n3] = (short)((Inventory.currency(battleUnit, true) == 0) ? 0 : 4);
            // getItemY with true gives 19 plus property 25, so property 3 gives 22.
            array3[n3] = (short)getItemY(battleUnit, true);
            array4[n3] = String.valueOf(battleUnit.get(28));
            array5[n3] = String.valueOf(battleUnit.get(29));
            array8[n3] = String.valueOf(Game.placedCount(battleUnit));
            array7[n3] = String.valueOf(battleUnit.get(24));
            array9[n3] = (short)battleUnit.get(54);
            array11[n3] = 1;
            array13[n3] = (short)battleUnit.get(56);
            array12[n3] = (short)(isUnlocked(battleUnit) && n != 28 ? 1 : 0);
        }
        Gui.bindList(60, 4, 56, 13, array11, 1, true, false);
        buildItemArrays();
        pushItemArrays();
        Gui.setTextColumn(12, 6, array);
        Gui.setShortColumn(16, 0, array3);
        Gui.setTextColumn(25, 6, array4);
        Gui.setTextColumn(26, 6, array5);
        Gui.setTextColumn(20, 6, array8);
        Gui.setTextColumn(28, 6, array7);
        Gui.setShortColumn(4, 10, array9);
        Gui.setShortColumn(4, 8, array13);
        Game.savedListOffset = SceneEngine.clipX;
    }

    /**
     * Fills the list for tab types 11 and 12 with units made from productTable rather than game
     * items: each row shows a name, a frame, a price labelled 359 in gem mode and 358 otherwise,
     * and the formatted reward. It resets scroll and selection, sets the tab's elements, hides
     * elements 29 and 30 of panel 56, binds the list with bindListUniform and no per-row array,
     * and sets listShown false.
     */
    public static void populateUpgradeList(final int n) {
        Gui.setScrollOffset(56, 4, 0);
        Gui.setSelection(56, 4, -1);
        Gui.setState(56, 11, 31);
        Gui.setListMode(56, 4, 9);
        Gui.setScrollSpeed(56, 4, 100);
        setupTabs(n);
        Gui.setVisible(56, 29, false);
        Gui.setVisible(56, 30, false);
        final int mapCategoryIndex = mapCategoryIndex(n);
        buildCategoryItems(mapCategoryIndex);
        final int size = Game.shopItems.size();
        final short[] array = new short[size];
        final String[] array2 = new String[size];
        final String[] array3 = new String[size];
        final String[] array4 = new String[size];
        // Only the two colour arrays are rebuilt here; the other shared row arrays keep what the
        // previous list left in them, and pushItemArrays is not called.
        Game.itemAltColors = new short[size];
        Game.itemColors = new short[size];
        Gui.select(56, 7);
        final int color = Gui.selColor;
        for (int n2 = 0; n2 < size; ++n2) {
            final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n2);
            array4[n2] = Text.get(battleUnit.nameId);
            array[n2] = (short)battleUnit.frame;
            array2[n2] = Game.formatNumber(battleUnit.price, false) + Text.get(Game.usesGems() ? 359 : 358);
            final int reward = battleUnit.reward;
            if (mapCategoryIndex == 0) {
                array3[n2] = "";
            }
            else {
                array3[n2] = Game.formatNumber(reward, false);
            }
            Game.itemColors[n2] = (short)color;
        }
        Gui.bindListUniform(60, 4, 56, 13, 1, true, false);
        Gui.setTextColumn(7, 6, array4);
        Gui.setShortColumn(4, 0, array);
        Gui.setTextColumn(12, 6, array2);
        Gui.setTextColumn(10, 6, array3);
        Gui.setShortColumn(7, 14, Game.itemColors);
        Gui.setShortColumn(7, 13, Game.itemAltColors);
        Gui.setShortColumn(7, 17, Game.itemAltColors);
        Game.listShown = false;
    }

    /**
     * Half of Inventory.price(unit, true, false), rounded up: 7 gives 4 and 8 gives 4.
     */
    static int getHalfPrice(final BattleUnit battleUnit) {
        return (Inventory.price(battleUnit, true, false) + 1) / 2;
    }

    /**
     * Buys through tryConsume with the item added to the game; on success it counts the kind
     * bonus, logs event 16 with the type id and property 3, puts the list back at the offset saved
     * by the populate method, and rewrites column 20 with every row's placed count so the new
     * count shows at once. On failure tryConsume has already reported the shortfall.
     */
    static void buyItem(final BattleUnit battleUnit) {
        if (tryConsume(battleUnit, true, true, false)) {
            grantItemBonus(battleUnit);
            Game.logEvent(new int[] { 16, battleUnit.typeId(), battleUnit.get(3) });
            SceneEngine.clipX = Game.savedListOffset;
            final int size = Game.shopItems.size();
            final String[] array = new String[size];
            BattleUnit battleUnit2 = null;
            for (int i = 0; i < size; ++i) {
                battleUnit2 = (BattleUnit)Game.shopItems.elementAt(i);
                array[i] = String.valueOf(Game.placedCount(battleUnit2));
            }
            Gui.setTextColumn(20, 6, array);
        }
    }

    /**
     * With b, the offset is taken from the state's saved slot (22 slot 0, 28 slot 1, 41 slot 2)
     * and n is ignored; without it, n is added to the current offset, so -40 moves one 40 px tab
     * up. Both paths scroll the tab panel and, when there is one, the icon panel by the same
     * amount, keeping the two lined up.
     */
    static void scrollBy(final int n, final boolean b) {
        if (b) {
            switch (Game.state) {
                case 22: {
                    Game.scrollY = Game.savedScrollY[0];
                    break;
                }
                case 28: {
                    Game.scrollY = Game.savedScrollY[1];
                    break;
                }
                case 41: {
                    Game.scrollY = Game.savedScrollY[2];
                    break;
                }
            }
            Gui.scrollPanel(Game.tabPanel, Game.scrollY);
            if (Game.iconPanel != -1) {
                Gui.scrollPanel(Game.iconPanel, Game.scrollY);
            }
        }
        else {
            Game.scrollY += n;
            Gui.scrollPanel(Game.tabPanel, Game.scrollY);
            if (Game.iconPanel != -1) {
                Gui.scrollPanel(Game.iconPanel, Game.scrollY);
            }
        }
        // After scrolling, the scroll element of each panel is put back at scrollBaseY, which
        // openShop measures at scroll 0.
        Gui.setElementY(Game.tabPanel, Game.tabScrollElement, Game.scrollBaseY);
        if (Game.iconPanel != -1) {
            Gui.setElementY(Game.iconPanel, Game.iconScrollElement, Game.scrollBaseY);
        }
    }

    /**
     * Copies the text of header element headerFirstElement + n into element 18 of panel 60;
     * openShop sets headerFirstElement per state, so n is a tab index in the current tab list.
     */
    static void updateHeader(final int n) {
        Gui.select(Game.headerPanel, Game.headerFirstElement + n);
        Gui.setText(60, 18, Text.get(Gui.selTextId));
    }

    /**
     * Starts placing an item when it may be placed: with free false a producer skips the check,
     * and anything else must pass Game.canPlace through checkItem. It then plays the menu or the
     * in-game sound and either spawns a fresh type 2 unit at the world point under screen (160,
     * 120) or makes Game.activeUnit from item.copy() with the free and bought flags set.
     */
    public static void startTransaction(final BattleUnit item, final boolean spawnNew, final boolean fromMenu, final boolean free) {
        if ((!free && Services.isProducer(item)) || checkItem(item, free, fromMenu)) {
            try {
                // The 200 ms sleep holds the calling thread before the sound and placement; an
                // interruption is ignored.
                Thread.sleep(200L);
            }
            catch (Exception ex) {}
            if (fromMenu) {
                Effects.playSound(90);
            }
            else {
                Effects.playSound(109);
            }
            if (spawnNew) {
                Game.spawnedUnit = Game.createUnit(2);
                Game.spawnedIndex = -1;
                // The screen point, scaled by Engine.scale, is turned into world coordinates in
                // Game.tmpPoint and the new unit is placed there.
                World.toWorld(Engine.scale(160), Engine.scale(120), Game.tmpPoint);
                Game.spawnedUnit.setX(Game.tmpPoint[0]);
                Game.spawnedUnit.setY(Game.tmpPoint[1]);
            }
            else {
                Game.activeUnit = item.copy();
                Game.activeUnit.setFree(free);
                Game.activeUnit.prepare();
                Game.activeUnit.setBought(fromMenu);
            }
            // Entering state 6 starts placement. If already in state 6, the unit is put on the cell
            // nearest the screen centre and the mode is switched directly. That assumes
            // activeUnit is set, which the spawnNew path does not do.
            if (Game.state != 6) {
                Engine.setState(6);
            }
            else {
                GameHelper.findNearestCell(MenuController.toScreen(160), MenuController.toScreen(120), Game.tmpPoint);
                Game.activeUnit.setTile(Game.tmpPoint[0], Game.tmpPoint[1]);
                Game.setMode(12, 2);
            }
        }
    }

    /**
     * Lays out the shop for state shopState (22, 28 or 41) on tab index n and fills its list. It
     * sets the shared panel ids, picks the tab list and the icon and header panels for the state,
     * resets scrolling, runs layoutGrid and refreshPanel, measures the tab height, and restores
     * the state's saved window and scroll offset. Any other state keeps the tab list and panels
     * from before.
     */
    static void openShop(final int shopState, final int n) {
        // The previous icon panel is hidden before iconPanel is replaced, so switching states
        // doesn't leave it on screen.
        if (Game.iconPanel != -1) {
            Panels.hide(Game.iconPanel);
        }
        Game.menuPanel = 60;
        Game.tabPanel = 64;
        Game.menuElement = 6;
        Game.tabScrollElement = 0;
        Game.tabHighlight = true;
        Game.tabFirstElement = 1;
        Game.tabMarks = Game.defaultTabMarks;
        Game.tabIconStart = 30;
        // In gem mode the strip's icons run to element 43, otherwise to 41; the gem entries are
        // hidden at the end of this method.
        Game.tabIconEnd = (Game.usesGems() ? 43 : 41);
        Game.tabScrollArea = 29;
        switch (shopState) {
            case 22: {
                Game.tabTypes = getTableBytes(0);
                Game.iconPanel = 65;
                Game.iconScrollElement = 0;
                Game.headerPanel = 64;
                Game.headerStep = 1;
                Game.headerFirstElement = 15;
                Game.headerLastElement = (Game.usesGems() ? 28 : 26);
                break;
            }
            case 28: {
                Game.tabTypes = Game.specialTabs;
                Game.iconPanel = 69;
                Game.iconScrollElement = 0;
                Game.headerPanel = 68;
                Game.headerStep = 1;
                Game.headerFirstElement = 5;
                Game.headerLastElement = 8;
                break;
            }
            case 41: {
                Game.tabTypes = getTableBytes(1);
                Game.iconPanel = -1;
                Game.iconScrollElement = -1;
                Game.headerPanel = 66;
                Game.headerStep = 1;
                Game.headerFirstElement = 8;
                Game.headerLastElement = (Game.usesGems() ? 14 : 12);
                break;
            }
        }
        Gui.scrollPanel(Game.tabPanel, 0);
        if (Game.iconPanel != -1) {
            Gui.scrollPanel(Game.iconPanel, 0);
        }
        layoutGrid();
        if (Game.iconPanel != -1 && !Game.readOnlyMode) {
            Panels.show(Game.iconPanel);
        }
        final int tab = n;
        // previousTab is set equal to currentTab so hasPendingRefresh stays false, since
        // refreshPanel below fills the list directly.
        Game.previousTab = tab;
        Game.currentTab = tab;
        Gui.select(Game.menuPanel, Game.menuElement);
        // Half the frame width of the menu element's sprite frame, kept in Game.menuHalfWidth.
        Game.menuHalfWidth = Game.sprites[Gui.selResource].frameWidth(Gui.selFrame) / 2;
        // The tab panel is scrolled to 0 again before the base Y is read, so scrollBaseY is the
        // unscrolled position that scrollBy puts the scroll element back to.
        Gui.scrollPanel(Game.tabPanel, 0);
        if (Game.scrollBaseY == -1) {
            Gui.select(Game.tabPanel, Game.tabScrollElement);
            Game.scrollBaseY = Gui.selY;
        }
        Game.scrollY = 0;
        Game.tabChanged = false;
        Tabs.mark(Game.currentTab, Game.tabMarks);
        refreshPanel(Game.state, Game.currentTab);
        setHintVisible(true);
        updateHeader(n);
        Gui.select(Game.tabPanel, Game.tabFirstElement);
        final int firstY = Gui.selY;
        Gui.select(Game.tabPanel, Game.tabFirstElement + 1);
        // Tab height is the Y gap between the first two tab elements; handleScroll scrolls by this
        // much per step.
        Game.tabHeight = Gui.selY - firstY;
        final int cursor = n;
        Game.confirmedTab = cursor;
        Game.tabCursor = cursor;
        // Restores this state's saved window and offset; with nothing saved the window keeps its
        // old values unless scrollResetPending is set (see setScrollPos).
        setScrollPos(Game.tabCursor, true);
        scrollBy(Game.tabHeight, true);
        Tabs.update();
        Gui.setState(Game.menuPanel, Game.menuElement, 2);
        Gui.setVisible(Game.menuPanel, 21, false);
        Gui.setVisible(Game.menuPanel, 22, false);
        // Without gems, the gem entries of panels 64 and 66 are hidden.
        if (!Game.usesGems()) {
            Gui.setRangeVisible(64, 27, 28, false);
            Gui.setRangeVisible(64, 42, 43, false);
            Gui.setRangeVisible(66, 13, 14, false);
            Gui.setRangeVisible(66, 21, 22, false);
            Gui.setVisible(64, 13, false);
            Gui.setVisible(64, 14, false);
            Gui.setVisible(66, 6, false);
            Gui.setVisible(66, 7, false);
        }
    }

    /**
     * Checks and charges in one step: when the balance covers n2 the amount is deducted and true
     * returned, so a true result means the payment is already taken and callers must not charge
     * again. Without gems, currency 1 is charged as currency 0. With 500 coins and n2 = 300, coins
     * drop to 200 and the result is true; with n2 = 600 nothing changes and the result is false.
     */
    static boolean canAfford(int n, final int n2) {
        if (!Game.usesGems() && n == 1) {
            n = 0;
        }
        // Currency 2 is charged against the materials and 3 against the tokens; other currencies
        // (4: no price to report) are not checked or charged, and they always report success.
        switch (n) {
            case 0: {
                if (n2 > Player.coins()) {
                    return false;
                }
                // Only a positive amount is added to counter 1; a zero price passes and leaves the
                // coins as they were.
                if (n2 > 0) {
                    Progress.addCounter(1, n2);
                }
                Player.addCoins(-n2);
                break;
            }
            case 1: {
                if (n2 > Player.gems()) {
                    return false;
                }
                Player.addGems(-n2);
                break;
            }
            case 2: {
                if (n2 > Player.materials()) {
                    return false;
                }
                Player.addPoints(-n2);
                break;
            }
            case 3: {
                if (n2 > Player.tokens()) {
                    return false;
                }
                Game.grantReward(-n2, false);
                break;
            }
        }
        return true;
    }

    /**
     * Buys through tryPurchaseChecked; on success b2 adds one to the owned count, b logs event 25
     * with property 32, and the panels are refreshed. On failure it reports the shortfall for the
     * item's currency and price against shop state 41 when the state is 23 or 41, else 22.
     */
    static boolean tryBuy(final BattleUnit battleUnit, final boolean b, final boolean b2, final boolean b3) {
        if (tryPurchaseChecked(battleUnit, b, b3)) {
            if (b2) {
                Progress.addOwned(battleUnit, 1);
            }
            if (b) {
                Game.logEvent(new int[] { 25, battleUnit.get(32) });
            }
            Panels.refresh();
            return true;
        }
        final int currency = Inventory.currency(battleUnit, b);
        reportShortfall(currency, Inventory.price(battleUnit, b, b3), (Game.state != 23 && Game.state != 41) ? 22 : 41);
        // Without gems, reportShortfall shows a plain message for currencies 0 and 1 and returns
        // at once, so the list is redrawn here: Progress.refreshState in state 23, refreshPanel in
        // the others, then the popup.
        if (!Game.usesGems() && (currency == 0 || currency == 1)) {
            if (Game.state == 23) {
                Progress.refreshState(Game.state);
            }
            else {
                refreshPanel(Game.state, Game.currentTab);
            }
            Popup.refresh();
        }
        return false;
    }

    /**
     * 19 with b, 15 without, plus property 25.
     */
    public static int getItemY(final BattleUnit battleUnit, final boolean b) {
        return (b ? 19 : 15) + battleUnit.get(25);
    }

    static int getItemPrice(final int n, final int n2) {
        final int index = findIndexForCategory(n, n2);
        if (Game.usesGems()) {
            return Game.productTable[index][3] ^ 0xFFFFFFEF;
        }
        // Without gems the price is the unmasked table value times 8 times level-table column 6,
        // rounded to the nearest 100 with a remainder of exactly 50 rounding down: 1248 gives
        // 1200, 1250 gives 1200 and 1251 gives 1300.
        final int n3 = (Game.productTable[index][3] ^ 0xFFFFFFEF) * 8 * getTableValue(6);
        final int n4 = n3 % 100;
        return n3 + ((n4 <= 50) ? (-n4) : (100 - n4));
    }

    /**
     * True when n is either entry of any alias pair, so original and replaced sprites both match;
     * handleItemTap and releaseItem test it before revertMapping, and populateListSimple gives
     * such rows speed tier 100.
     */
    public static boolean isInList(final int n) {
        for (int i = 0; i < Game.spriteAliases.length; i += 2) {
            if (Game.spriteAliases[i] == n || Game.spriteAliases[i + 1] == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for six values of property 32 (4, 7, 16, 20, 29 and 31); every other value is
     * sellable.
     */
    public static boolean isSellable(final BattleUnit battleUnit) {
        switch (battleUnit.get(32)) {
            case 4:
            case 7:
            case 16:
            case 20:
            case 29:
            case 31: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Buys through tryBuy, which charges and adds one to the owned count; on success it counts the
     * kind bonus, puts the list back at its saved offset, plays the sound and rewrites column 20
     * with every row's owned count. handleItemTap uses it for tab type 10, whose list
     * populateItemList fills with the same owned counts in that column.
     */
    public static void sellItem(final BattleUnit battleUnit) {
        if (tryBuy(battleUnit, true, true, false)) {
            grantItemBonus(battleUnit);
            SceneEngine.clipX = Game.savedListOffset;
            final int size = Game.shopItems.size();
            final String[] array = new String[size];
            BattleUnit battleUnit2 = null;
            for (int i = 0; i < size; ++i) {
                battleUnit2 = (BattleUnit)Game.shopItems.elementAt(i);
                array[i] = String.valueOf(Progress.countOwned(battleUnit2));
            }
            Effects.playSound(109);
            Gui.setTextColumn(20, 6, array);
        }
    }

    /**
     * Stops the blink and makes all four currency elements of panel 27 visible again.
     */
    static void resetGate() {
        Game.blinkActive = false;
        hideHints();
    }

    /**
     * Arms a blink for currency n: the count is reset, the phase set off, and the element of panel
     * 27 is 21 for currency 0 up to 24 for currency 3; any other n keeps the previous
     * blinkElement. All four elements are made visible before the blink starts.
     */
    static void beginCycle(final int n) {
        Game.blinkCount = 0;
        Game.blinkActive = true;
        Game.blinkOn = false;
        switch (n) {
            case 0: {
                Game.blinkElement = 21;
                break;
            }
            case 1: {
                Game.blinkElement = 22;
                break;
            }
            case 2: {
                Game.blinkElement = 23;
                break;
            }
            case 3: {
                Game.blinkElement = 24;
                break;
            }
        }
        hideHints();
    }

    /**
     * Grants what an item gives when it arrives on the map and floats a text for each gain,
     * stacking them 30 px apart through Game.floatTextOffset. The offset is reset for any item
     * that is not kind 8, not kind 9 and not a gift, so gains of such items in a row keep stacking
     * upward. Event items only count stat 11 and log; others add points and capacity (property 21
     * of 8), slots (10), a producer's primary or secondary yield and the collectible stats.
     * Experience from property 19 is added for every item.
     */
    public static void drawItem(final BattleUnit item) {
        Game.sprites[item.spriteId].getAnchor(item.frame, 0, Game.tmpPoint);
        final int offsetX = 0;
        final int offsetY = 0;
        if (item.kind != 8 && item.kind != 9 && !item.isGift()) {
            Game.floatTextOffset = 0;
        }
        if (item.isGift()) {
            World.floatText(Text.get(2331) + " " + Text.get(item.nameId), item.posX, item.posY - Game.floatTextOffset, -1, -1, 3);
            Game.floatTextOffset += 30;
        }
        if (Services.isEventItem(item)) {
            Progress.addStat(11, 1);
            Progress.checkAchievement(11);
            Game.logEvent(new int[] { 23, item.get(37), item.isGift() ? 1 : 0 });
        }
        else {
            if (item.get(21) == 8) {
                final int amount = item.get(22);
                Player.addPoints(amount);
                Player.addCapacity(amount);
                World.floatText(Game.formatText(2305, String.valueOf(amount)), item.posX + offsetX - Game.floatTextOffset, item.posY + offsetY - Game.floatTextOffset, 3, 1, 10);
                Game.floatTextOffset += 30;
                Progress.addStat(14, amount);
                Progress.checkAchievement(14);
            }
            if (item.get(21) == 10) {
                Player.addSlots(item.get(22));
            }
            if (Services.isProducer(item)) {
                if (Player.usesPrimaryYield(item)) {
                    Progress.addStat(18, 1);
                    Progress.checkAchievement(18);
                    Player.addPrimaryYield(item.get(28));
                    World.floatText(Game.formatText(2305, String.valueOf(item.get(28))), item.posX, item.posY - Game.floatTextOffset, 11, 13, 10);
                    Game.floatTextOffset += 30;
                }
                else {
                    Progress.addStat(17, 1);
                    Progress.checkAchievement(17);
                    Player.addSecondaryYield(item.get(29));
                    World.floatText(Game.formatText(2305, String.valueOf(item.get(29))), item.posX, item.posY - Game.floatTextOffset, 11, 14, 10);
                    Game.floatTextOffset += 30;
                }
                Game.logEvent(new int[] { 34, item.get(28), item.get(29), item.get(39) });
            }
            if (Services.isCollectible(item)) {
                Progress.addStat(10, 1);
                Progress.checkAchievement(10);
                // isOwned and showItemInfo share Game.ownedFlags keyed by property 6, so stat 30
                // counts a collectible only on its first arrival, after which showItemInfo has set
                // the flag.
                if (!isOwned(item)) {
                    Progress.addStat(30, 1);
                    Progress.checkAchievement(30);
                    showItemInfo(item);
                }
            }
        }
        final int bonus = item.get(19);
        if (bonus > 0) {
            Progress.addExperience(bonus);
            World.floatText(Game.formatText(2305, String.valueOf(bonus)), item.posX + offsetX, item.posY + offsetY - Game.floatTextOffset, 3, 2, 10);
            Game.floatTextOffset += 30;
        }
    }

    /**
     * Drops ten of the row arrays when the screen closes; buildItemArrays must rebuild them before
     * pushItemArrays binds anything again.
     */
    public static void clearLists() {
        Game.itemUnlocked = null;
        Game.itemLocked = null;
        Game.itemBackFrames = null;
        Game.itemNameIds = null;
        Game.itemLevelTexts = null;
        Game.itemSpriteIds = null;
        Game.itemHiddenFlags = null;
        Game.itemShownFlags = null;
        Game.itemAltColors = null;
        Game.itemColors = null;
    }

    /**
     * Acts on a tap on list row index for the current tab's type, after tryRefresh has hidden any
     * error message.
     */
    static void handleItemTap(final int index) {
        final int i = Tabs.typeAt(Game.currentTab, Game.tabTypes);
        tryRefresh();
        if (i == 13) {
            Game.logEvent(new int[] { 35 });
            Game.selectedOffer = index;
            // Offline, with a non-zero flow type and no signed-in store, the tap opens a dialog
            // naming the offer's field 0 instead of buying.
            if (!Services.isOnline() && Game.iapFlowType != 0 && !Platform.store.isSignedIn()) {
                Game.showDialog(31, Game.formatText(2703, String.valueOf(Game.offers[Game.selectedOffer][0])), 2166, 2704, true);
            }
            else {
                Services.purchase(Game.selectedOffer);
            }
        }
        else if (i == 11 || i == 12) {
            Game.logEvent(new int[] { 35 });
            // Tab types 11 and 12 buy a product by category and row index.
            tryPurchaseAt(mapCategoryIndex(i), index);
        }
        else {
            final BattleUnit item = (BattleUnit)Game.shopItems.elementAt(index);
            // The sprite alias that populateListSimple applied is undone before the item is used.
            if (isInList(item.spriteId)) {
                revertMapping(item);
            }
            // A tap on an item that is not unlocked does nothing further.
            if (isUnlocked(item)) {
                Game.logEvent(new int[] { 35 });
                Game.returnToGame = false;
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        startTransaction(item, false, false, true);
                        break;
                    }
                    case 6:
                    case 7:
                    case 8: {
                        if (isLocked(item)) {
                            Effects.playSound(90);
                            Game.openScreen(30);
                            break;
                        }
                        buyItem(item);
                        break;
                    }
                    case 5: {
                        // For tab type 5 only the first row spawns a fresh unit; every other row
                        // places a copy of its item.
                        startTransaction(item, index == 0, false, true);
                        break;
                    }
                    case 9: {
                        startTransaction(item, false, false, true);
                        break;
                    }
                    case 10: {
                        sellItem(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Buys through tryBuy and then updates the item's row in Game.countTexts, countFlags and
     * priceTexts. The item must be in shopItems, since indexOf returns -1 otherwise and that fails
     * as an array index. The count flag is 1 only for an owned, unlocked item, and a maxed item
     * shows text 2139 instead of a price.
     */
    public static boolean updateItemState(final BattleUnit battleUnit) {
        if (tryBuy(battleUnit, true, true, false)) {
            grantItemBonus(battleUnit);
            Effects.playSound(109);
            final int index = Game.shopItems.indexOf(battleUnit);
            final int owned = Progress.countOwned(battleUnit);
            Game.countTexts[index] = String.valueOf(owned);
            Game.countFlags[index] = (short)((owned > 0 && isUnlocked(battleUnit)) ? 1 : 0);
            if (Progress.isMaxed(battleUnit)) {
                Game.priceTexts[index] = Text.get(2139);
            }
            else {
                Game.priceTexts[index] = Game.formatNumber(Inventory.price(battleUnit, true, false), false) + Text.get((Inventory.currency(battleUnit, true) == 0) ? 358 : 359);
            }
            return true;
        }
        return false;
    }

    /**
     * Category 2 reads level-table column n2, the row's index within the category, so its reward
     * follows the player's level; other categories read the unmasked column 2 of their product
     * row.
     */
    static int getItemCost(final int n, final int n2) {
        int n3 = 0;
        final int index = findIndexForCategory(n, n2);
        if (n == 2) {
            n3 = getTableValue(n2);
        }
        else {
            n3 = (Game.productTable[index][2] ^ 0xFFFFFFEF);
        }
        return n3;
    }

    /**
     * Makes the tab under the cursor current, keeping the old one in previousTab, marks it when
     * highlighting is on, updates the strip and header and clears tabRefreshed; onStateChange
     * rebuilds the list on the next frame through hasPendingRefresh.
     */
    static void selectNext() {
        Game.previousTab = Game.currentTab;
        Game.currentTab = Game.tabCursor;
        if (Game.tabHighlight) {
            Tabs.mark(Game.tabCursor, Game.tabMarks);
        }
        Tabs.update();
        Effects.playSound(91);
        Game.tabChanged = false;
        Game.tabRefreshed = false;
        updateHeader(Game.tabCursor);
    }

    /**
     * Same as refreshShopView but opens saved tab slot 0; phase 0 of onStateChange opens the
     * screen with it.
     */
    public static void openShopAlt() {
        if (Game.errorPending) {
            Platform.log(" ShowShopErrorMessage  222222 ");
            showPurchaseError(Game.errorCurrency, Game.errorAmount);
        }
        openShop(Game.state, Game.savedTabs[0]);
        Gui.setTextId(60, 2, 2074);
        Gui.setVisible(60, 15, false);
        Gui.select(56, 34);
        Gui.alignElements(56, new int[] { 20, 19 }, Gui.selX - 5);
    }

    /**
     * Rebuilds the list for tab index n2 in state n: it clears focus, realigns elements 20 and 19,
     * sets the state-28 extras and the op gate, hides store panel 61 and calls the populate method
     * for the tab's type. Then it shows the tracking arrow for tracked tabs in state 22 and always
     * in state 28.
     */
    static void refreshPanel(final int n, final int n2) {
        Gui.clearFocus();
        final int i = Tabs.typeAt(n2, Game.tabTypes);
        Gui.select(56, 34);
        Gui.alignElements(56, new int[] { 20, 19 }, Gui.selX - 5);
        // In state 28 the op gate follows the tab: type 6 shows elements 13 and 14 of panel 60 and
        // closes the gate, any other type opens it and hides them, so showPurchaseError shows its
        // message only when the tab is not type 6.
        if (n == 28) {
            if (i == 6) {
                Gui.setRangeVisible(60, 13, 14, true);
                tryEndOp();
            }
            else {
                tryBeginOp();
                Gui.setRangeVisible(60, 13, 14, false);
            }
            // Type 0 in state 28 aligns the two elements to element 35 instead of 34.
            if (i == 0) {
                Gui.select(56, 35);
                Gui.alignElements(56, new int[] { 20, 19 }, Gui.selX - 5);
            }
        }
        else {
            Gui.setRangeVisible(60, 13, 14, false);
        }
        Panels.hide(61);
        // The populate method is picked by tab type, not by index, so one type can sit at
        // different indexes in different tab lists. Type 13 fills only when Services.iapEnabled().
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                populateListSimple(n, i);
                break;
            }
            case 9: {
                populateListSimple(n, i);
                break;
            }
            case 6:
            case 7:
            case 8: {
                populateShopList(n, i);
                break;
            }
            case 5: {
                populateEquipList(n, i);
                break;
            }
            case 10: {
                populateItemList(n, i);
                break;
            }
            case 11:
            case 12: {
                populateUpgradeList(i);
                break;
            }
            case 13: {
                if (Services.iapEnabled()) {
                    initShopIap();
                    break;
                }
                break;
            }
        }
        switch (n) {
            case 22: {
                if (Tabs.indexOf(Game.currentTab, Game.trackedTabs) != -1) {
                    Inventory.showArrow();
                    break;
                }
                break;
            }
            case 28: {
                Inventory.showArrow();
                break;
            }
        }
    }

    /**
     * Handles a failed payment of n2 in currency n, pointing at the tab list of shop state n3 (22
     * or 41). Without gems, currencies 0 and 1 only show message 2672 and set messageBlocked.
     * Otherwise it picks the saved slot, picks a tab type for the currency, scrolls that list to
     * the tab and saves the scroll, shows or queues the error with the shortfall, and passes the
     * slot and tab index to Game.showShopHint.
     */
    static void reportShortfall(final int n, final int n2, final int n3) {
        if (!Game.usesGems() && (n == 0 || n == 1)) {
            Game.messageBlocked = true;
            Game.showMessage(2672);
            return;
        }
        Text.resetCursor(-1);
        int n4 = -1;
        byte[] array = null;
        switch (n3) {
            case 22: {
                n4 = 0;
                array = getTableBytes(0);
                break;
            }
            case 41: {
                n4 = 2;
                array = getTableBytes(1);
                break;
            }
        }
        // Tab type per currency: 0 gives 12, 1 gives 13 with store purchases and 12 without, 2
        // gives 1, 3 gives 11, 5 gives 6 and 6 gives 8. n6 is the current balance, left at 0 for
        // currencies 5 and 6.
        int n5 = -1;
        switch (n) {
            case 0: {
                n5 = 12;
                break;
            }
        }
        int n6 = 0;
        switch (n) {
            case 0: {
                n6 = Player.coins();
                break;
            }
            case 1: {
                if (Services.iapEnabled()) {
                    n5 = 13;
                }
                else {
                    n5 = 12;
                }
                n6 = Player.gems();
                break;
            }
            case 2: {
                n5 = 1;
                n6 = Player.materials();
                break;
            }
            case 3: {
                n5 = 11;
                n6 = Player.tokens();
                break;
            }
            case 5: {
                n5 = 6;
                break;
            }
            case 6: {
                n5 = 8;
                break;
            }
        }
        // Nothing more happens when n3 is neither 22 nor 41 or the currency has no tab type, such
        // as currency 4.
        if (n4 == -1 || n5 == -1) {
            return;
        }
        // tabSpacing stays -1 until layoutGrid measures the tabs, so a shop on view is laid out
        // once first; elsewhere the scroll falls back to 40 px a tab (scrollToIndex).
        if (Game.tabSpacing == -1 && isShopMode()) {
            // Laying the shop out here measures tabSpacing, so scrollToIndex below uses the real
            // spacing.
            openShop(n3, Game.savedTabs[0]);
        }
        switch (n3) {
            case 22: {
                scrollToIndex(Tabs.indexOf(n5, getTableBytes(0)), 0, false);
                break;
            }
            case 41: {
                scrollToIndex(Tabs.indexOf(n5, getTableBytes(1)), 2, false);
                break;
            }
        }
        if (isShopMode()) {
            // In gem mode a price of 500 against 320 coins shows a shortfall of 180; currencies 5
            // and 6 have no balance here, so their whole price is shown.
            showPurchaseError(n, n2 - n6);
        }
        else {
            // Outside shop mode the error is queued and shown by openShopAlt or refreshShopView
            // when the shop next opens; currencies 5 and 6 are never queued.
            Game.errorCurrency = n;
            Game.errorAmount = n2 - n6;
            Game.errorPending = (n != 5 && n != 6);
        }
        final int j = Tabs.indexOf(n5, array);
        Game.showShopHint(Game.state, Tabs.forState(Game.state), Game.currentTab, n3, n4, j);
        Popup.refresh();
    }

    static boolean isShopMode() {
        return Game.state == 22 || Game.state == 41;
    }

    /**
     * Pays back half of Inventory.price(unit, false, b2), rounded down (7 gives 3), in gems for
     * currency 1 and coins for any other; a producer also clears the inventory target and adds its
     * property-16 points.
     */
    public static void consumeItem(final BattleUnit battleUnit, final boolean b, final boolean b2) {
        final int n = Inventory.price(battleUnit, false, b2) / 2;
        if (Inventory.currency(battleUnit, false) == 1) {
            Player.addGems(n);
        }
        else {
            Player.addCoins(n);
        }
        if (Services.isProducer(battleUnit)) {
            Inventory.setTarget(-1);
            Player.addPoints(battleUnit.get(16));
        }
        Game.scene.redraw();
    }

    /**
     * Queues an animated change of n3 for HUD counter n starting from value n2. The start value is
     * taken only when no change is running; a change that arrives during an animation is added to
     * what remains, and statDelta is set to the new remainder so tickStats's step follows it.
     * accumulate(0, 100, 50) shows 100 and animates to 150; if 20 remain when another 30 arrives,
     * 50 remain and the display goes on from where it is.
     */
    static void accumulate(final int n, final int n2, final int n3) {
        if (Game.statRemaining[n] == 0) {
            Game.statShown[n] = n2;
        }
        Game.statDelta[n] = (Game.statRemaining[n] = Game.statRemaining[n] + n3);
    }

    public static void applyItem(final BattleUnit battleUnit) {
        Game.addItem(battleUnit, true);
    }

    /**
     * Inverse of remapItemId: a sprite equal to the second entry of a pair goes back to the first.
     * It also keeps going after a match, testing later pairs against the new sprite.
     */
    public static void revertMapping(final BattleUnit battleUnit) {
        for (int i = 1; i < Game.spriteAliases.length; i += 2) {
            if (battleUnit.spriteId == Game.spriteAliases[i]) {
                battleUnit.setSprite(Game.spriteAliases[i - 1]);
            }
        }
    }

    /**
     * Maps property 1 to a speed tier: 3 gives 70, 4 gives 60, 5 gives 50 and any other value 100.
     */
    static int getSpeedTier(final BattleUnit battleUnit) {
        switch (battleUnit.get(1)) {
            case 3: {
                return 70;
            }
            case 4: {
                return 60;
            }
            case 5: {
                return 50;
            }
            default: {
                return 100;
            }
        }
    }

    /**
     * Buys row n2 of product category n: the price is charged in currency 1 with gems and 0
     * without, and on success category 1 pays the reward through Game.grantReward and category 2
     * adds it as coins, then progress is saved. Row n2 must be a valid index into the shopItems
     * that buildCategoryItems built for that category. A failed charge reports the shortfall
     * against the current state, which reportShortfall acts on only for 22 and 41.
     */
    static void tryPurchaseAt(final int n, final int n2) {
        final int index = findIndexForCategory(n, n2);
        final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n2);
        final int price = battleUnit.price;
        final int reward = battleUnit.reward;
        if (canAfford(Game.usesGems() ? 1 : 0, price)) {
            switch (n) {
                case 1: {
                    Game.grantReward(reward, false);
                    break;
                }
                case 2: {
                    Player.addCoins(reward);
                    break;
                }
            }
            Effects.playSound(109);
            Game.saveProgress();
        }
        else {
            reportShortfall(Game.usesGems() ? 1 : 0, price, Game.state);
        }
    }

    /**
     * Returns the tab-type list for table n: tables 0 and 1 depend on Game.layoutVariant(), with
     * variants 2 and 3 having their own arrays and any other variant giving null; table 2 is
     * Game.specialTabs and any other n gives null.
     */
    static byte[] getTableBytes(final int n) {
        switch (n) {
            case 0: {
                switch (Game.layoutVariant()) {
                    case 2: {
                        return Game.shopTabsVariant2;
                    }
                    case 3: {
                        return Game.shopTabsVariant3;
                    }
                    default: {
                        return null;
                    }
                }
            }
            case 1: {
                switch (Game.layoutVariant()) {
                    case 2: {
                        return Game.miscTabsVariant2;
                    }
                    case 3: {
                        return Game.miscTabsVariant3;
                    }
                    default: {
                        return null;
                    }
                }
            }
            case 2: {
                return Game.specialTabs;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Charges through tryPurchaseChecked; on success it plays the sound, adds the item to the game
     * when b2 is set and refreshes the panels. On failure it reports the shortfall unless the
     * currency is 4, against shop state 41 in state 41 and 22 otherwise.
     */
    public static boolean tryConsume(final BattleUnit battleUnit, final boolean b, final boolean b2, final boolean b3) {
        if (tryPurchaseChecked(battleUnit, b, b3)) {
            Effects.playSound(109);
            if (b2) {
                Game.addItem(battleUnit, battleUnit.isStacked());
            }
            Panels.refresh();
            return true;
        }
        final int currency = Inventory.currency(battleUnit, b);
        if (currency != 4) {
            reportShortfall(currency, Inventory.price(battleUnit, b, b3), (Game.state == 41) ? 41 : 22);
        }
        return false;
    }

    /**
     * Fills the list for tab types 0 to 4 and 9. In state 22 the items are filtered for the tab,
     * in state 28 Progress.prepareTab supplies them, and in any other state the current shopItems
     * is used. Each row gets sprite aliases applied, a price (text 2139 in state 28), a duration,
     * points, a speed tier, a description, yield values and flags, and the list is bound with
     * Game.itemSelectable as its per-row array.
     */
    public static void populateListSimple(final int n, final int n2) {
        switch (n) {
            case 22: {
                setupTabs(n2);
                filterItemList(n2);
                break;
            }
            case 28: {
                updateTabVisibility(n2);
                Progress.prepareTab(n2);
                break;
            }
        }
        Gui.setScrollOffset(56, 4, 0);
        Gui.setSelection(56, 4, -1);
        final int size = Game.shopItems.size();
        final String[] array = new String[size];
        final String[] array2 = new String[size];
        final short[] array3 = new short[size];
        final String[] array4 = new String[size];
        final String[] array5 = new String[size];
        final short[] array6 = new short[size];
        final short[] array7 = new short[size];
        final String[] array8 = new String[size];
        final short[] array9 = new short[size];
        final short[] array10 = new short[size];
        final String[] array11 = new String[size];
        final String[] array12 = new String[size];
        final short[] array13 = new short[size];
        final short[] array14 = new short[size];
        for (int n3 = 0; n3 < size; ++n3) {
            final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n3);
            // Aliases are applied to the shared unit before its frame is read, so rows show the
            // aliased sprite; handleItemTap reverts a tapped item and phase 1 of onStateChange
            // reverts all kind 2 items.
            remapItemId(battleUnit);
            array7[n3] = (short)(battleUnit.frame + 1);
            if (n == 28) {
                array[n3] = Text.get(2139);
            }
            else if (isUnlocked(battleUnit)) {
                array[n3] = Game.formatNumber(Inventory.price(battleUnit, true, false), false) + Text.get((Inventory.currency(battleUnit, true) == 0) ? 358 : 359);
            }
            // Property 18 is shown as text through formatDuration.
            array4[n3] = formatDuration(battleUnit.get(18));
            array3[n3] = 0;
            final int points = battleUnit.get(16);
            // A property 16 of -1 leaves the row's points text unset.
            if (points != -1) {
                if (isUnlocked(battleUnit)) {
                    array3[n3] = 1;
                    array2[n3] = String.valueOf(points);
                }
                else {
                    array3[n3] = 0;
                }
            }
            if (n == 28) {
                array5[n3] = String.valueOf(Inventory.sellValue(battleUnit));
            }
            if (isInList(battleUnit.spriteId)) {
                // Aliased sprites always get speed tier 100.
                array9[n3] = 100;
            }
            else {
                array9[n3] = (short)getSpeedTier(battleUnit);
            }
            array8[n3] = describeItem(battleUnit);
            array10[n3] = (short)((Services.isCollectible(battleUnit) && Game.state == 22 && isUnlocked(battleUnit)) ? 1 : 0);
            array11[n3] = String.valueOf(battleUnit.get(28));
            array12[n3] = String.valueOf(battleUnit.get(29));
            // Yield flags are 1 only for an unlocked producer whose yield property is not -1.
            array6[n3] = (short)((Services.isProducer(battleUnit) && isUnlocked(battleUnit) && battleUnit.get(28) != -1) ? 1 : 0);
            array13[n3] = (short)((Services.isProducer(battleUnit) && isUnlocked(battleUnit) && battleUnit.get(29) != -1) ? 1 : 0);
            array14[n3] = (short)(Services.isCollectible(battleUnit) && isUnlocked(battleUnit) ? 1 : 0);
        }
        // buildItemArrays runs before bindList here because the list is bound with
        // Game.itemSelectable, which it rebuilds for the new rows.
        buildItemArrays();
        Gui.bindList(60, 4, 56, 13, Game.itemSelectable, 1, true, false);
        pushItemArrays();
        Gui.setTextColumn(12, 6, array);
        Gui.setTextColumn(18, 6, array2);
        Gui.setTextColumn(22, 6, array4);
        Gui.setTextColumn(20, 6, array5);
        Gui.setTextColumn(10, 6, array8);
        Gui.setShortColumn(4, 12, array9);
        Gui.setTextColumn(25, 6, array11);
        Gui.setTextColumn(26, 6, array12);
        Gui.setState(56, 4, 1);
        Gui.setShortColumn(4, 0, array7);
    }

    /**
     * Sets the three buttons of panel 61 from the store state: buttons 1 and 2 are enabled only
     * when signed in, button 2 never for a logged-in guest, and button 0 always.
     */
    static void refreshIapState(final boolean b) {
        // the store buttons are always offered; the parameter is not consulted
        final boolean enabled = true;
        final boolean equals = Services.platformName().equals("http_2d");
        final boolean signedIn = Platform.store.isSignedIn();
        final int n = (Platform.store.accountId() != null && !Platform.store.accountId().equals("")) ? 1 : 0;
        final boolean b2 = Services.isLoggedIn() && Services.isGuest();
        if (b2) {
            Gui.setEnabled(61, 2, false);
        }
        else {
            Gui.setEnabled(61, 2, signedIn);
        }
        Gui.setEnabled(61, 1, signedIn);
        Gui.setEnabled(61, 0, true);
        // Button 0 shows only with a non-null, non-empty account id; buttons 1 and 2 show when
        // offline or on any platform other than "http_2d".
        Gui.setVisible(61, 0, n != 0 && enabled);
        Gui.setVisible(61, 2, Services.isOffline() || (enabled && !equals));
        Gui.setVisible(61, 1, Services.isOffline() || (enabled && !equals));
        Gui.setVisible(61, 11, !enabled);
    }

    /**
     * True only for kind 2 items whose property 6 is not in Game.excludedIds; every other kind
     * gives false.
     */
    public static boolean isBlockedItem(final BattleUnit battleUnit) {
        if (battleUnit.kind == 2) {
            for (int i = 0; i < Game.excludedIds.length; ++i) {
                if (battleUnit.get(6) == Game.excludedIds[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only for kind 2 items whose property 6 is in Game.featuredIds.
     */
    static boolean isFeatured(final BattleUnit battleUnit) {
        if (battleUnit.kind == 2) {
            for (int i = 0; i < Game.featuredIds.length; ++i) {
                if (battleUnit.get(6) == Game.featuredIds[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empties the offer list of panel 62 but still shows panel 61 with its buttons set, and clears
     * the store timestamp and busy flag.
     */
    public static void hideIapItems() {
        Platform.log("HideIAPItems");
        Gui.clearFocus();
        Gui.bindListUniform(60, 5, 62, 3, 2, true, false);
        Gui.setShortColumn(4, 2, new short[0]);
        Panels.show(61);
        Game.iapTimestamp = -1L;
        Game.iapBusy = false;
        refreshIapState(false);
    }

    /**
     * Shows the elements of panel 56 that belong to the current tab's group, the counterpart of
     * the hiding in setupTabs. The groups are 0 for types 0 to 4, 1 for 9, 2 for 5, 3 for 6 to 8,
     * 4 for 10 and 5 for 11 to 13, and the method returns before any change for type 5 in state
     * 28.
     */
    public static void updateButtonStates() {
        final int i = Tabs.typeAt(Game.currentTab, Game.tabTypes);
        final boolean[] array = { false, false, false, false, false, false };
        array[0] = (i == 0 || i == 1 || i == 2 || i == 3 || i == 4);
        array[1] = (i == 9);
        array[2] = (i == 5);
        array[3] = (i == 6 || i == 7 || i == 8);
        array[4] = (i == 10);
        array[5] = (i == 11 || i == 12 || i == 13);
        if (Game.state == 28 && array[2]) {
            return;
        }
        if (!array[5]) {
            Gui.setVisible(56, 4, false);
            Gui.setVisible(56, 15, false);
        }
        if (array[0]) {
            Gui.setVisible(56, 21, true);
            Gui.setVisible(56, 22, true);
        }
        if (array[3] && Game.state != 28) {
            Gui.setVisible(56, 28, true);
            Gui.setVisible(56, 27, true);
        }
        if (array[2]) {
            Gui.setVisible(56, 3, true);
        }
        if ((array[0] && i != 1) || array[1]) {
            Gui.setVisible(56, 17, true);
            Gui.setVisible(56, 18, true);
        }
        if (array[0] || array[2] || array[4] || array[5]) {
            Gui.setVisible(56, 10, true);
        }
        if (array[3] || array[4]) {
            Gui.setVisible(56, 19, true);
            Gui.setVisible(56, 20, true);
        }
        if (array[3]) {
            Gui.setVisible(56, 23, true);
            Gui.setVisible(56, 24, true);
            Gui.setVisible(56, 25, true);
            Gui.setVisible(56, 26, true);
        }
        // For type 9 the yield elements follow the focused row, so SceneEngine.focusIndex must be
        // a valid index into shopItems.
        if (array[1] && SceneEngine.focusIndex != -1) {
            final BattleUnit selected = (BattleUnit)Game.shopItems.elementAt(SceneEngine.focusIndex);
            if (Services.isProducer(selected) && isUnlocked(selected) && selected.get(28) != -1) {
                Gui.setVisible(56, 23, true);
                Gui.setVisible(56, 25, true);
            }
            if (Services.isProducer(selected) && isUnlocked(selected) && selected.get(29) != -1) {
                Gui.setVisible(56, 24, true);
                Gui.setVisible(56, 26, true);
            }
        }
    }

    /**
     * Charges the item's price in its currency through canAfford, reading both with the same
     * flags, and returns whether it was paid.
     */
    static boolean tryPurchaseChecked(final BattleUnit battleUnit, final boolean b, final boolean b2) {
        final boolean canAfford = canAfford(Inventory.currency(battleUnit, b), Inventory.price(battleUnit, b, b2));
        if (canAfford) {
            switch (Inventory.currency(battleUnit, b)) {
                case 0: {
                    break;
                }
            }
        }
        return canAfford;
    }

    /**
     * Caches the X of elements 23 to 35 of panel 56, thirteen entries, on the first call only;
     * later calls keep those values.
     */
    static void initCoordTable() {
        final int n = 13;
        if (Game.coordTable == null) {
            Game.coordTable = new int[n];
            for (int i = 23; i < 23 + n; ++i) {
                final int n2 = i - 23;
                Gui.select(56, i);
                Game.coordTable[n2] = Gui.selX;
            }
        }
    }

    /**
     * Acts on selections in panel 60, the tab panel and panel 61, in that order, whenever
     * menuInputEnabled is set.
     */
    static void handleMenuChoice() {
        if (!Game.menuInputEnabled) {
            return;
        }
        switch (Progress.selectedOption(60)) {
            case 9: {
                Effects.playSound(89);
                Game.returnToGame = false;
                Engine.goBack(true, true);
                break;
            }
        }
        // A tapped tab of the strip becomes the current one, as the keys make it.
        final int tab = Tabs.indexOf(Progress.selectedOption(Game.tabPanel) - Game.tabFirstElement,
                Game.tabTypes);
        // A tab element's index is tabFirstElement plus the tab's type (layoutGrid places type t
        // at element 1 + t, and openShop sets tabFirstElement to 1), so the subtraction gives the
        // type and indexOf turns it into a position in tabTypes.
        if (tab != -1) {
            Game.tabCursor = tab;
            selectNext();
        }
        switch (Progress.selectedOption(61)) {
            case 1: {
                Effects.playSound(90);
                Engine.setState(43);
                break;
            }
            case 0: {
                Effects.playSound(90);
                Services.openStore();
                break;
            }
            case 2: {
                Effects.playSound(90);
                Game.iapMenuOpen = false;
                Services.closeStore();
                break;
            }
        }
    }

    /**
     * True when Inventory lists the item among Game.lockedIds; populateShopList shows such items
     * with text 2285 and handleItemTap opens screen 30 for them on types 6 to 8.
     */
    static boolean isLocked(final BattleUnit battleUnit) {
        return Inventory.isListed(battleUnit, Game.lockedIds);
    }

    /**
     * Returns the first productTable row of category n plus offset n2; when no row matches it
     * returns 0, whatever n2 is.
     */
    static int findIndexForCategory(final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < Game.productTable.length; ++i) {
            if (Game.productTable[i][1] == n) {
                n3 = i + n2;
                break;
            }
        }
        return n3;
    }

    static boolean checkItem(final BattleUnit battleUnit, final boolean b, final boolean b2) {
        return Game.canPlace(battleUnit, b, true, b2);
    }

    /**
     * Sets the item's flag in Game.ownedFlags by property 6, the flag isOwned reads; drawItem
     * calls it on a collectible's first arrival.
     */
    static void showItemInfo(final BattleUnit battleUnit) {
        World.setFlag(Game.ownedFlags, battleUnit.get(6), true);
    }

    /**
     * Builds a one-line description. A producer shows its primary yield after text 352 when that
     * is above 0, else its secondary yield after 353. Other items go by property 21: 0 and 1 show
     * amount, a currency label and duration through text 354, 2 to 5 a text pair chosen by
     * Services.isUpgraded, 6 text 2322, 8 and 10 an amount and label through 355, and featured
     * items a pair chosen by property 6; anything else gives an empty string.
     */
    static String describeItem(final BattleUnit battleUnit) {
        if (Services.isProducer(battleUnit)) {
            final int primary = battleUnit.get(28);
            if (primary > 0) {
                return Text.get(352) + " " + primary;
            }
            return Text.get(353) + " " + battleUnit.get(29);
        }
        else {
            final String[] args = new String[3];
            final int kind = battleUnit.get(21);
            final int amount = battleUnit.amount();
            final int duration = battleUnit.duration();
            switch (kind) {
                case 0: {
                    args[0] = Game.formatNumber(amount, false);
                    args[1] = Text.get(358);
                    args[2] = formatDuration(duration);
                    return Game.formatArgs(354, args);
                }
                case 1: {
                    args[0] = Game.formatNumber(amount, false);
                    args[1] = Text.get(356);
                    args[2] = formatDuration(duration);
                    return Game.formatArgs(354, args);
                }
                case 2: {
                    if (Services.isUpgraded(battleUnit)) {
                        return Game.formatPair(2323, 2319);
                    }
                    return Game.formatPair(2317, 2319);
                }
                case 3: {
                    if (Services.isUpgraded(battleUnit)) {
                        return Game.formatPair(2323, 2320);
                    }
                    return Game.formatPair(2318, 2320);
                }
                case 4: {
                    if (Services.isUpgraded(battleUnit)) {
                        return Game.formatPair(2323, 2321);
                    }
                    return Game.formatPair(2318, 2321);
                }
                case 5: {
                    if (Services.isUpgraded(battleUnit)) {
                        return Game.formatPair(2631, 400);
                    }
                    return Game.formatPair(2630, 400);
                }
                case 6: {
                    args[0] = Text.get(352);
                    args[1] = Text.get(353);
                    return Game.formatArgs(2322, args);
                }
                case 8: {
                    args[0] = Game.formatNumber(amount, false);
                    args[1] = Text.get(357);
                    return Game.formatArgs(355, args);
                }
                case 10: {
                    args[0] = Game.formatNumber(amount, false);
                    args[1] = Text.get(356);
                    return Game.formatArgs(355, args);
                }
                default: {
                    if (isFeatured(battleUnit)) {
                        return Game.formatPair(2500, (battleUnit.get(6) == 45) ? 358 : 356);
                    }
                    return "";
                }
            }
        }
    }

    /**
     * Fills the list of panel 62 with the loaded offers and shows panel 61. It returns early when
     * store purchases are off, closes the store flow when iapStatus is 9, and shows the empty list
     * through hideIapItems when there are no offers. Each non-null entry of Game.offers is a row
     * of string fields: field 2 is added to 57 for the icon, fields 0, 1 and 3 are shown, and
     * fields 5, 7, 8 and 9 decide which sale texts appear. After binding it sets the buttons and
     * resumes a purchase or shows a notice.
     */
    public static void initShopIap() {
        Platform.logTagged("InitShopIAP", "WAA_DBG", 4);
        if (!Services.iapEnabled()) {
            return;
        }
        if (Game.iapStatus == 9) {
            Game.closeIap(false);
            return;
        }
        if (!Services.hasOffers()) {
            hideIapItems();
            return;
        }
        Services.loadOffers();
        Gui.clearFocus();
        Gui.bindListUniform(60, 5, 62, 3, 2, true, false);
        final short[] array = new short[Game.offerCount];
        final short[] array2 = new short[Game.offerCount];
        final String[] array3 = new String[Game.offerCount];
        final String[] array4 = new String[Game.offerCount];
        final String[] array5 = new String[Game.offerCount];
        final String[] array6 = new String[Game.offerCount];
        final String[] array7 = new String[Game.offerCount];
        final String[] array8 = new String[Game.offerCount];
        final String[] array9 = new String[Game.offerCount];
        final short[] array10 = new short[Game.offerCount];
        final short[] array11 = new short[Game.offerCount];
        final short[] array12 = new short[Game.offerCount];
        final short[] array13 = new short[Game.offerCount];
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        final short[] array14 = new short[Game.offerCount];
        Gui.select(62, 5);
        final int font = Gui.selResource;
        Gui.select(62, 11);
        final int color = Gui.selColor;
        Gui.select(62, 10);
        final int color2 = Gui.selColor;
        for (int i = 0; i < Game.offers.length; ++i) {
            if (Game.offers[i] != null) {
                array13[i] = (short)color;
                array11[i] = (short)color2;
                array9[i] = Game.offers[i][9];
                array[n] = (short)(57 + Integer.parseInt(Game.offers[i][2]));
                array3[n] = Game.offers[i][3];
                array4[n] = Game.offers[i][0];
                array5[n] = Game.offers[i][1] + Text.get(359);
                // Fields 1, 2 and 5 go through Integer.parseInt, which throws
                // NumberFormatException for text that isn't a decimal number.
                final int salePrice = Integer.parseInt(Game.offers[i][5]);
                // A sale price above 0 and below the base shows the sale price and a percentage
                // taken against the sale price: base 200 and sale 150 give (50 * 100) / 150 = 33.
                // A sale price at or above the base shows no sale text.
                if (salePrice > 0) {
                    array9[i] = "";
                    final int basePrice = Integer.parseInt(Game.offers[i][1]);
                    if (salePrice < basePrice) {
                        array6[i] = Game.formatNumber(salePrice, false) + Text.get(359);
                        Game.fonts[font].measure(array6[i]);
                        // The sale text is measured in the row's font and its width plus 4 is
                        // stored for the row.
                        array2[i] = (short)(4 + Game.fonts[font].lastWidth);
                        array7[i] = Game.formatText(2661, Game.formatNumber((basePrice - salePrice) * 100 / salePrice, false));
                        array8[i] = "";
                        array14[i] = 1;
                    }
                    else {
                        array6[i] = "";
                    }
                }
                else {
                    array6[i] = "";
                    // Without a sale, a field 7 other than "-1" supplies two texts from fields 7
                    // and 8 and sets the row flag.
                    if (!"-1".equals(Game.offers[i][7])) {
                        array9[i] = "";
                        array8[i] = Game.offers[i][7];
                        array7[i] = Game.offers[i][8];
                        array14[i] = 1;
                    }
                    else {
                        array7[i] = "";
                        array8[i] = "";
                    }
                }
                ++n;
            }
        }
        Gui.setShortColumn(4, 0, array);
        Gui.setTextColumn(11, 6, array3);
        Gui.setTextColumn(10, 6, array4);
        Gui.setTextColumn(7, 6, array5);
        Gui.setTextColumn(5, 6, array6);
        Gui.setTextColumn(13, 6, array7);
        Gui.setTextColumn(14, 6, array8);
        Gui.setShortColumn(12, 5, array14);
        Gui.setShortColumn(6, 3, array2);
        Gui.setTextColumn(8, 6, array9);
        Gui.setShortColumn(10, 13, array10);
        Gui.setShortColumn(10, 14, array11);
        Gui.setShortColumn(11, 13, array12);
        Gui.setShortColumn(11, 14, array13);
        Gui.setShortColumn(11, 17, array12);
        Game.listShown = false;
        Panels.show(61);
        refreshIapState(false);
        // Status 7 resumes a purchase: it is started, event 84 scheduled and the store synced.
        // Otherwise an offline user who isn't logged in, or an unverified guest, gets a notice
        // dialog.
        if (Game.iapStatus == 7) {
            Services.startPurchase();
            Game.scheduleEvent(2, 84);
            Platform.store.sync();
        }
        else if (!Services.isLoggedIn() && Services.isOffline()) {
            Game.showDialog(21, Text.get(2676), 2678, -1, true);
        }
        else if (!Services.isVerified() && Services.isGuest()) {
            Game.showDialog(21, Text.get(2697), 2678, -1, true);
        }
    }

    /**
     * True when the player's level is at least property 12.
     */
    static boolean hasEnoughLevel(final BattleUnit battleUnit) {
        return Player.level() >= battleUnit.get(12);
    }

    /**
     * Drives the screen's lifecycle: phase 0 sets up its panels and opens the shop at saved slot
     * 0, phase 1 runs when it closes, and phase 2 runs each frame. Phase 1 undoes the sprite
     * aliases and empties shopItems and the row arrays.
     */
    public static final void onStateChange(final int phase) {
        switch (phase) {
            case 0: {
                Panels.reset();
                Panels.setLayer(1);
                Panels.show(64);
                Panels.show(60);
                Panels.show(65);
                Inventory.reset();
                // When a store tab was asked for, slot 0 is pointed at tab type 13 and scrolled to
                // it; the shop is laid out first while tabSpacing is still unmeasured, so
                // scrollToIndex works with the real spacing rather than 40.
                if (Game.openIapTab) {
                    Game.openIapTab = false;
                    Game.savedTabs[0] = Tabs.indexOf(13, getTableBytes(0));
                    if (Game.tabSpacing == -1) {
                        openShop(22, Game.savedTabs[0]);
                    }
                    scrollToIndex(Tabs.indexOf(13, getTableBytes(0)), 0, false);
                    Engine.pulse(40);
                }
                openShopAlt();
                Popup.refresh();
                Game.iapSelection = 0;
                Game.savedSelection = -1;
                Game.iapMenuOpen = false;
                break;
            }
            case 1: {
                // Progress is persisted on leaving unless Game.lastState is 43, the state that
                // option 1 of panel 61 enters in handleMenuChoice.
                if (Game.lastState != 43) {
                    Game.persist();
                }
                tryRefresh();
                if (Tabs.indexOf(Game.currentTab, Game.trackedTabs) != -1) {
                    Inventory.markItems(Game.shopItems, Game.trackedItems);
                }
                // Kind 2 items in allItems get their alias undone, since populateListSimple sets
                // aliases on the same units that filterItemList copied into shopItems.
                for (int i = 0; i < Game.allItems.size(); ++i) {
                    final BattleUnit battleUnit = (BattleUnit)Game.allItems.elementAt(i);
                    if (battleUnit.kind == 2) {
                        revertMapping(battleUnit);
                    }
                }
                Game.shopItems.removeAllElements();
                clearLists();
                Gui.clearFocus();
                Inventory.hideArrow();
                break;
            }
            // Per frame, skipped while services are paused: store buttons, store menu keys, menu
            // choices, popup, tracking arrow, tab keys and the blink, then any deferred tab
            // refresh, and last a tap on a list row.
            case 2: {
                if (Services.isPaused()) {
                    break;
                }
                if (Game.iapDirty) {
                    refreshIapState(true);
                }
                if (Game.iapMenuOpen) {
                    handleNavInput();
                }
                handleMenuChoice();
                if (!Game.iapMenuOpen) {
                    Popup.update();
                }
                if (Tabs.indexOf(Game.currentTab, Game.trackedTabs) != -1) {
                    Inventory.updateArrow();
                }
                handleScroll();
                advanceCounter(1000, 5);
                // A tab chosen by key or tap is rebuilt here one frame later; tracked items of the
                // old tab are marked first, and tabRefreshed stops the rebuild from repeating.
                if (hasPendingRefresh()) {
                    tryRefresh();
                    if (Tabs.indexOf(Game.previousTab, Game.trackedTabs) != -1) {
                        Inventory.markItems(Game.shopItems, Game.trackedItems);
                    }
                    refreshPanel(Game.state, Game.currentTab);
                    Game.tabRefreshed = true;
                    Game.persist();
                }
                if (Gui.tappedIndex == -1) {
                    break;
                }
                // A row tap is acted on when the touch is released, or on a confirm or held key 18
                // while the strip has no focus; otherwise it waits for a later frame.
                if (!Platform.isTouchReleased() && ((!Engine.isConfirmPressed() && !Platform.isKeyHeld(18)) || Game.tabFocus)) {
                    break;
                }
                // On the offer tab a tap also needs a chosen option; either way the tap is cleared
                // after this frame.
                if (Tabs.typeAt(Game.currentTab, Game.tabTypes) == 13) {
                    if (Gui.tappedOption != -1) {
                        handleItemTap(Gui.tappedIndex);
                    }
                }
                else {
                    handleItemTap(Gui.tappedIndex);
                }
                Gui.tappedIndex = -1;
                Gui.tappedElement = -1;
                break;
            }
        }
    }

    /**
     * Reverses an item leaving the map: it refunds 20 percent of its price (250 gives 50) in coins
     * for currency 0 and gems otherwise, adds its property-16 points unless they are 0 or -1, and
     * takes back capacity, slots and yield. Float texts are placed at the item plus the sprite
     * anchor of the unit that World.findUnit(2, 6, property 6) returns, 30 px apart.
     */
    public static void applyItemEffect(final BattleUnit battleUnit) {
        final BattleUnit anchor = World.findUnit(2, 6, battleUnit.get(6), false);
        Game.sprites[anchor.spriteId].getAnchor(anchor.frame, 0, Game.tmpPoint);
        int n = Game.tmpPoint[0];
        final int n2 = Game.tmpPoint[1];
        int n3 = 0;
        final int n4 = Inventory.price(battleUnit, true, false) * 20 / 100;
        final int currency = Inventory.currency(battleUnit, true);
        final int points = battleUnit.get(16);
        if (Services.isProducer(battleUnit)) {
            if (battleUnit.isDone() || battleUnit.isGift()) {
                Inventory.setTarget(-1);
            }
        }
        if (currency == 0) {
            Player.addCoins(n4);
            World.floatText(Game.formatText(2305, Game.formatNumber(n4, false)), battleUnit.posX + n, battleUnit.posY + n2, 3, 0, 10);
            n3 += 30;
        }
        else {
            Player.addGems(n4);
            World.floatText(Game.formatText(2305, Game.formatNumber(n4, false)), battleUnit.posX + n, battleUnit.posY + n2 - n3, 3, 4, 10);
            n3 += 30;
        }
        if (points != 0 && points != -1) {
            Player.addPoints(points);
            World.floatText(Game.formatText(2305, String.valueOf(points)), battleUnit.posX + n, battleUnit.posY + n2 - n3, 3, 1, 10);
        }
        // Capacity and its points from property 22 are taken back only when the item is neither
        // placed nor stored.
        if (battleUnit.get(21) == 8 && !battleUnit.isPlaced() && !battleUnit.isStored()) {
            final int capacity = battleUnit.get(22);
            Player.addPoints(-capacity);
            Player.addCapacity(-capacity);
            Progress.addStat(14, -capacity);
        }
        if (battleUnit.get(21) == 10) {
            Player.addSlots(-battleUnit.get(22));
        }
        if (Player.usesPrimaryYield(battleUnit)) {
            Player.addPrimaryYield(-battleUnit.get(28));
        }
        else {
            Player.addSecondaryYield(-battleUnit.get(29));
        }
        final int n5 = (currency == 0) ? 0 : n4;
        final int n6 = (currency == 0) ? n4 : 0;
    }

    /**
     * Fills the list for tab type 5; the item source works as in populateListSimple. In state 28
     * every row shows text 2139 and a sell value, elsewhere unlocked rows show a price. Rows also
     * get a frame chosen by sprite, property 52, property 38 inside text 2324, and flags for
     * special items, and the list is bound with Game.itemSelectable after buildItemArrays rebuilds
     * it.
     */
    public static void populateEquipList(final int n, final int n2) {
        switch (n) {
            case 22: {
                setupTabs(n2);
                filterItemList(n2);
                break;
            }
            case 28: {
                updateTabVisibility(n2);
                Progress.prepareTab(n2);
                break;
            }
        }
        Gui.setScrollOffset(56, 4, 0);
        Gui.setSelection(56, 4, -1);
        Gui.setScrollSpeed(56, 4, 100);
        final int size = Game.shopItems.size();
        final String[] array = new String[size];
        final short[] array2 = new short[size];
        final String[] array3 = new String[size];
        final String[] array4 = new String[size];
        final short[] array5 = new short[size];
        final short[] array6 = new short[size];
        final short[] array7 = new short[size];
        for (int n3 = 0; n3 < size; ++n3) {
            final BattleUnit battleUnit = (BattleUnit)Game.shopItems.elementAt(n3);
            if (n == 28) {
                array[n3] = Text.get(2139);
            }
            else if (isUnlocked(battleUnit)) {
                array[n3] = Game.formatNumber(Inventory.price(battleUnit, true, false), false) + Text.get((Inventory.currency(battleUnit, true) == 0) ? 358 : 359);
            }
            // Sprite 15 uses its frame plus 55, sprite 112 the fixed value 1, and any other sprite
            // 0.
            if (battleUnit.spriteId == 15) {
                array2[n3] = (short)(battleUnit.frame + 55);
            }
            else if (battleUnit.spriteId == 112) {
                array2[n3] = 1;
            }
            else {
                array2[n3] = 0;
            }
            array6[n3] = (short)battleUnit.get(52);
            array7[n3] = (short)((isSpecialItem(battleUnit) && isUnlocked(battleUnit)) ? 1 : 0);
            if (n == 28) {
                array3[n3] = String.valueOf(Inventory.sellValue(battleUnit));
            }
            array4[n3] = Game.formatText(2324, String.valueOf(battleUnit.get(38)));
            array5[n3] = (short)(isSpecialItem(battleUnit) ? 0 : 1);
        }
        buildItemArrays();
        Gui.bindList(60, 4, 56, 13, Game.itemSelectable, 1, true, false);
        pushItemArrays();
        Gui.setShortColumn(4, 0, array2);
        Gui.setTextColumn(12, 6, array);
        Gui.setTextColumn(20, 6, array3);
        Gui.setTextColumn(10, 6, array4);
        Gui.setShortColumn(3, 0, array6);
        Gui.setShortColumn(3, 5, array7);
    }

    /**
     * Advances each running HUD counter by a share of its total change proportional to n, so a
     * change takes about 1500 units of n whatever its size: a delta of 300 with n = 50 moves 10
     * per call. A step that rounds to 0 becomes 1 or -1, and the last step is cut to what remains,
     * so statShown ends exactly on the target.
     */
    static void tickStats(final int n) {
        for (int i = 0; i < 8; ++i) {
            if (Game.statRemaining[i] != 0) {
                int n2 = n * Game.statDelta[i] / 1500;
                if (n2 == 0) {
                    n2 = ((Game.statDelta[i] > 0) ? 1 : -1);
                }
                final int n3 = Game.statRemaining[i] - n2;
                if (Game.statDelta[i] > 0) {
                    Game.statRemaining[i] = Platform.max(0, n3);
                    if (n3 >= 0) {
                        Game.statShown[i] += n2;
                    }
                    else {
                        // When the step overshoots, n3 is the excess: 5 left and a step of 10 give
                        // n3 = -5, remaining becomes 0 and shown rises by 10 - 5 = 5.
                        Game.statShown[i] += n2 + n3;
                    }
                }
                else {
                    Game.statRemaining[i] = Platform.min(0, n3);
                    if (n3 <= 0) {
                        Game.statShown[i] += n2;
                    }
                    else {
                        Game.statShown[i] += n2 + n3;
                    }
                }
                // On the call where the remainder reaches exactly 0 the live balance is shown;
                // before that the animated statShown value is shown.
                switch (i) {
                    case 0: {
                        final int n4 = (n3 == 0) ? Player.coins() : Game.statShown[i];
                        if (Game.usesGems()) {
                            Gui.setText(27, 21, Game.formatNumber(n4, false));
                            Gui.setText(29, 20, Game.formatNumber(n4, false));
                            break;
                        }
                        Gui.setText(28, 19, Game.formatNumber(n4, false));
                        Gui.setText(30, 21, Game.formatNumber(n4, false));
                        break;
                    }
                    case 1: {
                        final int n5 = (n3 == 0) ? Player.gems() : Game.statShown[i];
                        Gui.setText(27, 22, Game.formatNumber(n5, false));
                        Gui.setText(29, 21, Game.formatNumber(n5, false));
                        break;
                    }
                    case 2: {
                        final int n6 = (n3 == 0) ? Player.materials() : Game.statShown[i];
                        if (Game.usesGems()) {
                            Gui.setText(27, 23, Game.formatNumber(n6, false));
                            Gui.setText(29, 22, Game.formatNumber(n6, false));
                            break;
                        }
                        Gui.setText(28, 20, Game.formatNumber(n6, false));
                        Gui.setText(30, 22, Game.formatNumber(n6, false));
                        break;
                    }
                    case 3: {
                        final int n7 = (n3 == 0) ? Player.tokens() : Game.statShown[i];
                        if (Game.usesGems()) {
                            Gui.setText(27, 24, Game.formatNumber(n7, false));
                            Gui.setText(29, 23, Game.formatNumber(n7, false));
                            break;
                        }
                        Gui.setText(28, 21, Game.formatNumber(n7, false));
                        Gui.setText(30, 23, Game.formatNumber(n7, false));
                        break;
                    }
                    case 5: {
                        final int n8 = (n3 == 0) ? Progress.experience() : Game.statShown[i];
                        final int level = Progress.levelFor(n8);
                        if (Game.usesGems()) {
                            Gui.setText(27, 20, String.valueOf(level));
                            Gui.setText(27, 19, Game.formatNumber(Game.levelProgress(n8, level), false));
                            Gui.setText(29, 19, String.valueOf(level));
                            Gui.setText(29, 18, Game.formatNumber(Game.levelProgress(n8, level), false));
                            break;
                        }
                        Gui.setText(28, 18, String.valueOf(level));
                        Gui.setText(28, 17, Game.formatNumber(Game.levelProgress(n8, level), false));
                        Gui.setText(30, 19, String.valueOf(level));
                        Gui.setText(30, 18, Game.formatNumber(Game.levelProgress(n8, level), false));
                        break;
                    }
                    case 7: {
                        final int n9 = (n3 == 0) ? Game.extraStat : Game.statShown[i];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets panel 56 for tab type n: elements 0 to 35 are shown, 31 hidden, then each group is
     * hidden unless n belongs to it. Each flag b to b6 is true when n is outside a group (b: 0 to
     * 3, b2: 9, b3: 5, b4: 6 to 8, b5: 10, b6: 11 to 13), so a shared element is hidden only when
     * every flag guarding it is true; element 10, for one, stays for types 0 to 3, 5, 10 and 11 to
     * 13. Types 11 to 13 also hide elements 6, 8, 9, 14 and 15.
     */
    public static void setupTabs(final int n) {
        Gui.setRangeVisible(56, 0, 35, true);
        Gui.setVisible(56, 31, false);
        final boolean b = n != 0 && n != 1 && n != 2 && n != 3;
        final boolean b2 = n != 9;
        final boolean b3 = n != 5;
        final boolean b4 = n != 6 && n != 7 && n != 8;
        final boolean b5 = n != 10;
        final boolean b6 = n != 11 && n != 12 && n != 13;
        if (b) {
            Gui.setVisible(56, 21, false);
            Gui.setVisible(56, 22, false);
        }
        if (b4) {
            Gui.setVisible(56, 16, false);
            Gui.setVisible(56, 28, false);
            Gui.setVisible(56, 27, false);
        }
        if (b3) {
            Gui.setVisible(56, 3, false);
        }
        if (b && b2) {
            Gui.setVisible(56, 17, false);
            Gui.setVisible(56, 18, false);
        }
        if (b && b3 && b5 && b6) {
            Gui.setVisible(56, 10, false);
        }
        if (b4 && b5) {
            Gui.setVisible(56, 19, false);
            Gui.setVisible(56, 20, false);
        }
        if (b4 && b2) {
            Gui.setVisible(56, 23, false);
            Gui.setVisible(56, 24, false);
            Gui.setVisible(56, 25, false);
            Gui.setVisible(56, 26, false);
        }
        if (!b6) {
            Gui.setVisible(56, 6, false);
            Gui.setVisible(56, 9, false);
            Gui.setVisible(56, 8, false);
            Gui.setVisible(56, 15, false);
            Gui.setVisible(56, 14, false);
        }
    }

    /**
     * Scrolls the strip so tab n is the last of the five visible rows: the window starts at n - 4,
     * or at 0 for n up to 4. The offset is minus that start times tabSpacing, or 40 px while
     * layoutGrid hasn't measured it; n = 7 with spacing 40 gives start 3, offset -120 and window 3
     * to 7. With b the offset goes to scrollBy, which adds it to scrollY (zeroed first only when
     * the window starts at 0); without b it is only stored and saved into slot n2 for the next
     * openShop.
     */
    static void scrollToIndex(final int n, final int n2, final boolean b) {
        final int n3 = n - 4;
        int n4 = 0;
        if (n3 > 0) {
            n4 = -n3 * ((Game.tabSpacing != -1) ? Game.tabSpacing : 40);
            setScrollPos(n3, false);
        }
        else {
            Game.scrollY = 0;
            setScrollPos(0, false);
        }
        if (b) {
            scrollBy(n4, false);
        }
        else {
            Game.scrollY = n4;
            switch (n2) {
                case 0: {
                    saveScrollState(0);
                    break;
                }
                case 1: {
                    saveScrollState(1);
                    break;
                }
                case 2: {
                    saveScrollState(2);
                    break;
                }
            }
        }
    }

    public static short unlockFlag(final BattleUnit battleUnit) {
        return (short)(isUnlocked(battleUnit) ? 1 : 0);
    }

    /**
     * True when the current tab has changed and the list wasn't rebuilt yet; each true result also
     * pulses the engine with 40. selectNext sets up this state, and phase 2 of onStateChange ends
     * it by setting tabRefreshed.
     */
    static boolean hasPendingRefresh() {
        final boolean b = Game.previousTab != Game.currentTab && !Game.tabRefreshed;
        if (b) {
            Engine.pulse(40);
        }
        return b;
    }

    /**
     * Counts a purchase for the progress stats: kind 1 adds to stat 4, 5 or 6 by property 3 (other
     * values add to none) and always to counter 8, kind 7 adds stat 2 and counter 10, and other
     * kinds count nothing. Each stat change is followed by its achievement check.
     */
    public static void grantItemBonus(final BattleUnit battleUnit) {
        if (battleUnit.kind == 1) {
            switch (battleUnit.get(3)) {
                case 0: {
                    Progress.addStat(4, 1);
                    Progress.checkAchievement(4);
                    break;
                }
                case 1: {
                    Progress.addStat(5, 1);
                    Progress.checkAchievement(5);
                    break;
                }
                case 2: {
                    Progress.addStat(6, 1);
                    Progress.checkAchievement(6);
                    break;
                }
            }
            Progress.addCounter(8, 1);
        }
        else if (battleUnit.kind == 7) {
            Progress.addStat(2, 1);
            Progress.checkAchievement(2);
            Progress.addCounter(10, 1);
        }
    }

    static boolean isOwned(final BattleUnit battleUnit) {
        return World.hasFlag(Game.ownedFlags, battleUnit.get(6));
    }

    /**
     * Formats n as m:ss, or h:mm:ss from 3600 up: 75 gives 1:15, 5 gives 0:05 and 3725 gives
     * 1:02:05. With b and an hour part the seconds are dropped and the separator after the hours
     * is a space on odd seconds, so 3725 gives "1 02" and 3726 gives "1:02".
     */
    public static final String formatTime(int n, final boolean b) {
        final StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        int i = 0;
        int j = 0;
        if (n >= 60) {
            i = n / 60;
            n %= 60;
        }
        if (i >= 60) {
            j = i / 60;
            i %= 60;
            sb.append(j);
            sb.append((b && n % 2 != 0) ? " " : ":");
        }
        if (i < 10 && j > 0) {
            sb.append("0");
        }
        sb.append(i);
        if (j == 0 || !b) {
            sb.append(":");
            if (n < 10) {
                sb.append("0");
            }
            sb.append(n);
        }
        return sb.toString();
    }

    /**
     * Writes n in up to three parts, each a text formatted with its count: 339 with n / 3600, 337
     * with the remaining n / 60, 338 with n % 60, skipping any part that is 0. 3725 gives 339 with
     * 1, 337 with 2 and 338 with 5; 120 gives only 337 with 2; 0 gives an empty string. The first
     * two parts each end with a space, so a result without the last part ends in one.
     */
    public static final String formatDuration(int n) {
        final StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        int n2 = 0;
        if (n >= 60) {
            n2 = n / 60;
            n %= 60;
        }
        if (n2 >= 60) {
            final int n3 = n2 / 60;
            n2 %= 60;
            sb.append(Game.formatText(339, String.valueOf(n3)) + " ");
        }
        if (n2 > 0) {
            sb.append(Game.formatText(337, String.valueOf(n2)) + " ");
        }
        if (n > 0) {
            sb.append(Game.formatText(338, String.valueOf(n)));
        }
        return sb.toString();
    }

    /**
     * Zeroes every remaining change so tickStats skips all counters from its next call; statShown
     * keeps its last value.
     */
    static void clearScrollCounts() {
        for (int i = 0; i < Game.statRemaining.length; ++i) {
            Game.statRemaining[i] = 0;
        }
    }

    // ---- names other classes call these members by ----

    /** "Not enough" handling for a price in a currency, pointing at shop state n3. */
    static void showPurchaseFailure(final int n, final int n2, final int n3) {
        reportShortfall(n, n2, n3);
    }

    /**
     * Another entry point to reportShortfall with the same arguments.
     */
    static void showError(final int n, final int n2, final int n3) {
        reportShortfall(n, n2, n3);
    }

    /** Name of a currency: 0 coins, 1 gems, 2 materials, 3 tokens. */
    static String getCurrencyLabel(final int n) {
        switch (n) {
            case 0: {
                return Text.get(358);
            }
            case 1: {
                // Without gems currency 1 gets label 358, matching canAfford charging it as
                // currency 0.
                return Text.get(Game.usesGems() ? 359 : 358);
            }
            case 2: {
                return Text.get(357);
            }
            case 3: {
                return Text.get(356);
            }
            default: {
                return "";
            }
        }
    }

    /** A message dialog with an OK button; its text is also kept in dialog slot n. */
    static void showDialog(final String s, final int n, final boolean b) {
        Game.showDialog(21, s, 2678, -1, b);
    }

    static String formatTimer(final int n) {
        // Always the full form with the seconds shown, so 3725 gives 1:02:05.
        return formatTime(n, false);
    }

    /** Items highlighted on the map: the special decorations. */
    static boolean isPlaced(final BattleUnit battleUnit) {
        return isSpecialItem(battleUnit);
    }

    /** An item that lands on the map gives what drawItem grants. */
    static void refreshUnit(final BattleUnit battleUnit) {
        drawItem(battleUnit);
    }

    /** A product handed over by a worker is acted on with its own sprite, as a shop tap is. */
    static void releaseItem(final BattleUnit battleUnit) {
        if (isInList(battleUnit.spriteId)) {
            revertMapping(battleUnit);
        }
    }

    /** Frees the list arrays after the refine list is closed. */
    static void resetRefine() {
        clearLists();
    }

    /**
     * Opens shop slot n2 (0 main shop, 1 storage, 2 misc shop) on the tab of type n the next time,
     * scrolled to it.
     */
    static void prepareNotice(final int n, final int n2, final boolean b) {
        // Slot 1 looks the type up in Game.specialTabs, slot 2 in table 1 and any other slot in
        // table 0; a type missing from that list changes nothing.
        final int j = Tabs.indexOf(n, getTableBytes((n2 == 1) ? 2 : ((n2 == 2) ? 1 : 0)));
        if (j == -1) {
            return;
        }
        Game.savedTabs[n2] = j;
        scrollToIndex(j, n2, b);
    }

    /** Selling a placed item: its price n back in its currency. */
    static void updateSellCount(final BattleUnit battleUnit, final boolean b, final int n) {
        // Pays n in gems for currency 1 and in coins for any other, then redraws the scene.
        if (Inventory.currency(battleUnit, b) == 1) {
            Player.addGems(n);
        }
        else {
            Player.addCoins(n);
        }
        Game.scene.redraw();
    }

    /** Per frame: moves the HUD counters toward their new values (n ms passed). */
    static void advanceCounter(final int n) {
        tickStats(n);
    }
}
