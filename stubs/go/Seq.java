// Stand-in for the Go-mobile runtime class go.Seq (the core is not served here): keeps the
// context the Go side would use. Not the real runtime.
package go;

import android.content.Context;

public class Seq {
    private static Context context;

    private Seq() {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }
}
