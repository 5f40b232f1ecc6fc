package com.mellarel.libcardreader

import com.mellarel.libcardreader.Desfire.AppId
import com.mellarel.libcardreader.Desfire.AppIdKeyNumPair
import com.mellarel.libcardreader.Desfire.KeyNumKeyDataPair
import java.security.SecureRandom
import rx.Observable

class LocalReaderKeyProvider: ReaderKeyProvider {

    companion object {
        /**
         * The default MAD/CAD key for Desfire and Mifare Plus cards
         */
        val defaultDesfirePlusMadCadKey: ByteArray = byteArrayOf(
            0xA0.toByte(), 0xA1.toByte(), 0xA2.toByte(), 0xA3.toByte(), 0xA4.toByte(), 0xA5.toByte(), 0xA6.toByte(), 0xA7.toByte(),
            0xA0.toByte(), 0xA1.toByte(), 0xA2.toByte(), 0xA3.toByte(), 0xA4.toByte(), 0xA5.toByte(), 0xA6.toByte(), 0xA7.toByte()
        )

        /**
         * The default MAD/CAD key for Mifare Classic cards
         */
        val defaultMifareClassicMadCadKey: ByteArray = byteArrayOf(
            0xA0.toByte(), 0xA1.toByte(), 0xA2.toByte(), 0xA3.toByte(), 0xA4.toByte(), 0xA5.toByte()
        )
    }
    // Site level keys
    private var mSiteMifareClassicKey: ByteArray? = null
    private var mSiteDesfireKeySeed: ByteArray? = null

    // SMB level keys
    private var mSmbDesfireDirKey: ByteArray? = null
    private var mSmbDesfireGglKeySeed: ByteArray? = null
    private var mSmbDesfireSiteKeySeed: ByteArray? = null

    /**
     * Configures the local site-level and SMB-level keys.
     *
     * @param siteMifareClassicKey Site-level Mifare Classic key
     * @param siteDesfireKeySeed Site-level Desfire key seed
     * @param smbDesfireDirKey SMB-level Desfire key  (directory master key)
     * @param smbDesfireGglKeySeed SMB-level Desfire key seed (master key derivation seed)
     * @param smbDesfireSiteKeySeed SMB-level Desfire key seed (per SAC application key derivation seed)
     */
    fun configure(siteMifareClassicKey: ByteArray,
                  siteDesfireKeySeed: ByteArray?,
                  smbDesfireDirKey: ByteArray? = null,
                  smbDesfireGglKeySeed: ByteArray? = null,
                  smbDesfireSiteKeySeed: ByteArray? = null) {

        // Every field is overwritten. Calling configure again without the SMB arguments clears any
        // SMB keys set earlier.
        this.mSiteMifareClassicKey = siteMifareClassicKey
        this.mSiteDesfireKeySeed = siteDesfireKeySeed
        this.mSmbDesfireDirKey = smbDesfireDirKey
        this.mSmbDesfireGglKeySeed = smbDesfireGglKeySeed
        this.mSmbDesfireSiteKeySeed = smbDesfireSiteKeySeed
    }

    /**
     * Create a random set of bytes.
     *
     * @param length
     *  The number of random bytes to create
     *
     * @return A [ByteArray] of random bytes.
     */
    override fun generateRandomData(length: Int): ByteArray = ByteArray(length).also { SecureRandom().nextBytes(it) }

    /**
     * An unknown type throws directly instead of returning null. The classic key is null until
     * configure has been called.
     */
    override fun getStaticKey(type: String): ByteArray? {
        return when(type) {
            KeyType.classic -> {
                mSiteMifareClassicKey
            }
            KeyType.classicMADCAD -> {
                defaultMifareClassicMadCadKey
            }
            KeyType.plusMADCAD -> {
                defaultDesfirePlusMadCadKey
            }
            else -> {
                throw FatalError("Invalid request for unknown keytype $type")
            }
        }
    }

