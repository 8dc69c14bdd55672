// Stand-in for Android's tun device, which Robolectric doesn't have: a shadow of VpnService.Builder,
// registered in robolectric.properties. The String forms go to the InetAddress ones, and establish()
// gives one end of a real pipe, whose descriptor detachFd() hands on.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        return new ParcelFileDescriptor(ParcelFileDescriptor.createPipe()[0]) {
            @Override
            public int detachFd() {
                try {
                    Field fd = FileDescriptor.class.getDeclaredField("fd");
                    fd.setAccessible(true);
                    return fd.getInt(getFileDescriptor());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
