/*
 * Reads Mifare cards through a Grabba reader. grabbaRead selects the card, checks Mifare support
 * and passes two keys from the key map to mifareRead. mifareRead asks mifareGetCardaxSectors which
 * sectors to scan, then authenticates, reads and decodes each sector's first block until one
 * decodes. Sector lookup uses the MAD at block 60 and, when the MAD lists one, a CAD block
 * filtered by the configured facility codes. A lookup that throws anything but a facility mismatch
 * falls back to a fixed sector list. mTraits is shared by both read methods and records how far
 * each stage got.
 */
package com.mellarel.security.commandcentremobile.GGLR;

import android.content.Context;

import com.mellarel.security.commandcentremobile.common.Util;
import com.grabba.Grabba;
import com.grabba.GrabbaException;
import com.grabba.GrabbaIOException;
import com.grabba.GrabbaMifare;
import com.grabba.GrabbaNotConnectedException;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GGLRDeviceGrabbaQorDualTech extends GGLRDeviceGrabba {

    private static final Logger LOG = LoggerFactory.getLogger(GGLRDeviceGrabbaQorDualTech.class);
    /**
     * The counts and entries below are refilled on each mifareGetCardaxSectors call and describe
     * the last card read.
     */
    private int cadSectorCount;
    private GGLRUtils.GGLRMADAppEntry cardaxCadEntry;
    private GGLRUtils.GGLRMADAppEntry cardaxEntry;
    private int cardaxSectorCount;
    /**
     * Sector order tried when the lookup fails and scanAll is set: 15 down to 1, with sector 0
     * excluded.
     */
    final int[] scanDownFromSector15 = {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    /**
     * Replaced by a fresh set at the start of each mifareRead, so the traits in an earlier result
     * are not changed by later reads.
     */
    private EnumSet<GGLRUtils.GGLRCardTraits> mTraits;
    /**
     * Constructor
     * @param context for device
     */
    public GGLRDeviceGrabbaQorDualTech(Context context) {
        super(context);
    }

    /**
     * Indicates what card types are supported.
     * @return supported card types.
     */
    @Override
    public GGLRUtils.GGLRCardType supportedCardTypes ()  {
        // ORs in the GGLR_CARDTYPE_GALLAGHER_125 value only when the preference text ends in true,
        // then parses the mask back into one type.
        GGLRUtils.GGLRCardType supportedCardTypes = GGLRUtils.GGLRCardType.GGLR_CARDTYPE_HIGH_FREQUENCY;
        String gallagherCardSupportFromPrefs = "GrabbaProxcardPreferences.x002GA_scanGallagherLFBool " + "false";

        if (gallagherCardSupportFromPrefs.matches("GrabbaProxcardPreferences.x002GA_scanGallagherLFBool true")) {
            supportedCardTypes = GGLRUtils.GGLRCardType.parse(supportedCardTypes.getValue() | GGLRUtils.GGLRCardType.GGLR_CARDTYPE_GALLAGHER_125.getValue());
        }

        return supportedCardTypes;
    }

    /**
     * Does the grabba device support supplementary charge during reads.
     * @return true if it does.
     */
    public boolean supplementaryChargeSupported() {

        try {
            // Treats any model name containing Q as supporting supplementary charge; a
            // disconnected reader gives false.
            return (Grabba.getInstance().getModel().contains("Q"));
        } catch (GrabbaNotConnectedException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Perform a read on an NFC card with a Grabba device.
     *
     * @param grabba   grabba instance
     * @param uid          card NFC serial number
     * @param keys         keys for reader/card decoding.
     * @param scanAll      should the card be scanned from sector 15 down to 1?
     * @return GGLRCardDataExtended for the card.
     * Throws when Mifare Classic is not supported.
     * Error fields will be set on result under other conditions.
     */
    @Override
    public GGLRCardDataExtended grabbaRead(Grabba grabba, byte[] uid, HashMap<String, byte[]> keys, boolean scanAll) throws Exception {

        Util.ParameterAssert(grabba);
        Util.ParameterAssert(keys);
        Util.ParameterAssert(uid);

        GrabbaMifare mifare = GrabbaMifare.getInstance();

        // Convert card NFC serial number to int
        int[] nfccsn = new int[uid.length];
        // Copies the bytes with sign extension, so a uid byte 0xFF becomes -1. mifareRead repeats
        // this conversion for its own result.
        for (int i = 0; i < uid.length; i++)
            nfccsn[i] = uid[i];

        // Select the card
        try {
            mifare.mifareSelectCard();
        }
        catch (Exception e) {
            // A failed selection is returned as a result carrying the error and only the NONE
            // trait rather than thrown; only missing Mifare support throws.
            return new GGLRCardDataExtended(nfccsn, EnumSet.of(GGLRUtils.GGLRCardTraits.CARD_TRAIT_NONE), e);
        }

        // Check Classic support
        if (!mifare.isGrabbaMifareSupported())
            throw new Exception("Mifare Classic is not supported");

        // The classic key is used for each data sector, and the MAD/CAD key only for the sector
        // lookup.
        byte[] key = keys.get("GGLRKeyTypeClassic");
        byte[] keyGunMad = keys.get("GGLRKeyTypeClassicMADCAD");
        return mifareRead(mifare, uid, GGLRUtils.GGLRCardType.GGLR_CARDTYPE_MIFARE_CLASSIC, key, keyGunMad, scanAll);
    }

    public GGLRCardDataExtended mifareRead(GrabbaMifare mifare, byte [] uid, GGLRUtils.GGLRCardType cardType, byte [] key, byte [] keyMad, boolean scanAll)
    {
        mTraits = EnumSet.of(GGLRUtils.GGLRCardTraits.CARD_TRAIT_NONE);
        ArrayList<Integer> sectors;

        // Convert card NFC serial number to int
        int[] nfccsn = new int[uid.length];
        for (int i=0; i<uid.length; i++)
            nfccsn[i] = uid[i];

        // Get the sectors holding CARDAX data
        try {
            // The Plus flag is tested on the card type bitmask, and the Plus X flag is passed as
            // false from this call.
            sectors = mifareGetCardaxSectors(mifare, keyMad, (
                    (cardType.getValue() & GGLRUtils.GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSS_OR_PLUSX.getValue()) != 0), false);
        } catch (Exception e) {
            // A facility mismatch ends the read with that error and no sector scan. Any other
            // lookup failure falls back to sectors 15 down to 1 when scanAll is set, and to sector
            // 15 alone otherwise.
            if (e.getMessage().matches("Facility Code - No Match"))
                return new GGLRCardDataExtended(nfccsn, cardType, mTraits, e);
            else {
                if (scanAll) {
                    sectors = new ArrayList<Integer>();
                    for (int i : scanDownFromSector15) {
                        sectors.add(i);
                    }
                }
                else {
                    sectors = new ArrayList<Integer>();
                    sectors.add(15);
                }
            }
        }
        Util.ParameterAssert(sectors, "getCardaxSectorsWithMadCadKey should have returned a valid array");
        Util.ParameterAssert(sectors.size() > 0, "getCardaxSectorsWithMadCadKey should have returned at least one sector to try scan");

        // Scan for CARDAX data
        for (int s : sectors) {
            // retryCount is per sector and allows one re-select and retry after an authentication
            // failure.
            int retryCount=0;
            while (true) {
                LOG.info("attempting to read cardax data from sector " + s);
                //Set classicKey to the provided input and overwrite later for mifare plus
                byte[] classicKey = key;

                byte[] blockResult;
                if ((cardType.getValue() & GGLRUtils.GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSS_OR_PLUSX.getValue()) != 0) {
                    // Mifare Plus cards get a key diversified from the uid and the block address.
                    // Sector s starts at block s * 4, so sector 15 uses block 60.
                    classicKey=GGLRUtils.mifarePlusGenerateDiversifiedKey(uid, s * 4, key);
                }

                try {
                    // An IO failure re-selects the card and moves on to the next sector. Another
                    // Grabba failure re-selects and retries this sector once, and a second such
                    // failure falls through to attempt the read anyway. Any other exception skips
                    // the sector.
                    mifare.mifareMutualAuth(classicKey, null, s * 4, 0);
                } catch (GrabbaIOException e) {
                    // fatal error, re-select the card and try the next sector
                    try {
                        mifare.mifareSelectCard();
                    } catch (GrabbaException e2) {
                        LOG.debug("selectCard error "+  e2.getMessage());
                    }
                    break;
                } catch (GrabbaException e) {
                    // probably Auth failed
                    // re-select the card and retry this sector once
                    if (retryCount < 1) {
                        try {
                            mifare.mifareSelectCard();
                            retryCount++;
                            continue;
                        } catch (GrabbaException e2) {
                            LOG.debug("selectCard error " + e2.getMessage());
                            break;
                        }
                    }
                    // after the retry, attempt the read anyway
                } catch (Exception e) {
                    LOG.error("auth error " + e.getMessage());
                    break;
                }

                //Reads differ from classic to plus.
                try {
                    // Reads at block s * 4, with the Plus and Plus X flags taken from the card
                    // type bitmask; a read failure skips the sector.
                    blockResult = mifare.mifareReadBlock(
                            s * 4,
                            0,
                            (cardType.getValue() & GGLRUtils.GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSS_OR_PLUSX.getValue()) != 0,
                            (cardType.getValue() & GGLRUtils.GGLRCardType.GGLR_CARDTYPE_MIFARE_PLUSX.getValue()) != 0);
                } catch (GrabbaException e) {
                    LOG.debug("read error " + e.getMessage());
                    break;
                }

                GGLRCardData cData = GGLRUtils.GGLRDecodeTirisCard(blockResult);

                // An undecodable block moves on to the next sector. The first sector that decodes
                // ends the loop with the readable-data trait added.
                if (cData == null) {
                    LOG.debug("decode error");
                    break;
                }
                mTraits.add(GGLRUtils.GGLRCardTraits.CARD_TRAIT_CARDAX_DATA_READABLE);
                return new GGLRCardDataExtended (nfccsn, cData, cardType, mTraits);
            }
        }
        // Every sector failed, so the result holds the traits gathered so far, the empty card data
        // and no error.
        return new GGLRCardDataExtended (nfccsn, cardType, mTraits, null);
    }

    /**
     * Returns the sector numbers to scan, adding a trait for each stage reached. Authentication
     * and read failures at the MAD are rethrown with generic messages, which mifareRead treats as
     * a cue for its fallback list.
     */
    public ArrayList<Integer> mifareGetCardaxSectors(GrabbaMifare mifare, byte[] madCadKey, boolean isPLus, boolean isPlusX) throws Exception {

        Util.ParameterAssert(mifare);
        Util.ParameterAssert(madCadKey);
        Util.ParameterAssert(mTraits);

        if (!mifare.isGrabbaMifareSupported())
            throw new Exception("Mifare Classic is not supported");

        // Authenticate MAD
        try {
            // The MAD is read from block 60 using the MAD/CAD key and an empty second key
            // argument.
            mifare.mifareMutualAuth(madCadKey, new byte[]{}, 60, 0);
        } catch (Exception e) {
            throw new Exception("Can't auth MAD");
        }
        LOG.info("MAD Authentication Successful");

        // read MAD
        byte[] madData;
        try {
            madData = mifare.mifareReadBlock(60, 0, false, false);
        } catch (Exception e) {
            throw new Exception("Can't read MAD");
        }

        // The CAD entry gets a one-byte location array and the CARDAX entry a 12-byte array with
        // 12/2 = 6 as its second argument. After the search, the counts are read back from the
        // entries and the locations from these arrays.
        byte [] srcLocationCADSecs = new byte[1];
        cadSectorCount = 0;
        cardaxCadEntry = new GGLRUtils.GGLRMADAppEntry(srcLocationCADSecs, 1, cadSectorCount);

        byte [] destLocationCardaxSectors = new byte[12];
        cardaxSectorCount = 0;
        cardaxEntry = new GGLRUtils.GGLRMADAppEntry(destLocationCardaxSectors, destLocationCardaxSectors.length/2, cardaxSectorCount);
        boolean results = GGLRUtils.GGLRFindCardaxAppsInMAD(madData, cardaxCadEntry, cardaxEntry);
        cadSectorCount = cardaxCadEntry.sectorCount;
        cardaxSectorCount = cardaxEntry.sectorCount;

        if (!results) {
            LOG.error("can't read MAD");
            throw new Exception("can't read MAD");
        }

        mTraits.add(GGLRUtils.GGLRCardTraits.CARD_TRAIT_MAD_DATA_READABLE);
        ArrayList<Byte> sectorLocations = new ArrayList<Byte>();
        // Copies the first cardaxSectorCount locations; the referencing trait is added only when
        // that count is above zero.
        for (int i = 0; i<cardaxSectorCount;i++ ) {
            sectorLocations.add(destLocationCardaxSectors[i]);
            mTraits.add(GGLRUtils.GGLRCardTraits.CARD_TRAIT_MAD_REFERENCES_CARDAX_DATA);
        }
        LOG.info(String.format(Locale.ENGLISH,"MAD indicates CAD count=%d, location=%d, CARDAX count=%d", cadSectorCount, srcLocationCADSecs[0], cardaxSectorCount));

        String sectorSet = "";
        for (Byte b : sectorLocations) {
            sectorSet= sectorSet.concat(b.toString() + ", ");
        }
        LOG.info("locations=" + sectorSet);


        // With no CAD the MAD locations are the answer, and an empty list throws, which leads
        // mifareRead to its fallback scan.
        if (cadSectorCount == 0) {

            if (sectorLocations.size() == 0) {
                throw new Exception("MAD contains no cardax sectors");
            }

            ArrayList<Integer> cardaxSectors = new ArrayList<Integer>();
            for (Byte b : sectorLocations) cardaxSectors.add(b.intValue());
            return cardaxSectors;
        }

        else {
            mTraits.add(GGLRUtils.GGLRCardTraits.CARD_TRAIT_MAD_REFERENCES_CAD);
        }

        // authenticate CAD
        try {
            // The CAD location byte is passed directly as the block address for both auth and
            // read. If either fails, the MAD locations are returned instead of throwing.
            mifare.mifareMutualAuth(madCadKey, null, srcLocationCADSecs[0], 0);
        } catch (Exception e) {
            LOG.warn("can't auth CAD, error " +  e.getMessage());
            ArrayList<Integer> cardaxSectors = new ArrayList<Integer>();
            for (Byte b : sectorLocations) cardaxSectors.add(b.intValue());
            return cardaxSectors;
        }
        LOG.info("CAD Authentication Successful");

        // read CAD
        byte[] cadData;
        try {
            cadData = mifare.mifareReadBlock(srcLocationCADSecs[0], 0, isPLus, isPlusX);
        } catch (Exception e) {
            LOG.warn("can't read CAD, error " +  e.getMessage());
            ArrayList<Integer> cardaxSectors = new ArrayList<Integer>();
            for (Byte b : sectorLocations) cardaxSectors.add(b.intValue());
            return cardaxSectors;
        }

        mTraits.add(GGLRUtils.GGLRCardTraits.CARD_TRAIT_CAD_DATA_READABLE);

        // decode cad
        ArrayList<Integer> cadSectors;
        try {
            // Any exception from the CAD decode, with mFacilityCodes as the filter, is rethrown as
            // the facility mismatch message, which makes mifareRead stop without scanning.
            cadSectors = GGLRUtils.GGLRGetCardaxSectorsFromCAD(cadData, mFacilityCodes);
        } catch (Exception e) {
            throw new Exception("Facility Code - No Match");
        }

        mTraits.add(GGLRUtils.GGLRCardTraits.CARD_TRAIT_CAD_REFERENCES_CARDAX_DATA_WITH_KNOWN_FACILITY);

        return cadSectors;
    }
}