    /**
     * Request one or more site-level diversified Desfire keys.
     *
     * @param serialNumber The serial number of the card you'd like keys for
     * @param appIds The keys we require for the AppId's
     *
     * @return An Observable containing the diversified keys for the AppIds
     */
    override fun getDiversifiedDesfireKeys(
        serialNumber: ByteArray,
        appIds: List<AppIdKeyNumPair>
    ): Observable<ReaderDesfireKeySet> {
        // Every failure, including a missing seed or a diversification error, is delivered as an
        // error Observable rather than thrown to the caller.
        return try {
            // We require that the site key has been configured
            val siteDesfireKeySeed = if (mSiteDesfireKeySeed != null) {
                mSiteDesfireKeySeed!!
            } else {
                throw UnsupportedOperationException("can't call LocalKeyProvider.getDiversifiedKeys without configuring some local keys")
            }

            // Construct the mapping
            val appIdsOnly = ArrayList<AppId>()
            val keyMapping = mutableMapOf<AppId, List<KeyNumKeyDataPair>>()
            // If an AppId appears more than once, the map keeps only the last key for it, while
            // appIdsOnly lists that AppId each time.
            appIds.forEach { pair ->
                appIdsOnly.add(pair.appId)
                val newKey = KeyNumKeyDataPair(pair.keyNumber,
                    getCommandCentreDiversifiedDesfireKey(siteDesfireKeySeed, serialNumber, pair)
                )
                keyMapping[pair.appId] = listOf(newKey)
            }

            Observable.just(ReaderDesfireKeySet(appIdsOnly, keyMapping))

        } catch (e: Exception) {
            Observable.error(e)
        }
    }

    private fun getCommandCentreDiversifiedDesfireKey(siteDesfireKeySeed: ByteArray,
                                                      serialNumber: ByteArray,
                                                      pair: AppIdKeyNumPair
    ): ByteArray {
        // If App ID is the card master application, or Key Number is 1, the key is diversified with
        // an empty card serial number - else it's diversified with the real card serial number
        return if (pair.appId == AppId.CARD_LEVEL_APPID) {
            Desfire.diversifyKey(siteDesfireKeySeed, byteArrayOf(), pair.keyNumber, pair.appId)
        } else if (pair.keyNumber == 1) {
            Desfire.diversifyKey(siteDesfireKeySeed, byteArrayOf(), pair.keyNumber, pair.appId)
        } else {
            Desfire.diversifyKey(siteDesfireKeySeed, serialNumber, pair.keyNumber, pair.appId)
        }
    }

