package com.mellarel.libcardreader

import rx.Observable

/**
 * The object Mifare consists completely of constants and static functions relating to Mifare card reading
 */
object Mifare {
    /** Number of bytes in a mifare block */
    const val MIFARE_BLOCK_SIZE             = 16

    /** Number of mifare blocks per sector in most mifare sectors.  Some have 16  blocks per sector, on cards that have mulitple slot sizes */
    const val MIFARE_BLOCKS_PER_SECTOR      = 4

    /** Bytes in a mifare sector. is equal to mifare-block-size * mifare-blocks-per-sector  */
    const val MIFARE_SECTOR_SIZE            = 64

    /** Sector zero, which holds the MAD1 */
    const val MAD1_SECTOR           = 0

    /** Sector 16 */
    const val MAD2_SECTOR           = 16

    /**Mifare sectors also can have differing numbers of blocks per sector.  Most are 4 blocks.  4k cards have 16-block sectors on the high sectors */
    const val MIFARE_BLOCKS_PER_16_BLOCK_SECTOR = 48

    /**Mifare sectors also can have differing numbers of blocks per sector.  Most are 4 blocks.  4k cards have 16-block sectors on the high sectors
     * Define the lowest-numbered 16-block sector for a mifare card. */
    const val MIFARE_FIRST_16_BLOCK_SECTOR = 32

    /**Mifare sectors also can have differing numbers of blocks per sector.  Most are 4 blocks.  4k cards have 16-block sectors on the high sectors
     * Define the number of 4-block sectors on a mifare card, before 16-block sectors start. */
    const val NUM_4_BLOCK_SECTORS = 48

    /** Size of a Cardax card data block */
    const val MIFARE_CARD_DATA_BLOCK_SIZE = 16

    /** Size of a Card Application Description block */
    const val MIFARE_CAD_SIZE_IN_BYTES = 48

    /** Offset of the CAD type within the CAD sector.  Bytes 0 and 1 hold the crc16 */
    private const val CAD_TYPE_OFFSET = 2

    /** Offset of the first access control entry within the CAD sector */
    private const val CAD_ACL_OFFSET = 4

    /** Application code of the cardax data in a MAD entry. */
    const val CARDAX_CODE = 18

    /** Application code of the cardax CAD in a MAD entry. */
    const val CARDAX_CAD_CODE = 17

    /** Access control function code in a MAD entry. */
    const val ACCESS_CONTROL = 72

    /** The byte index in a mifare sector that the GPB byte is on */
    const val GPB_BYTE_INDEX = 9

    /** Number of application entries in the MAD2 sector */
    const val NUM_ENTRIES_IN_MAD2_SECTOR = 23

    /** Number of application entries in the MAD1 sector */
    const val NUM_ENTRIES_IN_MAD1_SECTOR = 15

    private const val CAD_TYPE_ACCESS_CONTROL: Byte = 0x00

    private fun authenticate(reader: ReaderInterfaceMifare, sector: Int, sectorKey: ByteArray) {
        reader.mifareMutualAuthSector(sectorKey, sector)
    }

