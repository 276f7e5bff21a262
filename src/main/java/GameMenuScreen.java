/**
 * Static screen logic for a text-entry keyboard, a unit list, buy, exchange and fusion shop
 * screens, a 4x4 tab grid with its bag panel, and the side HUD badges, plus the per-kind item
 * counters those screens show. State handlers take a phase: 0 builds the screen, 2 runs each
 * frame, and 1, where handled, tears it down. List builders filter GameState.ownedUnits into a
 * SmallList and hand SceneEngine parallel per-row arrays in that same order, so a focused row
 * index picks the matching unit. Counters are 16-bit values in a flat store addressed as a
 * per-kind base plus index times two, and each badge adjuster writes through Platform.clampValue
 * and then calls refreshTotals to recount the HUD. SceneEngine.seekRecord must run before reading
 * the width, height, spriteId or other fields it loads.
 */
public class GameMenuScreen {

	/**
	 * Phase 0 sets up the keyboard (limits, starting text, prompt, multi-tap state) and then, like
	 * phase 2, falls through to the per-frame code below; any other phase returns at once.
	 */
	public static final void updateNameInput(int _phase) {
		switch (_phase) {
		case 0:
			GameState.keyboardOpen = true;
			SceneHelper.restartGame();
			GameState.setInputEnabled(false);

			// Mode 0 allows 1 to 12 characters and mode 1 allows 1 to 160; any other mode keeps
			// whatever limits were set before.
			if (GameState.keyboardMode == 0) {
				GameState.maxTextLength = 12;
				GameState.minTextLength = 1;
			} else if (GameState.keyboardMode == 1) {
				GameState.maxTextLength = 160;
				GameState.minTextLength = 1;
			}

			// Starts at 1000 here; handleTextInputFrame sets it to -1 once a typed character is
			// accepted.
			GameState.keyRepeatDelay = 1000;

			// Saved text and prompt 365 are loaded only in mode 0, and only when the caller has
			// not already prepared the text and set textReady.
			if (!GameState.textReady && GameState.keyboardMode == 0) {
				GameState.inputText = GameActions.readSavedString();
				GameState.promptText = BuildController.getText(365);
			}

			// readSavedString may give null; the length checks and string concatenation below need
			// a non-null string.
			if (GameState.inputText == null) {
				GameState.inputText = "";
			}

			GameActions.setKeyboardFlag(false);
			GameState.pushScreen(0, 4);
			GameState.inputState = 0;

			SceneEngine.setText(0, 6, GameState.promptText);
			SceneEngine.setText(0, 8, GameState.inputText);

			// Clearing textReady makes the next open in mode 0 load the saved string again, and
			// the resets drop any multi-tap character left from an earlier session.
			GameState.textReady = false;
			GameState.selectedKeyIndex = -1;
			GameState.pendingChar = -1;
			GameState.keyPressCount = 0;
			GameState.pendingText = "";

			// In read-only mode element 9 stays hidden, and its selection is also ignored further
			// down.
			if (GameState.readOnlyMode) {
				SceneEngine.setFlagAt(0, 9, false);
				break;
			}
			SceneEngine.setFlagAt(0, 9, true);
			break;
		case 2:
			break;
		default:
			return;
		}

		// Typing and selection wait until SceneHelper.isElementDone(0) reports true, so a frame
		// before that does nothing more.
		if (!SceneHelper.isElementDone(0)) {
			return;
		}
		handleTextInputFrame();

		// Acts on a selection made in scene 0, either already finished (selectionDone) or still
		// pending in MenuScreen.
		if (GameState.selectedScene == 0
				&& (GameState.selectionDone || MenuScreen.getPendingSelection(0) != -1)) {
			switch (GameState.selectedElement) {
			// Element 9 leaves without passing the text on; both exits request panel 44 and open
			// menu 0 but play different sounds.
			case 9:
				if (GameState.readOnlyMode) {
					break;
				}
				GameState.requestPanel(44, true);
				SoundPlayer.playSound(89);
				MenuController.openMenu(0);
				break;
			case 10:
				// textInvalid comes from handleTextInputFrame earlier in this frame, so an empty,
				// blank, too short or too long text cannot be confirmed.
				if (GameState.textInvalid) {
					break;
				}
				GameActions.showMessage(GameState.inputText);
				if (GameState.readOnlyMode) {
					SceneHelper.refreshView();
				}
				GameState.requestPanel(44, true);
				SoundPlayer.playSound(90);
				MenuController.openMenu(0);
				break;
			default:
				break;
			}
		}

		// seekRecord loads fields into SceneEngine: the width is read after seeking element 11 and
		// the sprite id after seeking element 8, so the order of these calls matters.
		String _blinkCursor = "";
		SceneEngine.seekRecord(0, 11);
		int zoneWidth = SceneEngine.width;
		SceneEngine.seekRecord(0, 8);
		// The text is fitted to the width of element 11 using the label entry for element 8's
		// sprite, so a long text shows only what fits.
		String _truncatedText = GameActions.truncateText(
				GameState.inputText, zoneWidth,
				GameState.labelTable[SceneEngine.spriteId]);

		// blinking cursor while there is room, otherwise blink the pending multi-tap character
		if (GameState.keyPressCount == 0
				&& (GameState.maxTextLength == -1
				|| GameState.inputText.length() < GameState.maxTextLength)) {
			SceneEngine.setText(0, 8,
					_truncatedText
					+ (SoundPlayer.blinkTimer(500) ? "_" : ""));
		} else {
			// Reached while a multi-tap character is pending or the text is at its maximum length;
			// then the underscore is replaced by the pending character blinking at the same 500 ms
			// rate.
			SceneEngine.setText(0, 8,
					_truncatedText
					+ (SoundPlayer.blinkTimer(500) ? GameState.pendingText
							: ""));
		}
	}

	/**
	 * Fills the unit list in panel 6 with one row per entry of GameState.allItems; every array
	 * here is indexed by the same row number as that vector.
	 */
	static void populateUnitList() {
		MenuScreen.loadPanel(6);

		int _count = GameState.allItems.size();
		short[] _unitIds = new short[_count];
		String[] _scores = new String[_count];
		short[] _levels = new short[_count];
		short[] _colors = new short[_count];
		short[] _costs = new short[_count];
		short[] _flags = new short[_count];
		short[] _variants = new short[_count];

		for (int _i = 0; _i < _count; _i++) {
			// allItems must hold only BattleUnit objects, or this cast throws.
			BattleUnit _unit = (BattleUnit) GameState.allItems
				.elementAt(_i);
			_unitIds[_i] = (short) ShopMenu.getItemY(_unit, true);
			_scores[_i] = String.valueOf(GameState.getUnitScore(_unit));
			_levels[_i] = (short) _unit.getStat(54);
			_colors[_i] = (short) _unit.getStat(56);
			// Sprite 88 gets 90, sprite 92 gets 80 and every other sprite 100 in the cost column.
			if (_unit.spriteId == 88) {
				_costs[_i] = 90;
			} else if (_unit.spriteId == 92) {
				_costs[_i] = 80;
			} else {
				_costs[_i] = 100;
			}
			_flags[_i] = 1;
		}

		// The list is set up before its columns are added, since addTable attaches to the list
		// that setupList created.
		SceneEngine.setupList(54, 17, 55, -1, 7, true, false);
		ShopMenu.buildItemArrays();
		SceneEngine.addTable(3, 2, GameState.tierLabels);
		SceneEngine.addTable(3, 17, _flags);
		SceneEngine.addTable(3, 13, _variants);
		SceneEngine.addTable(3, 17, _flags);
		SceneEngine.addTable(2, 9, GameState.unitLabels);
		SceneEngine.addTable(2, 10, _levels);
		SceneEngine.addTable(2, 12, _costs);
		SceneEngine.addTable(6, 0, _unitIds);
		SceneEngine.addTextTable(5, 6, _scores);
		SceneEngine.addTable(2, 8, _colors);
	}

