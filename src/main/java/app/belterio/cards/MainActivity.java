/*
 * The launcher activity. It shows the PrivacyGate until the user agrees, and is the gate's listener:
 * onAgree() replaces the gate with the app's main view. The rest of the app is not in this
 * project, so that view only shows the app's name.
 */
package app.belterio.cards;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MainActivity extends Activity implements PrivacyGate.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivacyGate gate = new PrivacyGate(this, this);
        if (gate.agreed()) showMain();
        else setContentView(gate.build());
    }

    @Override
    public void onAgree() {
        showMain();
    }

    /** 主界面（本项目只含启动与隐私同意部分）。 */
    private void showMain() {
        TextView tv = new TextView(this);
        tv.setText(R.string.app_name);
        tv.setGravity(Gravity.CENTER);
        setContentView(tv);
    }
}
