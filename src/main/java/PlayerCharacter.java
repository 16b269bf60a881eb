import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Character selection card. It holds the chosen character id, credits, upgrade progress, unlock
 * flags and premium slot stats, and stores them as one record.
 */
public final class PlayerCharacter {

    /**
     * Wrap width for description rows beside the portrait; e.g. a screen width of 176 gives 121.
     */
    private final short m_narrowWrap;
    /**
     * Wider wrap width for rows below the portrait; 176 gives 156.
     */
    private final short m_wideWrap;

    /**
     * Starting values of slots 0 to 3; getSlotValue also returns them for slots not yet owned.
     * Each has its low four bits clear, so a new slot has no perk flags set.
     */
    private final int[] SLOT_START_VALUES = {
            0, 9360, 18720, 28080
    };

    private String[] m_eventTexts = null;
    private String[] m_description = null;

    private int[] m_slotStats = null;
    private byte[] m_availableClasses = null;

    private GameMidlet midlet = null;
    private GameBoard m_parent = null;

    private Image m_image = null;

    private int coins = 100;
    /**
     * Bit n set means character id n has been acquired; resetAvailable and getUpgradeLevel read
     * these bits.
     */
    private int m_flags = 0;

    private short m_upgradeProgress = 0;
    private short m_xEnd;

    private byte m_eventId;
    private byte m_row;
    private byte m_slotCount;
    private byte m_slotIndex;
    /**
     * Index into m_availableClasses of the character on show.
     */
    private byte m_iState;

    private int m_x;
    private int m_width = 0;
    private int m_lineWidth;

    public PlayerCharacter(GameMidlet mid, GameBoard board, int flags) {
        midlet = mid;
        m_parent = board;
        m_narrowWrap = (short) (board.getScreenWidth() - 55);
        m_wideWrap = (short) (board.getScreenWidth() - 20);
        m_flags = flags;
        // Three strings per character id: [id*3] description, [id*3+1] acquisition text, [id*3+2]
        // selection text. Ids reach 11, so up to 36 entries are read.
        m_eventTexts = AppUtils.loadStringTable(5, midlet.getLanguage());
        m_image = AppUtils.loadImage("/character.png");
        // Cheat mode starts with all four premium slots.
        m_slotCount = midlet.isCheatEnabled() ? (byte) 4 : 1;
        m_slotStats = new int[m_slotCount];
        for (int i = 0; i < m_slotStats.length; ++i) {
            m_slotStats[i] = 0;
        }
        // resetAvailable needs m_flags set above, and the description needs the id chosen here.
        loadCharacter();
        updateDescription();
    }

    /** Loads the first available character. */
    public final void loadCharacter() {
        resetAvailable();
        // resetAvailable also sets m_iState to 0, so cycling starts from this entry.
        m_eventId = m_availableClasses[0];
    }

    /**
     * Draws player character.
     * @param g graphics object.
     * @param font game font used to draw character properties.
     * @param isSelected
     *            if true the switch arrows are not drawn.
     * @param x
     *            x - coordinate that determines horizontal rendering offset of
     *            the frame.
     * @param lineH font height.
     */
    public final void drawCard(Graphics g, SmallFontRenderer font, boolean isSelected, int x, int lineH) {
        int maxRows;
        // The sheet holds one 35-pixel portrait per world. Clipping to the frame and
        // shifting left by 35 per group shows just one; e.g. group 2 draws the sheet 70 pixels
        // further left.
        g.setClip(x + 10, GameBoard.paneY + 3, 35, 35);
        g.drawImage(m_image, x + 10 - (35 * groupOf(m_eventId)), GameBoard.paneY + 3, Graphics.TOP
                    | Graphics.LEFT);
        // The clip goes back to the whole board for later drawing.
        g.setClip(0, 0, m_parent.getScreenWidth(), m_parent.getScreenHeight());
        g.setColor(0xebc505);
        g.drawRect(x + 10, GameBoard.paneY + 3, 35, 35);
        m_x = x + 50;
        m_row = 0;
        m_lineWidth = 0;
        m_xEnd = m_narrowWrap;
        // maxRows counts the row tops that fall beside the 35-pixel portrait, from 2 up to 6; e.g.
        // lineHeight 8 gives 5 rows, with tops 0 to 32.
        maxRows = 2;
        if (GameBoard.itemHeight * 5 < 35) {
            maxRows = 6;
        } else if (GameBoard.itemHeight * 4 < 35) {
            maxRows = 5;
        } else if (GameBoard.itemHeight * 3 < 35) {
            maxRows = 4;
        } else if (GameBoard.itemHeight * 2 < 35) {
            maxRows = 3;
        }
        for (int i = 0; i < m_description.length; ++i) {
            m_width = font.measureWidth(null, m_description[i]);
            // A word wraps when it would pass the limit, and each word is followed by a 3-pixel
            // gap. m_xEnd is a width measured from m_x, not an x coordinate.
            if (m_width + m_lineWidth > m_xEnd) {
                m_lineWidth = 0;
                m_row++;
                // From row maxRows on, text starts under the portrait at x + 10 and uses the wider
                // limit.
                if (m_row == maxRows) {
                    m_x = x + 10;
                    m_xEnd = m_wideWrap;
                }
            }
            // Rows are spaced by lineH, while maxRows above uses GameBoard.itemHeight.
            font.drawString(m_description[i], m_x + m_lineWidth, GameBoard.paneY + (m_row * lineH), Graphics.TOP
                    | Graphics.LEFT);
            m_lineWidth = m_lineWidth + m_width + 3;
        }
        // Arrows appear only when there is more than one character and the card is not already
        // chosen.
        if (getAvailableCount() > 1 && !isSelected) {
            font.drawImageRegion(m_parent.getArrowImage(), 10, 6, Graphics.TOP | Graphics.LEFT, 1);
            font.drawImageRegion(m_parent.getArrowImage(), m_parent.getScreenWidth() - 10, 6, Graphics.TOP
                        | Graphics.RIGHT, 0);
        }
    }