	/**
	 * Reads the kind-2 count at formCountBase, indexed by stat 6; returns -1 for other kinds or
	 * when stat 6 is -1.
	 */
	static int readItemCounter(BattleUnit _unit) {
		if (_unit.kind == 2) {
			int _idx = _unit.getStat(6);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.formCountBase + _idx * 2);
			}
		}
		return -1;
	}

	/**
	 * Builds the exchange list in panel 49 from buildCandidateList; _byRank true keeps units whose
	 * stat 28 is positive, false those whose stat 29 is positive.
	 */
	static void buildSellList(boolean _byRank) {
		SceneEngine.resetClip();
		buildCandidateList(_byRank);
		SceneEngine.fillVisible(49, 0, 26, true);
		SceneEngine.setFlagAt(49, 22, false);
		SceneEngine.setFlagAt(49, 23, false);
		SceneEngine.setFlagAt(49, 5, false);
		SceneEngine.setFlagAt(49, 12, false);
		SceneEngine.setFlagAt(49, 11, false);
		SceneEngine.setPaletteId(49, 3, -1);
		SceneEngine.setFlagAt(49, 6, false);
		SceneEngine.setFlagAt(49, 7, false);
		SceneEngine.setFlagAt(49, 8, false);
		SceneEngine.setFlagAt(49, 9, false);
		SceneEngine.setFlagAt(49, 2, false);
		SceneEngine.setPaletteIndex(49, 3, 0);

		// Every array below is sized by sellCandidates, so row i of each column describes
		// sellCandidates element i, which handleExchangeScreen reads by focus index.
		int _listSize = GameState.sellCandidates.size();
		short[] _unitIds = new short[_listSize];
		short[] _one = new short[_listSize];
		short[] _nameTable = new short[_listSize];
		String[] _durationText = new String[_listSize];
		String[] _priceText = new String[_listSize];
		short[] _checkEnabled = new short[_listSize];
		short[] _checkDisabled = new short[_listSize];
		String[] _levelReqText = new String[_listSize];
		short[] _colorTable = new short[_listSize];
		String[] _rankText = new String[_listSize];
		short[] _speedTiers = new short[_listSize];
		String[] _bonusText = new String[_listSize];

		// rowStates and rowKeys are shared through GameState; rowStates starts all zero and each
		// rowKeys entry gets the row step read from element 17.
		GameState.rowStates = new short[_listSize];
		GameState.rowKeys = new short[_listSize];
		SceneEngine.seekRecord(49, 17);
		int _rowHeight = SceneEngine.scrollStep;

		for (int _i = 0; _i < _listSize; _i++) {
			BattleUnit _unit = (BattleUnit) GameState.sellCandidates
				.elementAt(_i);
			_unitIds[_i] = (short) ShopMenu.mapItemId(_unit.spriteId);
			_one[_i] = 1;
			_nameTable[_i] = (short) _unit.nameId;
			// The two check columns are complements: a unit with enough level gets 1 and 0,
			// otherwise 0 and 1.
			_checkEnabled[_i] = ShopMenu.hasEnoughLevel(_unit) ? (short) 1 : (short) 0;
			_checkDisabled[_i] = (short) (1 - _checkEnabled[_i]);

			// Stat 18 is scaled by the selected unit's bonus through priceForLevel before
			// formatting, so this needs GameState.selectedUnit to be set.
			int _price = priceForLevel(_unit.getStat(18));
			_durationText[_i] =
				BuildController.getText(361) + " "
				+ ShopMenu.formatDuration(_price);

			_levelReqText[_i] = GameState.formatText(
				336,
				String.valueOf(_unit.getStat(12)));
			_priceText[_i] = GameState.priceToText(
				getAdjustedValue(_unit, false, false), false);
			_colorTable[_i] = (short) getMenuVariant(_unit, false);

			// A rank of -1 makes the row show label 353 with stat 29; otherwise label 352 with the
			// rank itself.
			int _rank = _unit.getStat(28);
			if (_rank == -1) {
				_rankText[_i] =
					BuildController.getText(353) + " "
					+ String.valueOf(_unit.getStat(29));
			} else {
				_rankText[_i] =
					BuildController.getText(352) + " "
					+ String.valueOf(_rank);
			}

			// Sprites found by ShopMenu.isInList show a fixed 100 instead of their computed speed
			// tier.
			if (ShopMenu.isInList(_unit.spriteId)) {
				_speedTiers[_i] = 100;
			} else {
				_speedTiers[_i] = (short) ShopMenu
					.getSpeedTier(_unit);
			}

			_bonusText[_i] = GameState.priceToText(_unit.getStat(16), false);
			GameState.rowKeys[_i] = (short) _rowHeight;
		}

		// The clip uses _checkEnabled per row, so only rows with enough level take part in it.
		SceneEngine.startClip(33, 18, 49, 16, _checkEnabled, 1, false, false);
		SceneEngine.addTable(3, 9, _unitIds);
		SceneEngine.addTable(3, 0, _one);
		SceneEngine.addTable(17, 2, _nameTable);
		SceneEngine.addTextTable(4, 6, _durationText);
		SceneEngine.addTextTable(14, 6, _priceText);
		SceneEngine.addTable(15, 0, _colorTable);
		SceneEngine.addTextTable(24, 6, _rankText);
		SceneEngine.addTable(3, 12, _speedTiers);
		SceneEngine.addTextTable(26, 6, _bonusText);
		SceneEngine.addTable(13, 5, _checkEnabled);
		SceneEngine.addTable(4, 5, _checkEnabled);
		SceneEngine.addTable(15, 5, _checkEnabled);
		SceneEngine.addTable(25, 5, _checkEnabled);
		SceneEngine.addTable(26, 5, _checkEnabled);
		SceneEngine.addTable(19, 5, _checkDisabled);
		SceneEngine.addTable(18, 5, _checkDisabled);
		SceneEngine.addTable(10, 5, _checkDisabled);
		SceneEngine.addTable(17, 14, GameState.rowKeys);
		SceneEngine.addTable(17, 13, GameState.rowStates);
		SceneEngine.addTable(17, 17, GameState.rowStates);
	}

	/**
	 * Picks a description template from stat 31 and fills it with stats 28 and 33; any type
	 * outside 0 to 6, or type 7 and up, yields an empty string.
	 */
	static String describeItemEffect(BattleUnit _unit) {
		String[] _args = new String[3];
		int _type = _unit.getStat(31);
		int _sub = _unit.getStat(32);

		if (_type == 1) {
			String _text =
				GameState.formatText(343,
					String.valueOf(_unit.getStat(28)));
			// For type 1 the sub-types 8, 17 and 28 get a second sentence built from stat 33
			// appended to the first.
			if (_sub == 8 || _sub == 17 || _sub == 28) {
				_text +=
					GameState.formatText(347,
						String.valueOf(_unit.getStat(33)));
			}
			return _text;
		} else if (_type == 5) {
			// The first argument depends on ShopMenu.isSellable, and the second is stat 28 passed
			// through Platform.scaleValue rather than shown raw.
			_args[0] =
				BuildController.getText(ShopMenu
					.isSellable(_unit) ? 350 : 351);
			_args[1] =
				String.valueOf(Platform.scaleValue(_unit.getStat(28)));
			_args[2] = String.valueOf(_unit.getStat(33));
			return GameState.formatTextArgs(344, _args);
		} else if (_type == 0) {
			return GameState.formatText(342, String.valueOf(_unit.getStat(28)));
		} else if (_type == 2) {
			_args[0] = String.valueOf(_unit.getStat(28));
			_args[1] = String.valueOf(_unit.getStat(33));
			return GameState.formatTextArgs(345, _args);
		} else if (_type == 6) {
			return GameState.formatText(348, String.valueOf(_unit.getStat(33)));
		} else if (_type == 3) {
			// Types 3 and 4 share template 346 and differ only in the label, 352 or 353, the same
			// pair buildSellList uses for its rank column.
			_args[0] = BuildController.getText(352);
			_args[1] = String.valueOf(_unit.getStat(28));
			_args[2] = String.valueOf(_unit.getStat(33));
			return GameState.formatTextArgs(346, _args);
		} else if (_type == 4) {
			_args[0] = BuildController.getText(353);
			_args[1] = String.valueOf(_unit.getStat(28));
			_args[2] = String.valueOf(_unit.getStat(33));
			return GameState.formatTextArgs(346, _args);
		}
		return "";
	}

	/**
	 * Kind-9 badge counter at equipBase, indexed by stat 39; the new value goes through clampValue
	 * with 0, then the HUD totals are recounted. Other kinds are left untouched.
	 */
	static void adjustEffectCounter(BattleUnit _unit, int _amount) {
		if (_unit.kind == 9) {
			GameHelper.writeShort(
				GameState.equipBase
				+ _unit.getStat(39)
				* 2,
				Platform.clampValue(getEquipCounter(_unit) + _amount, 0));
			refreshTotals();
		}
	}

	/**
	 * Refills GameState.fusionUnits from the owned units that fit the selected unit's group,
	 * chosen by the pairs 28/29, 30/31 and 34/35 of its stat 6.
	 */
	static void buildFusionList(BattleUnit _unit) {
		GameState.fusionUnits.removeAllElements();
		boolean _inTier = false;

		for (int _i = 0; _i < GameState.ownedUnits.size(); _i++) {
			BattleUnit _blockUnit = (BattleUnit) GameState.ownedUnits.elementAt(_i);
			// The switch reads the unit passed in, not the loop unit, so for any other stat 6
			// value _inTier never leaves false and the list stays empty.
			switch (_unit.getStat(6)) {
			case 28:
			case 29:
				_inTier = SceneController.isBlockZero(_blockUnit);
				break;
			case 30:
			case 31:
				_inTier = SceneController.isBlockOne(_blockUnit);
				break;
			case 34:
			case 35:
				_inTier = SceneController.isBlockTwo(_blockUnit);
				break;
			default:
				break;
			}
			// A candidate needs a score of at least 2 and a level below 3; the kind checks keep
			// one unit per kind and skip kinds in excludedUnits.
			if (_inTier
					&& GameState.getUnitScore(_blockUnit) >= 2
					&& !containsItemType(_blockUnit, GameState.fusionUnits)
					&& getLevelOf(_blockUnit) < 3
					&& !containsItemType(_blockUnit, GameState.excludedUnits)) {
				GameState.fusionUnits.addElement(_blockUnit);
			}
		}

		SceneEngine.seekRecord(40, 4);
		int _w1 = SceneEngine.width;
		SceneEngine.seekRecord(35, 45);
		int _w2 = SceneEngine.width;

		// Element 49 of panel 35 is shown only when no candidate was found.
		if (GameState.fusionUnits.size() > 0) {
			SceneEngine.setFlagAt(35, 49, false);
		} else {
			SceneEngine.setFlagAt(35, 49, true);
		}
	}

	/**
	 * Recounts every HUD badge: per-form counts on panel 65, their sum on panel 76, the four
	 * counter sums on panel 69, and the grand total on panel 88.
	 */
	static void refreshTotals() {
		// One slot per form index; a kind-2 unit with stat 55 at 5 or more would index past this
		// array.
		int[] _score = new int[5];
		int _totalA = 0;
		int _totalC = 0;

		for (int _i = 0; _i < GameState.ownedUnits.size(); _i++) {
			BattleUnit _unit = (BattleUnit) GameState.ownedUnits
				.elementAt(_i);
			if (_unit.kind == 2) {
				int _idx = _unit.getStat(55);
				// Only units whose selection bit is set (hasMenuFlag) are counted, and a negative
				// form index skips the unit.
				if (_idx >= 0 && hasMenuFlag(_unit)) {
					_score[_idx]++;
				}
			}
		}

		// Form i drives elements 6+i and 1+i on panel 65, so forms 0 to 4 use elements 6 to 10 and
		// 1 to 5; a zero count hides both.
		for (int _i = 0; _i < _score.length; _i++) {
			int _count = _score[_i];
			_totalA += _count;
			if (_count == 0) {
				SceneEngine.setFlagAt(65, 6 + _i, false);
				SceneEngine.setFlagAt(65, 1 + _i, false);
			} else {
				SceneEngine.setFlagAt(65, 6 + _i, true);
				SceneEngine.setFlagAt(65, 1 + _i, true);
				SceneEngine.setText(65, 6 + _i, String.valueOf(_count));
			}
		}

		int _formTotal = _totalA;
		if (_formTotal == 0) {
			SceneEngine.setFlagAt(76, 26, false);
			SceneEngine.setFlagAt(76, 13, false);
		} else {
			SceneEngine.setFlagAt(76, 26, true);
			SceneEngine.setFlagAt(76, 13, true);
			SceneEngine.setText(76, 26, String.valueOf(_formTotal));
		}

		// Each counter group adds to both totals, so _totalC is the counter-only sum while _totalA
		// also holds the form count. Forms {2,0,1,0,0} with unit counters summing to 4 give a form
		// total of 3, _totalC 4 and _totalA 7.
		int _v = sumUnitCounters();
		if (_v > 0) {
			_totalA += _v;
			_totalC += _v;
			SceneEngine.setFlagAt(69, 5, true);
			SceneEngine.setFlagAt(69, 1, true);
			SceneEngine.setText(69, 5, String.valueOf(_v));
		} else {
			SceneEngine.setFlagAt(69, 5, false);
			SceneEngine.setFlagAt(69, 1, false);
		}

		_v = sumTechCounters();
		if (_v > 0) {
			_totalA += _v;
			_totalC += _v;
			SceneEngine.setFlagAt(69, 6, true);
			SceneEngine.setFlagAt(69, 2, true);
			SceneEngine.setText(69, 6, String.valueOf(_v));
		} else {
			SceneEngine.setFlagAt(69, 6, false);
			SceneEngine.setFlagAt(69, 2, false);
		}

		_v = sumCardCounters();
		if (_v > 0) {
			_totalA += _v;
			_totalC += _v;
			SceneEngine.setFlagAt(69, 7, true);
			SceneEngine.setFlagAt(69, 3, true);
			SceneEngine.setText(69, 7, String.valueOf(_v));
		} else {
			SceneEngine.setFlagAt(69, 7, false);
			SceneEngine.setFlagAt(69, 3, false);
		}

		_v = sumSpecialCounters();
		if (_v > 0) {
			_totalA += _v;
			_totalC += _v;
			SceneEngine.setFlagAt(69, 8, true);
			SceneEngine.setFlagAt(69, 4, true);
			SceneEngine.setText(69, 8, String.valueOf(_v));
		} else {
			SceneEngine.setFlagAt(69, 8, false);
			SceneEngine.setFlagAt(69, 4, false);
		}

		// The counter total sits beside the form total on panel 76, elements 27 and 14, hidden
		// when zero.
		if (_totalC == 0) {
			SceneEngine.setFlagAt(76, 27, false);
			SceneEngine.setFlagAt(76, 14, false);
		} else {
			SceneEngine.setFlagAt(76, 27, true);
			SceneEngine.setFlagAt(76, 14, true);
			SceneEngine.setText(76, 27, String.valueOf(_totalC));
		}

		// The grand total goes to panel 88, elements 5 and 3; handleConfirmScreen writes elements
		// 4 and 2 of the same panel.
		if (_totalA == 0) {
			SceneEngine.setFlagAt(88, 5, false);
			SceneEngine.setFlagAt(88, 3, false);
		} else {
			SceneEngine.setFlagAt(88, 5, true);
			SceneEngine.setFlagAt(88, 3, true);
			SceneEngine.setText(88, 5, String.valueOf(_totalA));
		}
	}

	/**
	 * Sets the title text of element 17 in panel 33 from the selected unit's stat 6 pair; other
	 * values leave the text as it was.
	 */
	static void showFusionIcon() {
		switch (GameState.selectedUnit.getStat(6)) {
		case 28:
		case 29:
			SceneEngine.setTextId(33, 17, 2094);
			break;
		case 30:
		case 31:
			SceneEngine.setTextId(33, 17, 2095);
			break;
		case 34:
		case 35:
			SceneEngine.setTextId(33, 17, 2096);
			break;
		default:
			break;
		}
	}

	/**
	 * Decrements the kind-7 counter by one at most, and only when stat 32 lies in 0 to 35 (the 36
	 * counters at consumableBase) and the counter is positive.
	 */
	static void resetItemBonus(BattleUnit _unit) {
		int _target = _unit.getStat(32);
		for (int _i = 0; _i < 36; _i++) {
			if (_i == _target && getSpecialCounter(_unit) > 0) {
				adjustSpecialCounter(_unit, -1);
			}
		}
	}

	/**
	 * Sums 73 short counters (146 bytes) from cardBase; this feeds the third badge group in
	 * refreshTotals.
	 */
	static int sumCardCounters() {
		int _sum = 0;
		int _end = GameState.cardBase + 146;
		for (int _addr = GameState.cardBase; _addr < _end; _addr += 2) {
			_sum += GameHelper.readShort(_addr);
		}
		return _sum;
	}

	/**
	 * Reads the kind-7 count at consumableBase, indexed by stat 32; -1 marks a wrong kind or a
	 * missing index.
	 */
	static int getSpecialCounter(BattleUnit _unit) {
		if (_unit.kind == 7) {
			int _idx = _unit.getStat(32);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.consumableBase + _idx
						* 2);
			}
		}
		return -1;
	}

	/**
	 * Runs once per keyboard frame: recomputes validity, commits a stale multi-tap character, then
	 * handles at most one key from Platform.pollKey.
	 */
	static void handleTextInputFrame() {
		// Invalid when the length is outside minTextLength to maxTextLength or the text trims to
		// nothing, so "   " counts as empty.
		GameState.textInvalid =
			GameState.inputText.length() > GameState.maxTextLength
			|| GameState.inputText.length() < GameState.minTextLength
			|| GameState.inputText.trim().equals("");

		SceneEngine.setFlagAt(0, 10, !GameState.textInvalid);
		SceneEngine.setFlagAt(0, 10, !GameState.textInvalid);

		// commit the pending multi-tap character after a pause
		if (System.currentTimeMillis() - GameState.lastKeyTime > 3000L
				&& GameState.multiTapActive) {
			Platform.logDebug("curIndexKeyArray != lastIndexKeyArray");
			GameState.inputText =
				GameState.inputText + GameState.pendingText;
			Platform
				.logDebug("m_sKeyboardText :: " + GameState.inputText);
			GameState.pendingText = "";
			GameState.keyPressCount = 0;
			GameState.multiTapActive = false;
		}

		// A -1 key code means no key this frame, so nothing else changes.
		int _keycode = Platform.pollKey();
		if (_keycode == -1) {
			return;
		}

		switch (_keycode) {
		// Key 17 flips case for later characters, keys 18 and 19 are swallowed, and key 61 deletes
		// through backspaceText.
		case 17:
			SoundPlayer.playSound(91);
			toggleUpperCase();
			break;
		case 18:
		case 19:
			break;
		case 61:
			SoundPlayer.playSound(91);
			backspaceText();
			break;
		default:
			// Maps the key to a row of labelArray; with rawLabels set, any result is accepted
			// because charLabel then never indexes the table.
			GameState.pendingChar =
				GameState.keyToChar(_keycode);
			// Java binds && before ||, so this reads (code in range) or rawLabels.
			if (GameState.pendingChar >= 0
					&& GameState.pendingChar < GameState.labelArray.length
					|| GameState.rawLabels) {
				// A text already at the limit is refused with sound 95; with a maximum of 12, a
				// 12-character text takes no more input. A maximum of -1 disables the check.
				if (GameState.maxTextLength != -1
						&& GameState.inputText.length()
						> GameState.maxTextLength - 1) {
					SoundPlayer.playSound(95);
					return;
				}
				SoundPlayer.playSound(91);
				// The keyRepeatDelay of 1000 set on open is replaced by -1 after the first
				// accepted character.
				GameState.keyRepeatDelay = -1;
				GameState.inputText =
					GameState.inputText
					+ charLabel(GameState.pendingChar, 1);
				break;
			}
			// Unmapped keys leave the text unchanged.
			return;
		}
	}

	/**
	 * Allocates one flag per cell of the scroll area: a scrollSize of 400 with a cell height of 20
	 * from element 1 of panel 56 gives 20 flags, all false.
	 */
	static void initKeyFlags() {
		SceneEngine.seekRecord(56, 1);
		int _cellH1 = SceneEngine.height;
		// clearKeyFlags writes into this array, so this must run first; a cell height of 0 would
		// throw on the division.
		GameState.visibleCells =
			new boolean[SceneEngine.scrollSize / _cellH1];
	}

	/**
	 * Adds _amount to the kind-2 count at formCountBase and then the same amount to the tech badge
	 * counter; a wrong kind or missing index skips both.
	 */
	static void adjustSlotValue(BattleUnit _unit, int _amount) {
		int _current = readItemCounter(_unit);
		if (_current != -1) {
			// This write is not clamped, unlike the badge counter updated right after it.
			GameHelper.writeShort(GameState.formCountBase + _unit.getStat(6) * 2,
					_current + _amount);
			adjustTechCounter(_unit, _amount);
		}
	}

	/**
	 * Rebuilds fusionUnits and turns it into the rows of list 45 in panel 35; every column here
	 * follows the order of fusionUnits.
	 */
	static void buildRenderList(BattleUnit _unit) {
		buildFusionList(_unit);
		SceneEngine.setFlagAt(40, 16, false);
		SceneEngine.setFlagAt(40, 15, false);

		int _size = GameState.fusionUnits.size();
		short[] _unitIds = new short[_size];
		short[] _nameTable = new short[_size];
		String[] _scoreText = new String[_size];
		String[] _rarityText = new String[_size];
		String[] _levelText = new String[_size];
		short[] _itemYTable = new short[_size];
		short[] _colorTable = new short[_size];
		short[] _paletteTable = new short[_size];
		short[] _one = new short[_size];
		short[] _empty = new short[_size];
		short[] _zero = new short[_size];
		short[] _one2 = new short[_size];
		short[] _scaleTable = new short[_size];

		for (int _i = 0; _i < _size; _i++) {
			BattleUnit _blockUnit = (BattleUnit) GameState.fusionUnits
				.elementAt(_i);
			_unitIds[_i] = (short) _blockUnit.spriteId;
			_nameTable[_i] = (short) _blockUnit.nameId;
			_one[_i] = 1;
			_scoreText[_i] = String
				.valueOf(GameState.getUnitScore(_blockUnit));
			_rarityText[_i] = String.valueOf(_blockUnit.getStat(28));
			_levelText[_i] = String.valueOf(_blockUnit.getStat(29));
			_itemYTable[_i] = (short) ShopMenu.getItemY(_blockUnit, false);
			_colorTable[_i] = (short) _blockUnit.getStat(54);
			_paletteTable[_i] = (short) _blockUnit.getStat(56);
			// Icons are drawn at 70 percent: a 50 by 40 frame gives a target of 35 by 28, and
			// computeScore turns the full and reduced sizes into the row's scale value.
			int _w =
				GameState.sprites[_blockUnit.spriteId]
				.getFrameWidth(_blockUnit.frame) * 70 / 100;
			int _h =
				GameState.sprites[_blockUnit.spriteId]
				.getFrameHeight(_blockUnit.frame) * 70 / 100;
			_scaleTable[_i] =
				(short) GameState
				.computeScore(
					GameState.sprites[_blockUnit.spriteId]
					.getFrameWidth(_blockUnit.frame),
					GameState.sprites[_blockUnit.spriteId]
					.getFrameHeight(_blockUnit.frame),
					_w, _h);
			_zero[_i] = 0;
			_one2[_i] = 1;
		}

		// The list is set up before columns are attached; the 0 and 1 columns switch the row's
		// fixed elements on or off.
		SceneEngine.setupList(35, 45, 40, 2, 4, false, false);
		SceneEngine.addTable(3, 9, _unitIds);
		SceneEngine.addTextTable(12, 6, _scoreText);
		SceneEngine.addTextTable(13, 6, _rarityText);
		SceneEngine.addTextTable(14, 6, _levelText);
		SceneEngine.addTable(5, 2, _nameTable);
		SceneEngine.addTable(8, 0, _itemYTable);
		SceneEngine.addTable(3, 10, _colorTable);
		SceneEngine.addTable(3, 8, _paletteTable);
		SceneEngine.addTable(5, 13, _empty);
		SceneEngine.addTable(5, 14, _one);
		SceneEngine.addTable(3, 12, _scaleTable);
		SceneEngine.addTable(3, 5, _one2);
		SceneEngine.addTable(7, 5, _one2);
		SceneEngine.addTable(8, 5, _zero);
		SceneEngine.addTable(9, 5, _zero);
		SceneEngine.addTable(10, 5, _zero);
		SceneEngine.addTable(11, 5, _zero);
		SceneEngine.addTable(12, 5, _zero);
		SceneEngine.addTable(13, 5, _zero);
		SceneEngine.addTable(14, 5, _zero);
		SceneEngine.addTable(15, 5, _zero);
		SceneEngine.addTable(16, 5, _zero);
		// Tells other code that the fusion rows and their tables are in place.
		GameState.countersReady = true;
	}

	/**
	 * Builds GameState.sellList from owned units passing isBlockSeven; with _ownedOnly only those
	 * whose unlock value is above 0 are kept.
	 */
	static void buildSellListKind(boolean _ownedOnly) {
		GameState.sellList = new SmallList();

		for (int _i = 0; _i < GameState.ownedUnits.size(); _i++) {
			BattleUnit _unit = (BattleUnit) GameState.ownedUnits
				.elementAt(_i);
			if (SceneController.isBlockSeven(_unit)) {
				if (_ownedOnly && MenuScreen.getUnlockValue(_unit) > 0) {
					GameState.sellList
						.addElement(GameState.ownedUnits
							.elementAt(_i));
				} else if (!_ownedOnly) {
					GameState.sellList
						.addElement(GameState.ownedUnits
							.elementAt(_i));
				}
			}
		}
	}

	/**
	 * Reads the unit's selection bit at selectionBase, indexed by stat 6; refreshTotals counts
	 * only units with this bit set.
	 */
	static boolean hasMenuFlag(BattleUnit _unit) {
		return GameHelper.readBit(GameState.selectionBase,
				_unit.getStat(6));
	}

	/**
	 * Marks the cells that lie wholly inside the visible window, from the scaled clip offset down
	 * by the height of element 4 of panel 60.
	 */
	static void clearKeyFlags() {
		SceneEngine.seekRecord(56, 1);
		int _cellH2 = SceneEngine.height;
		SceneEngine.seekRecord(60, 4);
		int _unitCellSize = SceneEngine.height;
		int _totalCells = SceneEngine.scrollSize / _cellH2;

		// With a cell height of 20, a scaled offset of 40 and a window of 60, cells 2, 3 and 4
		// (tops 40, 60 and 80) are set. Flags are only set, never cleared, so initKeyFlags must
		// supply a fresh array.
		for (int _i = 0; _i < _totalCells; _i++) {
			int _cellTop = _i * _cellH2;
			if (_cellTop >= Platform.scaleValue(SceneEngine.clipX)
					&& _cellTop + _cellH2
					<= Platform.scaleValue(SceneEngine.clipX)
					+ _unitCellSize) {
				GameState.visibleCells[_i] = true;
			}
		}
	}

	/**
	 * Tab _id owns elements _id+4, _id+20 and _id+37 of panel 106, matching the two ranges
	 * handleMenuSelect maps back to a tab.
	 */
	public static final void setMenuOption(int _id, boolean _active) {
		SceneEngine.setStateAt(106, _id + 37, !_active);
		SceneEngine.setTextId(106, _id + 20, _active ? 2593 : 2139);
		SceneEngine.setActiveAt(106, _id + 4, !_active);
	}

	static void clearVisibleCells() {
		GameState.visibleCells = null;
	}

	/**
	 * Divides _base by (100 + bonus)/100 and rounds up: a base of 100 with a 20 percent bonus
	 * gives (10000 + 119) / 120 = 84. Needs a selected unit, and the result goes through
	 * clampValue with 1.
	 */
	public static int priceForLevel(int _base) {
		int _perc = 100 + GameState.selectedUnit.getAdjustedPercent();
		return Platform
			.clampValue((_base * 100 + _perc - 1) / _perc, 1);
	}

	/**
	 * Fills panel 54 with two reward sums and two counts, and each total adds the pair shown
	 * beside it; _returning stays 0, so it adds nothing.
	 */
	static void refreshStatLabels() {
		int _currA = Platform.clampValue(MissionMenu.sumRewards(true, true),
				MissionMenu.sumRewards(false, true));
		int _eventA = Platform.clampValue(MissionMenu.sumRewards(true, false),
				MissionMenu.sumRewards(false, false));

		int _returning = 0;
		int _streak = GameActions.getOtherCount();
		int _streakXp = GameActions.getCurrencyA();

		SceneEngine.setText(54, 7, String.valueOf(_currA));
		SceneEngine.setText(54, 9, String.valueOf(_streak));
		SceneEngine.setText(54, 10, String.valueOf(_currA + _returning + _streak));
		SceneEngine.setText(54, 13, String.valueOf(_eventA));
		SceneEngine.setText(54, 15, String.valueOf(_streakXp));
		SceneEngine.setText(54, 16, String.valueOf(_eventA + _returning + _streakXp));
	}

	/**
	 * Switches panel 33 to its first tab (transition 5) and lists every isBlockSeven unit,
	 * including those without an unlock value.
	 */
	static void showSellMessage() {
		SceneEngine.setTextId(33, 17, 2098);
		SceneController.startTransition(5, 33, 5, 7);
		buildSellListKindAlt(false);
	}

	/**
	 * Returns 0, 1 or 4. Stat values of -1 or 0 count as absent; in advanced mode 1 marks the case
	 * where getAdjustedValue takes stat 15 or 35, and 4 appears only in debug mode.
	 */
	static int computeMenuType(BattleUnit _unit, boolean _useEsper) {
		if (GameState.isAdvanced()) {
			if (_useEsper) {
				if (_unit.getStat(14) == -1
					|| _unit.getStat(14) == 0) {
					return 1;
				} else {
					return 0;
				}
			} else {
				if (_unit.getStat(26) == -1
					|| _unit.getStat(26) == 0) {
					if (_unit.getStat(35) == -1
						|| _unit.getStat(35) == 0) {
						return SceneController.isDebugMode()
							? 4 : 0;
					} else {
						return 1;
					}
				} else {
					return 0;
				}
			}
		} else {
			// Outside advanced mode the esper path is always 0, and the other path is 4 only when
			// stat 26 is absent and debug mode is on.
			if (_useEsper) {
				return 0;
			} else {
				if (_unit.getStat(26) == -1
					|| _unit.getStat(26) == 0) {
					return SceneController.isDebugMode()
						? 4 : 0;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Adds _amount to the kind-9 count at fusionCountBase, unclamped, then the same amount to the
	 * equipment badge counter through adjustEffectCounter.
	 */
	static void adjustDefenseCounter(BattleUnit _unit, int _amount) {
		int _current = readItemCounterOther(_unit);
		if (_current != -1) {
			GameHelper.writeShort(GameState.fusionCountBase + _unit.getStat(39) * 2,
					_current + _amount);
			adjustEffectCounter(_unit, _amount);
		}
	}

	/**
	 * True while the exchange count stored at coinAddr is below getFusionLimit;
	 * handleExchangeScreen adds 1 to that count after each exchange.
	 */
	static boolean canAffordItem() {
		return getCurrentCoins() < getFusionLimit();
	}

	static void setFlagFromUnit(BattleUnit _unit) {
		GameHelper.setFlag(GameState.selectionBase,
				_unit.getStat(6), true);
	}

	/**
	 * Linear scan for a matching kind; an empty array gives false.
	 */
	public static boolean containsType(BattleUnit _unit, int[] _types) {
		for (int _i = 0; _i < _types.length; _i++) {
			if (_unit.getKind() == _types[_i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the header sprite and frame for both panel 33 and panel 35 from the selected unit's
	 * stat 6 pair, then places their labels.
	 */
	static void setupFusionLabels() {
		switch (GameState.selectedUnit.getStat(6)) {
		case 28:
		case 29:
			SceneEngine.setSpriteId(33, 8, 2);
			SceneEngine.setFrameId(33, 8, 52);
			SceneEngine.setSpriteId(35, 46, 2);
			SceneEngine.setFrameId(35, 46, 52);
			break;
		case 30:
		case 31:
			SceneEngine.setSpriteId(33, 8, 9);
			SceneEngine.setFrameId(33, 8, 24);
			SceneEngine.setSpriteId(35, 46, 9);
			SceneEngine.setFrameId(35, 46, 24);
			break;
		case 34:
		case 35:
			SceneEngine.setSpriteId(33, 8, 9);
			SceneEngine.setFrameId(33, 8, 26);
			SceneEngine.setSpriteId(35, 46, 9);
			SceneEngine.setFrameId(35, 46, 26);
			break;
		default:
			break;
		}
		// Runs even when no pair matched, so label positions are refreshed in every case.
		updateFusionLabels();
	}

	static int getCurrentCoins() {
		return GameHelper.readInt(GameState.coinAddr);
	}

	/**
	 * Eight kinds are refused; buildTypeList uses this to keep them out of the non-sell list.
	 */
	static boolean isPurchasableType(BattleUnit _unit) {
		switch (_unit.getKind()) {
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 113:
		case 114:
		case 175:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Rebuilds the tab header of panel 33 for the selected unit; screen 17 is repainted only while
	 * the game is paused, and the text in element 12 is cleared.
	 */
	static void openMenuSetup(int kind) {
		SceneHelper.hideOverlay();
		SceneEngine.resetClip();
		if (GameState.isPaused()) {
			MissionMenu.paintScreen(17);
		}
		SceneHelper.onMenuAction(1);
		SceneHelper.setPanelState(33);
		setupFusionLabels();
		SceneEngine.fillVisible(33, 0, 31, true);
		SceneEngine.setFlagAt(33, 21, false);
		SceneEngine.setFlagAt(33, 22, false);
		SceneEngine.setFlagAt(33, 23, false);
		SceneEngine.setFlagAt(33, 24, false);
		// The same description goes to panel 33 and panel 35, since both tabs show it.
		String _desc = ShopMenu
			.describeItem(GameState.selectedUnit);
		SceneEngine.setText(33, 16, _desc);
		SceneEngine.setText(35, 51, _desc);
		SceneEngine.setTextId(33, 12, -1);
	}

	/**
	 * Maps the menu type to a color variant: 1 gives 4 and both 0 and 4 give 0.
	 */
	static int getMenuVariant(BattleUnit _unit, boolean _useEsper) {
		int _var = 0;
		switch (computeMenuType(_unit, _useEsper)) {
		case 0:
			_var = 0;
			break;
		case 1:
			_var = 4;
			break;
		default:
			break;
		}
		return _var;
	}

	/**
	 * Each entry of _checks covers three consecutive list rows: rows 0 to 2 use _checks[0] and
	 * rows 3 to 5 use _checks[1]. Checked rows lose their selection bit before the badges are
	 * recounted.
	 */
	static void applyChecked(SmallList _list, boolean[] _checks) {
		for (int _i = 0; _i < _list.size(); _i++) {
			BattleUnit _unit = (BattleUnit) _list
				.elementAt(_i);
			if (_checks[_i / 3]) {
				GameHelper.setFlag(
					GameState.selectionBase,
					_unit.getStat(6),
					false);
			}
		}
		refreshTotals();
	}

	/**
	 * Picks the unit's value stat along the same branches as computeMenuType; with _discounted the
	 * result is cut to 80 percent.
	 */
	static int getAdjustedValue(BattleUnit _unit, boolean _useEsper,
			boolean _discounted) {
		int _val = 0;
		if (_useEsper) {
			if (GameState.isAdvanced()) {
				if (_unit.getStat(14) == -1
					|| _unit.getStat(14) == 0) {
					_val = _unit.getStat(15);
				} else {
					_val = _unit.getStat(14);
				}
			} else {
				_val = _unit.getStat(58);
			}
		} else {
			// Advanced mode prefers stat 26, then stat 35, and finally stat 53 in debug mode or
			// stat 57 otherwise.
			if (GameState.isAdvanced()) {
				if (_unit.getStat(26) == -1
					|| _unit.getStat(26) == 0) {
					if (_unit.getStat(35) == -1
						|| _unit.getStat(35) == 0) {
						_val =
							SceneController.isDebugMode()
							? _unit.getStat(53)
							: _unit.getStat(57);
					} else {
						_val = _unit.getStat(35);
					}
				} else {
					_val = _unit.getStat(26);
				}
			} else {
				// Outside advanced mode the value is stat 57, except stat 53 when stats 26 and 35
				// are both absent in debug mode.
				if (_unit.getStat(26) == -1
					|| _unit.getStat(26) == 0) {
					if (_unit.getStat(35) == -1
						|| _unit.getStat(35) == 0) {
						_val =
							SceneController.isDebugMode()
							? _unit.getStat(53)
							: _unit.getStat(57);
					} else {
						_val = _unit.getStat(57);
					}
				} else {
					_val = _unit.getStat(57);
				}
			}
		}
		return _discounted ? applyEightyPercent(_val) : _val;
	}

	/**
	 * _idx counts from 1 into the key's label row; a negative code or an index of 0 or less gives
	 * an empty string.
	 */
	static String charLabel(int _code, int _idx) {
		if (_code >= 0 && _idx > 0) {
			String _base = "";
			// With rawLabels the table is not read at all, so the label is empty even after the
			// case change.
			if (!GameState.rawLabels) {
				_base = GameState.labelArray[_code][_idx - 1];
			}
			if (GameState.upperCase) {
				_base = _base.toUpperCase();
			}
			return _base;
		} else {
			return "";
		}
	}

	/**
	 * Zeroes the 352 bytes at unitBase byte by byte, which are the 176 short counters that
	 * sumUnitCounters reads.
	 */
	static void clearUnitCounters() {
		int _end = GameState.unitBase + 352;
		for (int _addr = GameState.unitBase; _addr < _end; _addr++) {
			GameHelper.writeByte(_addr, 0);
		}
	}

	/**
	 * Buy screen for carried items. Phase 0 builds panel 33 and opens a tab, 1 drops the list, and
	 * 2 handles tab switches, leaving and buying the focused row.
	 */
	public static final void handleSellScreen(int state) {
		switch (state) {
		case 0:
			SceneHelper.hideOverlay();
			MissionMenu.paintScreen(17);
			SceneHelper.onMenuAction(1);
			SceneHelper.setPanelState(33);
			SceneEngine.fillVisible(33, 0, 31, true);
			SceneEngine.setFlagAt(33, 21, false);
			SceneEngine.setFlagAt(33, 22, false);
			SceneEngine.setFlagAt(33, 23, false);
			SceneEngine.setFlagAt(33, 24, false);
			SceneEngine.setFlagAt(33, 7, false);
			SceneEngine.setFlagAt(33, 10, false);
			SceneEngine.setFlagAt(33, 15, false);
			SceneEngine.setSpriteId(33, 8, 9);
			SceneEngine.setFrameId(33, 8, 30);
			SceneEngine.setText(33, 16,
				ShopMenu
				.describeItem(GameState.selectedUnit));
			SceneEngine.setTextId(33, 12, -1);
			// Coming back from state 6 always opens the first tab; otherwise the slot index of the
			// last state picks tab 0 or 1, and any other index opens no list.
			if (GameState.lastState == 6) {
				showSellMessage();
			} else {
				switch (SceneController
					.findSlotIndex(GameState.lastState)) {
				case 0:
					SoundPlayer.playSound(90);
					showSellMessage();
					break;
				case 1:
					SoundPlayer.playSound(90);
					showSellMessageAlt();
					break;
				default:
					break;
				}
			}
			BattleScreen.resetTurn();
			GameState.tabIndex = 5;
			SceneEngine.setFlagAt(33, 27, false);
			SceneEngine.setFlagAt(33, 26, false);
			// Element 27 is shown only when there are more text rows than grid rows, so the list
			// needs scrolling.
			if (SceneEngine.textCount > SceneEngine.gridRows) {
				SceneEngine.setFlagAt(33, 27, true);
				SceneEngine.setFlagAt(33, 26, false);
			}
			SceneEngine.lastFlag = false;
			updateFusionLabels();
			break;
		case 1:
			// Clears sellMode and empties and drops sellList, so a later phase 2 needs a fresh
			// build before it indexes the list.
			GameState.sellMode = false;
			SceneEngine.resetClip();
			if (GameState.sellList != null) {
				GameState.sellList
					.removeAllElements();
				GameState.sellList = null;
			}
			break;
		case 2:
			SceneController.handleScrollInput();
			switch (MenuScreen.getPendingSelection(33)) {
			case 5:
				// Sound 91 plays only with autoRepeat set, and lastFlag is cleared only without
				// it.
				if (GameState.autoRepeat) {
					SoundPlayer.playSound(91);
				}
				showSellMessage();
				if (!GameState.autoRepeat) {
					SceneEngine.lastFlag = false;
				}
				break;
			case 6:
				if (GameState.autoRepeat) {
					SoundPlayer.playSound(91);
				}
				showSellMessageAlt();
				if (!GameState.autoRepeat) {
					SceneEngine.lastFlag = false;
				}
				break;
			// Selection 29 leaves: the selected unit is dropped and menu 6 opens.
			case 29:
				SoundPlayer.playSound(89);
				if (GameState.selectedUnit != null) {
					GameState.selectedUnit = null;
				}
				GameState.dialogFlag = false;
				MenuController.openMenu(6);
				break;
			default:
				break;
			}

			BattleScreen.isPending();
			// && binds tighter than ||, so Platform.isDown() triggers even while shopLocked,
			// whereas confirm or key 18 need the shop unlocked.
			if (SceneEngine.focusIndex != -1
					&& (Platform.isDown()
						|| (MenuController.isConfirmPressed()
							|| Platform.wasKeyPressed(18))
						&& !GameState.shopLocked)) {
				// The purchase goes ahead only when element 5 of panel 33 reports flipped after
				// seeking it; focusIndex indexes sellList because the rows were built in its
				// order.
				SceneEngine.seekRecord(33, 5);
				if (SceneEngine.flipped) {
					BattleUnit _unit =
						(BattleUnit) GameState.sellList
						.elementAt(SceneEngine.focusIndex);
					if (ShopMenu.hasEnoughLevel(_unit)) {
						GameState.dialogFlag = false;
						// On a successful buy the item is handed to the selected unit and the
						// screen returns to menu 6.
						if (ShopMenu
							.tryBuy(
								_unit,
								false,
								false,
								SceneController
								.isBlockThirtyOne(GameState.selectedUnit))) {
							SoundPlayer.playSound(109);
							BattleScreen
								.notifyItem(_unit);
							GameState.selectedUnit.assignCarried(_unit);
							MenuController.openMenu(6);
						}
					}
				}
				// The focus is cleared after every trigger, bought or not, so one press cannot buy
				// twice.
				SceneEngine.focusIndex = -1;
				SceneEngine.focusIndex2 = -1;
				BattleScreen.resetBattle();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the kind-9 badge count at equipBase, indexed by stat 39; -1 for other kinds or a
	 * missing index.
	 */
	static int getEquipCounter(BattleUnit _unit) {
		if (_unit.kind == 9) {
			int _idx = _unit.getStat(39);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.equipBase + _idx
						* 2);
			}
		}
		return -1;
	}

	/**
	 * Reads the kind-8 count at avatarCountBase, indexed by stat 37; -1 for other kinds or a
	 * missing index.
	 */
	static int readItemCounterBase(BattleUnit _unit) {
		if (_unit.kind == 8) {
			int _idx = _unit.getStat(37);
			if (_idx != -1) {
				return GameHelper
					.readShort(GameState.avatarCountBase + _idx
							* 2);
			}
		}
		return -1;
	}

	/**
	 * Sums 46 tech counters (92 bytes) and then 6 equipment counters (12 bytes), so the second
	 * badge group covers both kind 2 and kind 9.
	 */
	static int sumTechCounters() {
		int _sum = 0;
		int _end = GameState.techBase + 92;
		for (int _addr = GameState.techBase; _addr < _end; _addr += 2) {
			_sum += GameHelper.readShort(_addr);
		}
		_end = GameState.equipBase + 12;
		for (int _addr = GameState.equipBase; _addr < _end; _addr += 2) {
			_sum += GameHelper.readShort(_addr);
		}
		return _sum;
	}

	static void showSellMessageAlt() {
		SceneEngine.setTextId(33, 17, 2077);
		SceneController.startTransition(6, 33, 5, 7);
		buildSellListKindAlt(true);
	}

	/**
	 * Sums the 36 kind-7 counters (72 bytes) at consumableBase for the fourth badge group.
	 */
	static int sumSpecialCounters() {
		int _sum = 0;
		int _end = GameState.consumableBase + 72;
		for (int _addr = GameState.consumableBase; _addr < _end; _addr += 2) {
			_sum += GameHelper.readShort(_addr);
		}
		return _sum;
	}

	/**
	 * Gives the count that matters for each kind: the score for 1, stored counts for 2, 8 and 9,
	 * and the unlock value for 7; any other kind gives -1.
	 */
	static int getTypeValue(BattleUnit _unit) {
		int _v = -1;
		switch (_unit.kind) {
		case 1:
			_v = GameState.getUnitScore(_unit);
			break;
		case 2:
			_v = readItemCounter(_unit);
			break;
		case 7:
			_v = MenuScreen.getUnlockValue(_unit);
			break;
		case 8:
			_v = readItemCounterBase(_unit);
			break;
		case 9:
			_v = readItemCounterOther(_unit);
			break;
		default:
			break;
		}
		return _v;
	}

	/**
	 * Decrements the kind-1 counter once, only when stat 0 lies in 0 to 175 (the 176 counters at
	 * unitBase) and the counter is positive.
	 */
	static void removeBonus(BattleUnit _unit) {
		int _target = _unit.getStat(0);
		for (int _i = 0; _i < 176; _i++) {
			if (_i == _target && getUnitCounter(_unit) > 0) {
				adjustUnitCounter(_unit, -1);
			}
		}
	}

	/**
	 * Fills the buy list in panel 49 from buildSellListKind. With _ownedOnly rows are shown but
	 * never selectable; otherwise rows are enabled by ShopMenu.hasEnoughLevel.
	 */
	static void buildSellListKindAlt(boolean _ownedOnly) {
		SceneEngine.resetClip();
		buildSellListKind(_ownedOnly);
		SceneEngine.fillVisible(49, 0, 26, true);
		SceneEngine.setFlagAt(49, 22, _ownedOnly);
		SceneEngine.setFlagAt(49, 23, _ownedOnly);
		SceneEngine.setFlagAt(49, 5, false);
		SceneEngine.setFlagAt(49, 6, false);
		SceneEngine.setFlagAt(49, 8, false);
		SceneEngine.setFlagAt(49, 7, false);
		SceneEngine.setFlagAt(49, 9, false);
		SceneEngine.setFlagAt(49, 2, false);
		SceneEngine.setFlagAt(49, 12, false);
		SceneEngine.setFlagAt(49, 11, false);
		SceneEngine.setPaletteId(49, 3, -1);
		SceneEngine.setSound(49, 3, 100);
		SceneEngine.setFlagAt(49, 25, false);
		SceneEngine.setFlagAt(49, 26, false);

		int _listSize = GameState.sellList.size();
		short[] _unitIds = new short[_listSize];
		short[] _frameTable = new short[_listSize];
		short[] _nameTable = new short[_listSize];
		String[] _durationText = new String[_listSize];
		String[] _priceText = new String[_listSize];
		short[] _checkEnabled = new short[_listSize];
		short[] _checkDisabled = new short[_listSize];
		String[] _levelReqText = new String[_listSize];
		short[] _colorTable = new short[_listSize];
		String[] _unlockText = new String[_listSize];
		String[] _effectText = new String[_listSize];
		short[] _available = new short[_listSize];
		short[] _starTable = new short[_listSize];
		short[] _clipFlags = new short[_listSize];
		short[] _empty = new short[_listSize];
		short[] _fours = new short[_listSize];

		GameState.rowStates = new short[_listSize];
		GameState.rowKeys = new short[_listSize];
		SceneEngine.seekRecord(49, 17);
		int _rowHeight = SceneEngine.scrollStep;

		for (int _i = 0; _i < _listSize; _i++) {
			BattleUnit _unit = (BattleUnit) GameState.sellList
				.elementAt(_i);
			// Every row uses sprite 74 and shows the item through its frame.
			_unitIds[_i] = 74;
			_frameTable[_i] = (short) _unit.frame;
			_nameTable[_i] = (short) _unit.nameId;
			_unlockText[_i] =
				String.valueOf(MenuScreen.getUnlockValue(_unit));
			// Clip flags and enabled flags follow the same rule, so rows that cannot be bought are
			// left out of the clip.
			_clipFlags[_i] =
				!_ownedOnly && ShopMenu.hasEnoughLevel(_unit)
					? (short) 1 : (short) 0;
			_checkEnabled[_i] =
				!_ownedOnly && ShopMenu.hasEnoughLevel(_unit)
					? (short) 1 : (short) 0;
			_fours[_i] = 4;
			if (_ownedOnly) {
				_checkDisabled[_i] = 0;
			} else {
				_checkDisabled[_i] = ShopMenu.hasEnoughLevel(_unit) ? (short) 0 : (short) 1;
			}
			if (_ownedOnly) {
				_available[_i] = 1;
			} else {
				_available[_i] = ShopMenu.hasEnoughLevel(_unit) ? (short) 1 : (short) 0;
			}

			// When the selected unit passes isBlockThirtyOne the time is cut to 80 percent before
			// the bonus scaling: 600 becomes 480.
			int _exp = _unit.getStat(18);
			if (SceneController.isBlockThirtyOne(GameState.selectedUnit)) {
				_exp = _exp * 80 / 100;
			}
			int _price = priceForLevel(_exp);
			_durationText[_i] =
				BuildController.getText(361) + " "
				+ ShopMenu.formatDuration(_price);

			_levelReqText[_i] =
				GameState.formatText(
					336,
					String.valueOf(_unit.getStat(12)));
			// The price takes the same 80 percent discount under the same condition.
			_priceText[_i] =
				GameState.priceToText(
					getAdjustedValue(_unit, false,
						SceneController.isBlockThirtyOne(GameState.selectedUnit)),
					false);
			// Stars show level minus one, since stat 34 is the level read by getLevelOf.
			_starTable[_i] =
				(short) (_unit.getStat(34) - 1);

			// Menu types other than 0 and 1 leave the color at 0.
			switch (computeMenuType(_unit, false)) {
			case 0:
				_colorTable[_i] = 0;
				break;
			case 1:
				_colorTable[_i] = 4;
				break;
			default:
				break;
			}
			_effectText[_i] = describeItemEffect(_unit);

			GameState.rowKeys[_i] = (short) _rowHeight;
		}

		SceneEngine.startClip(33, 18, 49, 16, _clipFlags, 1, false, false);
		SceneEngine.addTable(3, 9, _unitIds);
		SceneEngine.addTable(3, 0, _frameTable);
		SceneEngine.addTable(17, 2, _nameTable);
		SceneEngine.addTextTable(4, 6, _durationText);
		SceneEngine.addTextTable(14, 6, _priceText);
		SceneEngine.addTable(15, 0, _colorTable);
		SceneEngine.addTextTable(19, 6, _levelReqText);
		SceneEngine.addTextTable(23, 6, _unlockText);
		SceneEngine.addTextTable(24, 6, _effectText);
		SceneEngine.addTable(3, 8, _starTable);
		SceneEngine.addTable(13, 5, _checkEnabled);
		SceneEngine.addTable(14, 5, _checkEnabled);
		SceneEngine.addTable(4, 5, _checkEnabled);
		SceneEngine.addTable(4, 13, _empty);
		SceneEngine.addTable(4, 14, _fours);
		SceneEngine.addTable(15, 5, _checkEnabled);
		SceneEngine.addTable(20, 5, _checkEnabled);
		SceneEngine.addTable(24, 5, _available);
		SceneEngine.addTable(19, 5, _checkDisabled);
		SceneEngine.addTable(18, 5, _checkDisabled);
		SceneEngine.addTable(10, 5, _checkDisabled);

		// handleSellScreen phase 1 clears this flag again.
		GameState.sellMode = _ownedOnly;

		SceneEngine.addTable(17, 14, GameState.rowKeys);
		SceneEngine.addTable(17, 13, GameState.rowStates);
		SceneEngine.addTable(17, 17, GameState.rowStates);
	}

	/**
	 * Puts the number of quests whose entry 13 is 0 on panel 88; skipped in read-only mode or
	 * while MissionMenu.checkReady() is false.
	 */
	static void handleConfirmScreen() {
		if (!GameState.readOnlyMode && MissionMenu.checkReady()) {
			int _empty = countEmpty();
			SceneEngine.setFlagAt(88, 4, _empty > 0);
			SceneEngine.setFlagAt(88, 2, _empty > 0);
			SceneEngine.setText(88, 4, String.valueOf(_empty));
		}
	}

	/**
	 * Integer arithmetic truncates: 250 becomes 200 and 99 becomes 79.
	 */
	static int applyEightyPercent(int _val) {
		return _val * 80 / 100;
	}

	/**
	 * Unit list screen. Phase 0 starts in category 0 and fills the list; phase 2 handles closing,
	 * the filter panel 111 and category picks.
	 */
	public static final void handleFusionScreen(int state) {
		switch (state) {
		case 0:
			SceneHelper.hideOverlay();
			SceneHelper.setPanelState(54);
			GameState.refineCategory = 0;
			GameState.refinePage = 0;
			refreshStatLabels();
			populateUnitList();
			SceneEngine.setTextId(54, 11,
				SceneController.isDebugMode() ? 2415 : 2681);
			GameState.shopLocked = false;
			SceneController.startTransition(0, 111, 0, 2);
			break;
		case 2:
			switch (MenuScreen.getPendingSelection(54)) {
			case 18:
				resetFusionState();
				SoundPlayer.playSound(89);
				SceneHelper.showScreen(111);
				GameState.filterOpen = false;
				MenuController.openMenu(GameState.returnScreen);
				break;
			case 23:
				// Selection 23 toggles the filter: if panel 111 is not done it slides in and
				// filterOpen is set, otherwise it is shown and filterOpen cleared.
				if (!SceneHelper.isElementDone(111)) {
					SoundPlayer.playSound(91);
					GameState.startTransition(111, 0, 0, 2);
					GameState.filterOpen = true;
					break;
				}
				SoundPlayer.playSound(91);
				SceneHelper.showScreen(111);
				GameState.filterOpen = false;
				break;
			default:
				break;
			}
			// Scroll arrows appear only with the filter closed: 28 when the clip is away from 0
			// and 27 when it has not reached scrollLimit.
			SceneEngine.setFlagAt(54, 28,
					!GameState.filterOpen && SceneEngine.clipX != 0);
			SceneEngine.setFlagAt(54, 27,
				!GameState.filterOpen
				&& SceneEngine.clipX != SceneEngine.scrollLimit);
			// While the filter is open its slots take the input instead of the list.
			if (GameState.filterOpen) {
				MenuScreen.handleSlotInput();
			} else {
				BattleScreen.isPending();
			}
			// Filter choices 0, 1 and 2 set categories 0, 4 and 3, rebuild the list and return
			// right away.
			switch (MenuScreen.getPendingSelection(111)) {
			case 0:
				GameState.refineCategory = 0;
				populateUnitList();
				SceneController.startTransition(0, 111, 0, 2);
				return;
			case 1:
				GameState.refineCategory = 4;
				populateUnitList();
				SceneController.startTransition(1, 111, 0, 2);
				return;
			case 2:
				GameState.refineCategory = 3;
				populateUnitList();
				SceneController.startTransition(2, 111, 0, 2);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Opens panel 35 over panel 33 for the selected unit: a fresh fusionUnits list, the detail
	 * area hidden, and the candidate rows rebuilt.
	 */
	static void openFusion(BattleUnit _unit) {
		SceneHelper.showScreen(33);
		SceneEngine.resetClip();
		SceneHelper.onMenuAction(1);
		SceneHelper.setPanelState(35);
		setupFusionLabels();
		SceneController.startTransition(6, 35, 4, 6);
		GameState.inSecondaryMenu = true;
		GameState.fusionUnits = new SmallList();
		SceneEngine.fillVisible(35, 21, 44, false);
		SceneEngine.setActiveAt(35, 20, false);
		buildRenderList(GameState.selectedUnit);
		SceneEngine.setFlagAt(35, 52, false);
		SceneEngine.setFlagAt(35, 53, false);
	}

	static int getTechCounter(BattleUnit _unit) {
		if (_unit.kind == 2) {
			int _idx = _unit.getStat(6);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.techBase + _idx
						* 2);
			}
		}
		return -1;
	}

	/**
	 * True when any list element has the same kind, which lets buildFusionList keep one candidate
	 * per kind.
	 */
	public static boolean containsItemType(BattleUnit _unit, SmallList _list) {
		for (int _i = 0; _i < _list.size(); _i++) {
			if (_unit.getKind()
					== ((BattleUnit) _list
						.elementAt(_i))
					.getKind()) {
				return true;
			}
		}
		return false;
	}

	public static void refreshBadges() {
		handleConfirmScreen();
		refreshTotals();
	}

	/**
	 * Allows 20 exchanges plus two for each level counted above 20, with the difference passed
	 * through clampValue with 0.
	 */
	static int getFusionLimit() {
		return 20
			   + Platform.clampValue(GameActions.getLevelCount() - 20, 0)
			   * 2;
	}

	public static int getLevelOf(BattleUnit _unit) {
		return _unit.getStat(34);
	}

	/**
	 * Marks the current level's tab active and brings the 4x4 grid of panel 106 forward.
	 */
	public static final void returnToMenu() {
		setMenuOption(MenuScreen.getLevelCount(), true);
		GameState.pushScreen(106, 2);
	}

	/**
	 * Copies the x positions of elements 30 and 31 of panel 33 to the title and description of
	 * panels 33 and 35, aligning the titles with 4 and the descriptions with 8.
	 */
	static void updateFusionLabels() {
		SceneEngine.seekRecord(33, 30);
		int _leftX = SceneEngine.posX;
		SceneEngine.seekRecord(33, 31);
		int _rightX = SceneEngine.posX;
		SceneEngine.setPosX(33, 17, _leftX);
		SceneEngine.setAlignH(33, 17, 4);
		SceneEngine.setPosX(33, 16, _rightX);
		SceneEngine.setAlignH(33, 16, 8);
		SceneEngine.setPosX(35, 10, _leftX);
		SceneEngine.setAlignH(35, 10, 4);
		SceneEngine.setPosX(35, 51, _rightX);
		SceneEngine.setAlignH(35, 51, 8);
	}

	/**
	 * Sums the 176 kind-1 counters at unitBase, the same range clearUnitCounters zeroes.
	 */
	static int sumUnitCounters() {
		int _sum = 0;
		int _end = GameState.unitBase
			+ 352;
		for (int _addr = GameState.unitBase; _addr < _end; _addr += 2) {
			_sum += GameHelper.readShort(_addr);
		}
		return _sum;
	}

	static void adjustSpecialCounter(BattleUnit _unit, int _amount) {
		if (_unit.kind == 7) {
			GameHelper.writeShort(
				GameState.consumableBase
				+ _unit.getStat(32)
				* 2,
				Platform.clampValue(getSpecialCounter(_unit)
							+ _amount, 0));
			refreshTotals();
		}
	}

	/**
	 * Keeps owned units passing isBlockTwoB whose stat 28 (by rank) or stat 29 is positive, in
	 * ownedUnits order.
	 */
	static void buildCandidateList(boolean _byRank) {
		GameState.sellCandidates = new SmallList();

		for (int _i = 0; _i < GameState.ownedUnits.size(); _i++) {
			BattleUnit _unit = (BattleUnit) GameState.ownedUnits
				.elementAt(_i);
			boolean _in;
			if (_byRank) {
				_in = _unit.getStat(28) > 0;
			} else {
				_in = _unit.getStat(29) > 0;
			}
			if (SceneController.isBlockTwoB(_unit) && _in) {
				GameState.sellCandidates
					.addElement(GameState.ownedUnits
						.elementAt(_i));
			}
		}
	}

	/**
	 * Moves the cursor over panels 4 to 19, where row = (id - 4) / 4 and column = (id - 4) % 4:
	 * element 9 is row 1, column 1. Does nothing while inputLocked is set.
	 */
	public static final void handleCursorMove() {
		if (GameState.inputLocked) {
			return;
		}
		int _softkey = Platform.pollSoftKey();
		if (_softkey != -1) {
			// cursor moves on a 4x4 grid of panels starting at 4
			switch (_softkey) {
			case 1:
			case 8:
				// Each move is refused at the grid edge, so no sound plays and the selection stays
				// where it is.
				if ((GameState.selectedElement - 4) / 4 > 0) {
					MenuController.setSubState(106, GameState.selectedElement - 4);
					SoundPlayer.playSound(91);
				}
				break;
			case 2:
			case 14:
				if ((GameState.selectedElement - 4) / 4 < 3) {
					MenuController.setSubState(106, GameState.selectedElement + 4);
					SoundPlayer.playSound(91);
				}
				break;
			case 3:
			case 10:
				if ((GameState.selectedElement - 4) % 4 > 0) {
					MenuController.setSubState(106, GameState.selectedElement - 1);
					SoundPlayer.playSound(91);
				}
				break;
			case 4:
			case 12:
				if ((GameState.selectedElement - 4) % 4 < 3) {
					MenuController.setSubState(106, GameState.selectedElement + 1);
					SoundPlayer.playSound(91);
				}
				break;
			case 5:
			case 11:
				// Keys 5 and 11 confirm the cell under the cursor instead of moving.
				GameState.selectionDone = true;
				SceneHelper.selectCellIfValid(GameState.cursorRow,
						GameState.cursorCol);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens the second exchange tab (transition 6) listing units by stat 29.
	 */
	static void showFusionMessage() {
		SceneEngine.setTextId(33, 17, 363);
		SceneController.startTransition(6, 33, 5, 7);
		buildSellList(false);
	}

	/**
	 * Adds _amount to the int at coinAddr and writes the result through clampValue with 0.
	 */
	static void adjustCoins(int _amount) {
		int _newTotal = getCurrentCoins() + _amount;
		GameHelper.writeInt(GameState.coinAddr,
				Platform.clampValue(_newTotal, 0));
	}

	public static final boolean isMenuOpen() {
		return SceneHelper.isElementDone(106);
	}

	/**
	 * Looks up an item through GameHelper.findItem with the unit's kind plus one; showDetails and
	 * performFusion use it as the next step of the unit.
	 */
	static BattleUnit getNextItem(BattleUnit _unit) {
		return GameHelper.findItem(1, 0, _unit.getKind() + 1, false);
	}

	/**
	 * Sets the side HUD up for GameState.state: hides the badge areas, records the y of element
	 * 25, and decides whether score badges show and whether panel 88 is pushed.
	 */
	public static void updateSidePanel() {
		SceneEngine.fillVisible(88, 2, 5, false);
		SceneEngine.fillVisible(76, 1, 22, false);
		SceneEngine.seekRecord(76, 25);
		GameState.sidePanelY = SceneEngine.posY;
		int _frameId = 20;
		boolean _arrowEnabled = !MissionMenu.isModeThree();
		boolean _showBonus = true;
		boolean _showScore = false;
		int _pushInfo = 1;
		int _defaultFrame = 82;

		switch (GameState.state) {
		case 6:
		case 46:
			SceneEngine.setFrameId(88, 0,
				MissionMenu.checkReady() ? 18 : _defaultFrame);
			handleConfirmScreen();
			// Score badges show only when the mission is ready, the game is not read-only and not
			// in mode three.
			if (MissionMenu.checkReady()
				&& !GameState.readOnlyMode
				&& !MissionMenu.isModeThree()) {
				_showScore = true;
			}
			_showBonus = !MissionMenu.isModeThree();
			break;
		// States 23 and 28 skip the push and then share the default frame with states 7 and 8;
		// states 22 and 41 only skip the push.
		case 23:
		case 28:
			_pushInfo = 0;
			// falls through
		case 7:
		case 8:
			SceneEngine.setFrameId(88, 0, _defaultFrame);
			break;
		case 22:
		case 41:
			_pushInfo = 0;
			break;
		default:
			break;
		}

		SceneEngine.setFlagAt(88, 0, _showBonus);
		SceneEngine.setFlagAt(88, 1, _arrowEnabled);
		SceneEngine.setFrameId(88, 1, _frameId);
		SceneEngine.setFlagAt(88, 3, _showScore);
		SceneEngine.setFlagAt(88, 5, _showScore);
		SceneEngine.setFlagAt(76, 13, _showScore);
		SceneEngine.setFlagAt(76, 26, _showScore);
		SceneEngine.setFlagAt(76, 14, _showScore);
		SceneEngine.setFlagAt(76, 27, _showScore);

		// refreshTotals runs after the flags above, so with countersVisible it shows or hides the
		// same badges again from the actual counts.
		if (MissionMenu.checkReady()
				&& !GameState.readOnlyMode && GameState.countersVisible) {
			refreshTotals();
		}

		if (_pushInfo != 0) {
			GameState.pushScreen(88, 2);
		}
	}

	/**
	 * Consumes the next item for the target, then spends two of the target's kind-1 counters,
	 * queues event 24 with the new item's stat 0 and rebuilds the candidates; a null target
	 * returns at once.
	 */
	static void performFusion(BattleUnit _unit) {
		if (_unit == null) {
			return;
		}
		BattleUnit _candidate = getNextItem(_unit);
		if (ShopMenu
			.tryConsume(
				_candidate,
				false,
				true,
				SceneController.isBlockThirtyOne(GameState.selectedUnit))) {
			GameState.setFlagForKind(_unit.getKind(), 2);
			// Each call takes at most one from the target's kind-1 counter, so these two calls
			// remove up to two.
			removeBonus(_unit);
			removeBonus(_unit);
			int _delta = _candidate.getStat(26);
			int _delta2 = _candidate.getStat(53);
			if (_delta == -1) {
				_delta2 = getAdjustedValue(_candidate, false,
						SceneController.isBlockThirtyOne(GameState.selectedUnit));
			}
			if (_delta2 == -1) {
				getAdjustedValue(_candidate, false,
						SceneController.isBlockThirtyOne(GameState.selectedUnit));
			}
			GameState
				.queueEvent(new int[] {
						24,
						_candidate.getStat(0)
					});
			// The target is cleared and the detail area hidden, so another fusion needs a new
			// pick.
			GameState.fusionTarget = null;
			buildRenderList(GameState.selectedUnit);
			SceneEngine.fillVisible(35, 21, 44, false);
			SceneEngine.setActiveAt(35, 20, false);
		}
		// Set whether or not the consume succeeded; updateFusion later recounts and saves once.
		GameState.dirtyA = true;
		GameState.dirtyB = true;
	}

	/**
	 * Counts quests whose short array has 0 at entry 13; each element of GameState.quests must be
	 * a short[] of at least 14 entries.
	 */
	static int countEmpty() {
		int _count = 0;
		for (int _i = 0; _i < GameState.quests.size(); _i++) {
			short[] _e = (short[]) GameState.quests
				.elementAt(_i);
			if (_e[13] == 0) {
				_count++;
			}
		}
		return _count;
	}

	/**
	 * Only targets 1 to 12 are handled; a default slot from the frame height plus slotBase is set
	 * only when selectSlot leaves selectedSlot at -1.
	 */
	public static void selectWheelSlot(int _target) {
		for (int _i = 1; _i <= 12; _i++) {
			if (_target == _i) {
				SceneEngine.seekRecord(76, _i);
				int _fh =
					GameState.sprites[SceneEngine.spriteId]
					.getFrameHeight(SceneEngine.frameId);
				SceneEngine.setFlagAt(76, _i, true);
				MenuController.selectSlot(_target);
				if (GameState.selectedSlot == -1) {
					GameState.selectedSlot =
						_fh + GameState.slotBase;
				}
				break;
			}
		}
	}

	/**
	 * Bag panel 112. Phase 0 sets its frame and starts on element 6, phase 1 shows the screen, and
	 * phase 2 handles its two buttons and the grid.
	 */
	public static final void handleBagScreen(int state) {
		switch (state) {
		case 0:
			SceneHelper.restartGame();
			SceneHelper.hideOverlay();
			SceneHelper.setPanelState(112);
			SceneEngine.setFrameId(112, 4,
				MenuScreen.getScaledCount());
			MenuController.setSubState(112, 6);
			GameState.selectionDone = false;
			break;
		case 1:
			SceneHelper.showScreen(112);
			break;
		case 2:
			// While any of keys 18, 6, 16 or 17 is held or was just pressed the frame does nothing
			// but clear the keys, so a held key cannot fire repeatedly.
			if (!Platform.isKeyHeld(18)
				&& !Platform.isKeyHeld(6)
				&& !Platform.isKeyHeld(16)
				&& !Platform.isKeyHeld(17)
				&& !Platform.wasKeyPressed(18)
				&& !Platform.wasKeyPressed(6)
				&& !Platform.wasKeyPressed(16)
				&& !Platform.wasKeyPressed(17)) {
				if (!SceneHelper.isElementDone(106)) {
					// Outside sub-screen 112, the state is reset to panel 6 unless panel 5 or 6
					// already has it.
					if (GameState.selectedScene != 112
						&& (GameState.selectedElement != 5
						&& GameState.selectedElement != 6)) {
						MenuController.setSubState(112, 6);
					}

					// Any of the four direction keys switches between elements 5 and 6; without
					// one, a confirm selects the cell under the cursor.
					if (!Platform.wasKeyPressed(14)
							&& !Platform.wasKeyPressed(2)
							&& !Platform.wasKeyPressed(8)
							&& !Platform.wasKeyPressed(1)) {
						if (MenuController.isConfirmPressed()) {
							GameState.selectionDone = true;
							SceneHelper.selectCellIfValid(
								GameState.cursorRow,
								GameState.cursorCol);
						}
					} else {
						MenuController.setSubState(112,
							GameState.selectedElement == 5 ? 6 : 5);
						SoundPlayer.playSound(91);
					}

					switch (MenuScreen.getPendingSelection(112)) {
					case 5:
						SoundPlayer.playSound(90);
						MenuController.openMenu(15);
						break;
					// Element 6 activates the current tab, opens the grid on element 4 and shows
					// panel 112.
					case 6:
						SoundPlayer.playSound(90);
						returnToMenu();
						MenuController.setSubState(106, 4);
						SceneHelper.showScreen(112);
						break;
					case 10:
						SoundPlayer.playSound(89);
						SceneHelper.selectCellIfValid(
							GameState.cursorRow,
							GameState.cursorCol);
						MenuController.setFlagsPair(true, true);
						break;
					default:
						break;
					}
				}
				// With the 4x4 grid (106) open, its selection is handled instead.
				handleMenuSelect();
				break;
			}
			// Reached only when one of the four keys was active; the keys are cleared and the grid
			// is not handled this frame.
			Platform.clearKeys();
			return;
		default:
			break;
		}
	}

	static void toggleUpperCase() {
		GameState.upperCase = !GameState.upperCase;
	}

	static void adjustCardCounter(BattleUnit _unit, int _amount) {
		if (_unit.kind == 8) {
			GameHelper.writeShort(
				GameState.cardBase
				+ _unit.getStat(37)
				* 2,
				Platform.clampValue(getCardCounter(_unit)
							+ _amount, 0));
			refreshTotals();
		}
	}

	static void showTradeMenu() {
		SceneEngine.setTextId(33, 17, 364);
		SceneController.startTransition(5, 33, 5, 7);
		buildSellList(true);
	}

	/**
	 * Runs only when SceneHelper.isElementDone(106) is true; cursor moves happen first so a
	 * selection reflects this frame's position.
	 */
	public static final void handleMenuSelect() {
		if (!SceneHelper.isElementDone(106)) {
			return;
		}

		handleCursorMove();
		int _selected = MenuScreen.getPendingSelection(106);
		switch (_selected) {
		case 53:
			// Selection 53 returns to the bag panel without changing the tab.
			SoundPlayer.playSound(89);
			SceneHelper.showScreen(106);
			GameState.pushScreen(112, 2);
			break;
		default:
			if (_selected != -1 && _selected != 0) {
				SoundPlayer.playSound(90);
				int _tab = -1;
				// Both ranges map to tabs 0 to 15: 9 and 42 both give tab 5. Any other id gives
				// -1.
				if (_selected >= 4 && _selected <= 19) {
					_tab = _selected - 4;
				} else if (_selected >= 37 && _selected <= 52) {
					_tab = _selected - 37;
				}

				// The old tab is marked inactive before the new one is stored and the panels
				// refreshed.
				setMenuOption(MenuScreen.getLevelCount(), false);
				MenuScreen.setSelectedTab(_tab);
				GameState.refreshPanels(false, false);
				SceneEngine.setFrameId(112, 4,
					MenuScreen.getScaledCount());
				SceneHelper.showScreen(106);
				GameState.pushScreen(112, 2);
			}
			break;
		}
	}

	/**
	 * A pending multi-tap character is discarded first; only with none pending is the last
	 * committed character removed, and an empty text stays empty.
	 */
	static void backspaceText() {
		if (GameState.keyPressCount > 0) {
			GameState.pendingText = "";
			GameState.keyPressCount = 0;
			GameState.multiTapActive = false;
			return;
		}
		if (GameState.inputText.length() > 0) {
			GameState.inputText =
				GameState.inputText
				.substring(0, GameState.inputText.length()
						- 1);
		}
	}

	/**
	 * Builds typeCandidates from owned units in the group chosen by _target, and itemList refers
	 * to the same list object.
	 */
	static void buildTypeList(int _target, boolean _isSell) {
		GameState.typeCandidates = new SmallList();
		GameState.itemList = GameState.typeCandidates;
		boolean _in = false;

		for (int _i = 0; _i < GameState.ownedUnits.size(); _i++) {
			BattleUnit _unit = (BattleUnit) GameState.ownedUnits
				.elementAt(_i);
			// _in is set only for the known pairs; for any other target it stays false and no unit
			// is added.
			switch (_target) {
			case 28:
			case 29:
				_in = SceneController.isBlockZero(_unit);
				break;
			case 30:
			case 31:
				_in = SceneController.isBlockOne(_unit);
				break;
			case 34:
			case 35:
				_in = SceneController.isBlockTwo(_unit);
				break;
			default:
				break;
			}

			if (_in) {
				// The sell list keeps units with a positive score; the other list keeps level-1
				// units of menu type 0 or 4 whose kind passes isPurchasableType.
				if (_isSell && GameState.getUnitScore(_unit) > 0) {
					GameState.typeCandidates
						.addElement(_unit);
				} else if (!_isSell && getLevelOf(_unit) == 1
						&& (computeMenuType(_unit, false) == 0
							|| computeMenuType(_unit, false) == 4)
						&& isPurchasableType(_unit)) {
					GameState.typeCandidates
						.addElement(GameState.ownedUnits
							.elementAt(_i));
				}
			}
		}
	}

	/**
	 * Closes the unit list: shows panel 54, resets the clip and refine state, and sets global flag
	 * 78 of 18.
	 */
	static void resetFusionState() {
		SceneHelper.showScreen(54);
		SceneEngine.resetClip();
		ShopMenu.resetRefine();
		SceneEngine.setGlobalFlag(18, 78, true);
	}

	static int getUnitCounter(BattleUnit _unit) {
		if (_unit.kind == 1) {
			int _idx = _unit.getStat(0);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.unitBase + _idx
						* 2);
			}
		}
		return -1;
	}

	/**
	 * Fills the detail area of panel 35 with the unit and, beside it, the item from getNextItem
	 * with its price; the level frame starts at 78.
	 */
	static void showDetails(BattleUnit _unit) {
		SceneEngine.fillVisible(35, 21, 44, true);
		int _imgA = ShopMenu.getItemY(_unit, false);
		int _imgB = _unit.spriteId;
		String _slotText = String.valueOf(_unit.getStat(28));
		String _slotText2 = String.valueOf(_unit.getStat(29));
		// Level 1 uses frame 78 and level 2 frame 79; the next item shows the following frame, 80
		// for level 2.
		int _frameA = 78 + getLevelOf(_unit) - 1;
		int _color = _unit.getStat(54);
		int _palette = _unit.getStat(56);
		SceneEngine.setSpriteId(35, 33, _imgB);
		SceneEngine.setSpriteId(35, 34, _imgB);
		SceneEngine.setPaletteId(35, 33, _color);
		SceneEngine.setPaletteId(35, 34, _color);
		SceneEngine.setPaletteIndex(35, 33, _palette);
		SceneEngine.setPaletteIndex(35, 34, _palette);
		SceneEngine.setText(35, 42, _slotText);
		SceneEngine.setText(35, 43, _slotText);
		SceneEngine.setText(35, 39, _slotText2);
		SceneEngine.setText(35, 40, _slotText2);
		SceneEngine.setFrameId(35, 29, _imgA);
		SceneEngine.setFrameId(35, 30, _imgA);
		SceneEngine.setFrameId(35, 36, _frameA);
		SceneEngine.setFrameId(35, 37, _frameA);
		BattleUnit _next = getNextItem(_unit);
		int _imgC = ShopMenu.getItemY(_next, false);
		String _slotTextPlus1 = String.valueOf(_next.getStat(28));
		String _slotText2Plus1 = String.valueOf(_next.getStat(29));
		String _priceText =
			GameState.priceToText(
				getAdjustedValue(_next, false,
					SceneController.isBlockThirtyOne(GameState.selectedUnit)),
				false);
		int _imgD = getMenuVariant(_next, false);
		SceneEngine.setSpriteId(35, 35, _imgB);
		SceneEngine.setPaletteId(35, 35, _color);
		SceneEngine.setPaletteIndex(35, 35, _palette);
		SceneEngine.setText(35, 44, _slotTextPlus1);
		SceneEngine.setText(35, 41, _slotText2Plus1);
		SceneEngine.setFrameId(35, 31, _imgC);
		SceneEngine.setText(35, 21, _priceText);
		SceneEngine.setFrameId(35, 38, _frameA + 1);
		SceneEngine.setFrameId(35, 22, _imgD);
		// The reduced size comes from element 33 at 70 percent after the seek, while the full size
		// comes from frame 0 of the unit's sprite.
		SceneEngine.seekRecord(35, 33);
		int _w =
			GameState.sprites[SceneEngine.spriteId]
			.getFrameWidth(SceneEngine.frameId) * 70
			/ 100;
		int _h =
			GameState.sprites[SceneEngine.spriteId]
			.getFrameHeight(SceneEngine.frameId) * 70
			/ 100;
		// Elements 33, 34 and 35 get the same scale value.
		for (int _i = 0; _i < 3; _i++) {
			SceneEngine
				.setSound(
					35,
					33 + _i,
					GameState
					.computeScore(
						GameState.sprites[_unit.spriteId]
						.getFrameWidth(0),
						GameState.sprites[_unit.spriteId]
						.getFrameHeight(0),
						_w, _h));
		}
		SceneEngine.setActiveAt(35, 20, true);
		SceneEngine.drawTextLayer();
	}

	/**
	 * Adds _amount to the kind-8 count at avatarCountBase, unclamped, then the same amount to the
	 * card badge counter.
	 */
	static void adjustAvatarCount(BattleUnit _unit, int _amount) {
		int _current = readItemCounterBase(_unit);
		if (_current != -1) {
			GameHelper.writeShort(GameState.avatarCountBase + _unit.getStat(37)
					* 2, _current + _amount);
			adjustCardCounter(_unit, _amount);
		}
	}

	static int readItemCounterOther(BattleUnit _unit) {
		if (_unit.kind == 9) {
			int _idx = _unit.getStat(39);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.fusionCountBase + _idx
						* 2);
			}
		}
		return -1;
	}

	/**
	 * Exchange screen for units. Phase 0 builds panel 33 with the count and limit text, 1 drops
	 * sellCandidates, and 2 handles tabs, leaving and exchanging the focused row.
	 */
	public static final void handleExchangeScreen(int state) {
		switch (state) {
		case 0:
			SceneHelper.hideOverlay();
			MissionMenu.paintScreen(17);
			SceneHelper.onMenuAction(1);
			SceneHelper.setPanelState(33);
			SceneEngine.fillVisible(33, 0, 31, true);
			SceneEngine.setFlagAt(33, 8, false);
			SceneEngine.setFlagAt(33, 9, false);
			SceneEngine.setFlagAt(33, 13, false);
			SceneEngine.setFlagAt(33, 14, false);
			SceneEngine.setFlagAt(33, 7, false);
			SceneEngine.setFlagAt(33, 10, false);
			SceneEngine.setFlagAt(33, 15, false);
			SceneEngine.setSpriteId(33, 8, 103);
			SceneEngine.setFrameId(33, 8, 27);
			SceneEngine.setTextId(33, 17, 2097);
			SceneEngine.setText(33, 16,
				ShopMenu.describeItem(GameState.selectedUnit));
			// Shows the exchanges made so far next to getFusionLimit, so the player sees how many
			// remain.
			SceneEngine.setText(33, 12,
				GameState.formatTextArgs(2647, new String[] {
						String.valueOf(getCurrentCoins()),
						String.valueOf(getFusionLimit())
					}));
			// As in handleSellScreen, state 6 or slot 0 opens the first tab, slot 1 the second,
			// and any other slot none.
			if (GameState.lastState == 6) {
				showTradeMenu();
			} else {
				switch (SceneController.findSlotIndex(GameState.lastState)) {
				case 0:
					SoundPlayer.playSound(90);
					showTradeMenu();
					break;
				case 1:
					SoundPlayer.playSound(90);
					showFusionMessage();
					break;
				default:
					break;
				}
			}
			updateFusionLabels();
			BattleScreen.resetTurn();
			GameState.tabIndex = 5;
			SceneEngine.setFlagAt(33, 27, false);
			SceneEngine.setFlagAt(33, 26, false);
			if (SceneEngine.textCount > SceneEngine.gridRows) {
				SceneEngine.setFlagAt(33, 27, true);
				SceneEngine.setFlagAt(33, 26, false);
			}
			SceneEngine.lastFlag = false;
			break;
		case 1:
			SceneEngine.resetClip();
			if (GameState.sellCandidates != null) {
				GameState.sellCandidates.removeAllElements();
				GameState.sellCandidates = null;
			}
			break;
		case 2:
			SceneController.handleScrollInput();
			switch (MenuScreen.getPendingSelection(33)) {
			case 5:
				if (GameState.autoRepeat) {
					SoundPlayer.playSound(91);
				}
				showTradeMenu();
				if (!GameState.autoRepeat) {
					SceneEngine.lastFlag = false;
				}
				break;
			case 6:
				if (GameState.autoRepeat) {
					SoundPlayer.playSound(91);
				}
				showFusionMessage();
				if (!GameState.autoRepeat) {
					SceneEngine.lastFlag = false;
				}
				break;
			case 29:
				SoundPlayer.playSound(89);
				if (GameState.selectedUnit != null) {
					GameState.selectedUnit = null;
				}
				GameState.dialogFlag = false;
				MenuController.openMenu(6);
				break;
			default:
				break;
			}
			BattleScreen.isPending();
			// The same precedence applies: isDown() bypasses shopLocked while confirm and key 18
			// do not.
			if (SceneEngine.focusIndex != -1
					&& (Platform.isDown()
						|| (MenuController.isConfirmPressed()
							|| Platform.wasKeyPressed(18))
						&& !GameState.shopLocked)) {
				// A copy is added so the listed candidate object is not itself marked owned.
				BattleUnit _unit = ((BattleUnit) GameState.sellCandidates
					.elementAt(SceneEngine.focusIndex)).copy();
				if (ShopMenu.hasEnoughLevel(_unit)) {
					GameState.dialogFlag = false;
					// Past the limit the exchange is refused with notice 2648; the focus is still
					// cleared below.
					if (canAffordItem()) {
						if (ShopMenu.tryPurchaseChecked(_unit, false, false)) {
							SoundPlayer.playSound(109);
							GameState.addUnit(_unit, false);
							_unit.setOwned(true);
							BattleScreen.notifyItem(_unit);
							// Each successful exchange raises the stored count by one, which
							// canAffordItem compares to the limit.
							adjustCoins(1);
							MenuController.openMenu(6);
						}
					} else {
						GameState.showTextNotice(2648);
					}
				}
				SceneEngine.focusIndex = -1;
				SceneEngine.focusIndex2 = -1;
				BattleScreen.resetBattle();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs each frame for panels 33 and 35: tab switches, the fusion tab, confirming a fusion and
	 * leaving.
	 */
	static void handleFusionInput() {
		switch (MenuScreen.getPendingSelection(33)) {
		case 5:
			if (GameState.autoRepeat) {
				SoundPlayer.playSound(91);
			}
			MenuController.prepareTab(40);
			SceneController.openEnhanceTab();
			if (!GameState.autoRepeat) {
				SceneEngine.lastFlag = false;
			}
			break;
		case 6:
			if (GameState.autoRepeat) {
				SoundPlayer.playSound(91);
			}
			MenuController.prepareTab(40);
			GameState.openAwakenTab();
			if (!GameState.autoRepeat) {
				SceneEngine.lastFlag = false;
			}
			break;
		case 7:
			if (GameState.autoRepeat) {
				SoundPlayer.playSound(91);
			}
			MenuController.prepareTab(40);
			// The fusion tab opens only at a level count of 8 or more; otherwise the notice uses
			// the level template 336 with 8.
			if (GameActions.getLevelCount() >= 8) {
				openFusion(GameState.selectedUnit);
			} else {
				GameState.showNotice(GameState.formatText(336, String.valueOf(8)));
			}
			SceneEngine.setFlagAt(33, 27, false);
			SceneEngine.setFlagAt(33, 26, false);
			if (!GameState.autoRepeat) {
				SceneEngine.lastFlag = false;
			}
			break;
		case 29:
			SoundPlayer.playSound(89);
			GameState.dialogFlag = false;
			if (GameState.selectedUnit != null) {
				GameState.selectedUnit = null;
			}
			MenuController.openMenu(6);
			break;
		default:
			break;
		}
		// Panel 35 selections 4 and 5 go back to the tabs of panel 33, and 20 performs the fusion
		// on GameState.fusionTarget.
		switch (MenuScreen.getPendingSelection(35)) {
		case 4:
			if (GameState.autoRepeat) {
				SoundPlayer.playSound(91);
			}
			openMenuSetup(5);
			SceneController.openEnhanceTab();
			SceneEngine.setFlagAt(33, 27, false);
			SceneEngine.setFlagAt(33, 26, false);
			if (!GameState.autoRepeat) {
				SceneEngine.lastFlag = false;
			}
			break;
		case 5:
			if (GameState.autoRepeat) {
				SoundPlayer.playSound(91);
			}
			openMenuSetup(6);
			GameState.openAwakenTab();
			SceneEngine.setFlagAt(33, 27, false);
			SceneEngine.setFlagAt(33, 26, false);
			if (!GameState.autoRepeat) {
				SceneEngine.lastFlag = false;
			}
			break;
		case 20:
			performFusion(GameState.fusionTarget);
			// After a fusion with candidates left, the lower scroll arrow 53 is shown when the
			// rows overflow the grid.
			if (GameState.fusionUnits.size() > 0) {
				Platform.logDebug("m_FusionUnitsVector.size() " + GameState.fusionUnits.size());
				BattleScreen.resetTurn();
				if (SceneEngine.textCount > SceneEngine.gridRows) {
					SceneEngine.setFlagAt(35, 52, false);
					SceneEngine.setFlagAt(35, 53, true);
				}
			}
			SceneEngine.setFlagAt(33, 27, false);
			SceneEngine.setFlagAt(33, 26, false);
			break;
		case 54:
			SoundPlayer.playSound(89);
			if (GameState.selectedUnit != null) {
				GameState.selectedUnit = null;
			}
			MenuController.openMenu(6);
			break;
		default:
			break;
		}
	}

	/**
	 * Kind-1 badge counter at unitBase indexed by stat 0; the sum goes through clampValue with 0,
	 * then the totals are recounted.
	 */
	static void adjustUnitCounter(BattleUnit _unit, int _amount) {
		if (_unit.kind == 1) {
			GameHelper.writeShort(
				GameState.unitBase
				+ _unit.getStat(0)
				* 2,
				Platform.clampValue(getUnitCounter(_unit)
							+ _amount, 0));
			refreshTotals();
		}
	}

	/**
	 * Sets the counter of each checked unit to zero by adding the negative of its current value;
	 * does nothing in mode three.
	 */
	static void applyAll(SmallList _list, boolean[] _checks) {
		if (MissionMenu.isModeThree()) {
			return;
		}
		for (int _i = 0; _i < _list.size(); _i++) {
			// Each check covers three consecutive rows, as in applyChecked, so _checks needs at
			// least one entry per three rows.
			if (_checks[_i / 3]) {
				BattleUnit _unit = (BattleUnit) _list
					.elementAt(_i);
				switch (_unit.kind) {
				case 1:
					adjustUnitCounter(_unit,
						-getUnitCounter(_unit));
					break;
				case 2:
					adjustTechCounter(_unit,
						-getTechCounter(_unit));
					break;
				case 7:
					adjustSpecialCounter(
						_unit,
						-getSpecialCounter(_unit));
					break;
				case 8:
					adjustCardCounter(_unit,
						-getCardCounter(_unit));
					break;
				case 9:
					adjustEffectCounter(
						_unit,
						-getEquipCounter(_unit));
					break;
				default:
					break;
				}
			}
		}
		// Each adjuster already recounts; this last call also runs when no row was checked.
		refreshTotals();
	}

	/**
	 * Fills panel 49 from buildTypeList for the target's stat 6; with _ownedOnly rows show the
	 * owned units and are not selectable.
	 */
	public static void buildSellListPublic(BattleUnit _target, boolean _ownedOnly) {
		SceneEngine.resetClip();
		buildTypeList(_target.getStat(6), _ownedOnly);
		SceneEngine.fillVisible(49, 0, 26, true);
		SceneEngine.setFlagAt(49, 22, _ownedOnly);
		SceneEngine.setFlagAt(49, 23, _ownedOnly);
		SceneEngine.setFlagAt(49, 24, false);
		SceneEngine.setSound(49, 3, 100);
		SceneEngine.setFlagAt(49, 25, false);
		SceneEngine.setFlagAt(49, 26, false);

		int _listSize = GameState.typeCandidates.size();
		if (GameState.listedSpriteIds != null) {
			GameState.listedSpriteIds = null;
		}
		// A fresh array per build; zero entries mark unused slots.
		GameState.listedSpriteIds = new short[_listSize];
		short[] _unitIds = new short[_listSize];
		short[] _frameTable = new short[_listSize];
		short[] _nameTable = new short[_listSize];
		String[] _rarityText = new String[_listSize];
		String[] _levelText = new String[_listSize];
		String[] _durationText = new String[_listSize];
		String[] _priceText = new String[_listSize];
		String[] _levelReqText = new String[_listSize];
		short[] _itemYTable = new short[_listSize];
		short[] _colorTable = new short[_listSize];
		String[] _scoreText = new String[_listSize];
		short[] _checkEnabled = new short[_listSize];
		short[] _checkDisabled = new short[_listSize];
		short[] _available = new short[_listSize];
		String[] _powerText = new String[_listSize];
		short[] _tintTable = new short[_listSize];
		short[] _clipFlags = new short[_listSize];
		short[] _paletteTable = new short[_listSize];
		GameState.rowStates = new short[_listSize];
		GameState.rowKeys = new short[_listSize];
		SceneEngine.seekRecord(49, 17);
		int _rowHeight = SceneEngine.scrollStep;

		for (int _i = 0; _i < _listSize; _i++) {
			BattleUnit _unit = (BattleUnit) GameState.typeCandidates
				.elementAt(_i);
			_unitIds[_i] = (short) _unit.spriteId;

			// remember each sprite id once, in the first free slot
			boolean _exists = false;
			int _x;
			// The scan stops at the first zero: at row i at most i slots are filled, so the index
			// stays inside the array.
			for (_x = 0; GameState.listedSpriteIds[_x] != 0; _x++) {
				if (_unitIds[_i] == GameState.listedSpriteIds[_x]) {
					_exists = true;
				}
			}
			if (!_exists) {
				GameState.listedSpriteIds[_x] = _unitIds[_i];
			}

			_frameTable[_i] = (short) _unit.frame;
			_nameTable[_i] = (short) _unit.nameId;
			_rarityText[_i] =
				String.valueOf(_unit.getStat(28));
			_levelText[_i] =
				String.valueOf(_unit.getStat(29));
			_scoreText[_i] =
				String.valueOf(GameState.getUnitScore(_unit));
			_checkEnabled[_i] =
				!_ownedOnly && ShopMenu.hasEnoughLevel(_unit)
					? (short) 1 : (short) 0;
			_clipFlags[_i] =
				!_ownedOnly && ShopMenu.hasEnoughLevel(_unit)
					? (short) 1 : (short) 0;
			if (_ownedOnly) {
				_checkDisabled[_i] = 0;
			} else {
				_checkDisabled[_i] =
					ShopMenu.hasEnoughLevel(_unit)
						? (short) 0 : (short) 1;
			}
			if (_ownedOnly) {
				_available[_i] = 1;
			} else {
				_available[_i] =
					ShopMenu.hasEnoughLevel(_unit)
						? (short) 1 : (short) 0;
			}

			// Time and price both take the 80 percent cut when the selected unit passes
			// isBlockThirtyOne: a stat 18 of 600 becomes 480 before priceForLevel.
			int _exp = _unit.getStat(18);
			if (SceneController.isBlockThirtyOne(GameState.selectedUnit)) {
				_exp = _exp * 80 / 100;
			}
			int _price = priceForLevel(_exp);
			_durationText[_i] =
				BuildController.getText(361) + " "
				+ ShopMenu.formatDuration(_price);
			_levelReqText[_i] =
				GameState.formatText(
					336,
					String.valueOf(_unit.getStat(12)));
			_priceText[_i] =
				GameState.priceToText(
					getAdjustedValue(_unit, false,
						SceneController.isBlockThirtyOne(GameState.selectedUnit)),
					false);
			_colorTable[_i] =
				(short) getMenuVariant(_unit, false);
			_itemYTable[_i] =
				(short) ShopMenu.getItemY(_unit, true);
			_powerText[_i] =
				String.valueOf(_unit.getStat(24));
			_tintTable[_i] =
				(short) _unit.getStat(54);
			_paletteTable[_i] =
				(short) _unit.getStat(56);
			GameState.rowKeys[_i] = (short) _rowHeight;
		}

		SceneEngine.startClip(33, 18, 49, 16, _clipFlags, 1, false, false);
		SceneEngine.addTable(3, 9, _unitIds);
		SceneEngine.addTable(3, 0, _frameTable);
		SceneEngine.addTable(17, 2, _nameTable);
		SceneEngine.addTextTable(7, 6, _rarityText);
		SceneEngine.addTextTable(9, 6, _levelText);
		SceneEngine.addTextTable(4, 6, _durationText);
		SceneEngine.addTextTable(14, 6, _priceText);
		SceneEngine.addTextTable(19, 6, _levelReqText);
		SceneEngine.addTable(5, 0, _itemYTable);
		SceneEngine.addTable(15, 0, _colorTable);
		SceneEngine.addTextTable(23, 6, _scoreText);
		SceneEngine.addTextTable(12, 6, _powerText);
		SceneEngine.addTable(3, 10, _tintTable);
		SceneEngine.addTable(3, 8, _paletteTable);
		SceneEngine.addTable(6, 5, _available);
		SceneEngine.addTable(8, 5, _available);
		SceneEngine.addTable(5, 5, _available);
		SceneEngine.addTable(2, 5, _available);
		SceneEngine.addTable(7, 5, _available);
		SceneEngine.addTable(9, 5, _available);
		SceneEngine.addTable(12, 5, _checkEnabled);
		SceneEngine.addTable(11, 5, _checkEnabled);
		SceneEngine.addTable(13, 5, _checkEnabled);
		SceneEngine.addTable(4, 5, _checkEnabled);
		SceneEngine.addTable(15, 5, _checkEnabled);
		SceneEngine.addTable(14, 5, _checkEnabled);
		SceneEngine.addTable(13, 5, _checkEnabled);
		SceneEngine.addTable(20, 5, _checkEnabled);
		SceneEngine.addTable(19, 5, _checkDisabled);
		SceneEngine.addTable(18, 5, _checkDisabled);
		SceneEngine.addTable(10, 5, _checkDisabled);
		SceneEngine.addTable(17, 14, GameState.rowKeys);
		SceneEngine.addTable(17, 13, GameState.rowStates);
		SceneEngine.addTable(17, 17, GameState.rowStates);
	}

	/**
	 * Reads the kind-8 badge count at cardBase, indexed by stat 37; -1 for other kinds or a
	 * missing index.
	 */
	static int getCardCounter(BattleUnit _unit) {
		if (_unit.kind == 8) {
			int _idx = _unit.getStat(37);
			if (_idx != -1) {
				return GameHelper.readShort(GameState.cardBase
						+ _idx * 2);
			}
		}
		return -1;
	}

	/**
	 * Kind-2 badge counter at techBase indexed by stat 6; the sum goes through clampValue with 0,
	 * then the totals are recounted.
	 */
	static void adjustTechCounter(BattleUnit _unit, int _amount) {
		if (_unit.kind == 2) {
			GameHelper.writeShort(
				GameState.techBase
				+ _unit.getStat(6)
				* 2,
				Platform.clampValue(getTechCounter(_unit)
							+ _amount, 0));
			refreshTotals();
		}
	}

	// ---- names other classes call these members by ----

	/** Kind-1 item received: its badge count. */
	static void addSpell(BattleUnit _unit, int _count) {
		adjustUnitCounter(_unit, _count);
	}

	/** Kind-8 item received: its stored count and badge. */
	static void addItem(BattleUnit _unit, int _count) {
		// Does nothing unless the unit is kind 8 with a stat 37 index.
		adjustAvatarCount(_unit, _count);
	}

	/** Kind-7 item received: its stored count. */
	static void storeEquipment(BattleUnit _unit, int _count) {
		adjustSpecialCounter(_unit, _count);
	}

	/** Kind-2 building received: its stored count and badge. */
	static void addBuilding(BattleUnit _unit, int _count) {
		// Does nothing unless the unit is kind 2 with a stat 6 index.
		adjustSlotValue(_unit, _count);
	}

	/** Kind-9 item received: its stored count and badge. */
	static void addUnit(BattleUnit _unit, int _count) {
		// Does nothing unless the unit is kind 9 with a stat 39 index.
		adjustDefenseCounter(_unit, _count);
	}

	/** Marks a received item's type as discovered. */
	static void unlockUnit(BattleUnit _unit, int _count) {
		if (_count > 0) {
			ShopMenu.showItemInfo(_unit);
		}
	}

	/** How many of the item's type the player owns (0 for null). */
	static int countOf(BattleUnit _unit) {
		return _unit == null ? 0 : Progress.countOwned(_unit);
	}

	/** Stored count of a piece that is placed from storage. */
	static int getHCounter(BattleUnit _unit) {
		return countOf(_unit);
	}

	/** Per frame on the unit-list screen: its tab and fusion buttons. */
	static void handleSubMenus() {
		handleFusionInput();
	}

	static boolean isFusionOpen() {
		return isMenuOpen();
	}

	static void prepare(int _kind) {
		openMenuSetup(_kind);
	}

	static void refreshFusionUI() {
		refreshBadges();
	}

	/** After a fusion: badge totals and the save brought up to date. */
	static void updateFusion() {
		// Both flags are cleared before the work, so several fusions between calls lead to one
		// recount and one save.
		if (GameState.dirtyA || GameState.dirtyB) {
			GameState.dirtyA = false;
			GameState.dirtyB = false;
			refreshTotals();
			SaveData.saveUdtRecord();
		}
	}

	/** Work time shortened by the selected unit's bonus. */
	static int scaleDuration(int _seconds) {
		// Without a selected unit the time is returned unscaled, because priceForLevel reads the
		// selected unit's bonus.
		return GameState.selectedUnit == null ? _seconds : priceForLevel(_seconds);
	}

	/** Shows HUD button _tab of the side panel. */
	static void selectTab(int _tab) {
		SceneEngine.setVisible(76, _tab, true);
	}

	/** The map's in-game menu buttons (76), kept while the mission list shows its own. */
	static boolean[] savedButtons;

	/** Keeps the map's menu buttons and sets the side panel up for the current state. */
	static void saveState() {
		// Records the visibility of every element of panel 76; a second call replaces the earlier
		// snapshot.
		int _count = SceneEngine.getElementCount(76);
		savedButtons = new boolean[_count];
		for (int _i = 0; _i < _count; _i++) {
			savedButtons[_i] = SceneEngine.isVisible(76, _i);
		}
		updateSidePanel();
	}

	/** Shows one of the mission list's own menu buttons (76: 4, 6, 11, 12). */
	static void hideButton(int _id) {
		selectTab(_id);
	}

	/**
	 * Puts the saved visibility back and drops the snapshot; without an earlier saveState it does
	 * nothing.
	 */
	static void restoreState() {
		if (savedButtons != null) {
			for (int _i = 0; _i < savedButtons.length; _i++) {
				SceneEngine.setVisible(76, _i, savedButtons[_i]);
			}
			savedButtons = null;
		}
	}
}
