/*
 * Defines the storage contract for PremiumData: a synchronous read that can fail with I/O,
 * keystore or cipher exceptions, and a suspending write.
 */
package com.sollerix.data

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Persistence boundary for [PremiumData].
 */
internal interface PremiumStore {
    /**
     * The annotation exposes these as checked exceptions to Java callers, since Kotlin itself does
     * not force callers to handle them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * This is not a suspend function, so the result is returned on the caller's thread.
     */
    fun read(): PremiumData

    /**
     * The write must be called from a coroutine.
     */
    suspend fun write(data: PremiumData)
}