    /**
     * Draws race specific player information.
     * @param g graphics object.
     * @param x
     *            x - coordinate that determines horizontal rendering offset of
     *            the frame.
     */
    public final void drawStats(Graphics g, int x) {
        SmallFontRenderer font = new SmallFontRenderer(g);
        g.setFont(AppUtils.boldFont);

        font.drawString(AppUtils.getText(50), x + 4, GameBoard.paneY + 5, Graphics.TOP
                    | Graphics.LEFT);
        g.setFont(AppUtils.plainFont);
        font.drawString(AppUtils.getWorldName(getWorld()), x + 4, GameBoard.paneY + 5 + GameBoard.itemHeight, Graphics.TOP
                    | Graphics.LEFT);

        g.setFont(AppUtils.boldFont);
        font.drawString(AppUtils.getText(52), x + 4, (GameBoard.paneY + 13 + (2 * GameBoard.itemHeight)), Graphics.TOP
                    | Graphics.LEFT);
        g.setFont(AppUtils.plainFont);
        // Each value starts after the label's width, measured in the value font, plus a fixed gap.
        font.drawString(Integer.toString(getOpponentCount()), x + 17 + font.measureWidth(AppUtils.plainFont, AppUtils.getText(52)),
                    (GameBoard.paneY + 13 + (2 * GameBoard.itemHeight)), Graphics.TOP | Graphics.LEFT);

        g.setFont(AppUtils.boldFont);
        font.drawString(AppUtils.getText(51), x + 4, (GameBoard.paneY + 14 + (3 * GameBoard.itemHeight)), Graphics.TOP
                    | Graphics.LEFT);
        g.setFont(AppUtils.plainFont);
        font.drawString(AppUtils.getText(isRainy() ? 14 : 13), x + 14 + font.measureWidth(AppUtils.plainFont, AppUtils.getText(51)),
                    (GameBoard.paneY + 14 + (3 * GameBoard.itemHeight)), Graphics.TOP | Graphics.LEFT);

        g.setFont(AppUtils.boldFont);
        font.drawString(AppUtils.getText(54), x + 4, (GameBoard.paneY + 14 + (4 * GameBoard.itemHeight)), Graphics.TOP
                    | Graphics.LEFT);
        g.setFont(AppUtils.plainFont);
        font.drawString(AppUtils.getRaceTypeName(getRaceType()), x + 14 + font.measureWidth(AppUtils.plainFont, AppUtils.getText(54)),
                    (GameBoard.paneY + 14 + (4 * GameBoard.itemHeight)), Graphics.TOP | Graphics.LEFT);
    }

    /** Shows the description of the current event. */
    public final void updateDescription() {
        // m_eventId must be within 0..11 for this index.
        m_description = AppUtils.splitWords(m_eventTexts[m_eventId * 3]);
    }

