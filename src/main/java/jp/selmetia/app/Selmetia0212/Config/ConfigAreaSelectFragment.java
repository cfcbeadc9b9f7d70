package jp.selmetia.app.Selmetia0212.Config;

import jp.selmetia.app.Selmetia0212.MainActivity;

/**
 * The area choice of the first start (and of "areaSelect"): the area list of ConfigAreaFragment,
 * where a tap saves the areaID, schedules its reminders and opens the top screen.
 */
public class ConfigAreaSelectFragment extends ConfigAreaFragment {

	/**
	 * Replaces the list redraw. The top screen takes over, so only the reminders are scheduled
	 * first.
	 */
	@Override
	protected void onAreaSelected() {
		((MainActivity) getActivity()).setLocalNotifications();
		((MainActivity) getActivity()).changeMainFragment("top");
	}
}
