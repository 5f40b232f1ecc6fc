package com.mellarel.libcardreader

import rx.Observable

/**
 * Supplies the keys the card reader library authenticates with.
 */
interface ReaderKeyProvider {
    fun generateRandomData(length: Int): ByteArray

    /** A static key of the given KeyType, or null when none is configured. */
    fun getStaticKey(type: String): ByteArray?

    fun getDiversifiedDesfireKeys(serialNumber: ByteArray, appIds: List<Desfire.AppIdKeyNumPair>): Observable<ReaderDesfireKeySet>

    fun getDiversifiedSmbDesfireKeys(serialNumber: ByteArray, requests: List<SmbKeyRequest>): Observable<ReaderDesfireKeySet>

    fun getDiversifiedMifarePlusKeys(serialNumber: ByteArray, sectorNumbers: List<Int>): Observable<ReaderMifareKeySet>
}

/**
 * Mifare sectors to try, in order, with the candidate keys for each sector.
 */
class ReaderMifareKeySet(val sectors: List<Int>, val candidateKeys: Map<Int, List<ByteArray>>)

/**
 * DESFire applications, in order, with the keys (key number and key data) for each.
 */
class ReaderDesfireKeySet(val appIds: List<Desfire.AppId>, val keyMapping: Map<Desfire.AppId, List<Desfire.KeyNumKeyDataPair>>)

/**
 * The sets of SMB-level DESFire keys that can be requested.
 */
sealed class SmbKeyRequest {
    /** The card-level and SMB directory access keys. */
    object SmbDirectoryAndDAK : SmbKeyRequest()

    /** The key of one site's application. */
    class SiteSpecific(val appId: Desfire.AppId) : SmbKeyRequest()

    /** The SMB directory master key and the card master key. */
    object SmbDirectoryAndCardMaster : SmbKeyRequest()
}