    /** Makes eventId the current event and shows its text after a win (newAcquisition) or a loss. */
    public final void selectCharacter(int eventId, boolean newAcquisition) {
        if (newAcquisition) {
            m_eventId = (byte) eventId;
            updateDescription();
            // Replaces the description just set with the acquisition text.
            m_description = AppUtils.splitWords(m_eventTexts[1 + m_eventId * 3]);
            // Marks the id as acquired and copies the flags to the midlet's player flags.
            m_flags = m_flags | (1 << eventId);
            midlet.setPlayerFlags(m_flags);
        } else {
            m_eventId = (byte) eventId;
            updateDescription();
            m_description = AppUtils.splitWords(m_eventTexts[2 + m_eventId * 3]);
        }

    }

    /**
     * Pays the prize and progress of a won event, and opens a car slot where the event gives one.
     * @param eventId the event won.
     */
    public final void claimPrize(int eventId) {
        // Adds the event's prize to coins.
        coins = coins + prizeFor(eventId);
        // Progress stops growing once it reaches 100 but can pass it; e.g. 96 + 9 gives 105.
        m_upgradeProgress = (short) (m_upgradeProgress + progressFor(eventId));
        // Grows the slot array by one (cheat mode's four entries stay), keeps the old values and
        // starts the new slot at its threshold; e.g. one slot plus event 2 sets slot 1 to 9360.
        if (unlocksSlot(eventId)) {
            int[] tmpData = new int[m_slotStats.length];
            System.arraycopy(m_slotStats, 0, tmpData, 0, tmpData.length);
            m_slotStats = new int[Math.max(++m_slotCount, tmpData.length)];
            System.arraycopy(tmpData, 0, m_slotStats, 0, tmpData.length);
            m_slotStats[m_slotCount - 1] = SLOT_START_VALUES[m_slotCount - 1];
        }
    }

    /**
     * Determines the prize of the specified event.
     * @param eventId career event 0 to 11.
     * @return the prize in credits.
     */
    public final int prizeFor(int eventId) {
        // e.g. event 3 pays 200.
        return 50 + (eventId * 50);
    }

    /**
     * Determines the career progress that the specified event adds.
     * @param eventId career event 0 to 11.
     * @return the progress in percent.
     */
    public final int progressFor(int eventId) {
        if (m_upgradeProgress >= 100) {
            return 0;
        } else {
            // Events 2, 5, 8 and 11 give 9; all others give 8.
            switch (eventId) {
                case 2:
                    return 9;
                case 5:
                    return 9;
                case 8:
                    return 9;
                case 11:
                    return 9;
                default:
                    return 8;
            }
        }
    }

    /**
     * Determines the opponents' car model in the specified event.
     * @param eventId career event 0 to 11.
     * @return car model 0 to 3.
     */
    public final byte carModelOf(int eventId) {
        // 0–1 map to 0, 2–4 to 1, 5–7 to 2 and everything else to 3; startEvent passes the
        // event id here.
        switch (eventId) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 2;
            case 7:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Determines if winning the specified event opens the next car slot.
     * @param eventId career event 0 to 11.
     * @return true if the event opens a slot.
     */
    public final boolean unlocksSlot(int eventId) {
        // Slots unlock only in order: event 2 gives the second, 5 the third and 8 the fourth. The
        // count never passes 4, and cheat mode's four slots unlock nothing.
        if ((eventId == 2 && m_slotCount == 1)
                    || (eventId == 5 && m_slotCount == 2)
                    || (eventId == 8 && m_slotCount == 3)) {
            return true;
        }

        return false;
    }

    /** Returns the number of acquired character types. */
    public final int getAvailableCount() {
        return m_availableClasses.length;
    }

    /**
     * Sets the character class to the specified acquired class.
     * @param previous class direction.
     */
    public final void cycleCharacter(boolean previous) {
        if (getAvailableCount() > 1) {
            if (previous) {
                // Wraps around in both directions.
                m_iState--;
                if (m_iState < 0) {
                    m_iState = (byte) (m_availableClasses.length - 1);
                }
            } else {
                m_iState++;
                if (m_iState >= m_availableClasses.length) {
                    m_iState = 0;
                }
            }
        }
        // Runs even with a single class, reapplying the current id and description.
        m_eventId = m_availableClasses[m_iState];
        updateDescription();
    }

    /** Starts the race of the selected event. */
    public final void startEvent() {
        // Starts the race with the selected slot's stat; race type 2 is a time trial.
        midlet.startRace(getWorld(), getRaceType(), m_slotIndex, m_slotStats[m_slotIndex], getOpponentCount(), carModelOf(m_eventId), isRainy(), false, (getRaceType() == 2), m_eventId);
    }

    /** Sets the race-specific slot to increment stats. */
    public final void setSelectedSlot(byte slotIndex) {
        m_slotIndex = slotIndex;
    }

    /** Returns the selected premium slot. */
    public final byte getSelectedSlot() {
        return m_slotIndex;
    }

    /** Returns the event's race type, its track within the world. */
    public final byte getRaceType() {
        // Ids 0, 3, 6 and 9 give 0; ids 1, 4, 7 and 10 give 2; the rest give 1.
        switch (m_eventId) {
            case 0:
                return 0;
            case 3:
                return 0;
            case 6:
                return 0;
            case 9:
                return 0;
            case 1:
                return 2;
            case 4:
                return 2;
            case 7:
                return 2;
            case 10:
                return 2;
            default:
                return 1;
        }
    }

    /** Returns the event's world. */
    public final byte getWorld() {
        // Same grouping as groupOf: three ids per world, and 9 and above give 3.
        switch (m_eventId) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 2;
            case 7:
                return 2;
            case 8:
                return 2;
            default:
                return 3;
        }
    }

