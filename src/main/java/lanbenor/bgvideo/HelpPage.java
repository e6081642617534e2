/*
 * Shows the help layout as this activity's content when it is created.
 */
package lanbenor.bgvideo;

import android.os.Bundle;

public class HelpPage extends android.support.v7.app.e {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        d().a().a();
        d().a().a(true);
    }

}
