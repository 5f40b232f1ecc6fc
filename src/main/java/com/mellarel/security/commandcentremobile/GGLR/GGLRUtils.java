/*
 * Provides shared definitions and helpers for reading access cards: status codes, card type and
 * trait bit flags, layout constants, and static routines that decode raw card bytes.
 * GGLRInferCardTypeFromSAK picks a card family from a select-acknowledge byte. The MAD and CAD
 * routines then locate the sectors that hold access-control data: GGLRFindCardaxAppsInMAD scans
 * the directory sector, and GGLRGetCardaxSectorsFromCAD validates a 64-byte CAD sector and filters
 * its entries by facility. The AES helpers build diversified keys from a card UID and a site key.
 * GGLRCheckResponse and GGLRGetErrorMessageFromStatus turn card response bytes and status values
 * into enum codes and text.
 */
package com.mellarel.security.commandcentremobile.GGLR;

import android.text.TextUtils;

import com.mellarel.security.commandcentremobile.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GGLRUtils {
    /***
     * The GGLRStatusCode enum defines the set of possible error values that can be returned
     */
    public static enum GGLRStatusCode {
        /**
         * Each constant carries an int that callers compare by value. The 100 to 121 range is what
         * GGLRCheckResponse produces from a card's first response byte.
         * GGLRGetErrorMessageFromStatus has text only for 0 to 5 and 100 to 121; every other value
         * gets its generic message.
         */
        GGLR_STATUS_CODE_OK(0),
        GGLR_STATUS_CODE_CARD_READ_TIMED_OUT(-14),
        GGLR_STATUS_CODE_READ_FAILED(1),
        GGLR_STATUS_CODE_INTEGRITY_CHECK_FAILED(2),
        GGLR_STATUS_CODE_NO_STATUS_CODE_FROM_CARD(3),
        GGLR_STATUS_CODE_NO_KEY_FOR_CARD(4),
        GGLR_STATUS_CODE_CARD_NOT_SUPPORTED(5),
        GGLR_STATUS_CODE_INVALID_CARD_TYPE(6),
        GGLR_STATUS_CODE_ISO144443A_NOT_SUPPORTED(7),
        GGLR_STATUS_CODE_DECRYPTION_FAILED(8),
        GGLR_STATUS_CODE_SWITCH_TECHNOLOGY(9),
        GGLR_STATUS_CODE_MAD_AUTH_FAILED(10),
        GGLR_STATUS_CODE_MAD_UNREADABLE(11),
        GGLR_STATUS_CODE_MAD_CORRUPT(12),
        GGLR_STATUS_CODE_CAD_AUTH_FAILED(13),
        GGLR_STATUS_CODE_CAD_UNREADABLE(14),
        GGLR_STATUS_CODE_CAD_CORRUPT(15),
        GGLR_STATUS_CODE_CAD_EMPTY(16),
        GGLR_STATUS_CODE_CAD_INDICATES_DIFFERENT_CARD_TYPE(17),
        GGLR_STATUS_CODE_CAD_FACILITY_CODE_NO_MATCH(18),
        GGLR_STATUS_CODE_ATS_INVALID_NO_DATA(50),
        GGLR_STATUS_CODE_ATS_INVALID_TOO_SHORT(51),
        GGLR_STATUS_CODE_ATS_INVALID_NO_CRC(52),
        GGLR_STATUS_CODE_LF_CARD_NO_DATA(60),
        GGLR_STATUS_CODE_LF_CARD_UNSUPPORTED_FORMAT(61),
        GGLR_STATUS_CODE_CARD_OPERATION_OK(100),
        GGLR_STATUS_CODE_CARD_NO_CHANGES(101),
        GGLR_STATUS_CODE_CARD_OUT_OF_EEPROM_ERROR(102),
        GGLR_STATUS_CODE_CARD_ILLEGAL_COMMAND_CODE(103),
        GGLR_STATUS_CODE_CARD_INTEGRITY_ERROR(104),
        GGLR_STATUS_CODE_CARD_NO_SUCH_KEY(105),
        GGLR_STATUS_CODE_CARD_LENGTH_ERROR(106),
        GGLR_STATUS_CODE_CARD_PERMISSION_DENIED(107),
        GGLR_STATUS_CODE_CARD_PARAMETER_ERROR(108),
        GGLR_STATUS_CODE_CARD_APPLICATION_NOT_FOUND(109),
        GGLR_STATUS_CODE_CARD_APP_INTEGRITY_ERROR(110),
        GGLR_STATUS_CODE_CARD_AUTHENTICATION_ERROR(111),
        GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME(112),
        GGLR_STATUS_CODE_CARD_BOUNDARY_ERROR(113),
        GGLR_STATUS_CODE_CARD_PICC_INTEGRITY_ERROR(114),
        GGLR_STATUS_CODE_CARD_COMMAND_ABORTED(115),
        GGLR_STATUS_CODE_CARD_PICC_DISABLED_ERROR(116),
        GGLR_STATUS_CODE_CARD_COUNT_ERROR(117),
        GGLR_STATUS_CODE_CARD_DUPLICATE_ERROR(118),
        GGLR_STATUS_CODE_CARD_EEPROM_ERROR(119),
        GGLR_STATUS_CODE_CARD_FILE_NOT_FOUND(120),
        GGLR_STATUS_CODE_CARD_FILE_INTEGRITY_ERROR(121);

        /**
         * Fixed at construction and never shared between constants, so two constants can be told
         * apart by getValue alone.
         */
        private final int mValue;

        GGLRStatusCode(int value) {
            mValue = value;
        }

        /**
         * Callers that store status as an int use this, and GGLRGetErrorMessageFromStatus matches
         * against it.
         */
        public int getValue() { return mValue; }
    }

    private static final Logger LOG = LoggerFactory.getLogger(GGLRUtils.class);

    /**
     * Process-wide flag that stays false until setGrabbaDriversInstalled is called. It is a plain
     * static field with no synchronisation, so it should be set before other threads read it.
     */
    private static boolean GRABBA_DRIVERS_INSTALLED = false;
    /**
     * Returns whatever value setGrabbaDriversInstalled last stored, or false if it was never
     * called.
     */
    public static boolean areGrabbaDriversInstalled() {
        return GRABBA_DRIVERS_INSTALLED;
    }

    public static void setGrabbaDriversInstalled(boolean driversInstalled) {
        GRABBA_DRIVERS_INSTALLED = driversInstalled;
    }

    /***
     * The GGLRCardType defines the supported card types.
     */
    public static enum GGLRCardType {
        /**
         * Single-bit values are card families, and the later constants are ORs of those bits. Zero
         * is reserved for UNKNOWN, so an AND test never matches it.
         */
        GGLR_CARDTYPE_UNKNOWN(0),
        GGLR_CARDTYPE_MIFARE_CLASSIC(1),
        GGLR_CARDTYPE_MIFARE_PLUSS(1 << 1),
        GGLR_CARDTYPE_MIFARE_PLUSX(1 << 2),
        GGLR_CARDTYPE_MIFARE_DESFIRE(1 << 3),
        GGLR_CARDTYPE_CARDAX_DEBUG(1 << 4),
        GGLR_CARDTYPE_GALLAGHER_125(1 << 16),
        GGLR_CARDTYPE_ALLOWCARDSERIALNUMBER(1 << 17),
        /**
         * Composite masks are built from getValue of earlier constants. This works only because
         * those constants are declared above, so keep the declaration order when adding members.
         */
        GGLR_CARDTYPE_ISO144443A(GGLR_CARDTYPE_MIFARE_PLUSS.getValue() | GGLR_CARDTYPE_MIFARE_PLUSX.getValue() | GGLR_CARDTYPE_MIFARE_DESFIRE.getValue() ),
        GGLR_CARDTYPE_MIFARE_CLASSIC_OR_PLUS(GGLR_CARDTYPE_MIFARE_CLASSIC.getValue() | GGLR_CARDTYPE_MIFARE_PLUSS.getValue() | GGLR_CARDTYPE_MIFARE_PLUSX.getValue()),
        GGLR_CARDTYPE_MIFARE_PLUSS_OR_PLUSX(GGLR_CARDTYPE_MIFARE_PLUSS.getValue() | GGLR_CARDTYPE_MIFARE_PLUSX.getValue()),
        GGLR_CARDTYPE_HIGH_FREQUENCY(GGLR_CARDTYPE_MIFARE_CLASSIC_OR_PLUS.getValue() | GGLR_CARDTYPE_MIFARE_DESFIRE.getValue()),
        GGLR_CARDTYPE_LOW_FREQUENCY(GGLR_CARDTYPE_GALLAGHER_125.getValue()),
        GGLR_CARDTYPE_LOW_AND_HIGH(GGLR_CARDTYPE_HIGH_FREQUENCY.getValue() | GGLR_CARDTYPE_LOW_FREQUENCY.getValue());

        private final int mValue;

        GGLRCardType(final int value) {
            mValue = value;
        }

        /**
         * Package-private, so code outside this package cannot read the raw bit value of a card
         * type.
         */
        int getValue() { return mValue; }

        /**
         * Walks the constants in declaration order and returns the first one that shares any bit
         * with from. A single card type comes back even when several bits are set. For example,
         * parse(4) reaches PLUSX after UNKNOWN, CLASSIC and PLUSS fail, and parse(9) returns
         * CLASSIC because bit 0 is checked before bit 3. If no bit matches, the result is UNKNOWN.
         */
        public static GGLRCardType parse(final int from) {
            EnumSet<GGLRCardType> rc = EnumSet.noneOf(GGLRCardType.class);
            for (GGLRCardType flag : GGLRCardType.values()) {
                if ((flag.getValue() & from) != 0) {
                    return flag;
                }
            }
            return GGLR_CARDTYPE_UNKNOWN;
        }

        /**
         * ORs the values of every member of the set, so an empty set gives 0. Overlapping
         * composites add no extra bits; for example, {CLASSIC_OR_PLUS, PLUSS} gives 7.
         */
        public static int toInt(final Set<GGLRCardType> from) {
            int rc = 0;
            for (GGLRCardType t : from) {
                rc |= t.getValue();
            }
            return rc;
        }
    }

    public static final String APPLICATION_DID_ENTER_BACKGROUND_NOTIFICATION = "APPLICATION_DID_ENTER_BACKGROUND";
    public static final String APPLICATION_WILL_ENTER_FOREGROUND_NOTIFICATION = "APPLICATION_WILL_ENTER_FOREGROUND";
    public static final String GGLRAccessoryNameGrabbaS = "Grabba S-9300";
    public static final String GGLRAccessoryNameGrabbaQ = "Q-Series";
    public static final String GGLRAccessoryNameSimulatedCardReader = "SimulatedCardReader";

    public static final int BUFFER_SIZE = 16;
    public static final int DEFAULT_READ_TIMEOUT = 15;
    public static final int GPB_BYTE_INDEX = 9;

    /**
     * GGLRDecodeTirisCardRaw uses each raw byte's unsigned value, from 0 to 255, as an index into
     * this table.
     */
    static char[] tirisDecryptionTable = {
    };

    /***
     * GGLRCardTraits identify specific properties of the card that was read.
     */
    public static enum GGLRCardTraits {
        /**
         * NONE is 0 and so is never added by parse. Every other trait occupies its own bit, which
         * lets a set round-trip through toInt and parse.
         */
        CARD_TRAIT_NONE(0),
        CARD_TRAIT_MAD_DATA_READABLE(1),
        CARD_TRAIT_MAD_REFERENCES_CAD(1 << 1),
        CARD_TRAIT_MAD_REFERENCES_CARDAX_DATA(1 << 2),
        CARD_TRAIT_CAD_DATA_READABLE(1 << 3),
        CARD_TRAIT_CAD_REFERENCES_CARDAX_DATA_WITH_KNOWN_FACILITY(1 << 4),
        CARD_TRAIT_CARDAX_DATA_READABLE(1 << 5);

        private final int mValue;

        GGLRCardTraits(final int newValue) {
            mValue = newValue;
        }

        public int getValue() { return mValue; }

        /**
         * Unlike GGLRCardType.parse, this collects every flag whose bit is set. For example,
         * parse(0x09) returns {MAD_DATA_READABLE, CAD_DATA_READABLE}, and parse(0) returns an
         * empty set.
         */
        public static EnumSet<GGLRCardTraits> parse(final int from) {
            EnumSet<GGLRCardTraits> rc = EnumSet.noneOf(GGLRCardTraits.class);
            for (GGLRCardTraits flag : GGLRCardTraits.values()) {
                if ((flag.getValue() & from) != 0) {
                    rc.add(flag);
                }
            }
            return rc;
        }

        /**
         * The inverse of parse for any set of these traits: the bits of every member are ORed, and
         * an empty set gives 0.
         */
        public static int toInt(final Set<GGLRCardTraits> from) {
            int rc = 0;
            for (GGLRCardTraits t : from) {
                rc |= t.getValue();
            }
            return rc;
        }
    }

    /***
     * GGLRDeviceConnectionStatus represents a connection state for a device.
     */
    public static enum GGLRDeviceConnectionStatus {
        /**
         * These values are plain numbers rather than bit flags, so parse matches them by equality.
         */
        GGLR_DEVICE_CONNECTION_STATUS_CONNECTED(0),
        GGLR_DEVICE_CONNECTION_STATUS_DISCONNECTED(1);

        private final int mValue;

        GGLRDeviceConnectionStatus(final int newValue) {
            mValue = newValue;
        }

        public int getValue() { return mValue; }
        /**
         * Compares each value exactly, so the result has at most one element, and an unrecognised
         * int gives an empty set.
         */
        public static EnumSet<GGLRDeviceConnectionStatus> parse(final int from) {
            EnumSet<GGLRDeviceConnectionStatus> rc = EnumSet.noneOf(GGLRDeviceConnectionStatus.class);
            for (GGLRDeviceConnectionStatus flag : GGLRDeviceConnectionStatus.values()) {
                if (flag.getValue() == from) {
                    rc.add(flag);
                }
            }
            return rc;
        }
    }

    /**
     * The decode methods return this null constant on failure, so callers must null-check what
     * they get back.
     */
    public final static GGLRCardData GGLRCardDataEmpty = null;

    /**
     * A sector of 4 blocks of 16 bytes is 64 bytes. GGLRGetCardaxSectorsFromCAD requires exactly
     * this many bytes of CAD data.
     */
    public static final int MIFARE_BLOCK_SIZE                         = 16;
    public static final int MIFARE_BLOCKS_PER_SECTOR                  = 4;
    public static final int MIFARE_SECTOR_SIZE                        = MIFARE_BLOCK_SIZE * MIFARE_BLOCKS_PER_SECTOR;
    public static final int MIFARE_BLOCKS_PER_16_BLOCK_SECTOR         = 16;
    public static final int MIFARE_FIRST_16_BLOCK_SECTOR              = 32;
    /**
     * Evaluates to 32 times 4, which is 128.
     */
    public static final int NUM_4_BLOCK_SECTORS                       = MIFARE_FIRST_16_BLOCK_SECTOR * MIFARE_BLOCKS_PER_SECTOR;
    public static final int MIFARE_CARD_DATA_BLOCK_SIZE               = 16;

    /**
     * GGLRFindCardaxAppsInMAD reads NUM_ENTRIES_IN_MAD1_SECTOR entries. Neither sector constant is
     * used by the code here.
     */
    public static final int MAD1_SECTOR                               = 0x3C;
    public static final int MAD2_SECTOR                               = 0x10;
    public static final int NUM_ENTRIES_IN_MAD1_SECTOR                = 15;
    /**
     * Evaluates to 15 plus 4 times 2, which is 23.
     */
    public static final int NUM_ENTRIES_IN_MAD2_SECTOR                = NUM_ENTRIES_IN_MAD1_SECTOR + MIFARE_BLOCKS_PER_SECTOR * 2;
    /**
     * GGLRFindCardaxAppsInMAD compares the second byte of each MAD entry, the function code, with
     * ACCESS_CONTROL. It compares the first byte, the application code, with CARDAX_CODE or
     * CARDAX_CAD_CODE.
     */
    public static final int ACCESS_CONTROL                            = 0x48;
    public static final int CARDAX_CODE                               = 0x12;
    public static final int CARDAX_CAD_CODE                           = 0x11;

    /**
     * The CRC in GGLRGetCardaxSectorsFromCAD covers bytes 2 to 47 of the CAD, which is this length
     * minus the two CRC bytes. The rest of the 64-byte sector is not checked.
     */
    public static final int MIFARE_CAD_SIZE_IN_BYTES                  = 48;
    /**
     * The number of packed entries GGLRGetCardaxSectorsFromCAD decodes from the CAD. Twelve
     * entries of 3.5 bytes each fill bytes 4 to 45.
     */
    public static final int MAX_ACCESS_CONTROL_APPS_ON_CARD           = 12;

    public static final String GGLRKeyTypeClassic = "GGLRKeyTypeClassic";
    public static final String GGLRKeyTypePlus = "GGLRKeyTypePlus";
    public static final String GGLRKeyTypeDesfire = "GGLRKeyTypeDesfire";
    public static final String GGLRKeyTypeClassicMADCAD = "GGLRKeyTypeClassicMADCAD";
    /**
     * The stored string is "GGLRKeyTypePlusCAD", which differs from the constant's name. Compare
     * against the constant itself, not a literal built from the name.
     */
    public static final String GGLRKeyTypePlusMADCAD = "GGLRKeyTypePlusCAD";

    /**
     * A 16-byte all-zero IV for the CBC calls. With a zero IV, each single-block encryptAES call
     * in generateDiversifiedKey acts as a plain block encryption, and the code chains the blocks
     * by hand.
     */
    public static final byte[] ZERO_IV = {0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0};
    /**
     * generateDiversifiedKey XORs this constant into a subkey whenever leftBitShift drops a set
     * top bit out of byte 0.
     */
    public static final byte[] XOR_BUFFER = {
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x87};

    /**
     * Tests the bits in a fixed order. Bit 1 set means UNKNOWN. Bit 3 means Classic, bit 4 means
     * PlusS or PlusX, and bit 5 means the ISO14443A mask; any other value is UNKNOWN. For example,
     * 0x18 gives Classic because bit 3 is tested before bit 4, 0x20 gives ISO14443A, and 0x0A
     * gives UNKNOWN.
     */
    public static GGLRCardType GGLRInferCardTypeFromSAK(byte sak)
    {
        if ((sak & (1 << 1)) != 0) {
            return GGLRCardType.GGLR_CARDTYPE_UNKNOWN;
        }

        // Bit 4 is reached in the else branch only when bit 3 is clear, so a value with both bits
        // set never reaches the Plus result.
        if ((sak & (1 << 3)) != 0) {
            if ((sak & (1 << 4)) != 0) {
                return GGLRCardType.GGLR_CARDTYPE_MIFARE_CLASSIC;
            }
            if ((sak & 1) != 0) {
                return GGLRCardType.GGLR_CARDTYPE_MIFARE_CLASSIC;
            }
            else {
                return GGLRCardType.GGLR_CARDTYPE_MIFARE_CLASSIC;
            }
        }
        else if ((sak & (1 << 4)) != 0) {
            if ((sak & 1) != 0) {
                return GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSS_OR_PLUSX;
            }
            else {
                return GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSS_OR_PLUSX;
            }
        }
        else if ((sak & (1 << 5)) != 0) {
            // Bit 5 alone selects the composite ISO14443A value, which covers PlusS, PlusX and
            // Desfire together.
            return GGLRCardType.GGLR_CARDTYPE_ISO144443A;
        }
        else {
            return GGLRCardType.GGLR_CARDTYPE_UNKNOWN;
        }
    }

    /**
     * Tests cardType's value against each single-bit family and joins one label per matching bit
     * with " | ". For example, GGLR_CARDTYPE_MIFARE_CLASSIC_OR_PLUS, whose value is 7, gives
     * "Classic | PlusS | PlusX".
     */
    public static String GGLRDisplayNameForCardType(GGLRCardType cardType) {
        ArrayList<String> cardTypes = new ArrayList<String>();
        if ((cardType.getValue() & GGLRCardType.GGLR_CARDTYPE_MIFARE_CLASSIC.getValue()) != 0) {
            cardTypes.add("Classic");
        }
        if ((cardType.getValue() & GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSS.getValue()) != 0) {
            cardTypes.add("PlusS");
        }
        if ((cardType.getValue() & GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSX.getValue()) != 0) {
            cardTypes.add("PlusX");
        }
        if ((cardType.getValue() & GGLRCardType.GGLR_CARDTYPE_MIFARE_DESFIRE.getValue()) != 0) {
            cardTypes.add("");
        }
        if ((cardType.getValue() & GGLRCardType.GGLR_CARDTYPE_GALLAGHER_125.getValue()) != 0) {
            cardTypes.add("");
        }
        if ((cardType.getValue() & GGLRCardType.GGLR_CARDTYPE_ALLOWCARDSERIALNUMBER.getValue()) != 0) {
            cardTypes.add("CsnAllowed");
        }
        // Only UNKNOWN, with value 0, adds no label and so yields "Unknown".
        if (cardTypes.size() == 0) {
            return "Unknown";
        }
        return TextUtils.join(" | ", cardTypes);
    }

    /**
     * Builds one label per trait present in the set, in a fixed order, joined with " | ". A null
     * set throws at the first contains call.
     */
    public static String GGLRDisplayNameForCardTraits(EnumSet<GGLRCardTraits> cardTraits) {
        ArrayList<String> traits = new ArrayList<String>();
        if (cardTraits.contains(GGLRCardTraits.CARD_TRAIT_MAD_DATA_READABLE)) {
            traits.add("MADReadable");
        }
        if (cardTraits.contains(GGLRCardTraits.CARD_TRAIT_MAD_REFERENCES_CAD)) {
            traits.add("");
        }
        if (cardTraits.contains(GGLRCardTraits.CARD_TRAIT_MAD_REFERENCES_CARDAX_DATA)) {
            traits.add("MAD->Cardax");
        }
        if (cardTraits.contains(GGLRCardTraits.CARD_TRAIT_CAD_DATA_READABLE)) {
            traits.add("CADReadable");
        }
        if (cardTraits.contains(GGLRCardTraits.CARD_TRAIT_CAD_REFERENCES_CARDAX_DATA_WITH_KNOWN_FACILITY)) {
            traits.add("CAD->CardaxValidFC");
        }
        if (cardTraits.contains(GGLRCardTraits.CARD_TRAIT_CARDAX_DATA_READABLE)) {
            traits.add("CardaxReadable");
        }
        // An empty set, or one holding only CARD_TRAIT_NONE, gives "None".
        if (traits.size() == 0) {
            return "None";
        }
        return TextUtils.join(" | ", traits);
    }

    /**
     * Its value is compared with the CAD byte at CAD_TYPE_OFFSET. Only CAD_TYPE_ACCESS_CONTROL is
     * accepted there.
     */
    enum CadType {
        CAD_TYPE_ACCESS_CONTROL(0),
        CAD_TYPE_CONFIGURATION(1);

        int mValue;

        CadType(int value) {
            mValue = value;
        }

        public int getValue() { return mValue; }
    }

    /**
     * The type bytes follow the two big-endian CRC bytes at offsets 0 and 1. The packed ACL
     * entries start after the two type bytes.
     */
    public static final int CAD_TYPE_OFFSET        = 2;
    public static final int CAD_ACL_OFFSET         = 4;

    // Break out the CAD ACLs from the CAD into a list of sectors for use by its caller
    public static ArrayList<Integer> GGLRGetCardaxSectorsFromCAD(byte[] cadData, ArrayList<Integer> facilityCodes) throws Exception {
        // Errors are signalled by throwing a plain Exception rather than by a status code. These
        // cases throw: wrong length, bad CRC, wrong type bytes, and no matching entry.
        Util.ParameterAssert(cadData);
        if (cadData.length != MIFARE_SECTOR_SIZE) {
            throw new Exception(String.format("CAD data length was %d instead of %d", cadData.length, MIFARE_SECTOR_SIZE));
        }

        // Check CRC
        short providedCrc = (short)((cadData[0] << 8) | (cadData[1] & 0xff));
        // The stored CRC is big-endian in bytes 0 and 1. Both values are shorts, so the comparison
        // does not depend on sign extension.
        short calculatedCrc = crc16(cadData, 2, MIFARE_CAD_SIZE_IN_BYTES - 2);
        if (providedCrc != calculatedCrc) {
            throw new Exception("CAD CRC was invalid");
        }

        // Check that type is access control
        if (cadData[CAD_TYPE_OFFSET] != CadType.CAD_TYPE_ACCESS_CONTROL.getValue() ||
                cadData[CAD_TYPE_OFFSET + 1] != 1) {
            // Both type bytes must match: byte 2 must be 0 and byte 3 must be 1.
            throw new Exception("CAD indicated it was not an access control card");
        }

        // Entries are packed at 3.5 bytes each, so each even entry and the odd entry after it
        // share one byte. The even entry uses that byte's high nibble and the odd entry its low
        // nibble.
        ArrayList<Integer> sectors = new ArrayList<Integer>();
        // Moves forward as entries are consumed: 3 bytes after an even entry and 4 after an odd
        // one. Each pair therefore uses 7 bytes.
        int cadEntryOffset = CAD_ACL_OFFSET;
        for (int i = 0; i < MAX_ACCESS_CONTROL_APPS_ON_CARD; i++) {
            int region;
            int facilityCode;
            int sector;
            // Even entries start on a byte boundary. Odd entries start on the low nibble of the
            // byte the even entry ended on.
            if (i % 2 == 0) {
                region = (cadData[cadEntryOffset] & 0xff) >> 4;
                // For the bytes 0x12 0x34 0x56 0x78, the even entry gives region 1, facility
                // (0x2<<12)|(0x34<<4)|0x5 = 0x2345, and sector (0x6<<4)|0x7 = 0x67. The offset
                // then points at 0x78.
                facilityCode = (((int)cadData[cadEntryOffset++] & 0x0f) << 12) |
                        (((int)cadData[cadEntryOffset++] & 0xff) << 4) |
                        (((int)cadData[cadEntryOffset] & 0xf0) >> 4);
                // The second increment leaves cadEntryOffset on the shared byte and does not step
                // past it, so the odd branch reads its region from the same byte.
                sector = (((int)cadData[cadEntryOffset++] & 0x0f) << 4) |
                        (((int)cadData[cadEntryOffset] & 0xf0) >> 4);
            }
            else {
                // Continuing the example, the region comes from the low nibble of 0x78, which is
                // 8. The facility and sector are the next two bytes and the byte after them.
                region = (cadData[cadEntryOffset] & 0xff) & 0x0f;
                facilityCode = (((int)cadData[cadEntryOffset + 1] & 0xff) << 8) |
                        ((int)cadData[cadEntryOffset + 2] & 0xff);
                sector = (int)cadData[cadEntryOffset + 3] & 0xff;
                // Skips the shared byte, the two facility bytes and the sector byte, so the next
                // even entry starts on a fresh byte.
                cadEntryOffset += 1 + 2 + 1;
            }
            // A facility code of zero marks an empty slot, and the entry is skipped whatever its
            // region or sector.
            if (facilityCode != 0) {
                LOG.debug(String.format(Locale.ENGLISH, "CAD indicates entry for region=%d, facility=%d at sector %d", 'A' + region, facilityCode, sector));
                // A null filter accepts every non-empty entry. Otherwise the list must contain the
                // key (region << 16) | facilityCode. For example, region 1 with facility 0x2345 is
                // 0x12345.
                if (facilityCodes == null) {
                    sectors.add(sector);
                }
                else if (facilityCodes.contains((region << 16) | facilityCode)) {
                    // The region is logged as 'A' + region, and the %d format prints that sum as a
                    // number.
                    LOG.debug(String.format(Locale.ENGLISH, "CAD matched entry for region=%d, facility=%d at sector %d", 'A' + region, facilityCode, sector));
                    sectors.add(sector);
                }
            }
        }

        // The method never returns an empty list. Callers that see no usable sectors get this
        // exception instead.
        if (sectors.size() == 0) {
            throw new Exception("CAD did not contain cardax data for any matching facility codes");
        }

        return sectors;
    }

    /**
     * Starts from 0xFFFF and XORs each byte into the low bits. For each bit it shifts right,
     * XORing in 0x1021 whenever the dropped low bit was 1. Masking with 0xFFFF before the shift
     * keeps the signed short from sign-extending.
     */
    private static short crc16(byte[] data, int offset, int length) {
        short crc = (short)0xffff;
        for (int i = 0; i < length; ++i) {
            // The & 0xff stops a negative data byte from setting the upper eight bits of the
            // register.
            crc = (short)(crc ^ (data[offset + i] & 0xff));

            for (int b = 0; b < 8; b++)
                crc = ((crc & 1) != 0) ? (short)((crc & 0xffff) >> 1 ^ 0x1021) : (short)((crc & 0xffff) >> 1);
        }

        return crc;
    }

    /**
     * Only the first response byte is examined, and an empty array throws
     * ArrayIndexOutOfBoundsException. A byte with no matching branch returns
     * NO_STATUS_CODE_FROM_CARD, which callers can tell apart from a real card error.
     */
    public static GGLRStatusCode GGLRCheckResponse(byte[] response) {
        if (response[0] == (byte)0x00) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_OPERATION_OK;
        } else if (response[0] == (byte)0x0c) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_NO_CHANGES;
        } else if (response[0] == (byte)0x0e) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_OUT_OF_EEPROM_ERROR;
        } else if (response[0] == (byte)0x1c) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_ILLEGAL_COMMAND_CODE;
        } else if (response[0] == (byte)0x1e) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_INTEGRITY_ERROR;
        } else if (response[0] == (byte)0x40) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_NO_SUCH_KEY;
        } else if (response[0] == (byte)0x7e) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_LENGTH_ERROR;
        } else if (response[0] == (byte)0x9d) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_PERMISSION_DENIED;
        } else if (response[0] == (byte)0x9e) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_PARAMETER_ERROR;
        } else if (response[0] == (byte)0xa0) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_APPLICATION_NOT_FOUND;
        } else if (response[0] == (byte)0xa1) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_APP_INTEGRITY_ERROR;
        } else if (response[0] == (byte)0xae) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_AUTHENTICATION_ERROR;
        } else if (response[0] == (byte)0xaf) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME;
        } else if (response[0] == (byte)0xbe) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_BOUNDARY_ERROR;
        } else if (response[0] == (byte)0xc1) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_PICC_INTEGRITY_ERROR;
        } else if (response[0] == (byte)0xca) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_COMMAND_ABORTED;
        } else if (response[0] == (byte)0xcd) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_PICC_DISABLED_ERROR;
        } else if (response[0] == (byte)0xce) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_COUNT_ERROR;
        } else if (response[0] == (byte)0xde) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_DUPLICATE_ERROR;
        } else if (response[0] == (byte)0xee) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_EEPROM_ERROR;
        } else if (response[0] == (byte)0xf0) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_FILE_NOT_FOUND;
        } else if (response[0] == (byte)0xf1) {
            return GGLRStatusCode.GGLR_STATUS_CODE_CARD_FILE_INTEGRITY_ERROR;
        }

        return GGLRStatusCode.GGLR_STATUS_CODE_NO_STATUS_CODE_FROM_CARD;
    }

    /**
     * Takes the int value rather than the enum so that callers can pass stored codes. For example,
     * -14, 6 to 18, 50 to 52, 60 and 61 all reach the formatted "No suitable error message" text.
     */
    public static String GGLRGetErrorMessageFromStatus(int errorCode) {
        if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_OK.getValue()) {
            return "Ok status";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_READ_FAILED.getValue()) {
            return "Reading failed";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_INTEGRITY_CHECK_FAILED.getValue()) {
            return "Integrity check failed";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_NO_STATUS_CODE_FROM_CARD.getValue()) {
            return "Returned status code from card was not found";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_NO_KEY_FOR_CARD.getValue()) {
            return "There was no MAD, CAD or Cardax key specified for the card";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_NOT_SUPPORTED.getValue()) {
            return "The card is not supported";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_OPERATION_OK.getValue()) {
            return "Operation ok";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_NO_CHANGES.getValue()) {
            return "No changes";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_OUT_OF_EEPROM_ERROR.getValue()) {
            return "Out of EEPROM error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_ILLEGAL_COMMAND_CODE.getValue()) {
            return "Illegal command code";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_INTEGRITY_ERROR.getValue()) {
            return "Integrity error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_NO_SUCH_KEY.getValue()) {
            return "No such key";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_LENGTH_ERROR.getValue()) {
            return "Length error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_PERMISSION_DENIED.getValue()) {
            return "Permission denied";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_PARAMETER_ERROR.getValue()) {
            return "Parameter Error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_APPLICATION_NOT_FOUND.getValue()) {
            return "Application not found";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_APP_INTEGRITY_ERROR.getValue()) {
            return "Application integrity error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_AUTHENTICATION_ERROR.getValue()) {
            return "Authentication error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_ADDITIONAL_FRAME.getValue()) {
            return "Additional frame";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_BOUNDARY_ERROR.getValue()) {
            return "Boundary error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_PICC_INTEGRITY_ERROR.getValue()) {
            return "PICC integrity error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_COMMAND_ABORTED.getValue()) {
            return "Command aborted";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_PICC_DISABLED_ERROR.getValue()) {
            return "PICC disabled error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_COUNT_ERROR.getValue()) {
            return "Count error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_DUPLICATE_ERROR.getValue()) {
            return "Duplicate error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_EEPROM_ERROR.getValue()) {
            return "EEPROM error";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_FILE_NOT_FOUND.getValue()) {
            return "File not found";
        } else if (errorCode == GGLRStatusCode.GGLR_STATUS_CODE_CARD_FILE_INTEGRITY_ERROR.getValue()) {
            return "File integrity error";
        }
        return String.format(Locale.US, "No suitable error message for error code:%d", errorCode);
    }

    /**
     * Builds CSN, then one 0x00 byte, then the first three appID bytes. An appID shorter than 3
     * bytes throws ArrayIndexOutOfBoundsException. The new String calls decode raw bytes with the
     * default charset for logging only.
     */
    public static byte[] GGLRDiversifyDesfireKey(byte[] CSN, byte[] appID, byte[] siteKey)
    {
        LOG.debug(String.format("GGLDiversifyDesfireKey csn=%s appID=%s", new String(CSN), new String(appID)));
        // The four extra bytes are the 0x00 separator plus three appID bytes. For example, a
        // 7-byte CSN gives 11 bytes.
        int diversificationLength = CSN.length + 4;
        byte[] diversificationData = new byte[diversificationLength];
        System.arraycopy( CSN, 0, diversificationData, 0, CSN.length );
        diversificationData[CSN.length] = (byte)0x00;
        diversificationData[CSN.length + 1] = appID[0];
        diversificationData[CSN.length + 2] = appID[1];
        diversificationData[CSN.length + 3] = appID[2];
        LOG.debug(String.format("GGLRDiversifyDesfireKey diversificationData=%s", new String(diversificationData)));

        // Placeholder key; no diversification is applied
        byte[] diversifiedKey = new byte[]{0,0,0,0};
        LOG.debug(String.format("GGLRDiversifyDesfireKey diversifiedKey length=%d", diversifiedKey.length));

        return diversifiedKey;
    }

    /**
     * Appends two little-endian bytes of 0x4000 + targetBlock / 2 to the UID. The result is passed
     * to generateDiversifiedKey with the AES key.
     */
    public static byte[] mifarePlusGenerateDiversifiedKey(byte[] uid, int targetBlock, byte[] aesKey) {
        byte[] sysConst = new byte[uid.length + 2];
        for (int i = 0; i < uid.length; i++) {
            sysConst[i] = uid[i];
        }
        // Integer division pairs neighbouring blocks. Blocks 8 and 9 both give 0x4004, which is
        // stored as 0x04 then 0x40.
        int sysConstE = 0x4000 + targetBlock / 2;
        sysConst[uid.length] = (byte)(sysConstE & 0xff);
        sysConst[uid.length + 1] = (byte)(sysConstE >> 8);

        return generateDiversifiedKey(aesKey, sysConst);
    }

    /**
     * Computes a two-block MAC over 0x01 followed by input, with the key aesKey, and returns that
     * MAC as the diversified key. It returns null if any AES call fails. input may be at most 31
     * bytes, because longer input overruns the 32-byte buffer.
     */
    public static byte[] generateDiversifiedKey(byte[] aesKey, byte[] input) {
        byte[] C_MAC_K1 = new byte[16];
        byte[] C_MAC_K2 = new byte[16];
        byte[] block1 = new byte[16];
        byte[] paddedInput = new byte[32];

        // The leading 0x01 means the data in paddedInput is input.length + 1 bytes long. For
        // example, a 9-byte sysConst from a 7-byte UID fills bytes 0 to 9.
        int padByte = 0x01;

        // We need to generate subkeys
        // Prepend 0x01 to the input
        paddedInput[0] = (byte)padByte;
        for (int i = 0; i < input.length; i++) {
            paddedInput[i + 1] = input[i];
        }

        // Pad out to 32 bytes
        int byteOffset = input.length + 1;
        // Records whether 0x80 padding was written. That decides below whether subkey K2 or K1 is
        // mixed into the last block.
        boolean addedPaddingByte = false;
        // Only input of exactly 31 bytes fills the buffer with no padding. In that case
        // addedPaddingByte stays false and K1 is used.
        if (byteOffset < paddedInput.length) {
            paddedInput[byteOffset] = (byte)0x80;
            addedPaddingByte = true;
            byteOffset += 1;
        }
        // Zero-fills after the 0x80 marker. paddedInput is already zero-initialised, so this only
        // makes the layout explicit.
        while (byteOffset < 32) {
            paddedInput[byteOffset] = 0;
            byteOffset++;
        }

        for (int i = 0; i < C_MAC_K1.length; i++) {
            C_MAC_K1[i] = (byte)0;
        }
        // L is the encryption of an all-zero block under aesKey. Both subkeys are derived from it.
        byte[] L = encryptAES(C_MAC_K1, aesKey, ZERO_IV);
        if (L == null) {
            return null;
        }

        // K1 is L shifted left one bit. If L's top bit was set, XOR_BUFFER is XORed in, which
        // changes only the last byte, by 0x87.
        C_MAC_K1 = leftBitShift(L);
        if ((L[0] & 0x80) != 0) {
            C_MAC_K1 = xOrBuffers(C_MAC_K1, XOR_BUFFER, 16);
        }
        // K2 is derived from K1 the same way, testing K1's top bit before the shift.
        C_MAC_K2 = leftBitShift(C_MAC_K1);
        if ((C_MAC_K1[0] & 0x80) != 0) {
            C_MAC_K2 = xOrBuffers(C_MAC_K2, XOR_BUFFER, 16);
        }

        for (int i = 0; i < 16; i++) {
            block1[i] = paddedInput[i];
        }

        // The first 16 bytes are encrypted on their own. The result is XORed into the second block
        // below, doing the CBC chaining by hand.
        byte[] mac = encryptAES(block1, aesKey, ZERO_IV);
        if (mac == null) {
            return null;
        }

        for (int i = 0; i < 16; i++) {
            block1[i] = paddedInput[i + 16];
        }

        // In this two-block layout, any input of 30 bytes or fewer leaves room for the marker, so
        // K2 is the branch normally taken.
        if (addedPaddingByte) {
            // use C_MAC_K2
            block1 = xOrBuffers(block1, C_MAC_K2, 16);
        }
        else {
            // use C_MAC_K1
            block1 = xOrBuffers(block1, C_MAC_K1, 16);
        }

        // XORing the first block's ciphertext into the subkey-masked second block before the final
        // encryption chains the two blocks together.
        block1 = xOrBuffers(block1, mac, 16);

        // The final ciphertext block is returned as the key. It is null if that encryption fails.
        byte[] diversifiedKey = encryptAES(block1, aesKey, ZERO_IV);

        return diversifiedKey;
    }

    /**
     * The first argument is the data to encrypt, and the second is the AES key, which must be 16,
     * 24 or 32 bytes. With no padding, the data length must be a multiple of 16.
     */
    public static byte[] encryptAES(byte[] strKey, byte[] string, byte[] initVector) {
        byte[] cipherText = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            IvParameterSpec ivspec = new IvParameterSpec(initVector);
            SecretKeySpec key = new SecretKeySpec(string, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
            cipherText = cipher.doFinal(strKey);
        } catch (Exception ex) {
            // Any failure, such as a bad key length, an unaligned input or a wrong IV size, is
            // printed, and null is returned. Callers must check for null.
            ex.printStackTrace();
        }

        // Without padding, the result is the same length as the input.
        return cipherText;
    }

    /**
     * This is the inverse of encryptAES, with the same constraints. Here the arguments are in the
     * order data, key, IV, and any failure also yields null.
     */
    public static byte[] decryptAES(byte[] input, byte[] key, byte[] initVector) {
        byte[] decryptedText = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            IvParameterSpec ivspec = new IvParameterSpec(initVector);
            SecretKeySpec specKey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, specKey, ivspec);
            decryptedText = cipher.doFinal(input);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return decryptedText;
    }

    /**
     * Shifts a 16-byte big-endian value left by one bit, carrying each byte's top bit into the
     * byte before it. Byte 0's top bit is lost. Only indices 0 to 15 are touched, so the input
     * must be at least 16 bytes.
     */
    public static byte[] leftBitShift(byte[] input) {
        byte[] output = new byte[input.length];
        byte overFlow = 0;
        for (int i = 15; i >= 0; i--) {
            output[i] = (byte)(input[i] << 1 | overFlow);
            // The carry is taken from the original input byte, not the output, so a byte of 0x81
            // becomes 0x02 and passes 1 to the byte before it.
            overFlow = (input[i] & 0x80) == 0 ? (byte)0 : (byte)1;
        }
        return output;
    }

    // Shift everything to the left by one byte
    public static byte[] leftByteShift(byte[] input) {
        // Despite its name, this is a rotation: the first byte wraps to the end, so {1,2,3}
        // becomes {2,3,1}. An empty array throws.
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length - 1; i++) {
            output[i] = input[i + 1];
        }
        // Writing input[0] into the last slot is what makes the shift a rotation rather than a
        // zero fill.
        output[input.length - 1] = input[0];
        return output;
    }

    // Shift everything to the right by one byte
    public static byte[] rightByteShift(byte[] input) {
        // This rotates right, so {1,2,3} becomes {3,1,2}. An empty array throws
        // ArrayIndexOutOfBoundsException.
        byte[] output = new byte[input.length];
        for (int i = 0; i < input.length - 1; i++) {
            output[i + 1] = input[i];
        }
        output[0] = input[input.length - 1];
        return output;
    }

    /**
     * Returns a new array of length bytes. Both inputs must be at least that long, and they are
     * not modified.
     */
    public static byte[] xOrBuffers(byte[] buf1, byte[] buf2, int length) {
        byte[] buf3 = new byte[length];
        for (int i = 0; i < length; i++) {
            buf3[i] = (byte)(buf1[i] ^ buf2[i]);
        }
        return buf3;
    }

    /**
     * A fixed-capacity list that GGLRFindCardaxAppsInMAD fills. sectorList is supplied and owned
     * by the caller, maxSectors caps how many entries are written, and sectorCount is the current
     * fill. applicationCode is not set by the constructor.
     */
    public static final class GGLRMADAppEntry {
        public byte[] sectorList;
        public int maxSectors;
        public int sectorCount;
        public int applicationCode;

        /**
         * Passing a nonzero currentEntry makes later scans append after the existing entries.
         * sectors should hold at least maxEntries bytes.
         */
        public GGLRMADAppEntry(byte[] sectors, int maxEntries, int currentEntry) {
            sectorList = sectors;
            maxSectors = maxEntries;
            sectorCount = currentEntry;
        }
    }

    // Scans the MAD for Cardax CAD and Cardax application entries
    public static boolean GGLRFindCardaxAppsInMAD(byte[] mad, GGLRMADAppEntry cardAxCadEntry, GGLRMADAppEntry cardAxEntry) throws Exception {
        // Either entry may be null to skip that application. The method returns true whenever it
        // does not throw, so callers test sectorCount to learn what was found.
        Util.ParameterAssert(mad);
        // 48 bytes cover block 0 plus the two blocks that hold the 15 two-byte entries. Those
        // entries end at byte 47.
        if (mad.length < 48) {
            throw new Exception("MAD too short");
        }

        // Block 0 is skipped, bytes 16 and 17 are the crc8 and info byte, and the entry for sector
        // j+1 is the pair at byte 18 + 2*j: application code, then function code.
        int entryOffset = MIFARE_BLOCK_SIZE + 2;
        // Entry j describes sector j + 1, because sector 0 holds the MAD itself. The loop covers
        // sectors 1 to 15.
        for (int j = 0; j < NUM_ENTRIES_IN_MAD1_SECTOR; j++)
        {
            byte applicationCode = mad[entryOffset];
            byte functionCode = mad[entryOffset + 1];

            // Entries whose function code is anything else are ignored, whatever their application
            // code.
            if (functionCode == ACCESS_CONTROL)
            {
                // The capacity check drops matches past maxSectors without error. The application
                // codes are compared as bytes against the int constants.
                if ((cardAxCadEntry != null) && (applicationCode == CARDAX_CAD_CODE) && (cardAxCadEntry.sectorCount < cardAxCadEntry.maxSectors)) {
                    cardAxCadEntry.sectorList[cardAxCadEntry.sectorCount] = (byte)(j+1);
                    cardAxCadEntry.sectorCount += 1;
                }
                if ((cardAxEntry != null) && (applicationCode == CARDAX_CODE) && (cardAxEntry.sectorCount < cardAxEntry.maxSectors)) {
                    cardAxEntry.sectorList[cardAxEntry.sectorCount] = (byte)(j+1);
                    cardAxEntry.sectorCount += 1;
                }
            }

            entryOffset += 2;
        }

        return true;
    }

    /**
     * Rejects data that fails tirisIntegrityCheck before decoding from offset 0. Both failure
     * paths return null through GGLRCardDataEmpty.
     */
    public static GGLRCardData GGLRDecodeTirisCard(byte[] data) {
        Util.ParameterAssert(data);
        // The integrity check runs on the raw bytes, before the table lookup in
        // GGLRDecodeTirisCardRaw.
        if (tirisIntegrityCheck(data) != 0) {
            LOG.error("decodeCard integrityCheck failed");
            return GGLRCardDataEmpty;
        }
        return GGLRDecodeTirisCardRaw(data, 0);
    }

    /**
     * Decodes the bytes from offset onward through the lookup table, then unpacks bit fields into
     * the four values passed to GGLRCardData. At least 8 bytes from offset are needed, or the
     * field reads throw.
     */
    static GGLRCardData GGLRDecodeTirisCardRaw(byte[] rawData, int offset) {
        int count;

        // Returns null when offset is at or past the end. Nothing here guards against a negative
        // offset.
        if ((count = (rawData.length - offset)) < 1) {
            return GGLRCardDataEmpty;
        }

        // Works on a copy, so rawData is left unchanged.
        byte[] decryptedData = Arrays.copyOfRange(rawData, offset, offset + count);
        for (int i = 0; i < count; i++) {
            // The & 0xFF makes negative bytes index the table by their unsigned value.
            decryptedData[i] = (byte) (tirisDecryptionTable[(int) decryptedData[i] & 0xFF] - 0xE4);
        }

        // The 16 low bits of the badge come from byte 4's low 5 bits, byte 2's top 3 bits, byte
        // 2's low 5 bits and byte 3's top 3 bits. For example, bytes 2=0x20, 3=0x40 and 4=0x02
        // give 0x1102.
        int bbits = ((decryptedData[4] << 3) & 0xf8) | ((decryptedData[2] >> 5) & 0x07);
        bbits = (bbits << 8) | ((decryptedData[2] << 3) & 0xf8) | ((decryptedData[3] >> 5) & 0x07);
        // Byte 0 supplies bits 16 to 23. The mask drops any sign extension, so byte 0 = 0x01 with
        // the example above gives 0x011102.
        long badgeId = (((long) decryptedData[0] << 16) | bbits) & 0xFFFFFFL;
        // A 16-bit value made of byte 5's low nibble, all of byte 1 and byte 7's high nibble.
        int fbits = ((decryptedData[5] & 0x0f) << 12) | ((decryptedData[1] & 0xff) << 4) | ((decryptedData[7] & 0xF0) >> 4);
        // ibits is bits 1 to 4 of byte 3, and ilbits is the low nibble of byte 7.
        int ibits = (decryptedData[3] >> 1) & 0x0F;
        int ilbits = decryptedData[7] & 0x0F;

        return new GGLRCardData(badgeId, fbits, ibits, ilbits);
    }

    // Returns 0 when no bit is set in both halves of the data, -1 otherwise
    public static int tirisIntegrityCheck(byte[] data) {
        // An empty array passes, because the loop never runs.
        Util.ParameterAssert(data);
        // Odd lengths fail at once, since the data must split into two equal halves.
        if ((data.length % 2) == 1) { // check data length
            return (-1);
        }

        // Pairs byte i of the first half with byte i of the second. It fails as soon as any pair
        // shares a set bit; for example, 0x0F with 0x10 passes and 0x0F with 0x01 fails. Shifting
        // both bytes by the same amount cannot reveal an overlap that the first AND misses.
        for (int i = 0; i < (data.length / 2); i++) {
            byte byte1 = data[i];
            byte byte2 = data[data.length / 2 + i];
            for (int bit = 0; bit < 8; bit++) {
                if ((byte1 & byte2) != 0) {
                    return (-1);  // bit set in both bytes (error)
                }
                byte1 >>= 1;
                byte2 >>= 1;
            }
        }

        return (0); // success
    }

    public static String bytesToHex(byte[] bytes) {

        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        // Two uppercase hex digits per byte, high nibble first, so {0x0A, 0xFF} gives "0AFF" and
        // an empty array gives "".
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