    /**
     * Request one or more SMB-level diversified Desfire keys.
     *
     *
     * @param serialNumber the UID of the card - used in some key diversification schemes
     * @param requests an enum-like class that describes the keys required.
     *
     * @return [Observable] of key data, or an error Observable if the keys cannot be provided.
     */
    override fun getDiversifiedSmbDesfireKeys(
        serialNumber: ByteArray,
        requests: List<SmbKeyRequest>
    ): Observable<ReaderDesfireKeySet> {

        return try {
            // We require that SMB keys have been configured
            val gglKeySeed = if (mSmbDesfireGglKeySeed != null) {
                mSmbDesfireGglKeySeed!!
            } else {
                throw UnsupportedOperationException("can't call LocalKeyProvider.getDiversifiedKeys without configuring some local keys")
            }

            // Both the GGL seed and the site seed must be configured before any key is derived,
            // even if the requests would only need one of them.
            val siteKeySeed = if (mSmbDesfireSiteKeySeed != null) {
                mSmbDesfireSiteKeySeed!!
            } else {
                throw UnsupportedOperationException("can't call LocalKeyProvider.getDiversifiedKeys without configuring some local keys")
            }

            // Expand each request into the AppId/key number pairs it needs
            val keyRequestPairs = mutableListOf<AppIdKeyNumPair>()
            // Repeating the same request repeats its pairs, so the same key number can appear
            // twice under one AppId.
            requests.forEach { keyRequest ->
                val neededKeys = when (keyRequest) {
                    is SmbKeyRequest.SmbDirectoryAndDAK -> {
                        listOf(
                            AppIdKeyNumPair(AppId.CARD_LEVEL_APPID, 1),
                            AppIdKeyNumPair(AppId.SMB_DIR_APPID, 1),
                            AppIdKeyNumPair(AppId.SMB_DIR_APPID, 2)
                        )
                    }
                    is SmbKeyRequest.SiteSpecific -> {
                        listOf(
                            AppIdKeyNumPair(keyRequest.appId, 0)
                        )
                    }
                    is SmbKeyRequest.SmbDirectoryAndCardMaster -> {
                        listOf(
                            AppIdKeyNumPair(AppId.SMB_DIR_APPID, 0),
                            AppIdKeyNumPair(AppId.CARD_LEVEL_APPID, 0)
                        )
                    }
                }
                keyRequestPairs.addAll(neededKeys)
            }

            // Construct the mapping
            val appIds = ArrayList<AppId>()
            val keyMapping = mutableMapOf<AppId, MutableList<KeyNumKeyDataPair>>()
            // Entries are grouped by AppId. The first pair for an AppId adds it to appIds and
            // starts its list, and later pairs append to that list. So appIds holds each AppId
            // once, in first-seen order. For example, SmbDirectoryAndDAK gives appIds
            // [CARD_LEVEL_APPID, SMB_DIR_APPID] with key numbers [1] and [1, 2].
            keyRequestPairs.forEach { pair ->
                keyMapping[pair.appId]?.let { keyList  ->
                    keyList.add(
                        KeyNumKeyDataPair(pair.keyNumber,
                            getSmbDiversifiedDesfireKey(gglKeySeed, serialNumber, this, siteKeySeed, pair))
                    )
                } ?: {
                    appIds.add(pair.appId)
                    keyMapping[pair.appId] = mutableListOf(KeyNumKeyDataPair(pair.keyNumber,
                        getSmbDiversifiedDesfireKey(gglKeySeed, serialNumber, this, siteKeySeed, pair)))
                }()
            }

            Observable.just(ReaderDesfireKeySet(appIds, keyMapping))

        } catch (e: Exception) {
            Observable.error(e)
        }
    }

    private fun getSmbDiversifiedDesfireKey(gglKeySeed: ByteArray,
                                            serialNumber: ByteArray,
                                            provider: LocalReaderKeyProvider,
                                            siteKeySeed: ByteArray,
                                            pair: AppIdKeyNumPair): ByteArray {
        // Get the key for the pair
        return when (pair.appId) {
            // Unlike the site-level path, card-level keys here are diversified with the real
            // serial number, whatever the key number.
            AppId.CARD_LEVEL_APPID -> {
                // Card-level keys are always GGL diversified
                Desfire.diversifyKey(gglKeySeed, serialNumber, pair.keyNumber, AppId.CARD_LEVEL_APPID)
            }
            AppId.SMB_DIR_APPID -> {
                when (pair.keyNumber) {
                    // Key 0 of the SMB directory is returned exactly as configured, not
                    // diversified. If it is missing, the FatalError is caught below and reported
                    // as an error Observable.
                    0 -> provider.mSmbDesfireDirKey?: throw FatalError("App wants the SMB dir master key, but we don't have it")
                    // Key 1 uses an empty serial number, so it is the same on every card. Other
                    // key numbers are bound to this card's serial.
                    1 -> Desfire.diversifyKey(gglKeySeed, byteArrayOf(), 1, AppId.SMB_DIR_APPID)
                    else -> Desfire.diversifyKey(gglKeySeed, serialNumber, pair.keyNumber, AppId.SMB_DIR_APPID)
                }
            }
            else -> {
                // Any other application, including SiteSpecific requests, is derived from the
                // per-site seed rather than the GGL seed.
                Desfire.diversifyKey(siteKeySeed, serialNumber, pair.keyNumber, pair.appId)
            }
        }
    }

    /**
     * Request one or more site-level diversified Mifare Plus keys. Not implemented.
     *
     * @param sectorNumbers the Mifare Plus sector numbers for which to return key data.
     */
    override fun getDiversifiedMifarePlusKeys(
        serialNumber: ByteArray,
        sectorNumbers: List<Int>,
    ): Observable<ReaderMifareKeySet> {
        TODO("Not yet implemented")
    }
}