    fun readClassicCard(
        reader: ReaderInterfaceMifare,
        serialNumber: ByteArray,
        keyProvider: ReaderKeyProvider,
        facilityCodes: List<Int>?,
        allowSectorScan: Boolean,
        timing: TimingMonitor,
        log: Logging
    ) : Observable<CardDataExtended> =
        Observable.unsafeCreate { subscriber ->
            timing.checkpoint( "beginMifare" )
            val cardType = CardType.MIFARE_CLASSIC
            // This one traits object is filled in by getCardaxSectors and by the decode step, and
            // it is attached to whichever result is emitted.
            val traits = CardTraits(0)
            // Any failure here except a facility-code mismatch falls back to guessing sectors,
            // including a missing MAD/CAD key, since NoKeyForCard is thrown inside this try.
            val cardaxSectors: List<Int> = try {
                // check for a MAD (Mifare application directory) in sector 0, find the CAD (card application
                // directory) from that and then find the cardax sectors from the CAD.
                val madCadKey = keyProvider.getStaticKey(KeyType.classicMADCAD)
                        ?: throw ReaderError.NoKeyForCard(KeyType.classicMADCAD)
                getCardaxSectors(reader, madCadKey, facilityCodes, traits, log )
            }
            catch (err: Exception) {
                // if none of the CAD entries match the facility codes provided, then return,
                // it won't help to scan for cardax on the sectors, it will just be wasted time
                if (err is ReaderError && err.code == ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH) {
                    // A mismatch ends the read with a single error item that carries whatever
                    // traits the MAD and CAD steps had set. Scanning sectors is skipped because
                    // the card's own CAD listed no wanted facility.
                    subscriber.onNext(CardDataExtended(serialNumber, CardData.Error(err), cardType, traits))
                    subscriber.onCompleted()
                    return@unsafeCreate
                }
                if (allowSectorScan) {
                    // the MAD did not exist, or did not indicate sectors for cardax, or CAD read failed.
                    scanDownFromSector15()
                } else {
                    // when scan disabled, just try the default sector 15
                    listOf(15)
                }
            }
            timing.checkpoint( "got cardax sectors" )
            val diversifiedKeySource: Observable<ReaderMifareKeySet>
            // use the static classic key on the given cardax sectors
            val classicKey = keyProvider.getStaticKey(KeyType.classic)!!
            // Each sector gets a list of candidate keys; here every sector has just the one static
            // classic key.
            val candidates = mutableMapOf<Int, List<ByteArray>>()
            for (sector in cardaxSectors) candidates[sector] = listOf(classicKey)
            diversifiedKeySource = Observable.just(
                ReaderMifareKeySet(
                    cardaxSectors,
                    candidates
                )
            )
            // The key set is a single item, so exactly one CardDataExtended is emitted. Per-sector
            // failures become CardData.Error, never onError.
            diversifiedKeySource.flatMap { keySet ->
                var lastError: Throwable? = null
                val sectorKeyType = KeyType.classic
                // Sectors are tried in list order, and the first one that authenticates, reads and
                // decodes wins.
                for (sector in keySet.sectors) {
                    // The stage lets the catch below log which step failed.
                    var stage = ""
                    try {
                        // try to authenticate
                        stage = "authenticate"
                        val candidateKeys = keySet.candidateKeys[sector]
                        if (candidateKeys == null || candidateKeys.isEmpty()) {
                            lastError = ReaderError.NoKeyForCard(sectorKeyType)
                            continue
                        }
                        var authSucceeded = false
                        for (candidateKey in candidateKeys) {
                            try {
                                authenticate(reader, sector, candidateKey)
                                authSucceeded = true
                                break
                            } catch (error: Exception) {
                                lastError = error
                                log.debug("can't authenticate sector, try next key if any. Error $error")
                                timing.checkpoint("failed-auth")
                            }
                        }
                        // When every key fails, lastError already holds the last authentication
                        // error.
                        if (!authSucceeded) continue
                        timing.checkpoint( "authenticated sector $sector" )

                        // try to read data
                        stage = "read"
                        // The block index is the sector's first block, e.g. sector 15 reads block
                        // 60. Only that one 16-byte block is decoded.
                        val data = reader.mifareReadBlock(sector * MIFARE_BLOCKS_PER_SECTOR)
                        timing.checkpoint( "read sector $sector" )

                        // try to decode data
                        stage = "decode"
                        val card = TirisCard.decode(data)
                        // This is set only once decoding succeeds, so a result without it means no
                        // sector held decodable cardax data.
                        traits.insert(CardTraits.CARDAX_DATA_READABLE)
                        timing.checkpoint("decoded cardax data")
                        val cardData = CardDataExtended(serialNumber, CardData.Decimal(card), cardType, traits)
                        return@flatMap Observable.just(cardData)
                    } catch (e: Exception) {
                        timing.checkpoint("$stage failed")
                        log.debug("$stage error $e)")
                        lastError = e
                        continue
                    }
                }
                // could not auth OR could not read OR card is not Tiris
                val err = lastError ?: ReaderError(ReaderError.Code.CARD_APPLICATION_NOT_FOUND)
                val cardData = CardDataExtended(serialNumber, CardData.Error(err), cardType, traits)
                return@flatMap Observable.just(cardData)
            }.subscribe(subscriber)
        }

    /**
     * Sector 0 is left out because it holds the MAD. The highest sector is tried first.
     */
    private fun scanDownFromSector15(): List<Int> {
        return listOf(15,14,13,12,11,10,9,8,7,6,5,4,3,2,1)
    }

    /**
     * data is the whole of sector 0. Block 0 is skipped, byte 16 is the crc8, byte 17 is the info
     * byte, and the entries follow in pairs. The pair at byte 18 + 2*(n-1) describes sector n, so
     * bytes 18-19 give sector 1 and bytes 46-47 give sector 15. The first list returned holds
     * sectors coded CARDAX_CAD_CODE; the second holds those coded CARDAX_CODE.
     */
    private fun findCardaxAppsInMAD(data: ByteArray): MadCadEntries {
        // in a Mifare Applications Directory (MAD) there are several entries, each 2 bytes, and called
        // MadAppEntries.  The entries specify an application code, and if its a cardax code then the
        // sector numbers are indicated by the entry's index within the area, starting at 1 not 0
        if (MAD2_SECTOR >= data.size)
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_MAD, ReaderStatusCode.MAD_TOO_SHORT)

