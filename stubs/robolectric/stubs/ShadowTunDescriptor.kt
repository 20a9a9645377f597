// Part of the TUN device's stand-in: Robolectric's ParcelFileDescriptor cannot detach its fd (the
// real detachFd needs Android's libcore). This shadow hands the open fd over to the caller, as a
// core that is given a detached TUN fd expects, and keeps it open from then on.
// robolectric.properties registers it with ShadowVpnServiceBuilder.
package stubs

import android.os.ParcelFileDescriptor
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {

  @Implementation
  protected fun detachFd(): Int {
    val fd = getFd()
    // The caller owns the fd now: the file stays referenced so that it is never closed, and this
    // descriptor counts as closed.
    detached += ReflectionHelpers.getField<RandomAccessFile>(this, "file")
    ReflectionHelpers.setField(this, "closed", true)
    return fd
  }

  private companion object {
    val detached = ArrayList<RandomAccessFile>()
  }
}
