package jp.selmetia.app.Selmetia0212.Util;

import jp.selmetia.app.Selmetia0212.MainActivity;

public class FcmIntentService {
	public void updateRegistration(MainActivity mainActivity) {}
}
