package jp.selmetia.app.Selmetia0212.Menu;

import android.support.v4.app.Fragment;

public class MenuFragment extends Fragment {
	public void reloadMenu() {}
	public void reloadMenuData() {}
}
