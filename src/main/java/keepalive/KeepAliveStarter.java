package keepalive;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.bralanix.forwarder.service.KeepAliveService;

public final class KeepAliveStarter {
    private KeepAliveStarter() {
    }

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class));
    }
}
