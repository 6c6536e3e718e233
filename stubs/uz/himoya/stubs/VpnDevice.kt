/*
 * STAND-IN for the VPN device (a device is not rebuilt here). Robolectric has no tun, its
 * VpnService.Builder throws on the String overloads, protect(DatagramSocket) throws, and
 * Os.pipe/poll/close do nothing. These shadows (named in robolectric.properties) let
 * GuardVpnService and DnsForwarder run as written:
 *  - establish() hands out one end of a real AF_UNIX datagram socket pair as the tun; the other end
 *    is [TunBuilderShadow.peer], where a run writes IPv4/UDP packets and reads the replies;
 *  - protect() answers true (the sockets reach this machine directly anyway);
 *  - pipe2, socketpair, poll, read, write and close are the real libc calls, made through JNA.
 */
package uz.himoya.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructPollfd
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBlockGuardOs
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowVpnService

/** The libc calls Robolectric leaves as no-ops. */
interface LibC : Library {
    fun pipe2(fds: IntArray, flags: Int): Int
    fun socketpair(domain: Int, type: Int, protocol: Int, sv: IntArray): Int
    /** struct pollfd[] packed as ints: [fd, events | revents << 16] (little-endian x86_64 and arm64). */
    fun poll(fds: IntArray, nfds: Long, timeout: Int): Int
    fun close(fd: Int): Int
    fun read(fd: Int, buf: ByteArray, count: Long): Long
    fun write(fd: Int, buf: ByteArray, count: Long): Long

    companion object {
        val INSTANCE: LibC by lazy { Native.load("c", LibC::class.java) }
        private val fdField by lazy { FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true } }
        fun intOf(fd: FileDescriptor): Int = fdField.getInt(fd)
        fun setInt(fd: FileDescriptor, value: Int) = fdField.setInt(fd, value)
        fun fdOf(value: Int): FileDescriptor = FileDescriptor().also { setInt(it, value) }
        fun check(name: String, rc: Long): Long {
            if (rc < 0) throw ErrnoException(name, Native.getLastError())
            return rc
        }
        fun close(fd: FileDescriptor) {
            val n = intOf(fd)
            if (n <= 2) return  // invalid (-1) or stdio: never closed
            setInt(fd, -1)
            check("close", INSTANCE.close(n).toLong())
        }
    }
}

/** Os.close() and ParcelFileDescriptor.close() go through BlockGuardOs, whose shadow does nothing. */
@Implements(className = "libcore.io.BlockGuardOs", isInAndroidSdk = false)
class RealCloseShadowBlockGuardOs : ShadowBlockGuardOs() {
    @Implementation
    public override fun close(fd: FileDescriptor) = LibC.close(fd)
}

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RealFdShadowLinux : ShadowLinux() {
    private val c get() = LibC.INSTANCE

    @Implementation
    fun pipe2(flags: Int): Array<FileDescriptor> {
        val fds = IntArray(2)
        LibC.check("pipe2", c.pipe2(fds, flags).toLong())
        return arrayOf(LibC.fdOf(fds[0]), LibC.fdOf(fds[1]))
    }

    @Implementation
    fun socketpair(domain: Int, type: Int, protocol: Int, fd1: FileDescriptor, fd2: FileDescriptor) {
        val sv = IntArray(2)
        LibC.check("socketpair", c.socketpair(domain, type, protocol, sv).toLong())
        LibC.setInt(fd1, sv[0]); LibC.setInt(fd2, sv[1])
    }

    @Implementation
    fun poll(fds: Array<StructPollfd>, timeoutMs: Int): Int {
        val packed = IntArray(fds.size * 2)
        fds.forEachIndexed { i, p ->
            packed[2 * i] = p.fd?.let { LibC.intOf(it) } ?: -1
            packed[2 * i + 1] = p.events.toInt() and 0xffff
        }
        val n = LibC.check("poll", c.poll(packed, fds.size.toLong(), timeoutMs).toLong()).toInt()
        fds.forEachIndexed { i, p -> p.revents = (packed[2 * i + 1] ushr 16).toShort() }
        return n
    }

    @Implementation
    fun close(fd: FileDescriptor) = LibC.close(fd)

    @Implementation
    fun readBytes(fd: FileDescriptor, buffer: Any, offset: Int, count: Int): Int {
        val tmp = ByteArray(count)
        val n = LibC.check("read", c.read(LibC.intOf(fd), tmp, count.toLong())).toInt()
        when (buffer) {
            is ByteArray -> System.arraycopy(tmp, 0, buffer, offset, n)
            is ByteBuffer -> buffer.duplicate().apply { position(offset) }.put(tmp, 0, n)
        }
        return n
    }

    @Implementation
    fun writeBytes(fd: FileDescriptor, buffer: Any, offset: Int, count: Int): Int {
        val tmp = when (buffer) {
            is ByteArray -> buffer.copyOfRange(offset, offset + count)
            is ByteBuffer -> ByteArray(count).also { buffer.duplicate().apply { position(offset) }.get(it) }
            else -> error("unsupported buffer $buffer")
        }
        return LibC.check("write", c.write(LibC.intOf(fd), tmp, count.toLong())).toInt()
    }
}

/** VpnService.Builder: records the tunnel's routes, establish() gives the socket-pair tun. */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    @RealObject private lateinit var real: VpnService.Builder

    /** The real ones parse with an Android-only InetAddress method that the JVM lacks. */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder { routes += "$address/$prefixLength"; return real }

    /** The real one asks a package service that Robolectric doesn't have. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val pair = ParcelFileDescriptor.createSocketPair(OsConstants.SOCK_DGRAM)
        peer = pair[1]
        return pair[0]
    }

    companion object {
        val routes: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
        /** The network side of the newest tun. */
        @Volatile var peer: ParcelFileDescriptor? = null
        fun reset() { routes.clear(); peer?.close(); peer = null }
    }
}

/** protect() needs the Android-only DatagramSocket.getFileDescriptor$. */
@Implements(VpnService::class)
class TunVpnServiceShadow : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
