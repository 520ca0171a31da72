/*
 * Runnable that delivers a stored request code and result to its owner when run, chosen by kind.
 * Kinds 0 and 1 call the activity result registry helpers d and c, and other kinds call
 * DeviceProfileWriter.a.
 */
package unnamed;

import android.content.IntentSender;

import androidx.activity.ComponentActivity$activityResultRegistry$1;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.profileinstaller.DeviceProfileWriter;

public final class ResultDispatchTask implements Runnable {
    public final int kind;
    /**
     * The type of owner depends on kind: ComponentActivity$activityResultRegistry$1 for kinds 0
     * and 1, DeviceProfileWriter otherwise.
     */
    public final Object owner;
    public final int requestCode;
    /**
     * The type of result depends on kind: ActivityResultContract.SynchronousResult for 0,
     * IntentSender.SendIntentException for 1, and any object otherwise.
     */
    public final Object result;

    public ResultDispatchTask(Object owner, int requestCode, Object result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.requestCode = requestCode;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ComponentActivity$activityResultRegistry$1.d((ComponentActivity$activityResultRegistry$1) this.owner, this.requestCode, (ActivityResultContract.SynchronousResult) this.result);
                return;
            case 1:
                ComponentActivity$activityResultRegistry$1.c((ComponentActivity$activityResultRegistry$1) this.owner, this.requestCode, (IntentSender.SendIntentException) this.result);
                return;
            default:
                DeviceProfileWriter.a((DeviceProfileWriter) this.owner, this.requestCode, this.result);
                return;
        }
    }
}
