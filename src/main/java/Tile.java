import javax.microedition.lcdui.Graphics;

/**
 * Represents a map cell whose fields are packed into one long, one byte each at bit offsets 0, 8,
 * 16, 24, 32, 40 and 48, with flag bits kept in a separate int. Setters for the index, sprite,
 * anim and overlay bytes set flag 4 when the value changes, and changing any other flag also sets
 * bit 4 (value 16), so bit 4 records such changes until it is cleared. The index byte selects one
 * of four tile ids, with 255 meaning none, and draw paints that id's frame plus an optional
 * overlay.
 */
public class Tile {
	/**
	 * The flag bits used here are 2 (marked), 4 (changed) and 5 (blocking).
	 */
	int flags = 0;
	/**
	 * Byte layout by shift: 0 terrain, 8 index, 16 x, 24 y, 32 sprite id, 40 anim, 48 overlay.
	 */
	long packed;
	BattleUnit tileGroup;
	/**
	 * Index 0 to 3 maps to these tile ids. setTileId stores the index of the matching id, and
	 * getTileId reads it back.
	 */
	static final byte[] tileIds = {
			(byte) 17, (byte) 19, (byte) 18, (byte) 20
	};

	public int getByteAt(int shift) {
		// For example, with x set to 7 at shift 16, (packed >> 16) & 255 gives 7. The mask keeps
		// the result within 0..255.
		return (int) (this.packed >> shift & 255);
	}

	public void setByteAt(int shift, int value) {
		// Only the low 8 bits are kept, so 300 is stored as 44 and -1 as 255.
		value &= 255;
		// The old byte is cleared first so its bits do not mix with the new value when OR-ed in.
		this.packed &= ~(255L << shift);
		this.packed |= (long) value << shift;
	}

	public int getOverlay() {
		return this.getByteAt(48);
	}

	public void setOverlay(int overlay) {
		if (this.getByteAt(48) != overlay) {
			this.setFlag(4, true);
			this.setByteAt(48, overlay);
		}
	}

	public int getTerrain() {
		return this.getByteAt(0);
	}

	/**
	 * Unlike the index, sprite, anim and overlay setters, changing terrain, x or y does not set
	 * flag 4.
	 */
	public void setTerrain(int value) {
		this.setByteAt(0, value);
	}

	public int getX() {
		return this.getByteAt(16);
	}

	public void setX(int x) {
		this.setByteAt(16, x);
	}

	public void setY(int y) {
		this.setByteAt(24, y);
	}

	public int getY() {
		return this.getByteAt(24);
	}

	public void setSpriteId(int spriteId) {
		if (this.getByteAt(32) != spriteId) {
			this.setByteAt(32, spriteId);
			this.setFlag(4, true);
		}
	}

	public int getSpriteId() {
		return this.getByteAt(32);
	}

	public void setAnim(int value) {
		if (this.getByteAt(40) != value) {
			this.setByteAt(40, value);
			this.setFlag(4, true);
		}
	}

	public int getAnim() {
		return this.getByteAt(40);
	}

	public void setTileId(int tileId) {
		// An id not found in tileIds stores index 255, which getTileId reads back as -1.
		int newIndex = -1;
		for (int i = 0; i < tileIds.length; i++) {
			if (tileId == tileIds[i]) {
				newIndex = i;
				break;
			}
		}
		if (newIndex == -1) {
			this.setIndex(255);
		} else
			this.setIndex(newIndex);
	}

	public int getTileId() {
		if (this.getIndex() == 255) {
			return -1;
		}
		// The index byte must be 0..3 or 255. A value from 4 to 254, which setIndex accepts, makes
		// this lookup throw ArrayIndexOutOfBoundsException.
		return tileIds[this.getIndex()];
	}

	public int getIndex() {
		return this.getByteAt(8);
	}

	public void setIndex(int value) {
		if (this.getByteAt(8) != value) {
			this.setByteAt(8, value);
			this.setFlag(4, true);
		}
	}

	public Tile() {
		// 255 means there is no overlay to draw. The byte starts at 0, so this change sets flag 4,
		// and every new Tile starts with flags equal to 16.
		this.setOverlay(255);
	}

	/**
	 * flags and packed are copied whole, which replaces the new tile's starting flags. The
	 * setIndex and setSpriteId calls then compare equal to the copied bytes and change nothing.
	 * tileGroup is shared with the source tile, not duplicated.
	 */
	public Tile copy() {
		Tile tile = new Tile();
		tile.flags = this.flags;
		tile.packed = this.packed;
		tile.tileGroup = this.tileGroup;
		tile.setIndex(this.getIndex());
		tile.setSpriteId(this.getSpriteId());
		return tile;
	}