    /** Returns credits the player possesses. */
    public final int getCoins() {
        return coins;
    }

    /**
     * Modifies the credits that the player possesses.
     * @param cr new credit count.
     */
    public final void setCoins(int cr) {
        coins = cr;
    }

    /** Returns the character's upgrade level. */
    public final int getProgress() {
        return m_upgradeProgress;
    }

    /** Releases object resources. */
    public final void dispose() {
        m_eventTexts = null;
        m_image = null;
        midlet = null;
        m_description = null;
        m_slotStats = null;
        m_availableClasses = null;
        System.gc();
    }

    /** Returns the name of the specified category. */
    public final String getClassName(int cat) {
        switch (cat) {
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
     * Returns the category tooltip.
     * @param cat class category.
     * @param iPerk perk category.
     * @return decorated string tooltip.
     */
    public final String[] getTooltip(int cat, int iPerk) {
        // An unknown perk keeps text 1; an acquired perk always shows text 68.
        int tooltip_id = 1;
        switch (iPerk) {
            case 0:
                tooltip_id = 72;
                break;
            case 1:
                tooltip_id = 73;
                break;
            case 2:
                tooltip_id = 74;
                break;
            case 3:
                tooltip_id = 75;
                break;
        }
        if (hasFlag(cat, iPerk)) {
            tooltip_id = 68;
        }
        return AppUtils.splitWords(AppUtils.getText(tooltip_id));
    }

    /**
     * Returns the cost of the category.
     * @param cat class category.
     * @param iPerk perk category.
     * @return cost of the category.
     */
    public final int getUpgradeCost(int cat, int iPerk) {
        // Cost scales with cat + 1; e.g. cat 2, perk 0 costs 450. An unknown perk costs a flat 50.
        cat += 1;
        switch (iPerk) {
            case 0:
                return 150 * cat;
            case 1:
                return 50 * cat;
            case 2:
                return 125 * cat;
            case 3:
                return 100 * cat;
            default:
                return 50;
        }
    }

    /** Sets the value of the specified slot. */
    public final void setSlotValue(int slotIndex, int value) {
        m_slotStats[slotIndex] = value;
    }

    /** Returns the stat value of the specified slot. */
    public final int getSlotValue(int slotIndex) {
        // Slots not yet owned report their threshold; indexes above 3 throw.
        if (slotIndex < m_slotStats.length) {
            return m_slotStats[slotIndex];
        }
        return SLOT_START_VALUES[slotIndex];
    }

    /** Returns the number of acquired premium slots. */
    public final int getSlotCount() {
        if (midlet.isCheatEnabled()) {
            return 4;
        } else {
            return m_slotCount;
        }
    }

    /** Returns the upgrade level derived from the unlock flags. */
    public final byte getUpgradeLevel() {
        if (midlet.isCheatEnabled()) {
            return 4;
        } else {
            byte level = 1;
            int subLevel = 1;
            // Counts set bits 1, 4, 7, … of m_flags in a row, adding one level each from 1. e.g.
            // bits 1 and 4 set give 3; the result is capped at 4.
            while ((1 << subLevel & m_flags) > 0) {
                subLevel = subLevel + 3;
                level++;
            }
            return (byte) Math.min(level, 4);
        }
    }

    /**
     * Checks specified stat index flag.
     * @param slotIndex player stat index.
     * @param iPerk perk category.
     * @return true if flag has been acquired.
     */
    public final boolean hasFlag(int slotIndex, int iPerk) {
        // Perks 0 to 3 are bits 0 to 3 of the slot value; slotIndex indexes m_slotStats, so it must
        // be below the slot count.
        switch (iPerk) {
            case 0:
                if ((m_slotStats[slotIndex] & 1) > 0) {
                    return true;
                }
                break;
            case 1:
                if ((m_slotStats[slotIndex] & 2) > 0) {
                    return true;
                }
                break;
            case 2:
                if ((m_slotStats[slotIndex] & 4) > 0) {
                    return true;
                }
                break;
            case 3:
                if ((m_slotStats[slotIndex] & 8) > 0) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Return the mask saved player information.
     * @return byte [] saved information.
     */
    public final byte[] serialize() {
        // Layout: int coins, short progress, byte id, int flags, byte slot index, byte slot count,
        // then one int per slot array entry. One slot gives 17 bytes; an error returns null.
        byte[] data = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeInt(coins);
            dout.writeShort(m_upgradeProgress);
            dout.writeByte(m_eventId);
            dout.writeInt(m_flags);
            dout.writeByte(m_slotIndex);
            dout.writeByte(m_slotCount);
            for (byte i = 0; i < m_slotStats.length; ++i) {
                dout.writeInt(m_slotStats[i]);
            }
            data = bout.toByteArray();
            bout.close();
        } catch (Exception e) {}
        return data;
    }

    /**
     * Sets player information with specified byte [] data.
     * @param data contains player information.
     */
    public final void deserialize(byte[] data) {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(bin);
            coins = din.readInt();
            m_upgradeProgress = din.readShort();
            m_eventId = din.readByte();
            m_flags = din.readInt();
            m_slotIndex = din.readByte();
            m_slotCount = din.readByte();
            // Under cheat mode the array has 4 entries but only m_slotCount are read, and the rest
            // stay 0. A failed read leaves the fields read so far updated.
            m_slotStats = new int[midlet.isCheatEnabled() ? (byte) 4 : m_slotCount];
            for (byte i = 0; i < m_slotCount; ++i) {
                m_slotStats[i] = din.readInt();
            }
            bin.close();
        } catch (Exception e) {}
    }

    /** Populates m_availableClasses list. */
    private void resetAvailable() {
        m_iState = 0;
        // Only these exact flag values narrow the list. Any other value, and cheat mode through
        // -1, offers all twelve ids.
        switch (midlet.isCheatEnabled() ? -1 : m_flags) {
            case 0:
                m_availableClasses = new byte[] {
                    0
                };
                break;
            case 1:
                m_availableClasses = new byte[] {
                    1
                };
                break;
            case 3:
                m_availableClasses = new byte[] {
                    2, 3
                };
                break;
            case 7:
                m_availableClasses = new byte[] {
                    3
                };
                break;
            case 11:
                m_availableClasses = new byte[] {
                    2, 4
                };
                break;
            case 15:
                m_availableClasses = new byte[] {
                    4
                };
                break;
            case 27:
                m_availableClasses = new byte[] {
                    2
                };
                break;
            case 31:
                m_availableClasses = new byte[] {
                    5, 6
                };
                break;
            case 63:
                m_availableClasses = new byte[] {
                    6
                };
                break;
            case 95:
                m_availableClasses = new byte[] {
                    5, 7
                };
                break;
            case 127:
                m_availableClasses = new byte[] {
                    7
                };
                break;
            case 223:
                m_availableClasses = new byte[] {
                    5
                };
                break;
            case 255:
                m_availableClasses = new byte[] {
                    8, 9
                };
                break;
            case 511:
                m_availableClasses = new byte[] {
                    9
                };
                break;
            case 767:
                m_availableClasses = new byte[] {
                    8, 10
                };
                break;
            case 1023:
                m_availableClasses = new byte[] {
                    10
                };
                break;
            case 1791:
                m_availableClasses = new byte[] {
                    8
                };
                break;
            case 2047:
                m_availableClasses = new byte[] {
                    11
                };
                break;
            default:
                m_availableClasses = new byte[] {
                    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
                };
                break;
        }
    }

    /**
     * Returns the world of the specified event.
     * @param id event id.
     * @return world 0 to 3.
     */
    private byte groupOf(byte id) {
        switch (id) {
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

    private byte getOpponentCount() {
        switch (m_eventId) {
            case 0:
            case 3:
                return 3;
            case 6:
            case 9:
                return 4;
            case 1:
            case 4:
            case 7:
            case 10:
                return 2;
            default:
                return 1;
        }
    }

    private boolean isRainy() {
        switch (m_eventId) {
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
