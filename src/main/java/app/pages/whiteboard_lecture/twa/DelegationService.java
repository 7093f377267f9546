/*
 * Subclasses the library delegation service and adds nothing beyond the parent's setup.
 */
package app.pages.whiteboard_lecture.twa;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
