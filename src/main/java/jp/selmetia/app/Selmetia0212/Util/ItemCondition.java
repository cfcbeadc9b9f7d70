package jp.selmetia.app.Selmetia0212.Util;

import jp.selmetia.app.Selmetia0212.MainActivity;

public class ItemCondition {
	public ItemCondition(MainActivity mainActivity) {}
	public boolean checkAttribute(String area, String date3) { return true; }
}
