/*
 * Displays the legal layout as the activity's content when created; the legal TextView is looked
 * up, but its text comes from the layout.
 */
package insight.streeteagle.utility;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LegalNoticesActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal);

		TextView LegalTextView = (TextView) findViewById(R.id.legal);
	}

}
