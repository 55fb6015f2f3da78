package com.zalrinix.android.update

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The framework's APK signature check maps the APK with mmap into an Android-only buffer type, which
 * fails on the JVM: this reads the same range with positional reads instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowPositionalApkDataSource {
    @RealObject private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // The stream is not closed: the descriptor belongs to the framework's verifier.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Any>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
    }
}

/**
 * Robolectric's SigningInfo shadow answers only what a test set on it, so an APK parsed by the framework
 * has no signers: this falls back to the real getter when nothing was set.
 */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo : ShadowSigningInfo() {
    @RealObject private lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: reflector(Real::class.java, real).getApkContentsSigners()

    @ForType(SigningInfo::class)
    interface Real {
        @Direct fun getApkContentsSigners(): Array<Signature>?
    }
}
