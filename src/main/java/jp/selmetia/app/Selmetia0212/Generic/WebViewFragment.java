package jp.selmetia.app.Selmetia0212.Generic;

import android.support.v4.app.Fragment;

public class WebViewFragment extends Fragment {
	public void goBack() {}
}