	public boolean isFlagSet(int bit) {
		return (this.flags & 1 << bit) != 0;
	}

	public void setFlag(int flag, boolean enable) {
		// Returns early when the bit already has the wanted value, so a call that changes nothing
		// never sets bit 4.
		if (this.isFlagSet(flag) == enable) {
			return;
		}
		if (enable) {
			this.flags |= 1 << flag;
		} else {
			this.flags &= ~(1 << flag);
		}
		// Changing any flag other than 4 also sets bit 4; clearing flag 4 itself leaves it clear.
		// For example, setBlocking(true) on flags 0 gives 32 | 16 = 48.
		if (flag != 4) {
			this.flags |= 16;
		}
	}

	public boolean isWater() {
		return this.getTerrain() == 2;
	}

	public boolean isLava() {
		return this.getTerrain() == 4;
	}

	public boolean isSolid() {
		return this.getTerrain() == 1;
	}

	public void setBlocking(boolean blocking) {
		this.setFlag(5, blocking);
	}

	public boolean isMarked() {
		return this.isFlagSet(2);
	}

	public void draw(Graphics g, int x, int y) {
		int tileId = this.getTileId();
		// A tile id must be set before drawing, because getTileId returns -1 when none is set and
		// that would index spriteSheets out of bounds.
		GameState.spriteSheets[tileId].setPalette(0);
		SpriteRenderer.drawFrame(g, tileId, this.getSpriteId(), x, y, 0);
		int overlayId = this.getOverlay();
		if (overlayId != 255) {
			// The overlay is drawn from sheet 19 on lava terrain (4) and from sheet 21 otherwise.
			int spriteId = this.isLava() ? 19 : 21;
			SpriteRenderer.drawFrame(g, spriteId, overlayId, x, y, 0);
		}
	}

	public String toString() {
		return new StringBuffer().append("Tile : <").append(this.getX())
				.append("; ").append(this.getY()).append(">").toString();
	}

	public void getBounds(int[] bounds, boolean absolute) {
		this.computeBounds(bounds, absolute, true);
	}

	public void getScaledBounds(int[] bounds, boolean absolute) {
		this.computeBounds(bounds, absolute, false);
	}

	/**
	 * bounds needs at least four slots. The box is centred on the cell's pixel position, with
	 * halfCellWidth to each side and cellHeight above and below. For example, centre (100, 50)
	 * with halfCellWidth 16 and cellHeight 8 gives 84, 42, 116, 58, or 84, 42, 32, 16 when
	 * absolute is false.
	 */
	public void computeBounds(int[] bounds, boolean absolute, boolean apply) {
		int tx = this.getX();
		int ty = this.getY();
		int viewX;
		int viewY;
		if (apply) {
			// The converted point is written into the shared Buffers.coords array and read back
			// immediately, before any other call can overwrite it.
			GameHelper.toViewCoords(GameHelper.gridToPixelX(tx, ty), GameHelper
					.gridToPixelY(tx, ty), Buffers.coords);
			viewX = Buffers.coords[0];
			viewY = Buffers.coords[1];
		} else {
			viewX = GameHelper.gridToPixelX(tx, ty);
			viewY = GameHelper.gridToPixelY(tx, ty);
		}
		bounds[0] = viewX - GameState.halfCellWidth;
		bounds[1] = viewY - GameState.cellHeight;
		bounds[2] = viewX + GameState.halfCellWidth;
		bounds[3] = viewY + GameState.cellHeight;
		if (!absolute) {
			bounds[2] -= bounds[0];
			bounds[3] -= bounds[1];
		}
	}

	public void setPosition(int x, int y) {
		this.setX(x);
		this.setY(y);
	}

	/** The first grid index (the screen row band). */
	public int getRow() {
		return this.getX();
	}

	/** The second grid index. */
	public int getCol() {
		return this.getY();
	}

	public int getType() {
		return this.getTileId();
	}

	/** The land plot the tile belongs to (105 = none). */
	public int getVariant() {
		return this.getAnim();
	}

	public boolean hasFlag(int bit) {
		return this.isFlagSet(bit);
	}

	/** Held by an area selection (flag 5). */
	public boolean isBlocked() {
		return this.isFlagSet(5);
	}

	/** Owned land or water: walkers walk there and owned water reshapes. */
	public boolean isWalkable() {
		return this.isMarked() && !this.isLava();
	}

	/** Ground with nothing on it. */
	public boolean isBuildable() {
		return this.isSolid() && this.tileGroup == null;
	}

	/** Water shape (the frame chosen from the water neighbours). */
	public void setShape(byte shape) {
		this.setSpriteId(shape);
	}
}
