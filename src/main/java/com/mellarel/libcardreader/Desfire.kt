package com.mellarel.libcardreader

import javax.crypto.Cipher
import rx.Observable

/**
 * DESFire EV1 reading: application select, AES authentication with a diversified key and an
 * enciphered file read of the cardax data, which is Tiris encoded as on Mifare cards.
 */
object Desfire {
    /** A DESFire application id (24 bits). Equal ids are equal objects, so it can key a map. */
    data class AppId(val value: Int) {
        /** The three id bytes, least significant first, as DESFire commands take them. */
        val bytes: ByteArray
            get() = byteArrayOf(value.toByte(), (value shr 8).toByte(), (value shr 16).toByte())

        override fun toString(): String = String.format("AppId(%06X)", value)

        companion object {
            /** The card (PICC) level application. */
            val CARD_LEVEL_APPID = AppId(0x000000)

            /**
             * Cardax data: a MIFARE application directory style id, F + the MAD id 0x4812
             * (function cluster Mifare.ACCESS_CONTROL, application Mifare.CARDAX_CODE) + 0.
             */
            val CARDAX_APPID = AppId(0xF48120)

            /**
             * The SMB directory application. Its id is not given anywhere in this code; this app
             * only selects it to tell SMB cards from enterprise ones.
             */
            val SMB_DIR_APPID = AppId(0xF48130)
        }
    }

    data class AppIdKeyNumPair(val appId: AppId, val keyNumber: Int)

    class KeyNumKeyDataPair(val keyNumber: Int, val keyData: ByteArray)

    /** Key number of the cardax application that may read the cardax data file. */
    const val CARDAX_READ_KEY_NUMBER = 2

    /** File number and size of the cardax data: 8 Tiris bytes and their inverse. */
    const val CARDAX_DATA_FILE = 0
    const val CARDAX_DATA_SIZE = 16

    private const val CMD_SELECT_APPLICATION: Byte = 0x5A
    private const val CMD_AUTHENTICATE_AES: Byte = 0xAA.toByte()
    private const val CMD_READ_DATA: Byte = 0xBD.toByte()
    private const val STATUS_OK: Byte = 0x00
    private const val STATUS_ADDITIONAL_FRAME: Byte = 0xAF.toByte()
    private const val AES_BLOCK_SIZE = 16

    /**
     * Diversifies a DESFire key from its seed: AES-CMAC of the serial number, the key number and
     * the application id (least significant byte first).
     */
    fun diversifyKey(seed: ByteArray, serial: ByteArray, keyNumber: Int, appId: AppId): ByteArray {
        return ReaderUtil.diversifyKey(serial + byteArrayOf(keyNumber.toByte()) + appId.bytes, seed)
    }

    /**
     * Selects the application; throws ReaderError.StatusCode when the card refuses it.
     */
    fun selectApplication(adapter: DesfireReaderAdapter, appId: AppId, log: Logging) {
        val response = exchange(adapter, byteArrayOf(CMD_SELECT_APPLICATION) + appId.bytes)
        log.verbose("desfire selected application $appId")
        if (response[0] != STATUS_OK) {
            throw ReaderError.StatusCode(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, ReaderStatusCode.fromDesfireStatus(response[0]))
        }
    }

    /**
     * Reads the cardax data from a DESFire card. Emits exactly one CardDataExtended; a failure is
     * emitted as CardData.Error.
     */
    fun readCard(
        adapter: DesfireReaderAdapter,
        family: CardFamily?,
        serial: ByteArray,
        keyProvider: ReaderKeyProvider,
        facilityCodes: List<Int>?,
        timing: TimingMonitor,
        log: Logging
    ): Observable<CardDataExtended> {
        val cardType = CardType.MIFARE_DESFIRE
        val traits = CardTraits(0)
        if (family == CardFamily.SMB) {
            return Observable.just(CardDataExtended(serial, CardData.Error(
                ReaderError(ReaderError.Code.CARD_TYPE_NOT_SUPPORTED, "SMB cards are not read")), cardType, traits))
        }
        timing.checkpoint("beginDesfire")
        val appId = AppId.CARDAX_APPID
        return Observable.defer {
            selectApplication(adapter, appId, log)
            timing.checkpoint("selected application")
            keyProvider.getDiversifiedDesfireKeys(serial, listOf(AppIdKeyNumPair(appId, CARDAX_READ_KEY_NUMBER)))
        }.map { keySet ->
            val key = keySet.keyMapping[appId]?.firstOrNull { it.keyNumber == CARDAX_READ_KEY_NUMBER }?.keyData
                ?: throw ReaderError(ReaderError.Code.INVALID_DIVERSIFIED_KEYS)
            val sessionKey = authenticate(adapter, CARDAX_READ_KEY_NUMBER, key, keyProvider, log)
            timing.checkpoint("authenticated")
            val data = readEncipheredData(adapter, sessionKey, CARDAX_DATA_FILE, CARDAX_DATA_SIZE)
            timing.checkpoint("read data")
            val card = TirisCard.decode(data)
            if (facilityCodes != null && !facilityCodes.contains((card.regionCode shl 16) or card.facilityCode)) {
                throw ReaderError(ReaderError.Code.CAD_FACILITY_CODE_NO_MATCH)
            }
            traits.insert(CardTraits.CARDAX_DATA_READABLE)
            CardDataExtended(serial, CardData.Decimal(card), cardType, traits)
        }.onErrorReturn { e ->
            log.debug("desfire read failed $e")
            CardDataExtended(serial, CardData.Error(e), cardType, traits)
        }
    }

