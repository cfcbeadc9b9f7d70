package jp.selmetia.app.Selmetia0212.Config;

import android.support.v4.app.Fragment;

public class ConfigAreaFragment extends Fragment {
}
