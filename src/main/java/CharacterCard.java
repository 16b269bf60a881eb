import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterCard {
	private static final int[] FRAME_STRIDE = {0, 9360, 18720, 28080};

	private Display2 iMenu;

	private GameMidlet iMidlet;

	private String[] eventTexts = null;

	private int iGold = 100;

	private short iFatigue = 0;

	private byte iEvent;

	private int unlockedBits;

	private String[] lines = null;

	private byte iRow;

	private int iX;

	private int iWordW;

	private int iLineW;

	private short iW;

	private byte iSlot;

	private int[] slotBonus = null;

	private byte iSlots;

	private Image characterImages = null;

	private byte[] frames = null;

	private byte frameIndex;

	public CharacterCard(GameMidlet midlet, Display2 menu, int flags) {
		iMidlet = midlet;
		iMenu = menu;
		unlockedBits = flags;

		eventTexts = AppUtils.loadStringTable(5, iMidlet.getLanguage());

		characterImages = AppUtils.loadImage("/character.png");
		iSlots = (byte) (iMidlet.isCheatEnabled() ? 4 : 1);

		slotBonus = new int[iSlots];

		for (int i = 0; i < slotBonus.length; i++) {
			slotBonus[i] = 0;
		}

		reset();
		updateLines();
	}

	/**
	 * Rebuilds the list of selectable portraits and activates the first one.
	 */
	public final void reset() {
		pickFrames();

		iEvent = frames[0];
	}

	/**
	 * Draws the character portrait together with its word wrapped description
	 * text.
	 *
	 * @param g
	 *            graphics target
	 * @param ll
	 *            low level drawing helper for the arrow icons
	 * @param suppressArrows
	 *            true when the arrows must not appear
	 * @param aX
	 *            horizontal offset of the card
	 * @param aY
	 *            line height of the description text
	 */
	public final void drawCard(Graphics g, SmallFontRenderer ll, boolean suppressArrows, int aX, int aY) {
		g.setClip(aX + 10, 55, 35, 35);
		g.drawImage(characterImages, (aX + 10) - (toGroup(iEvent) * 35), 55, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, iMenu.getScreenWidth(), iMenu.getScreenHeight());
		g.setColor(0xebc505);
		g.drawRect(aX + 10, 55, 35, 35);
		iX = aX + 55;
		iRow = 0;
		iLineW = 0;
		iW = 90;

		for (int i = 0; i < lines.length; i++) {
			iWordW = g.getFont().stringWidth(lines[i]);

			if (iWordW + iLineW > iW) {
				iLineW = 0;
				iRow++;

				// from the fourth row on the text uses the wider area below the portrait
				if (iRow == 3) {
					iW = 150;
					iX = 20;
				}
			}

			g.drawString(lines[i], iX + iLineW, 55 + (iRow * aY), Graphics.TOP | Graphics.LEFT);
			iLineW += iWordW + 3;
		}

		// arrows only when there is more than one portrait to choose from
		if (frameCount() > 1 && !suppressArrows) {
			ll.drawImageRegion(iMenu.getArrowImage(), 2, 89, Graphics.TOP | Graphics.LEFT, 1);
			ll.drawImageRegion(iMenu.getArrowImage(), iMenu.getScreenWidth() - 2, 89, Graphics.TOP | Graphics.RIGHT, 0);
		}
	}

	/**
	 * Draws the statistics of the current type, labels in bold and values in
	 * plain font.
	 *
	 * @param g
	 *            graphics target
	 * @param aY
	 *            horizontal offset of the statistics block
	 */
	public final void drawStats(Graphics g, int aY) {
		int lw;

		g.setFont(AppUtils.boldFont);
		g.drawString(AppUtils.getText(50), aY + 4, 55, Graphics.LEFT | Graphics.TOP);
		g.setFont(AppUtils.plainFont);
		g.drawString(AppUtils.getWorldName(getWorld()), aY + 4, 71, Graphics.LEFT | Graphics.TOP);
		g.setFont(AppUtils.boldFont);
		g.drawString(AppUtils.getText(52), aY + 4, 95, Graphics.LEFT | Graphics.TOP);
		lw = aY + 17 + AppUtils.plainFont.stringWidth(AppUtils.getText(52));
		g.setFont(AppUtils.plainFont);
		g.drawString(Integer.toString(getOpponentCount()), lw, 95, Graphics.LEFT | Graphics.TOP);
		g.setFont(AppUtils.boldFont);
		g.drawString(AppUtils.getText(51), aY + 4, 111, Graphics.LEFT | Graphics.TOP);
		lw = aY + 14 + AppUtils.plainFont.stringWidth(AppUtils.getText(51));
		g.setFont(AppUtils.plainFont);
		g.drawString(AppUtils.getText(isRainy() ? 14 : 13), lw, 111, Graphics.LEFT | Graphics.TOP);
		g.setFont(AppUtils.boldFont);
		g.drawString(AppUtils.getText(54), aY + 4, 127, Graphics.LEFT | Graphics.TOP);
		lw = aY + 14 + AppUtils.plainFont.stringWidth(AppUtils.getText(54));
		g.setFont(AppUtils.plainFont);
		g.drawString(AppUtils.getRaceTypeName(getRaceType()), lw, 127, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Rebuilds the word wrapped lines after the active type changed.
	 */
	public final void updateLines() {
		lines = AppUtils.splitWords(eventTexts[iEvent * 3]);
	}

	/**
	 * Activates a type and shows either its unlock text or its other text; on
	 * unlock the type is added to the stored unlock mask.
	 *
	 * @param event
	 *            event to activate
	 * @param justUnlocked
	 *            true in case the event was just unlocked
	 */
	public final void setType(int event, boolean justUnlocked) {
		if (justUnlocked) {
			iEvent = (byte) event;
			updateLines();
			lines = AppUtils.splitWords(eventTexts[1 + iEvent * 3]);
			unlockedBits |= (1 << event);
			iMidlet.setPlayerFlags(unlockedBits);
		} else {
			iEvent = (byte) event;
			updateLines();
			lines = AppUtils.splitWords(eventTexts[2 + iEvent * 3]);
		}
	}

	/**
	 * Adds the gold and fatigue of the completed set and adds another slot in
	 * case the set asks for it.
	 *
	 * @param gid
	 *            group identifier of the set just completed
	 */
	public final void advance(int gid) {
		iGold += costFor(gid);
		iFatigue += drainFor(gid);

		if (canGrow(gid)) {
			int[] d = new int[slotBonus.length];
			System.arraycopy(slotBonus, 0, d, 0, d.length);
			slotBonus = new int[Math.max(++iSlots, d.length)];
			System.arraycopy(d, 0, slotBonus, 0, d.length);
			slotBonus[iSlots - 1] = FRAME_STRIDE[iSlots - 1];
		}
	}

	/**
	 * Tells how much gold the completed set is worth.
	 *
	 * @param gid
	 *            group identifier of the set just completed
	 * @return gold gain of the completed set
	 */
	public final int costFor(int gid) {
		return 50 + (50 * gid);
	}

	/**
	 * Tells how much fatigue the completed set costs; nothing once the
	 * counter has reached 100.
	 *
	 * @param set
	 *            group identifier of the set just completed
	 * @return fatigue of the completed set
	 */
	public final int drainFor(int set) {
		if (iFatigue >= 100) {
			return 0;
		}

		switch (set) {
			case 2:
			case 5:
			case 8:
			case 11:
				return 9;

			default:
				return 8;
		}
	}

	/**
	 * Maps the set identifier to its group.
	 *
	 * @param gid
	 *            group identifier of the set
	 * @return group of the set
	 */
	public final byte groupOf(int gid) {
		switch (gid) {
			case 0:
			case 1:
				return 0;

			case 2:
			case 3:
			case 4:
				return 1;

			case 5:
			case 6:
			case 7:
				return 2;

			default:
				return 3;
		}
	}

	/**
	 * Tells whether the completed set is the one that buys the next slot.
	 *
	 * @param gid
	 *            group identifier of the set just completed
	 * @return true in case the set buys the next slot
	 */
	public final boolean canGrow(int gid) {
		if (gid == 2 && iSlots == 1) {
			return true;
		}

		if (gid == 5 && iSlots == 2) {
			return true;
		}

		if (gid == 8 && iSlots == 3) {
			return true;
		}

		return false;
	}

	/**
	 * Tells how many portraits can be gone through. The cheat has all twelve
	 * of them at its disposal.
	 *
	 * @return number of frames that can be gone through
	 */
	public final int frameCount() {
		return frames.length;
	}

	/**
	 * Steps to the next/previous portrait and refreshes the word wrapped
	 * lines.
	 *
	 * @param backward
	 *            arrow pressing
	 */
	public final void cycleFrame(boolean backward) {
		if (frameCount() > 1) {
			if (backward) {
				frameIndex--;

				if (frameIndex < 0) {
					frameIndex = (byte) (frames.length - 1);
				}
			} else {
				frameIndex++;

				if (frameIndex >= frames.length) {
					frameIndex = 0;
				}
			}
		}

		iEvent = frames[frameIndex];
		updateLines();
	}

	/**
	 * Starts the race of the current event with the selected slot.
	 */
	public final void startEvent() {
		iMidlet.startRace(getWorld(), getRaceType(), iSlot, slotBonus[iSlot], getOpponentCount(), groupOf(iEvent), isRainy(), false, getRaceType() == 2, iEvent);
	}

	public final void setSlot(byte s) {
		iSlot = s;
	}

	public final byte getSlot() {
		return iSlot;
	}

	public final byte getRaceType() {
		switch (iEvent) {
			case 0:
			case 3:
			case 6:
			case 9:
				return 0;

			case 1:
			case 4:
			case 7:
			case 10:
				return 2;

			default:
				return 1;
		}
	}

	public final byte getWorld() {
		switch (iEvent) {
			case 0:
			case 1:
			case 2:
				return 0;

			case 3:
			case 4:
			case 5:
				return 1;

			case 6:
			case 7:
			case 8:
				return 2;

			default:
				return 3;
		}
	}

	public final int getGold() {
		return iGold;
	}

	public final void setGold(int g) {
		iGold = g;
	}

	public final int getFatigue() {
		return iFatigue;
	}

	/**
	 * Drops the held resources.
	 */
	public final void release() {
		eventTexts = null;
		characterImages = null;
		iMidlet = null;
		lines = null;
		slotBonus = null;
		frames = null;

		Runtime.getRuntime().gc();
	}

	/**
	 * Returns the name of an option.
	 *
	 * @param te
	 *            kind of the option
	 * @return name of the option
	 */
	public final String getName(int te) {
		switch (te) {
			case 0:
				return AppUtils.getText(63);

			case 1:
				return AppUtils.getText(64);

			case 2:
				return AppUtils.getText(65);

			case 3:
				return AppUtils.getText(66);

			default:
				return AppUtils.getText(71);
		}
	}

	/**
	 * Returns the word wrapped text of an option of a slot; options whose flag
	 * is set in the slot get a common text instead.
	 *
	 * @param sl
	 *            slot
	 * @param te
	 *            kind of the option
	 * @return word wrapped text of the option
	 */
	public final String[] getLines(int sl, int te) {
		int t = 1;

		switch (te) {
			case 0:
				t = 72;

				break;

			case 1:
				t = 73;

				break;

			case 2:
				t = 74;

				break;

			case 3:
				t = 75;

				break;

			default:
				t = 1;

				break;
		}

		if (hasFlag(sl, te)) {
			t = 68;
		}

		return AppUtils.splitWords(AppUtils.getText(t));
	}

	/**
	 * Returns the value of an option, with respect to the slot.
	 *
	 * @param sl
	 *            slot
	 * @param te
	 *            kind of the option
	 * @return value of the option, with respect to the slot
	 */
	public final int valueOf(int sl, int te) {
		sl++;

		switch (te) {
			case 0:
				return 150 * sl;

			case 1:
				return 50 * sl;

			case 2:
				return 125 * sl;

			case 3:
				return 100 * sl;

			default:
				return 50;
		}
	}

	public final void setSlotValue(int a, int s) {
		slotBonus[a] = s;
	}

	public final int getSlotValue(int a) {
		if (a < slotBonus.length) {
			return slotBonus[a];
		} else {
			return FRAME_STRIDE[a];
		}
	}

	public final int getSlotCount() {
		if (iMidlet.isCheatEnabled()) {
			return 4;
		} else {
			return iSlots;
		}
	}

	/**
	 * Counts the levels unlocked so far, at most four; the cheat unlocks all
	 * four.
	 *
	 * @return level reached
	 */
	public final byte getLevel() {
		if (iMidlet.isCheatEnabled()) {
			return 4;
		}

		byte b = 1;

		for (int i = 1; (unlockedBits & (1 << i)) > 0; i += 3) {
			b++;
		}

		return (byte) Math.min((int) b, 4);
	}

	public final boolean hasFlag(int sl, int te) {
		switch (te) {
			case 0:
				if ((slotBonus[sl] & 1) > 0) {
					return true;
				}

				return false;

			case 1:
				if ((slotBonus[sl] & 2) > 0) {
					return true;
				}

				return false;

			case 2:
				if ((slotBonus[sl] & 4) > 0) {
					return true;
				}

				return false;

			case 3:
				if ((slotBonus[sl] & 8) > 0) {
					return true;
				}

				return false;

			default:
				return false;
		}
	}

	/**
	 * Packs the gold, the fatigue, the current type, the unlock marks, the
	 * selected slot and the value of every slot to a record of the save file.
	 */
	public final byte[] save() {
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		byte[] d = null;

		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(iGold);
			dos.writeShort(iFatigue);
			dos.writeByte(iEvent);
			dos.writeInt(unlockedBits);
			dos.writeByte(iSlot);
			dos.writeByte(iSlots);

			for (byte i = 0; i < slotBonus.length; i++) {
				dos.writeInt(slotBonus[i]);
			}

			d = baos.toByteArray();
			baos.close();
		} catch (Exception ex) {
		}

		return d;
	}

	/**
	 * Brings the stored values back to the card.
	 *
	 * @param d
	 *            record of the card from the save file
	 */
	public final void load(byte[] d) {
		ByteArrayInputStream bais;
		DataInputStream dis;

		try {
			bais = new ByteArrayInputStream(d);
			dis = new DataInputStream(bais);
			iGold = dis.readInt();
			iFatigue = dis.readShort();
			iEvent = dis.readByte();
			unlockedBits = dis.readInt();
			iSlot = dis.readByte();
			iSlots = dis.readByte();
			// with the cheat the array keeps room for all four slots
			slotBonus = new int[iMidlet.isCheatEnabled() ? 4 : iSlots];

			for (byte i = 0; i < iSlots; i++) {
				slotBonus[i] = dis.readInt();
			}

			bais.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Chooses the portraits that can be picked for the current unlock mask.
	 */
	private void pickFrames() {
		frameIndex = 0;

		switch (iMidlet.isCheatEnabled() ? -1 : unlockedBits) {
			case 0:
				frames = new byte[] { 0 };
				break;

			case 1:
				frames = new byte[] { 1 };
				break;

			case 3:
				frames = new byte[] { 2, 3 };
				break;

			case 7:
				frames = new byte[] { 3 };
				break;

			case 11:
				frames = new byte[] { 2, 4 };
				break;

			case 15:
				frames = new byte[] { 4 };
				break;

			case 27:
				frames = new byte[] { 2 };
				break;

			case 31:
				frames = new byte[] { 5, 6 };
				break;

			case 63:
				frames = new byte[] { 6 };
				break;

			case 95:
				frames = new byte[] { 5, 7 };
				break;

			case 127:
				frames = new byte[] { 7 };
				break;

			case 223:
				frames = new byte[] { 5 };
				break;

			case 255:
				frames = new byte[] { 8, 9 };
				break;

			case 511:
				frames = new byte[] { 9 };
				break;

			case 767:
				frames = new byte[] { 8, 10 };
				break;

			case 1023:
				frames = new byte[] { 10 };
				break;

			case 1791:
				frames = new byte[] { 8 };
				break;

			case 2047:
				frames = new byte[] { 11 };
				break;

			default:
				frames = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
				break;
		}
	}

	/**
	 * Finds the block of the character image that belongs to a type.
	 *
	 * @param type
	 *            portrait position
	 * @return block of the character image
	 */
	private byte toGroup(byte type) {
		switch (type) {
			case 0:
			case 1:
			case 2:
				return 0;

			case 3:
			case 4:
			case 5:
				return 1;

			case 6:
			case 7:
			case 8:
				return 2;

			default:
				return 3;
		}
	}

	/**
	 * Returns the level of the current type.
	 *
	 * @return level of the current type
	 */
	private byte getOpponentCount() {
		switch (iEvent) {
			case 0:
			case 3:
				return 3;

			case 1:
			case 4:
			case 7:
			case 10:
				return 2;

			case 9:
			case 6:
				return 4;

			default:
				return 1;
		}
	}

	/**
	 * Returns whether the current type is one of the special ones.
	 *
	 * @return whether the current type is special
	 */
	private boolean isRainy() {
		switch (iEvent) {
			case 1:
			case 5:
			case 8:
			case 9:
				return true;

			default:
				return false;
		}
	}
}