    /**
     * EV1 AES authentication (native command AA). Returns the session key.
     */
    fun authenticate(adapter: DesfireReaderAdapter, keyNumber: Int, key: ByteArray, keyProvider: ReaderKeyProvider, log: Logging): ByteArray {
        val zeroIv = ByteArray(AES_BLOCK_SIZE)
        val challenge = exchange(adapter, byteArrayOf(CMD_AUTHENTICATE_AES, keyNumber.toByte()))
        if (challenge[0] != STATUS_ADDITIONAL_FRAME || challenge.size != 1 + AES_BLOCK_SIZE) {
            throw ReaderError.StatusCode(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, ReaderStatusCode.fromDesfireStatus(challenge[0]))
        }
        val encryptedRndB = challenge.copyOfRange(1, 1 + AES_BLOCK_SIZE)
        val rndB = ReaderUtil.aes(Cipher.DECRYPT_MODE, key, zeroIv, encryptedRndB)
        val rndA = keyProvider.generateRandomData(AES_BLOCK_SIZE)
        // RndA || RndB rotated left one byte, enciphered in one CBC chain that continues from the
        // card's block.
        val token = ReaderUtil.aes(Cipher.ENCRYPT_MODE, key, encryptedRndB, rndA + rotateLeft(rndB))
        val answer = exchange(adapter, byteArrayOf(STATUS_ADDITIONAL_FRAME) + token)
        if (answer[0] != STATUS_OK || answer.size != 1 + AES_BLOCK_SIZE) {
            throw ReaderError.StatusCode(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, ReaderStatusCode.fromDesfireStatus(answer[0]))
        }
        val rndARotated = ReaderUtil.aes(Cipher.DECRYPT_MODE, key, token.copyOfRange(AES_BLOCK_SIZE, 2 * AES_BLOCK_SIZE),
            answer.copyOfRange(1, 1 + AES_BLOCK_SIZE))
        if (!rotateLeft(rndA).contentEquals(rndARotated)) {
            log.error("desfire authentication: card did not return our random number")
            throw ReaderError(ReaderError.Code.CRYPT_OPERATION_FAILED, "DESFire authentication failed")
        }
        return rndA.copyOfRange(0, 4) + rndB.copyOfRange(0, 4) + rndA.copyOfRange(12, 16) + rndB.copyOfRange(12, 16)
    }

    /**
     * Reads length bytes from the start of an enciphered file (native command BD). The reply is
     * deciphered with the session key, its IV being the CMAC of the command.
     */
    fun readEncipheredData(adapter: DesfireReaderAdapter, sessionKey: ByteArray, fileNumber: Int, length: Int): ByteArray {
        val command = byteArrayOf(CMD_READ_DATA, fileNumber.toByte(), 0, 0, 0,
            length.toByte(), (length shr 8).toByte(), (length shr 16).toByte())
        val iv = cmac(sessionKey, ByteArray(AES_BLOCK_SIZE), command)
        var response = exchange(adapter, command)
        var encrypted = response.copyOfRange(1, response.size)
        while (response[0] == STATUS_ADDITIONAL_FRAME) {
            response = exchange(adapter, byteArrayOf(STATUS_ADDITIONAL_FRAME))
            encrypted += response.copyOfRange(1, response.size)
        }
        if (response[0] != STATUS_OK) {
            throw ReaderError.StatusCode(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, ReaderStatusCode.fromDesfireStatus(response[0]))
        }
        // data, CRC32 and padding: whole blocks, at least as long as the data plus its CRC
        if (encrypted.size % AES_BLOCK_SIZE != 0 || encrypted.size < length + 4) {
            throw ReaderError(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, "enciphered data has length ${encrypted.size}")
        }
        return ReaderUtil.aes(Cipher.DECRYPT_MODE, sessionKey, iv, encrypted).copyOfRange(0, length)
    }

    /** AES-CMAC (NIST SP 800-38B) of the message, chained from iv. */
    fun cmac(key: ByteArray, iv: ByteArray, message: ByteArray): ByteArray {
        val rb = ByteArray(AES_BLOCK_SIZE).also { it[AES_BLOCK_SIZE - 1] = 0x87.toByte() }
        val l = ReaderUtil.aes(Cipher.ENCRYPT_MODE, key, ByteArray(AES_BLOCK_SIZE), ByteArray(AES_BLOCK_SIZE))
        val k1 = if (l[0].toInt() and 0x80 != 0) ReaderUtil.XorBuf(ReaderUtil.CMACLeftShift(l), rb) else ReaderUtil.CMACLeftShift(l)
        val k2 = if (k1[0].toInt() and 0x80 != 0) ReaderUtil.XorBuf(ReaderUtil.CMACLeftShift(k1), rb) else ReaderUtil.CMACLeftShift(k1)
        val complete = message.isNotEmpty() && message.size % AES_BLOCK_SIZE == 0
        val padded = if (complete) message.copyOf() else {
            val p = message + byteArrayOf(0x80.toByte())
            p.copyOf((p.size + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE * AES_BLOCK_SIZE)
        }
        val lastStart = padded.size - AES_BLOCK_SIZE
        val last = ReaderUtil.XorBuf(padded.copyOfRange(lastStart, padded.size), if (complete) k1 else k2)
        last.copyInto(padded, lastStart)
        val enciphered = ReaderUtil.aes(Cipher.ENCRYPT_MODE, key, iv, padded)
        return enciphered.copyOfRange(lastStart, padded.size)
    }

    private fun rotateLeft(data: ByteArray): ByteArray = data.copyOfRange(1, data.size) + data[0]

    private fun exchange(adapter: DesfireReaderAdapter, command: ByteArray): ByteArray {
        val response = adapter.exchangeDesfire(command)
        if (response.isEmpty()) {
            throw ReaderError(ReaderError.Code.DESFIRE_PROTOCOL_ERROR, "empty reply from card")
        }
        return response
    }
}