        // first byte of the MAD is its crc8
        val gpb = data[MIFARE_BLOCK_SIZE]

        // the MAD occupies blocks 1 and 2 of the sector
        if (data.size < 48)
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_MAD, ReaderStatusCode.MAD_CORRUPT)

        // verify that the crc8 was correct
        val calcGpb = crc8(data, MAD2_SECTOR+1 until 48)
        if (gpb != calcGpb)
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_MAD, ReaderStatusCode.MAD_CORRUPT)

        // each entry tells what application is at the corresponding sector number.
        // Find the sector numbers at which the cardax CAD and the cardax data are located.
        var i = 18 // start after the crc8 and info bytes, each entry 2 bytes
        val eadEntry = MadAppEntry()
        val eacEntry = MadAppEntry()
        var phyCadData = 0
        do {
            phyCadData += 1 // physical sector
            if (i + 2 < data.size) {
                val cIndex = data[i]
                i += 1
                val eaIndex = data[i]
                i += 1
                // The second byte of a pair must be ACCESS_CONTROL; the first picks CAD or cardax
                // data.
                if (eaIndex == ACCESS_CONTROL.toByte()) {
                    if (cIndex == CARDAX_CAD_CODE.toByte()) {
                        // Each list stops growing at MAX_SECTORS.
                        if (eadEntry.sectorCount < MadAppEntry.MAX_SECTORS) {
                            eadEntry.sectorList.add(phyCadData)
                            eadEntry.sectorCount++
                        }
                    } else if (cIndex == CARDAX_CODE.toByte()) {
                        if (eacEntry.sectorCount < MadAppEntry.MAX_SECTORS) {
                            eacEntry.sectorList.add(phyCadData)
                            eacEntry.sectorCount++
                        }
                    }
                }
            }
        } while (phyCadData < NUM_ENTRIES_IN_MAD1_SECTOR)
        return MadCadEntries(eadEntry, eacEntry)
    }

    /**CRC utility */
    fun crc8(data: ByteArray, range: IntRange? = null) : Byte {
        // This starts at 0xC7 with polynomial 0x1D, high bit first. Bits above bit 7 are never
        // masked, but they never shift back down, and toByte keeps only the low 8.
        var crc8 = 0xC7
        for (i in range ?: (0 until data.size)) {
            crc8 = crc8.xor(data[i].toUnsignedInt())
            for (j in 0..7) {
                //If the uppermost bit is '1', then the checksum is shifted and the polynomial is exclusive ORed.
                if (crc8.and(0x80) != 0) {
                    crc8 = crc8.shl(1).xor(0x1D)
                } else {
                    crc8 = crc8.shl(1)
                }
            }
        }
        return crc8.toByte()
    }

    /**CRC utility */
    fun crc16(data: ByteArray, range: IntRange? = null): Int {

        // This starts at 0xFFFF and shifts right each bit. The result always stays within
        // 0..0xFFFF, so it can be compared directly to the two stored bytes.
        var crc16 = 0xFFFF
        for (i in range ?: (0 until data.size)) {
            crc16 = crc16.xor(data[i].toUnsignedInt())
            var j = 0
            do {
                if (crc16.and(0x01) != 0) {
                    crc16 = crc16.shr(1).xor(0x1021)
                } else {
                    crc16 = crc16.shr(1)
                }
                ++j
            } while (j <= 7)
        }
        return crc16
    }

    /**
     * Read the MAD from sector 0 and, if it indicates a CAD, read the CAD to find the cardax sectors
     * matching the facility codes.  If the MAD indicates no CAD, the cardax sectors listed in the MAD are returned.
     *
     * Throws [ReaderError] with [ReaderError.Code.MIFARE_INVALID_MAD] if the MAD cannot be authenticated, read or parsed,
     * with [ReaderError.Code.MIFARE_INVALID_CAD] if there is no CAD and the MAD indicates no cardax sectors, or if the
     * CAD cannot be authenticated, read or decoded,
     * and with [ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH] if no CAD entry matches the facility codes.
     */
    fun getCardaxSectors(
        reader: ReaderInterfaceMifare,
        madCadKey: ByteArray,
        facilityCodes: List<Int>?,
        traits: CardTraits,
        log: Logging
    ) : List<Int> {
        val madAppSectorList: List<Int>
        val cadAppSectorList: List<Int>
        try {
            // from sector 0, read the MAD1 that will tell us where the CAD is (if the card has a cardax
            // application), and if the CAD can be read then find out where the cardax data is
            reader.mifareMutualAuthSector(madCadKey, MAD1_SECTOR, 0)

            val sector0 = mifareReadSector(reader, MAD1_SECTOR, log)
            // madApp holds the CAD sectors and cadApp holds the cardax data sectors.
            val (madApp, cadApp) = findCardaxAppsInMAD(sector0)
            // The trait bits are 1 for MAD readable, 2 for CAD listed, 4 for cardax listed, 8 for
            // CAD readable and 16 for CAD matched. They are set cumulatively, so a later failure
            // keeps the earlier bits.
            traits.insert(1) // MAD readable

            if (madApp.sectorCount >0) {
                traits.insert(2) // MAD lists a CAD
            }
            if (cadApp.sectorCount > 0) {
                traits.insert(4) // MAD lists cardax sectors
            }
            log.verbose("MAD indicates CAD count=${madApp.sectorCount} locations=${madApp.sectorList}, CARDAX count=${cadApp.sectorCount} locations=${cadApp.sectorList}")
            // at this point we have found sector numbers in which the CAD and the cardax data reside, if any.
            madAppSectorList = madApp.sectorList
            cadAppSectorList = cadApp.sectorList
        }
        // can be thrown from authenticate, read or decoding the MAD
        catch (e: Exception) {
            log.warn("can't read MAD, error $e")
            // The original error type is replaced; only its message is kept.
            throw ReaderError(ReaderError.Code.MIFARE_INVALID_MAD, e.message)
        }
        // Only the first CAD sector listed is used.
        when (val cadSectorNum = madAppSectorList.firstOrNull()) {
            null ->
            // the cad is not present, so fall back to the cardax sectors listed in the MAD, if any
                return if (cadAppSectorList.isNotEmpty()) {
                    cadAppSectorList
                } else {
                    log.warn( "CAD not present and MAD did not indicate any cardax sectors" )
                    throw ReaderError(ReaderError.Code.MIFARE_INVALID_CAD, "CAD not present and MAD did not indicate any cardax sectors")
                }
            else -> {
                // Every error here, including the status-code errors from getCardaxSectorsFromCAD,
                // is rethrown as MIFARE_INVALID_CAD with only its message kept.
                val sectorList = try {
                    // from the CAD (card application description), find the sector numbers
                    // where the cardax data is stored
                    reader.mifareMutualAuthSector(madCadKey, cadSectorNum, 0)
                    log.verbose("authed against CAD at sector $cadSectorNum")
                    val cadData = mifareReadSector(reader, cadSectorNum, log)
                    val cadSectors = getCardaxSectorsFromCAD(cadData, facilityCodes, log)
                    traits.insert(8) // CAD readable
                    cadSectors
                } catch (e: Exception) {
                    // CAD indicated by the MAD, but not readable
                    log.warn("can't read CAD, error $e")
                    throw ReaderError(ReaderError.Code.MIFARE_INVALID_CAD, e.message)
                }
                // An empty list means no usable entry matched, or with null facility codes no
                // non-empty entry existed. readClassicCard treats this as final and does not scan.
                if (sectorList.isEmpty())
                    throw ReaderError(ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH)
                traits.insert(16) // CAD indicates cardax sectors
                return sectorList
            }
        }
    }

    /**
     * Given a CAD (Card Application Description) from a Mifare card, in a supported format and given a set of
     * region/facility numbers, decide if the CAD is a Cardax CAD, and if so, return a list of sector numbers which
     * will reveal cardax data
     *
     * if the CAD is corrupt or is not an access control CAD, then throw.  If no entry matches the
     * region/facility codes, then return an empty list.  Otherwise, return a list of results
     */
    fun getCardaxSectorsFromCAD(bytes: ByteArray, facilityCodes: List<Int>?, log:  Logging ) : List<Int> {
        if (bytes.size != MIFARE_SECTOR_SIZE) {
            log.error("cadData.length was ${bytes.size} instead of $MIFARE_SECTOR_SIZE)")
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_CORRUPT)
        }

        // first two bytes are the crc16
        val crcData = (bytes[0].toUnsignedInt().shl(8)).or(bytes[1].toUnsignedInt())
        if (bytes.size < MIFARE_CAD_SIZE_IN_BYTES)
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_CORRUPT)

        // verify that the CRC was correct
        val calcCrc = crc16(bytes, CAD_TYPE_OFFSET until MIFARE_CAD_SIZE_IN_BYTES)
        if (crcData != calcCrc) {
            log.error("cadData failed crc")
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_CORRUPT)
        }

        // The type bytes at offsets 2 and 3 must be 0x00 then 0x01.
        if (bytes[CAD_TYPE_OFFSET] != CAD_TYPE_ACCESS_CONTROL || bytes[CAD_TYPE_OFFSET+1] != 1.toByte())
            throw ReaderError.StatusCode(ReaderError.Code.MIFARE_INVALID_CAD, ReaderStatusCode.CAD_INDICATES_NOT_ACCESS_CONTROL_CARD)

        // the access control area holds 12 packed entries, each a 4-bit region, a 16-bit facility code
        // and an 8-bit sector number.  Even entries start on a byte boundary, odd entries start
        // on the low nibble of the byte holding the end of the previous entry.
        val numCadEntries = 12
        var region = 0
        var facility = 0
        var sectorNumber = 0
        val sectorsWithCardax = ArrayList<Int>()
        var facilityIndex = CAD_ACL_OFFSET
        for (i in 0 until numCadEntries) {
            // if i is even
            if (i.rem(2) == 0) {
                region = bytes[facilityIndex + 0].toUnsignedInt().shr(4)
                facility = (bytes[facilityIndex + 0].toUnsignedInt().and(0x0F)).shl(12)
                facility = facility.or(bytes[facilityIndex + 1].toUnsignedInt().shl(4))
                facility = facility.or(bytes[facilityIndex + 2].toUnsignedInt().and(0xF0).shr(4))
                sectorNumber = bytes[facilityIndex + 2].toUnsignedInt().shl(4).and(0xFF)
                sectorNumber = sectorNumber or bytes[facilityIndex + 3].toUnsignedInt().shr(4)
                // This advances only 3, so the odd entry starts on the byte whose low nibble is
                // its region.
                facilityIndex += 3
            }
            // if i is odd
            else
            {
                region = bytes[facilityIndex + 0].toUnsignedInt().and(0x0F)
                facility = bytes[facilityIndex + 1].toUnsignedInt().shl(8)
                facility = facility.or(bytes[facilityIndex + 2].toUnsignedInt())
                sectorNumber = bytes[facilityIndex + 3].toUnsignedInt()
                facilityIndex += 4
            }
            // Region 0 is shown as 'A', region 1 as 'B', and so on.
            val KpChar = 'A' + region
            // if the region/facility are in the configured list, then add sectors to the matched list
            if (facility != 0 && sectorNumber != 0) {
                log.debug("CAD indicates entry for region=$KpChar, facility=$facility at sector $sectorNumber")
                if (facilityCodes != null) {
                    // Configured codes are region << 16 | facility, so region 1 with facility
                    // 0xABCD must be listed as 0x1ABCD (109517). An empty list matches nothing,
                    // and a repeated sector is added once per matching entry.
                    val regionFacilityBuffer = region.shl(16).or(facility)
                    if (facilityCodes.any {it == regionFacilityBuffer}) {
                        log.debug("CAD matched entry for region=$KpChar facility=$facility at sector $sectorNumber")
                        sectorsWithCardax.add(sectorNumber)
                    }
                } else {
                    // region/facility not configured so return whatever is in the mifare card
                    sectorsWithCardax.add(sectorNumber)
                }
            }
        }
        return sectorsWithCardax
    }

    /** Diversify a key plus by a serial and sector num. Add the serial number and then add a constant based on sector num */
    @Suppress("SameParameterValue")
    fun diversifyPlusKey(siteKey: ByteArray, serialNumber: ByteArray, sectorNumber: Int): ByteArray {
        // The flags are 0x4000 + 2 * sector, appended low byte first after the serial. For
        // example, sector 3 gives 0x4006, which becomes bytes 06 40.
        val mifarePlusVersion = 0x4000
        val mifarePlusFlagsAdd = mifarePlusVersion + (sectorNumber * 2)
        val plusFlags = byteArrayOf(
            mifarePlusFlagsAdd.and(0xFF).toByte(),
            mifarePlusFlagsAdd.shr(8 and 0xFF).toByte())
        return ReaderUtil.diversifyKey(serialNumber + plusFlags, siteKey)
    }

    /**
     * mad holds the sectors of the CAD and cad holds the sectors of the cardax data.
     */
    data class MadCadEntries(val mad: MadAppEntry, val cad: MadAppEntry)

    /** An application found in the MAD, with the sectors it occupies */

    data class MadAppEntry(
        var applicationCode: Int = 0,
        var sectorList: MutableList<Int> = ArrayList<Int>(),
        var sectorCount: Int = 0
    ) {
        companion object {
            const val MAX_SECTORS = 12
        }
    }
}
