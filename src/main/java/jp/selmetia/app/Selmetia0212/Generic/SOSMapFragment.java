package jp.selmetia.app.Selmetia0212.Generic;

import android.support.v4.app.Fragment;

public class SOSMapFragment extends Fragment {
	public void initialize(boolean available) {}
}
