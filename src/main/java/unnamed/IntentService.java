/*
 * Base for the app's background services: each started intent is handled in turn on one worker
 * thread named IntentService.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public abstract class IntentService extends android.app.IntentService {
    public IntentService() {
        super("IntentService");
    }

    /**
     * Points the intent at serviceClass and starts it as an ordinary started service.
     */
    public static void startWork(Context context, Class<?> serviceClass, int jobId, Intent intent) {
        context.startService(intent.setClass(context, serviceClass));
    }
}
