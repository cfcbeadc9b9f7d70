package jp.selmetia.app.Selmetia0212.Garbage;

import android.support.v4.app.Fragment;

public class ConfigTypeAlertFragment extends Fragment {
}
